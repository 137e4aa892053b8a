/*
 * Reads and writes single key-value rows of app_settings and records every write in the audit log.
 * Both public entry points call DatabaseEnvironment.initialize first and turn SQLException into
 * IllegalStateException. The Connection overload lets a caller that already holds a connection
 * write a setting and its audit entry on it.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

final class AppSettingsSqlStore {
    private AppSettingsSqlStore() {
    }

    /**
     * A null or blank key, and a key with no row, both give an empty string, so callers cannot
     * tell a missing setting from one saved as empty.
     */
    static String loadAppSetting(String settingKey) {
        DatabaseEnvironment.initialize();
        if (settingKey == null || settingKey.isBlank()) {
            return "";
        }
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement(
                     """
                     SELECT setting_value
                     FROM app_settings
                     WHERE setting_key = ?
                     """)) {
            statement.setString(1, settingKey);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString("setting_value") : "";
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load app setting: " + ex.getMessage(), ex);
        }
    }

    static void saveAppSetting(String settingKey, String settingValue) {
        DatabaseEnvironment.initialize();
        if (settingKey == null || settingKey.isBlank()) {
            throw new IllegalArgumentException("Setting key must be set.");
        }
        // A null value is stored as an empty string, so a later loadAppSetting returns "" for it.
        String normalizedValue = settingValue == null ? "" : settingValue;
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            // The upsert and its audit entry both run inside the callback given to
            // SqlDataStoreSupport.inTransaction, on this one connection.
            SqlDataStoreSupport.inTransaction(connection, transaction ->
                    saveAppSetting(transaction, settingKey, normalizedValue));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save app setting: " + ex.getMessage(), ex);
        }
    }

    static void saveAppSetting(Connection connection, String settingKey, String settingValue)
            throws SQLException {
        // ON CONFLICT turns a repeat save of the same key into an update of setting_value and
        // updated_at, so each key keeps a single row. updated_at is an ISO-8601 instant string.
        try (PreparedStatement upsert = connection.prepareStatement(
                """
                INSERT INTO app_settings(setting_key, setting_value, updated_at)
                VALUES (?, ?, ?)
                ON CONFLICT(setting_key) DO UPDATE SET
                    setting_value = excluded.setting_value,
                    updated_at = excluded.updated_at
                """)) {
            upsert.setString(1, settingKey);
            upsert.setString(2, settingValue == null ? "" : settingValue);
            upsert.setString(3, Instant.now().toString());
            upsert.executeUpdate();
        }
        // The audit entry is written after the upsert on the same connection, so it shares
        // whatever transaction that connection has open.
        SqlDataStoreSupport.appendAuditLog(
                connection,
                "UPSERT",
                "app_setting",
                settingKey,
                summarizeAppSettingChange(settingKey, settingValue),
                describeAppSettingChange(settingKey, settingValue));
    }

    private static String summarizeAppSettingChange(String settingKey, String settingValue) {
        // Keys are matched exactly. For example, "company.logoBase64" with a blank value gives
        // "Cleared shared company logo", and an unknown key "x" gives "Updated shared setting x".
        return switch (settingKey) {
            case "company.name" -> "Updated shared company name";
            case "company.logoBase64" -> settingValue == null || settingValue.isBlank()
                    ? "Cleared shared company logo"
                    : "Updated shared company logo";
            case "delivery.mainOfficeAddress" -> "Updated shared main office address";
            default -> "Updated shared setting " + settingKey;
        };
    }

    private static String describeAppSettingChange(String settingKey, String settingValue) {
        // The logo key is matched ignoring case, and its value is never copied into the details.
        // Any other key records its name and value on two lines.
        if ("company.logoBase64".equalsIgnoreCase(settingKey)) {
            return settingValue == null || settingValue.isBlank()
                    ? "Shared company logo was cleared."
                    : "Shared company logo image was updated.";
        }
        String safeValue = settingValue == null ? "" : settingValue;
        return "Setting: " + settingKey + System.lineSeparator() + "Value: " + safeValue;
    }
}
