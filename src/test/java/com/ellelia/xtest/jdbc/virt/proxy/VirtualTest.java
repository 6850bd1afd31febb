/*
 * Tests the virtual connection path against the in-process TestServer, which answers a SELECT with
 * one (index, value) row per bound parameter and any other SQL with an update count equal to the
 * parameter count. Each test gets a provider for group "virtual" that starts in "off" mode. The
 * first test drives a proxied Connection whose real side fails if ever opened. The second uses the
 * vendor's virtual objects directly.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.jupiter.api.Assertions.*;

import com.ellelia.virtualize.config.jdbc.IVendorSpecific;
import com.ellelia.virtualize.config.jdbc.IVirtConnection;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

@SuppressWarnings("nls")
class VirtualTest {
	private final PollingConfigurationProvider _provider = TestServer.provider("virtual", "off");
	private final IVendorSpecific _vendor = _provider.getVendorSpecific();

	/**
	 * The statement is prepared while the server still reports "off"; the mode switches before it
	 * executes, so the server must answer it.
	 */
	@Test
	void virtualModeAnswersFromTheServerAndNeverOpensTheDatabase() throws Exception {
		// Any attempt to open the real database fails the test, proving virtualize mode never
		// reaches it.
		AbstractJDBCResourceCreator<Connection> real = new AbstractJDBCResourceCreator<Connection>() {
			protected Connection createResource() {
				throw new AssertionError("the real database was opened");
			}

			public void close() {
			}
		};
		Connection con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class },
				new ConnectionDelegator(real, _vendor.createVirtConnection(_provider, "ann", "secret"), _provider));
		PreparedStatement query = con.prepareStatement("SELECT name FROM person WHERE name = ? AND age > ?");
		TestServer.switchMode(_provider, "virtualize");

		query.setString(1, "bob");
		query.setInt(2, 40);
		// Two parameters give two rows: (1, "bob") and (2, 40).
		ResultSet rows = query.executeQuery();
		assertTrue(rows.next());
		assertEquals("bob", rows.getString("value"));
		assertTrue(rows.next());
		assertEquals(2, rows.getInt("index"));
		assertEquals(40, rows.getInt("value"));
		assertFalse(rows.next());

		PreparedStatement update = con.prepareStatement("UPDATE person SET age = ? WHERE name = ?");
		update.setInt(1, 41);
		update.setString(2, "bob");
		// The server returns the parameter count, so two bound values give an update count of 2.
		assertEquals(2, update.executeUpdate());
		// The user name comes from the name given to createVirtConnection, not from any database.
		assertEquals("ann", con.getMetaData().getUserName());
	}

	@Test
	void vendorBuildsVirtualObjectsThatReachTheServer() throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", "carl");
		IVirtConnection con = _vendor.createVirtConnection(_provider, info);
		assertEquals("carl", con.getMetaData().getUserName());
		// Without Properties or a user argument, the metadata has no user name.
		assertNull(_vendor.createVirtConnection(_provider).getMetaData().getUserName());

		CallableStatement call = con.prepareCall("SELECT ?");
		call.setString(1, "called");
		ResultSet rows = call.executeQuery();
		assertTrue(rows.next());
		// Column 2 is the "value" column, which holds the single bound parameter.
		assertEquals("called", rows.getString(2));
		Object value = new Object();
		assertSame(value, _vendor.serializeObject(_provider, value));

		// The base URL sits under a path the test server has no context for, so executing a call
		// is expected to raise SQLException.
		IVirtConnection unreachable = _vendor.createVirtConnection(
				new PollingConfigurationProvider(TestServer.URL + "/missing", "none", _vendor));
		assertThrows(SQLException.class, () -> unreachable.prepareCall("SELECT 1").executeQuery());
	}
}
