package com.ellelia.virtualize.config.jdbc;

import java.sql.PreparedStatement;

/**
 * A prepared statement that answers without a real database.
 */
public interface IVirtPreparedStatement extends PreparedStatement {
}
