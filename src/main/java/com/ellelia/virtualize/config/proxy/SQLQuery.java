package com.ellelia.virtualize.config.proxy;

/**
 * The SQL text of a statement.
 */
public class SQLQuery {
	private final String _sql;

	public SQLQuery(String sql) {
		_sql = sql;
	}

	@Override
	public String toString() {
		return _sql;
	}
}
