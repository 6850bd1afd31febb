package com.ellelia.virtualize.config.proxy;

public final class Assert {

	private Assert() {
	}

	/**
	 * Reports an unexpected state with the current stack trace on standard error.
	 */
	public static void assertTrace(String message) {
		new Throwable(message).printStackTrace();
	}
}
