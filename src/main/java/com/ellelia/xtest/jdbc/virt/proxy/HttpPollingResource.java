/*
 * Keeps one shared poller that registers configuration providers with a remote configuration
 * service over HTTP and applies the settings it returns. registerService builds a URL from the
 * provider's server URL, a service path and the URL-encoded group id. It sends the request, parses
 * the JSON reply in configure and pushes mode and log settings into the provider. The first
 * successful call made with addIfPresent true adds the provider to the queue, and a daemon thread
 * re-registers every queued provider on each pass. acknowledge reports the provider's current
 * settings back to the service.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.server.HttpSender;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polling mechanism used to configure JDBC proxy clients that weren't able to be configured
 * when the classes were loaded.  This task runs indefinetly.  Each registered listener is
 * re-registered with Virtualize at a fixed interval (5000ms unless overridden by the
 * parasoft.virtualize.poll system property) to pick up configuration changes.
 */
@SuppressWarnings("nls")
public final class HttpPollingResource {
	
	/**
	 * Created during class initialization, so the polling thread starts the first time this class
	 * is used.
	 */
	public static final HttpPollingResource INSTANCE = new HttpPollingResource();
	private static final String REGISTER = "virtualize/config/v1/proxy/jdbc/register/";
	private static final String ACKNOWLEDGE = "virtualize/config/v1/proxy/jdbc/acknowledge/";
	/**
	 * Pause in milliseconds between polling passes when the system property is absent or not an
	 * integer.
	 */
	static final int DEFAULT_POLL = 5000;
	
	/**
	 * A concurrent queue, so providers can be added or removed while the polling thread iterates
	 * without a ConcurrentModificationException.
	 */
	private final ConcurrentLinkedQueue<PollingConfigurationProvider> listeners;
	private final Thread poll;
	
	private HttpPollingResource() {
		listeners = new ConcurrentLinkedQueue<PollingConfigurationProvider>();
		int poll = DEFAULT_POLL;
		String interval = System.getProperty("parasoft.virtualize.poll");
		if (interval != null) {
			try {
				// A property value of "2000" gives a two-second pause, while "2s" fails to parse
				// and leaves 5000.
				poll = Integer.parseInt(interval);
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		// Copied to a final local so the anonymous thread can capture it.
		final int pollInterval = poll;
		this.poll = new Thread() {
			@Override
			public void run() {
				while (true) {
					for (PollingConfigurationProvider listener : listeners) {
						// Passing false keeps repeat polls silent on failure and stops an already
						// queued provider from being added again.
						registerService(listener, false);
					}
					try {
						// An interrupt is swallowed, so the loop never ends.
						Thread.sleep(pollInterval);
					} catch (InterruptedException e) {
						// ignore and try again later
					}
				}
			}
		};
		// Marked daemon so the endless loop does not keep the JVM alive.
		this.poll.setDaemon(true);
		this.poll.start();
	}
	
	/**
	 * Returns the live queue itself, so changes made by callers alter what the thread polls.
	 */
	public ConcurrentLinkedQueue<PollingConfigurationProvider> getListeners() {
		return listeners;
	}
	
	public void removeListener(PollingConfigurationProvider listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Pass addIfPresent as true on first registration: failures are logged, and on success the
	 * listener joins the polling queue. Returns false on an empty response or object, an I/O
	 * error or invalid JSON.
	 */
	public boolean registerService(PollingConfigurationProvider listener, boolean addIfPresent) {
		try {
			String url = getServiceUrl(REGISTER, listener);
			String response = HttpSender.sendAndReceive(url, null, "text/plain", null, false);
			if (response == null || response.trim().length() == 0) {
				if (addIfPresent) {
					listener.debug("Received empty response from virtualize server when registering jdbc proxy.", "registerService", this);
				}
				return false;
			}
			if (addIfPresent) {
				listener.debug("Recieved proxy configuration from service.\n" + response, "registerService", this);
			}
			boolean configured = configure(listener, response);
			if (addIfPresent && configured) {
				listeners.add(listener);
			}
			return configured;
		} catch (IOException e) {
			if (addIfPresent) {
				listener.error("Unable to retreive configuration from register service.", e);
			}
			return false;
		}
	}
	
	private boolean configure(PollingConfigurationProvider listener, String jsonString) {
		try {
			JSONObject object = new JSONObject(jsonString);
			// The names are null for an empty object.
			JSONArray names = object.names();
			if (names == null) {
				// an empty object holds no settings, as an empty response
				return false;
			}
			// Only the object stored under the first listed key is read. For
			// {"g":{"mode":"m","logLevel":3}} this gives mode "m", logLevel "3", logType null and
			// logFilePath "". A value that is not an object throws JSONException, which is caught
			// below.
			object = object.getJSONObject(names.get(0).toString());
			String mode = null;
			if (object.has("mode")) {
				mode = object.getString("mode");
			}
			String logLevel = null;
			if (object.has("logLevel")) {
				logLevel = Integer.toString(object.getInt("logLevel"));
			}
			String logType = null;
			if (object.has("logType")) {
				logType = object.getString("logType");
			}
			// Unlike the other settings, a missing path becomes an empty string rather than null.
			String logFilePath = "";
			if (object.has("logFilePath")) {
				logFilePath = object.getString("logFilePath");
			}
			listener.setConfiguration(mode, logLevel, logType, logFilePath);
			return true;
		} catch (JSONException e) {
			listener.error("Register response was not valid json:\n" + jsonString + '\n', e);
			return false;
		}
	}
	
	public void acknowledge(PollingConfigurationProvider listener) {
		try {
			StringBuilder build = new StringBuilder(getServiceUrl(ACKNOWLEDGE, listener));
			build.append("?mode=").append(listener.getVirtualizeModeName());
			build.append("&logLevel=").append(listener.getLogLevel());
			build.append("&logType=").append(listener.getLogDestinationType());
			// A fixed placeholder is sent instead of the provider's own path.
			build.append("&logFilePath=").append("[NA]");
			// The reply is not read.
			HttpSender.sendAndReceive(build.toString(), null, "text/plain");
		} catch (IOException e) {
			listener.error("Error acknowledging configuration update.", e);
		}
	}
	
	/**
	 * For server URL "base" and group id "a b", this gives "base/" + service + "a+b", because a
	 * slash is added only when missing and URLEncoder turns spaces into '+'.
	 */
	public String getServiceUrl(String service, IConfigurationProvider listener) {
		String url = listener.getVirtualizeServerUrl();
		if (!url.endsWith("/")) {
			url += "/";
		}
		url += service;
		try {
			url += URLEncoder.encode(listener.getGroupId(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// On failure the group id is left off, so the URL ends with the service path.
			listener.error("Unable to url encode groupId.", e);
		}
		return url;
	}
}
