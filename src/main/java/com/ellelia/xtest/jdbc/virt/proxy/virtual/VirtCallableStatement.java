/*
 * A callable statement built on the mock one. Its executeQuery and executeUpdate hand the
 * statement to its VirtConnection, which sends the SQL and parameters to the server and turns the
 * reply into JDBC results.
 */
package com.ellelia.xtest.jdbc.virt.proxy.virtual;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.jdbc.IVritCallableStatement;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.mockrunner.mock.jdbc.MockCallableStatement;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A callable statement whose queries and updates are answered by the virtualize server.
 */
public class VirtCallableStatement extends MockCallableStatement implements IVritCallableStatement {
	private final VirtConnection _connection;

	public VirtCallableStatement(IVirtConnection connection, SQLQuery sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, IConfigurationProvider provider) {
		super(connection, sql.toString(), resultSetType, resultSetConcurrency, resultSetHoldability);
		// The connection must be a VirtConnection, or construction fails with ClassCastException.
		_connection = (VirtConnection) connection;
		// Uses the connection's callable-statement result set handler, so answers that the mock
		// gives itself come from that connection.
		setCallableStatementResultSetHandler(_connection.getCallableStatementResultSetHandler());
	}

	@Override
	public ResultSet executeQuery() throws SQLException {
		// The statement passes itself, so the connection reads the SQL and the indexed parameters
		// set on it.
		return _connection.executeQuery(this);
	}

	@Override
	public int executeUpdate() throws SQLException {
		return _connection.executeUpdate(this);
	}
}
