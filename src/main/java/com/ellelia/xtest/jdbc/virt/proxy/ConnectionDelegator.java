/*
 * Puts a real connection and a virtual one behind one connection proxy and picks between them on
 * each call by the provider's mode. Every prepareStatement call is intercepted: it builds a
 * virtual statement through the vendor, plus a creator that makes the real statement later, and
 * wraps both in a PreparedStatementDelegator proxy. Any other call goes to the virtual connection
 * in modes 2 and 4, and otherwise to the real connection through Delegator.invoke.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;
import com.ellelia.virtualize.config.jdbc.IVendorSpecific;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;
import com.ellelia.virtualize.config.proxy.SQLQuery;
import com.ellelia.xtest.jdbc.virt.proxy.virtual.VirtPreparedStatement;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@SuppressWarnings("nls")
public class ConnectionDelegator extends Delegator {
	private IVirtConnection _virt;

	public ConnectionDelegator(final IJDBCResourceCreator<? extends Connection> creator, final IVirtConnection virt,
			final IConfigurationProvider provider) {
		super(provider.getVendorSpecific().getConnectionInterfaces(), creator, provider);
		_virt = virt;
	}

	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		// Statements are made in every mode, so that each one follows later mode changes.
		if (m.getName().equals("prepareStatement")) {
			return prepareStatement(proxy, m, args);
		}
		// The mode is read on every call, so a change picked up by polling applies to an open
		// connection from its next call.
		int mode = _provider.getVirtualizeMode();
		if (mode == 2 || mode == 4) {
			return invokeVirt(_virt, m, args);
		}
		return super.invoke(proxy, m, args);
	}

	/**
	 * Builds the virtual statement at once, and the real one only when the statement proxy first
	 * needs it. Arguments that the overload lacks take JDBC's defaults.
	 */
	private Object prepareStatement(final Object proxy, final Method m, final Object[] args) {
		int keys = Statement.NO_GENERATED_KEYS;
		int type = ResultSet.TYPE_FORWARD_ONLY;
		int concurrency = ResultSet.CONCUR_READ_ONLY;
		int holdability = ResultSet.CLOSE_CURSORS_AT_COMMIT;
		// The count tells the overloads apart: one argument is just the SQL; two is SQL with a key
		// flag, column indexes or column names; three adds type and concurrency; four adds
		// holdability. For example, prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) gives
		// keys = RETURN_GENERATED_KEYS and leaves the rest at their defaults.
		if (args.length == 2) {
			// column indexes or names ask for generated keys too
			keys = (args[1] instanceof Integer) ? ((Integer) args[1]).intValue() : Statement.RETURN_GENERATED_KEYS;
		} else if (args.length > 2) {
			type = ((Integer) args[1]).intValue();
			concurrency = ((Integer) args[2]).intValue();
			if (args.length > 3) {
				holdability = ((Integer) args[3]).intValue();
			}
		}
		// The virtual statement and the delegator get this same SQLQuery.
		SQLQuery sql = new SQLQuery((String) args[0]);
		IVendorSpecific vendor = _provider.getVendorSpecific();
		// The vendor must return a VirtPreparedStatement here, or this cast throws
		// ClassCastException.
		VirtPreparedStatement virt = (VirtPreparedStatement) vendor.createPreparedStatement(_virt, sql, keys, type,
				concurrency, holdability, _provider);
		IJDBCResourceCreator<PreparedStatement> creator = new AbstractJDBCResourceCreator<PreparedStatement>() {
			protected PreparedStatement createResource() throws Throwable {
				// This replays the caller's own prepareStatement call on the real connection, with
				// the same overload and arguments. ConnectionDelegator.super skips this class's
				// invoke, which would otherwise catch the call again and build another proxy.
				return (PreparedStatement) ConnectionDelegator.super.invoke(proxy, m, args);
			}

			public void close() throws SQLException {
				// Closing a statement whose real side was never made does nothing.
				if (_resource != null) {
					_resource.close();
				}
			}
		};
		Delegator d = new PreparedStatementDelegator(creator, virt, this);
		d.setSqlQuery(sql);
		Class<?>[] theInterfaces = vendor.getPreparedStatementInterfaces();
		// The proxy's class loader is the one of the vendor's first statement interface.
		return Proxy.newProxyInstance(theInterfaces[0].getClassLoader(), theInterfaces, d);
	}
}
