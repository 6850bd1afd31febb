/*
 * Logs each forwarded statement call, and its result, at INFO to every logger in the list. A
 * numbered key pairs the line for the call with the line for its result. Calls to toString,
 * hashCode and equals are logged at FINE.
 */
package com.ellelia.xtest.jdbc.virt.proxy.event;

import com.ellelia.virtualize.config.proxy.SQLQuery;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs every statement call, with its arguments and SQL, and its result.
 */
@SuppressWarnings("nls")
public class DefaultProxyPreparedStatementListener implements IProxyListener {
	/**
	 * This counter is static, so keys run from 1 across all listeners. Being atomic, it gives
	 * calls on different threads distinct keys.
	 */
	private static final AtomicLong _keys = new AtomicLong();
	private final List<Logger> _loggers;

	public DefaultProxyPreparedStatementListener(List<Logger> loggers) {
		_loggers = loggers;
	}

	public String methodInvoked(Object obj, Method method, Object[] args, SQLQuery sql) {
		String key = Long.toString(_keys.incrementAndGet());
		// Arrays.toString writes "null" for a call that takes no arguments, as in "[1]
		// executeQuery null sql: ...".
		log(Level.INFO, "[" + key + "] " + method.getName() + " " + Arrays.toString(args) + " sql: " + sql);
		return key;
	}

	public void methodFinished(Method m, Object invokedObject, Object[] args, Object result, String key, SQLQuery sql) {
		log(Level.INFO, "[" + key + "] " + m.getName() + " returned: " + result);
	}

	public void invokeToString() {
		log(Level.FINE, "toString");
	}

	public void invokeHashCode() {
		log(Level.FINE, "hashCode");
	}

	public void invokeEquals() {
		log(Level.FINE, "equals");
	}

	private void log(Level level, String message) {
		for (Logger logger : _loggers) {
			// Each logger filters by its own level, so the FINE lines appear only where that level
			// lets them through.
			logger.log(level, message);
		}
	}
}
