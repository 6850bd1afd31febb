package com.ellelia.virtualize.config.jdbc;

import java.sql.CallableStatement;

/**
 * A callable statement that answers without a real database.
 */
public interface IVritCallableStatement extends CallableStatement {
}
