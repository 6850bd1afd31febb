package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;

/**
 * Told of every call that a delegator forwards to the real resource.
 */
public interface IProxyListener {

	/**
	 * @return a key that is handed back to methodFinished for the same call
	 */
	String methodInvoked(Object obj, Method method, Object[] args, SQLQuery sql);

	void methodFinished(Method m, Object invokedObject, Object[] args, Object result, String key, SQLQuery sql);

	void invokeToString();

	void invokeHashCode();

	void invokeEquals();
}
