package com.ellelia.virtualize.config.jdbc;

import java.sql.SQLException;

/**
 * Hands a delegator the real JDBC resource that it forwards to.
 */
public interface IJDBCResourceCreator<T> {

	T get(IConfigurationProvider provider) throws Throwable;

	void close() throws SQLException;
}
