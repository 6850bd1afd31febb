/*
 * Tests PollingConfigurationProvider against the test server. Registration applies the group's
 * mode and log level and is acknowledged with all four settings. Polling picks up a mode change,
 * and an empty answer keeps the settings. A server that cannot be reached, a reply that is not
 * JSON and an unknown mode name are each reported on standard error and leave mode off and log
 * level 1.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

@SuppressWarnings("nls")
class PollingConfigurationProviderTest {

	@Test
	void registersAndPicksUpChangesByPolling() throws InterruptedException {
		PollingConfigurationProvider provider = TestServer.provider("polled", "record");
		// "record" is at index 1 of the mode names; the acknowledgment shows [NA] where no log
		// file path is set.
		assertEquals(1, provider.getVirtualizeMode());
		assertEquals(3, provider.getLogLevel());
		assertTrue(TestServer.ACKNOWLEDGED.contains("polled?mode=record&logLevel=3&logType=console&logFilePath=[NA]"));

		TestServer.switchMode(provider, "virtualize-all");
		// The change arrives on a later poll, so the test waits for its acknowledgment instead of
		// checking at once.
		TestServer.await(() -> TestServer.ACKNOWLEDGED.contains("polled?mode=virtualize-all&logLevel=3&logType=console&logFilePath=[NA]"));

		// an empty object keeps the settings and the poll goes on
		TestServer.REGISTER.put("polled", "{}");
		// The sleep gives the poller time to read "{}"; the mode stays 4, virtualize-all.
		Thread.sleep(300);
		assertEquals(4, provider.getVirtualizeMode());
		TestServer.switchMode(provider, "passthrough");
	}

	@Test
	void badAnswersAreReportedAndLeaveTheSettings() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// ConsoleHandler takes System.err when it is made, so the providers must be built while
		// the stream is redirected for their errors to be captured.
		System.setErr(new PrintStream(captured, true));
		int closedPort;
		// Binding port 0 and closing the socket at once leaves a port where nothing listens, so
		// connecting to it fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PollingConfigurationProvider unreachable, invalid, unknown;
		try {
			unreachable = new PollingConfigurationProvider("http://127.0.0.1:" + closedPort, "lost", new DefaultVendor());
			TestServer.REGISTER.put("invalid", "not json");
			invalid = new PollingConfigurationProvider(TestServer.URL, "invalid", new DefaultVendor());
			unknown = new PollingConfigurationProvider(TestServer.URL, "unknown", new DefaultVendor());
			// An unknown mode name is reported, and the mode stays as it was.
			invalid.setConfiguration("fast-forward", null, null, null);
		} finally {
			System.setErr(err);
		}
		String log = captured.toString();
		assertTrue(log.contains("Unable to retreive configuration from register service."), log);
		assertTrue(log.contains("Register response was not valid json:\nnot json"), log);
		assertTrue(log.contains("Unknown virtualize mode: fast-forward"), log);
		// After these failures the settings keep their starting values: mode off (0) and log level
		// 1.
		assertEquals("off", unreachable.getVirtualizeModeName());
		assertEquals(0, invalid.getVirtualizeMode());
		assertEquals(1, invalid.getLogLevel());

		// an unknown group is polled until the server knows it
		assertEquals(0, unknown.getVirtualizeMode());
		TestServer.switchMode(unknown, "passthrough");
		// Takes the unreachable provider out of the listeners so it is not polled after the test.
		HttpPollingResource.INSTANCE.removeListener(unreachable);
	}
}
