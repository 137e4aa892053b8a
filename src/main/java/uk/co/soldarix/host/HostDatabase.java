/*
 * Provides the workshop's SQLite database to the persistence layer through
 * DatabaseEnvironment.Provider, always using the single file at the data directory's workshop.db.
 * Every connection comes from openConnection. It refuses any configuration whose URL differs from
 * its own, requires the file to exist, enables a lock wait and foreign-key checks, and wraps the
 * result with StoredSqlite. createNew makes an empty file and then builds the schema through
 * initialize. The remaining provider methods return fixed values or always throw.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.persistence.database.DatabaseConfiguration;
import com.example.plasmaplanner.persistence.database.DatabaseEnvironment;
import com.example.plasmaplanner.persistence.database.StoredSqlite;
import com.example.plasmaplanner.persistence.database.WorkshopSchema;
import com.example.plasmaplanner.security.DeviceGrant;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** The host-local SQLite workshop database; it opens no other database. */
final class HostDatabase implements DatabaseEnvironment.Provider {

    private final HostDataDirectory data;
    private final DatabaseConfiguration config;

    HostDatabase(HostDataDirectory data) {
        this.data = data;
        // The URL embeds the absolute database path from the data directory, and it is the only
        // URL openConnection accepts.
        this.config = new Configuration("jdbc:sqlite:" + data.database());
    }

    private record Configuration(String url) implements DatabaseConfiguration {
        @Override public String user() { return ""; }
        @Override public String password() { return ""; }
    }

    /**
     * NOFOLLOW_LINKS means even a dangling link counts as existing. The file must be created
     * before initialize runs, because requireDatabase only accepts an existing regular file.
     */
    static void createNew(HostDataDirectory data) throws Exception {
        if (Files.exists(data.database(), LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("A workshop already exists. It has not been replaced.");
        }
        Files.createFile(data.database());
        new HostDatabase(data).initialize();
    }

    /**
     * SQL failures surface as IllegalStateException. The connection used for the schema is closed
     * once the schema is initialised.
     */
    @Override public void initialize() {
        try {
            requireDatabase();
            try (var connection = openConnection(config)) {
                WorkshopSchema.initialize(connection, config);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The workshop database could not be opened.", e);
        }
    }

    /**
     * This check runs on every open, so a missing or replaced file gives a clear error instead of
     * SQLite creating a fresh empty database.
     */
    private void requireDatabase() throws SQLException {
        if (!Files.isRegularFile(data.database(), LinkOption.NOFOLLOW_LINKS)) {
            throw new SQLException("Create or restore a workshop before starting the host.");
        }
    }

    /**
     * The URL comparison is an exact string match against this host's own configuration.
     */
    @Override public Connection openConnection(DatabaseConfiguration requested) throws SQLException {
        if (!requested.url().equals(config.url())) throw new SQLException("This host cannot open another workshop.");
        requireDatabase();
        var connection = DriverManager.getConnection(config.url());
        try (var statement = connection.createStatement()) {
            // busy_timeout makes SQLite wait up to 10000 ms for a lock before failing. SQLite sets
            // foreign_keys per connection, so it must be enabled on each new connection.
            statement.execute("PRAGMA busy_timeout=10000");
            statement.execute("PRAGMA foreign_keys=ON");
        } catch (SQLException e) {
            connection.close();
            throw e;
        }
        try {
            return StoredSqlite.wrap(connection);
        } catch (SQLException e) {
            try { connection.close(); } catch (SQLException close) { e.addSuppressed(close); }
            throw e;
        }
    }

    Connection open() throws SQLException { return openConnection(config); }

    /**
     * All three configuration accessors return the same local configuration.
     */
    @Override public DatabaseConfiguration getConfig() { return config; }
    @Override public DatabaseConfiguration localDatabase() { return config; }
    @Override public DatabaseConfiguration getSyncServerConfig() { return config; }
    @Override public boolean isOfflineWrite(Connection connection) { return false; }
    @Override public boolean isUsingFallbackDatabase() { return false; }
    @Override public boolean isManagedClient() { return false; }
    @Override public boolean isDevForcedFallbackConflictMode() { return false; }
    @Override public String retryServerConnection() { return "Host database ready."; }
    @Override public String deviceName() { return "Workshop host"; }
    @Override public String defaultDeviceName() { return deviceName(); }
    /**
     * Recovery backups and device grants are not provided here. Both methods always throw
     * IOException.
     */
    @Override public void createRecoveryBackup() throws IOException, SQLException {
        throw new IOException("Use the host backup service before maintenance.");
    }
    @Override public DeviceGrant grant() throws IOException {
        throw new IOException("Host grants are checked at the service boundary.");
    }
}
