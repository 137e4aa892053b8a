/*
 * Opens one JDBC statement, passes it with the connection and configuration to
 * DatabaseSchema.initialize, and closes it afterwards, even when initialisation throws.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class WorkshopSchema {
  private WorkshopSchema() {}

  public static void initialize(Connection connection, DatabaseConfiguration config)
      throws SQLException {
    try (Statement statement = connection.createStatement()) {
      DatabaseSchema.initialize(connection, statement, config);
    }
  }
}
