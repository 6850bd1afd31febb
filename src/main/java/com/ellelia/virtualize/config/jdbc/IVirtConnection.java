package com.ellelia.virtualize.config.jdbc;

import java.sql.Connection;

/**
 * A connection that answers without a real database.
 */
public interface IVirtConnection extends Connection {
}
