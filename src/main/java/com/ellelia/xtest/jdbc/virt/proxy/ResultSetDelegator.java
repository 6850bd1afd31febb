/*
 * Proxies a result set. close goes to the creator, and getStatement returns a proxy over the
 * statement delegator that made this result set. Every other call is forwarded through
 * Delegator.invoke.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IJDBCResourceCreator;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

@SuppressWarnings("nls")
public class ResultSetDelegator extends Delegator {
	private Delegator _statement;

	public ResultSetDelegator(final IJDBCResourceCreator<ResultSet> creator, final Delegator statement,
			final IConfigurationProvider provider) {
		super(provider.getVendorSpecific().getResultSetInterfaces(), creator, provider);
		_statement = statement;
	}

	public Object invoke(final Object proxy, final Method m, final Object[] args) throws Throwable {
		final String mName = m.getName();
		if (mName.equals("close")) {
			// The creator closes only a result set that was made, so an unused one is never queried.
			_creator.close();
			// Returning here skips super.invoke, which would first create the result set in order
			// to forward the close to it.
			return null;
		} else if (mName.equals("getStatement")) {
			// Each call makes a new proxy, but its handler is always the same statement delegator,
			// so callers should compare handlers rather than proxies.
			return Proxy.newProxyInstance(_statement._interfaces[0].getClassLoader(), _statement._interfaces, _statement);
		}
		return super.invoke(proxy, m, args);
	}
}
