/*
 * A mock connection that answers its statements through the virtualize server. All three
 * prepareCall overloads end in the four-argument one, which has the vendor build the callable
 * statement. The statement then calls back executeQuery or executeUpdate here. Both go through
 * exchange, which posts the SQL and parameters as JSON to the query URL and parses the JSON reply.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.HttpPollingResource;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;
import com.mockrunner.mock.jdbc.MockConnection;
import com.mockrunner.mock.jdbc.MockDatabaseMetaData;
import com.mockrunner.mock.jdbc.MockParameterMap;
import com.mockrunner.mock.jdbc.MockPreparedStatement;
import com.mockrunner.mock.jdbc.MockResultSet;

import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A connection whose statements are answered by the virtualize server.
 */
@SuppressWarnings("nls")
public class VirtConnection extends MockConnection implements IVirtConnection {
	/**
	 * The service path handed to HttpPollingResource.getServiceUrl to form the query URL.
	 */
	private static final String QUERY = "proxy/jdbc/query/";

	private final IConfigurationProvider _provider;

	public VirtConnection(IConfigurationProvider provider) {
		// Without credentials the metadata user name is null.
		this(provider, null, null);
	}

	public VirtConnection(IConfigurationProvider provider, Properties info) {
		// A missing "user" or "password" property gives null; a null Properties throws
		// NullPointerException.
		this(provider, info.getProperty("user"), info.getProperty("password"));
	}

	public VirtConnection(IConfigurationProvider provider, String user, String password) {
		_provider = provider;
		try {
			((MockDatabaseMetaData) getMetaData()).setUserName(user);
		} catch (SQLException e) {
			// A failure is reported to the provider, not thrown, so the connection is still made.
			provider.error(e.getMessage(), e);
		}
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// The vendor chooses the statement class. VirtCallableStatement casts its connection back
		// to VirtConnection, so this must be one.
		return _provider.getVendorSpecific().createVirtCallableStatement(this, new SQLQuery(sql), resultSetType,
				resultSetConcurrency, resultSetHoldability, _provider);
	}

	/**
	 * The server's rows for the statement's SQL and parameters.
	 */
	ResultSet executeQuery(MockPreparedStatement statement) throws SQLException {
		JSONObject answer = exchange(statement);
		// The result set's id is the statement's SQL text.
		MockResultSet result = new MockResultSet(statement.getSQL());
		result.setStatement(statement);
		try {
			// The answer must look like {"columns":["text"],"rows":[["first"]]}, which gives one
			// column named text and one row holding "first".
			JSONArray columns = answer.getJSONArray("columns");
			for (int i = 0; i < columns.length(); i++) {
				result.addColumn(columns.getString(i));
			}
			JSONArray rows = answer.getJSONArray("rows");
			for (int i = 0; i < rows.length(); i++) {
				result.addRow(rows.getJSONArray(i).toList());
			}
		} catch (JSONException e) {
			// A missing "columns" or "rows", or a row that is not an array, ends as an
			// SQLException, and the partly filled result set is dropped.
			throw new SQLException("Virtual query answer has no rows: " + answer, e);
		}
		return result;
	}

	/**
	 * The server's update count for the statement's SQL and parameters.
	 */
	int executeUpdate(MockPreparedStatement statement) throws SQLException {
		JSONObject answer = exchange(statement);
		try {
			// For example, {"updateCount":1} returns 1.
			return answer.getInt("updateCount");
		} catch (JSONException e) {
			throw new SQLException("Virtual update answer has no update count: " + answer, e);
		}
	}

	/**
	 * Sends the SQL and the statement's parameters, in index order, to the server.
	 */
	private JSONObject exchange(MockPreparedStatement statement) throws SQLException {
		MockParameterMap parameters = statement.getIndexedParameterMap();
		JSONArray values = new JSONArray();
		// JDBC indexes start at 1, so parameters set at 1 to n are sent in that order. The vendor
		// serializes each value.
		for (int i = 1; i <= parameters.size(); i++) {
			values.put(_provider.getVendorSpecific().serializeObject(_provider, parameters.get(i)));
		}
		// The request body is, for example, {"sql":"SELECT text FROM note WHERE id =
		// ?","parameters":[...]}.
		JSONObject request = new JSONObject().put("sql", statement.getSQL()).put("parameters", values);
		try {
			String url = HttpPollingResource.INSTANCE.getServiceUrl(QUERY, _provider);
			return new JSONObject(HttpSender.sendAndReceive(url, request.toString(), "application/json"));
		} catch (IOException | JSONException e) {
			// A failed request or an HTTP status of 400 or more, and any reply that is not JSON,
			// all reach the caller as an SQLException naming the SQL, with the cause kept.
			throw new SQLException("Virtual query failed: " + statement.getSQL(), e);
		}
	}
}
