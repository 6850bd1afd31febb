/*
 * Runs ConnectionDelegator over an in-memory H2 database. In off mode, statements reach the real
 * database and each forwarded call is logged. A result set's getStatement shares the query's
 * handler, a closed unused result set never runs its query, and SQL errors come out as the
 * driver's own exceptions. In record mode, the text of each character stream is logged.
 */
package com.ellelia.xtest.jdbc.virt.proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@SuppressWarnings("nls")
class PreparedStatementDelegatorTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the table made
	 * over the plain connection is seen through the proxy.
	 */
	private static final String URL = "jdbc:h2:mem:real;DB_CLOSE_DELAY=-1";
	private final PollingConfigurationProvider _provider = TestServer.provider("real", "off");
	private final List<String> _log = TestServer.log(_provider);
	private AbstractJDBCResourceCreator<Connection> _real;
	private Connection _con;

	@BeforeEach
	void open() throws SQLException {
		try (Connection plain = DriverManager.getConnection(URL); Statement statement = plain.createStatement()) {
			statement.execute("CREATE TABLE note (id INT AUTO_INCREMENT PRIMARY KEY, text VARCHAR(100))");
		}
		// The real connection is opened on the first forwarded call; close assumes one was opened.
		_real = new AbstractJDBCResourceCreator<Connection>() {
			protected Connection createResource() throws SQLException {
				return DriverManager.getConnection(URL);
			}

			public void close() throws SQLException {
				_resource.close();
			}
		};
		ConnectionDelegator d = new ConnectionDelegator(_real,
				_provider.getVendorSpecific().createVirtConnection(_provider), _provider);
		_con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Connection.class }, d);
	}

	@AfterEach
	void drop() throws SQLException {
		// In off and record modes createStatement is forwarded to the real connection, which opens
		// it, if needed, before _real.close.
		_con.createStatement().execute("DROP TABLE note");
		_real.close();
	}

	@Test
	void realModeReachesTheDatabaseAndLogsEachCall() throws SQLException {
		// The two-argument overload with an int asks for generated keys.
		PreparedStatement insert = _con.prepareStatement("INSERT INTO note (text) VALUES (?)", Statement.RETURN_GENERATED_KEYS);
		insert.setString(1, "first");
		assertEquals(1, insert.executeUpdate());
		ResultSet keys = insert.getGeneratedKeys();
		assertTrue(keys.next());
		// The first AUTO_INCREMENT id is 1.
		assertEquals(1, keys.getInt(1));

		PreparedStatement query = _con.prepareStatement("SELECT text FROM note WHERE id = ?");
		query.setInt(1, 1);
		ResultSet rows = query.executeQuery();
		assertTrue(rows.next());
		assertEquals("first", rows.getString(1));
		// Each getStatement call makes a new proxy, so the test compares handlers.
		assertSame(Proxy.getInvocationHandler(query), Proxy.getInvocationHandler(rows.getStatement()));
		assertEquals(1, query.getParameterMetaData().getParameterCount());
		assertFalse(query.getConnection().isClosed());
		// executeQuery takes no arguments, so it is logged as "null".
		assertTrue(_log.stream().anyMatch(m -> m.endsWith("] executeQuery null sql: SELECT text FROM note WHERE id = ?")));

		ResultSet unused = query.executeQuery();
		unused.close();
		// The second result set is closed without use, and still only one "returned" line is
		// logged, so its query never ran.
		assertEquals(1, _log.stream().filter(m -> m.contains("] executeQuery returned")).count());

		PreparedStatement wrong = _con.prepareStatement("SELECT nothing FROM nowhere");
		// The error shows only on next, when the result set is first used, and arrives as H2's
		// SQLSyntaxErrorException.
		assertThrows(SQLSyntaxErrorException.class, () -> wrong.executeQuery().next());
	}

	@Test
	void recordModeLogsTheTextOfEveryCharacterStream() throws Exception {
		// Mode 1, record.
		TestServer.switchMode(_provider, "record");
		PreparedStatement insert = _con.prepareStatement("INSERT INTO note (text) VALUES (?)");
		insert.setCharacterStream(1, new StringReader("two arguments"));
		insert.executeUpdate();
		// Covers the three-argument overload; 15 is the length of "three arguments".
		insert.setCharacterStream(1, new StringReader("three arguments"), 15);
		insert.executeUpdate();
		assertTrue(_log.stream().anyMatch(m -> m.contains("setCharacterStream [1, two arguments]")), _log.toString());
		assertTrue(_log.stream().anyMatch(m -> m.contains("setCharacterStream [1, three arguments, 15]")));

		ResultSet rows = _con.prepareStatement("SELECT text FROM note ORDER BY id").executeQuery();
		assertTrue(rows.next());
		// The database still stores each full text even though the text was also logged.
		assertEquals("two arguments", rows.getString(1));
		assertTrue(rows.next());
		assertEquals("three arguments", rows.getString(1));
	}
}
