/*
 * Forwards every database, device and remote-operation call from shared code to one Provider, so
 * the same SQL helpers run in desktop and server setups. Each static method looks the provider up
 * again. A provider bound to the active server request wins; otherwise the one set by install is
 * used; otherwise the first found by ServiceLoader, loaded on first use. openConnection adds its
 * own step, passing each new connection through StoredSqlite.wrap.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.ServiceLoader;

/**
 * Registration point for the desktop/server implementations behind the
 * shared SQL utilities.
 */
public final class DatabaseEnvironment {
    /**
     * Remote file and operation methods throw by default, and the notification hooks do nothing. A
     * provider without remote support therefore only has to implement the abstract connection,
     * configuration and device methods.
     */
    public interface Provider {
        void initialize();
        default boolean supportsRemoteFiles() { return false; }
        default String stageFile(String filename, String mediaType, byte[] bytes) {
            throw new IllegalStateException("Remote file staging is unavailable.");
        }
        default byte[] readRemoteOriginal(String id) {
            throw new IllegalStateException("Remote original transfer is unavailable.");
        }
        default void releaseStagedFile(String id) {}
        default void remoteResultRejected(Throwable failure) {}
        default void remoteResultAccepted(String operation, JsonArray arguments) {}
        default JsonElement remoteOperation(String operation, JsonArray arguments) {
            throw new IllegalStateException("This environment does not provide authenticated workshop operations.");
        }
        Connection openConnection(DatabaseConfiguration config) throws SQLException;
        DatabaseConfiguration getConfig();
        DatabaseConfiguration localDatabase();
        DatabaseConfiguration getSyncServerConfig();
        boolean isOfflineWrite(Connection connection) throws SQLException;
        default void beforeLocalQueue(Connection connection) throws SQLException {}
        default void localQueueCommitted() {}
        boolean isUsingFallbackDatabase();
        boolean isManagedClient();
        boolean isDevForcedFallbackConflictMode();
        String retryServerConnection();
        String deviceName();
        String defaultDeviceName();
        void createRecoveryBackup() throws IOException, SQLException;
        DeviceGrant grant() throws IOException;
    }

    /**
     * Declared volatile so the unlocked read in provider sees an instance stored under the class
     * lock by install or by the lazy lookup.
     */
    private static volatile Provider installed;

    private DatabaseEnvironment() {}

    public static synchronized void install(Provider provider) {
        // Installing the same instance again is accepted. A different one fails, including after
        // provider has already loaded one through ServiceLoader.
        if (installed != null && installed != provider) {
            throw new IllegalStateException("A database environment is already installed in this process.");
        }
        installed = Objects.requireNonNull(provider);
    }

    private static Provider provider() {
        // The request-scoped provider is checked before the installed one, so calls made during a
        // server request go to that request's provider.
        Provider request = ServerRequestContext.provider();
        if (request != null) {
            return request;
        }
        Provider current = installed;
        if (current != null) {
            return current;
        }
        // installed is read again under the lock, so concurrent first calls store only one
        // ServiceLoader result. If no implementation is registered, each call fails with
        // IllegalStateException.
        synchronized (DatabaseEnvironment.class) {
            if (installed == null) {
                installed = ServiceLoader.load(Provider.class).findFirst()
                        .orElseThrow(() -> new IllegalStateException(
                                "No database environment has been configured."));
            }
            return installed;
        }
    }

    public static boolean supportsRemoteFiles() { return provider().supportsRemoteFiles(); }
    public static String stageFile(String filename, String mediaType, byte[] bytes) {
        return provider().stageFile(filename, mediaType, bytes);
    }
    public static byte[] readRemoteOriginal(String id) { return provider().readRemoteOriginal(id); }
    public static void releaseStagedFile(String id) { provider().releaseStagedFile(id); }
    public static void remoteResultRejected(Throwable failure) { provider().remoteResultRejected(failure); }
    public static void remoteResultAccepted(String operation, JsonArray arguments) {
        provider().remoteResultAccepted(operation, arguments);
    }
    public static JsonElement remoteOperation(String operation, JsonArray arguments) {
        return provider().remoteOperation(operation, arguments);
    }
    /**
     * The SQL stores call this before each read or write, so a provider's initialize is invoked
     * repeatedly.
     */
    public static void initialize() { provider().initialize(); }
    public static Connection openConnection() throws SQLException {
        return openConnection(getConfig());
    }
    public static Connection openConnection(DatabaseConfiguration config) throws SQLException {
        // The provider opens the raw connection. If wrapping fails, that connection is closed
        // here, any close failure is attached as suppressed, and the wrapping error is rethrown.
        Connection connection = provider().openConnection(config);
        try {
            return StoredSqlite.wrap(connection);
        } catch (SQLException error) {
            try {
                connection.close();
            } catch (SQLException close) {
                error.addSuppressed(close);
            }
            throw error;
        }
    }
    /**
     * This configuration is what the no-argument openConnection uses.
     */
    public static DatabaseConfiguration getConfig() { return provider().getConfig(); }
    public static DatabaseConfiguration localDatabase() { return provider().localDatabase(); }
    public static DatabaseConfiguration getSyncServerConfig() { return provider().getSyncServerConfig(); }
    public static boolean isOfflineWrite(Connection c) throws SQLException { return provider().isOfflineWrite(c); }
    public static void beforeLocalQueue(Connection c) throws SQLException { provider().beforeLocalQueue(c); }
    public static void localQueueCommitted() { provider().localQueueCommitted(); }
    public static boolean isUsingFallbackDatabase() { return provider().isUsingFallbackDatabase(); }
    public static boolean isManagedClient() { return provider().isManagedClient(); }
    public static boolean isDevForcedFallbackConflictMode() { return provider().isDevForcedFallbackConflictMode(); }
    public static String retryServerConnection() { return provider().retryServerConnection(); }
    public static String deviceName() { return provider().deviceName(); }
    public static String defaultDeviceName() { return provider().defaultDeviceName(); }
    public static void createRecoveryBackup() throws IOException, SQLException {
        provider().createRecoveryBackup();
    }
    public static DeviceGrant grant() throws IOException { return provider().grant(); }
}
