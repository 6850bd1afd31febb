/*
 * Seeds an H2 in-memory table through a plain connection, then runs an insert and a query through
 * a proxied Connection built from a ConnectionDelegator. The delegator pairs a creator that opens
 * the real H2 connection with a virtual connection from the provider's vendor. Whatever the
 * server's mode says decides where the statements go. The printed mode, generated keys and rows
 * show which side answered.
 */
package com.ellelia.xtest.jdbc.virt.proxy.example;

import com.ellelia.virtualize.config.jdbc.IConfigurationProvider;
import com.ellelia.xtest.jdbc.virt.proxy.AbstractJDBCResourceCreator;
import com.ellelia.xtest.jdbc.virt.proxy.ConnectionDelegator;
import com.ellelia.xtest.jdbc.virt.proxy.DefaultVendor;
import com.ellelia.xtest.jdbc.virt.proxy.PollingConfigurationProvider;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wraps a connection to an H2 in-memory database in the proxy, then inserts and queries through it.
 * Arguments: the server URL and the group.
 */
@SuppressWarnings("nls")
public class Example {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the seeding connection closes, so
	 * the proxy's real connection still sees the table.
	 */
	private static final String URL = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";

	/**
	 * args[0] is the server URL and args[1] the group; both must be given.
	 */
	public static void main(String[] args) throws SQLException {
		try (Connection plain = DriverManager.getConnection(URL); Statement statement = plain.createStatement()) {
			statement.execute("CREATE TABLE customer (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(50))");
			statement.execute("INSERT INTO customer (name) VALUES ('Real Rita'), ('Real Rob'), ('Real Ruth')");
		}

		IConfigurationProvider provider = new PollingConfigurationProvider(args[0], args[1], new DefaultVendor());
		AbstractJDBCResourceCreator<Connection> real = new AbstractJDBCResourceCreator<Connection>() {
			protected Connection createResource() throws SQLException {
				return DriverManager.getConnection(URL);
			}

			// Closes the real connection only if one was created.
			public void close() throws SQLException {
				if (_resource != null) {
					_resource.close();
				}
			}
		};
		ConnectionDelegator d = new ConnectionDelegator(real,
				provider.getVendorSpecific().createVirtConnection(provider, "sa", ""), provider);
		Connection con = (Connection) Proxy.newProxyInstance(Example.class.getClassLoader(),
				provider.getVendorSpecific().getConnectionInterfaces(), d);
		System.out.println("mode: " + provider.getVirtualizeModeName());

		PreparedStatement insert = con.prepareStatement("INSERT INTO customer (name) VALUES (?)",
				Statement.RETURN_GENERATED_KEYS);
		insert.setString(1, "Nina New");
		insert.executeUpdate();
		ResultSet keys = insert.getGeneratedKeys();
		// The loop allows a null generated-keys result.
		while (keys != null && keys.next()) {
			System.out.println("generated key: " + keys.getObject(1));
		}

		// Against the real database the seeded ids are 1 to 3 and the insert gets 4, so "id > 1"
		// prints Rob, Ruth and Nina.
		PreparedStatement query = con.prepareStatement("SELECT id, name FROM customer WHERE id > ? ORDER BY id");
		query.setInt(1, 1);
		ResultSet rows = query.executeQuery();
		while (rows.next()) {
			System.out.println("row: " + rows.getObject(1) + " " + rows.getString(2));
		}
		real.close();
	}
}
