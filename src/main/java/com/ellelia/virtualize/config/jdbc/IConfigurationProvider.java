package com.ellelia.virtualize.config.jdbc;

import java.util.List;
import java.util.logging.Logger;

/**
 * Tells the proxies the mode and vendor in force, and takes their log messages.
 */
public interface IConfigurationProvider {

	void error(String message, Throwable th);

	void debug(String message);

	/**
	 * @param message - a String, a Throwable or null
	 * @param method - the name of the method that reports
	 * @param source - the object that reports
	 */
	void debug(Object message, String method, Object source, Object... args);

	IVendorSpecific getVendorSpecific();

	List<Logger> getJDBCProxyLoggers();

	/**
	 * @return 0 off, 1 record, 2 virtualize, 3 passthrough, 4 virtualize-all
	 */
	int getVirtualizeMode();

	String getVirtualizeModeName();

	String getVirtualizeServerUrl();

	String getGroupId();

	int getLogLevel();

	String getLogDestinationType();
}
