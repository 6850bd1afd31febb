package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.virtualize.config.jdbc.IVendorSpecific;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Takes its mode and logging from the virtualize server: it registers when made, and
 * HttpPollingResource polls it for changes after.
 */
@SuppressWarnings("nls")
public class PollingConfigurationProvider implements IConfigurationProvider {
	/**
	 * The mode names; the index of a name is its mode number.
	 */
	private static final String[] MODES = { "off", "record", "virtualize", "passthrough", "virtualize-all" };

	private final String _serverUrl;
	private final String _groupId;
	private final IVendorSpecific _vendor;
	private final Logger _logger = Logger.getAnonymousLogger();
	private final List<Logger> _loggers = List.of(_logger);
	private Handler _handler;
	private volatile int _mode = 0;
	private int _logLevel = 1;
	private String _logType = "console";
	private String _logFilePath = "";

	public PollingConfigurationProvider(String serverUrl, String groupId, IVendorSpecific vendor) {
		_serverUrl = serverUrl;
		_groupId = groupId;
		_vendor = vendor;
		_logger.setUseParentHandlers(false);
		setUpLogger();
		if (!HttpPollingResource.INSTANCE.registerService(this, true)) {
			// the poller configures this provider once the server answers
			HttpPollingResource.INSTANCE.getListeners().add(this);
		}
	}

	/**
	 * A null leaves its setting as it is. Each change sets the logger up again and is
	 * acknowledged to the server.
	 */
	public synchronized void setConfiguration(String mode, String logLevel, String logType, String logFilePath) {
		boolean changed = false;
		if (mode != null) {
			int index = Arrays.asList(MODES).indexOf(mode);
			if (index < 0) {
				error("Unknown virtualize mode: " + mode, null);
			} else if (index != _mode) {
				_mode = index;
				changed = true;
			}
		}
		int level = (logLevel == null) ? _logLevel : Integer.parseInt(logLevel);
		if (level != _logLevel) {
			_logLevel = level;
			changed = true;
		}
		if (logType != null && !logType.equals(_logType)) {
			_logType = logType;
			changed = true;
		}
		if (logFilePath != null && !logFilePath.equals(_logFilePath)) {
			_logFilePath = logFilePath;
			changed = true;
		}
		if (changed) {
			setUpLogger();
			HttpPollingResource.INSTANCE.acknowledge(this);
		}
	}

	/**
	 * Level 0 logs nothing, 1 errors, 2 information, 3 and more everything. Log type "file"
	 * appends to the log file path, any other type writes to the console.
	 */
	private void setUpLogger() {
		if (_handler != null) {
			_logger.removeHandler(_handler);
			_handler.close();
		}
		_logger.setLevel(_logLevel <= 0 ? Level.OFF : _logLevel == 1 ? Level.SEVERE : _logLevel == 2 ? Level.INFO : Level.ALL);
		IOException failure = null;
		try {
			_handler = "file".equals(_logType) ? new FileHandler(_logFilePath, true) : new ConsoleHandler();
		} catch (IOException e) {
			_handler = new ConsoleHandler();
			failure = e;
		}
		_handler.setFormatter(new SimpleFormatter());
		_handler.setLevel(Level.ALL);
		_logger.addHandler(_handler);
		if (failure != null) {
			error("Unable to open log file " + _logFilePath, failure);
		}
	}

	public void error(String message, Throwable th) {
		_logger.log(Level.SEVERE, message, th);
	}

	public void debug(String message) {
		_logger.fine(message);
	}

	public void debug(Object message, String method, Object source, Object... args) {
		if (_logger.isLoggable(Level.FINE)) {
			_logger.fine(source.getClass().getName() + "." + method + ": " + message + " " + Arrays.deepToString(args));
		}
	}

	public IVendorSpecific getVendorSpecific() {
		return _vendor;
	}

	public List<Logger> getJDBCProxyLoggers() {
		return _loggers;
	}

	public int getVirtualizeMode() {
		return _mode;
	}

	public String getVirtualizeModeName() {
		return MODES[_mode];
	}

	public String getVirtualizeServerUrl() {
		return _serverUrl;
	}

	public String getGroupId() {
		return _groupId;
	}

	public int getLogLevel() {
		return _logLevel;
	}

	public String getLogDestinationType() {
		return _logType;
	}
}
