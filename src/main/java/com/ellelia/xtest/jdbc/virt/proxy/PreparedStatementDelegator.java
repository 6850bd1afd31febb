/*
 * Answers calls on proxied prepared statements, choosing per call between a virtual statement and
 * the real one. In modes 2 and 4 every call, including hashCode, equals and toString, goes to the
 * virtual statement through invokeVirt. In other modes, calls that return result sets, the
 * connection or parameter metadata are wrapped in new proxies whose delegators carry this
 * statement's SQL query. All other calls go through the inherited invoke, which fires the proxy
 * listeners.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.event.DefaultProxyPreparedStatementListener;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPreparedStatement;

import java.io.Reader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@SuppressWarnings("nls")
public class PreparedStatementDelegator extends Delegator {
	/**
	 * Matched against Method.getName only, so every overload with one of these names takes the
	 * same branch.
	 */
	private static final String
		_EXECUTE_QUERY_M = "executeQuery",
		_GET_RESULTSET_M = "getResultSet",
		_GET_GENERATED_KEYS_M = "getGeneratedKeys",
		_GET_CONNECTION_M = "getConnection",
		_GET_PARAMETER_META_DATA_M = "getParameterMetaData",
		_SET_CHARACTER_STREAM_M = "setCharacterStream";
	
	private VirtPreparedStatement _virt;
	private ConnectionDelegator _con;
	
	public PreparedStatementDelegator(final IJDBCResourceCreator<? extends Statement> creator,
			final VirtPreparedStatement virt, final ConnectionDelegator con) {
		// The interface list comes from the provider's vendor-specific settings, and the
		// connection's provider is shared with this delegator.
		super(con._provider.getVendorSpecific().getPreparedStatementInterfaces(), creator, con._provider);
		// Registered at construction, so calls delegated to the real statement are reported to the
		// provider's loggers.
		addProxyListener(new DefaultProxyPreparedStatementListener(con._provider.getJDBCProxyLoggers()));
		_virt = virt;
		_con = con;
	}
	
	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		final String mName = m.getName();
		
		_provider.debug(null, mName, this, args);
		
		// Read on every call, so a change to the provider's mode applies from the next call.
		int mode = _provider.getVirtualizeMode();
		
		// modes 2 and 4 are answered by the virtual statement
		if (mode == 2 || mode == 4) {
			return invokeVirt(_virt, m, args);
		} else if (mName.equals(_EXECUTE_QUERY_M) || mName.equals(_GET_RESULTSET_M)) {
			// The real executeQuery or getResultSet runs inside the creator through the inherited
			// invoke, not through this method.
			Delegator d = new ResultSetDelegator(getResultsCreator(proxy, m, args), this, _provider);
			d.setSqlQuery(_sqlQuery);
			return Proxy.newProxyInstance( ResultSet.class.getClassLoader(), new Class[]{ResultSet.class}, d);
		} else if (mName.equals(_GET_GENERATED_KEYS_M)) {
			IJDBCResourceCreator<ResultSet> generatedKeyCreator = getResultsCreator(proxy, m, args);
			// Fetched here, unlike the other result-set calls, so a null key set returns null
			// instead of a proxy over nothing.
			ResultSet generatedKeySet = generatedKeyCreator.get(_provider);
			if (generatedKeySet==null) return null;
			
			Delegator d = new ResultSetDelegator(generatedKeyCreator, this, _provider);
			d.setSqlQuery(_sqlQuery);
			return Proxy.newProxyInstance( ResultSet.class.getClassLoader(), new Class[]{ResultSet.class}, d);
		} else if(mName.equals(_GET_CONNECTION_M)) {
			Class<?>[] connectionInterfaces = _provider.getVendorSpecific().getConnectionInterfaces();
			// Every proxy returned shares the single connection delegator passed at construction.
			return Proxy.newProxyInstance(connectionInterfaces[0].getClassLoader(), connectionInterfaces, _con);
		} else if (mName.equals(_GET_PARAMETER_META_DATA_M)) {
			// The real metadata is fetched at once through the inherited invoke and then wrapped.
			Delegator d = new ParameterMetaDataDelegator((ParameterMetaData)super.invoke(proxy, m, args), _provider);
			d.setSqlQuery(_sqlQuery);
			return Proxy.newProxyInstance(ParameterMetaData.class.getClassLoader(), new Class[]{ParameterMetaData.class}, d);
		} else {
			if (mName.equals(_SET_CHARACTER_STREAM_M)) {
				// In mode 1, the Reader of every overload is wrapped, and never twice. The array is
				// changed in place so the delegated call receives the wrapper.
				if (mode == 1 && args[1] instanceof Reader && !(args[1] instanceof RecordableReader)) {
					args[1] = new RecordableReader((Reader)args[1]);
				}
			}
			return super.invoke(proxy, m, args);
		}
	}
	
	/**
	 * close acts only when a resource has been created, so an unused creator closes nothing.
	 */
	private IJDBCResourceCreator<ResultSet> getResultsCreator(final Object proxy, final Method m, final Object[] args) {
		return new AbstractJDBCResourceCreator<ResultSet>() {
			protected ResultSet createResource() throws Throwable {
				return (ResultSet)invokeSuper(proxy, m, args);
			}

			public void close() throws SQLException {
				if(_resource != null) {
					_resource.close();
				}
			}
		};
	}
	
	/**
	 * Calls the inherited invoke directly, so the creator's call does not pass back through this
	 * override's mode checks and wrapping, which would recurse.
	 */
	private Object invokeSuper(final Object proxy, final Method m, final Object[] args) throws Throwable {
		return super.invoke(proxy, m, args);
	}
	
	protected Integer proxyHashCode(final Object proxy) {
		return super.proxyHashCode(proxy);
	}
	
	protected Boolean proxyEquals(final Object proxy, final Object other) {
		return super.proxyEquals(proxy, other);
	}
	
	protected String proxyToString(final Object proxy) {
		return super.proxyToString(proxy);
	}
}
