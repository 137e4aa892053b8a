/*
 * Binds one server request's connection, device grant and upload resolver to the current thread,
 * so database code reached during the request is handed a wrapped copy of that connection instead
 * of opening its own. run refuses to nest and requires auto-commit to be off, installs a
 * RequestProvider in a thread-local, calls the operation, and clears the slot in finally. While
 * the provider is installed, provider() gives it to package code, grant() and actor() expose the
 * caller's device, and upload() sends staged-file lookups to the request's Uploads. The wrapped
 * connection ignores close and refuses commit, setAutoCommit and full rollback, so only the caller
 * of run finishes the transaction.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.security.DeviceGrant;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.Callable;

/** Provides one validated server request connection without sharing a pooled session. */
public final class ServerRequestContext {
    /**
     * One provider per thread; null means no request scope is active, which active(), grant(),
     * actor() and upload() each test.
     */
    private static final ThreadLocal<RequestProvider> CURRENT = new ThreadLocal<>();

    private ServerRequestContext() {
    }

    /**
     * Returns null outside a request; inside one, callers get the same provider instance for the
     * whole scope.
     */
    static DatabaseEnvironment.Provider provider() {
        return CURRENT.get();
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    public static DeviceGrant grant() {
        RequestProvider current = CURRENT.get();
        if (current == null) {
            throw new IllegalStateException("No authoritative request is active.");
        }
        return current.grant;
    }

    /**
     * Returns an empty string instead of throwing outside a request, while grant() throws there.
     */
    public static String actor() {
        RequestProvider current = CURRENT.get();
        return current == null ? "" : current.grant.deviceName();
    }

    /** Runs a request that has no staged files. */
    public static <T> T run(Connection connection,
                            DeviceGrant grant,
                            Callable<T> operation) throws Exception {
        // This resolver rejects every identifier, so upload() inside such a request fails with
        // IllegalArgumentException, which upload() passes on unchanged as a RuntimeException.
        return run(connection, grant, stagedUploadId -> {
            throw new IllegalArgumentException("No staged upload is available in this request.");
        }, operation);
    }

    /** Resolves client-declared staged file identifiers through one request. */
    public static Path upload(String uploadId) throws SQLException {
        RequestProvider current = CURRENT.get();
        if (current == null) {
            throw new SQLException("A staged file can only be read by its authoritative request.");
        }
        // SQLException and unchecked exceptions from the resolver pass through as they are; any
        // other checked exception is wrapped in an SQLException with the original as its cause.
        try {
            return current.uploads.resolve(uploadId);
        } catch (SQLException jdbc) {
            throw jdbc;
        } catch (RuntimeException runtime) {
            throw runtime;
        } catch (Exception checked) {
            throw new SQLException("The staged file could not be verified.", checked);
        }
    }

    /** Resolves a request's own client-declared file identifiers only. */
    @FunctionalInterface
    public interface Uploads {
        Path resolve(String uploadId) throws Exception;
    }

    public static <T> T run(Connection connection,
                            DeviceGrant grant,
                            Uploads uploads,
                            Callable<T> operation) throws Exception {
        // Nesting is refused rather than stacked: the finally block removes the slot instead of
        // restoring it, so an inner scope would clear the outer request's provider.
        if (active()) {
            throw new SQLException("A server request cannot open another request scope.");
        }
        // Auto-commit must already be off because the proxy forbids setAutoCommit, so every
        // statement the operation runs stays in the caller's transaction until the caller commits
        // or rolls back.
        if (connection.getAutoCommit()) {
            throw new SQLException("A server request requires its authoritative transaction.");
        }
        // The constructor can throw, on a null grant or uploads or a non-SQLite URL, before
        // anything is stored, so a failed setup leaves no scope behind.
        CURRENT.set(new RequestProvider(connection, grant, uploads));
        try {
            return operation.call();
        } finally {
            // Runs even when the operation throws, so a thread reused later starts with no scope.
            CURRENT.remove();
        }
    }

    /**
     * Answers every environment query from the request: the configuration comes from the
     * connection's own URL, openConnection returns the proxy, the mode flags are fixed to false,
     * and the device name comes from the grant.
     */
    private static final class RequestProvider implements DatabaseEnvironment.Provider {
        final DeviceGrant grant;
        final Connection borrowed;
        final DatabaseConfiguration config;
        final Uploads uploads;

        RequestProvider(Connection connection, DeviceGrant grant, Uploads uploads)
                throws SQLException {
            this.uploads = Objects.requireNonNull(uploads);
            this.grant = Objects.requireNonNull(grant);
            // Carries only the URL, with an empty user and password; later openConnection calls
            // are matched against this URL.
            config = new Configuration(connection.getMetaData().getURL());
            if (!config.isSqlite()) {
                throw new SQLException("The online workshop host requires its authoritative SQLite database.");
            }
            borrowed = (Connection) Proxy.newProxyInstance(
                    Connection.class.getClassLoader(),
                    new Class<?>[]{Connection.class},
                    (proxy, method, arguments) -> {
                        String name = method.getName();
                        // close is ignored because the connection belongs to the caller of run;
                        // code that closes what openConnection gave it would otherwise end the
                        // request's connection mid-transaction.
                        if (name.equals("close")) {
                            return null;
                        }
                        // rollback with a Savepoint argument is still forwarded, so partial
                        // rollbacks work while commit, auto-commit changes and full rollback stay
                        // with the request boundary.
                        if (name.equals("commit")
                                || name.equals("setAutoCommit")
                                || (name.equals("rollback")
                                && (arguments == null || arguments.length == 0))) {
                            throw new SQLException(
                                    "Only the server request boundary may finish this transaction.");
                        }
                        // equals, hashCode and toString are answered by the proxy itself using
                        // identity, so the proxy never equals the underlying connection.
                        if (name.equals("equals")) {
                            return proxy == arguments[0];
                        }
                        if (name.equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        if (name.equals("toString")) {
                            return "Authoritative workshop request connection";
                        }
                        // Every other call goes to the real connection; unwrapping
                        // InvocationTargetException rethrows the driver's own exception, such as
                        // an SQLException, instead of the reflection wrapper.
                        try {
                            return method.invoke(connection, arguments);
                        } catch (InvocationTargetException invocation) {
                            throw invocation.getCause();
                        }
                    });
        }

        @Override
        public void initialize() {
            // The request already supplies its connection.
        }

        @Override
        public Connection openConnection(DatabaseConfiguration requested) throws SQLException {
            // A configuration with a different URL is refused, so code in a request cannot reach
            // another database; a matching one gets the same proxy on every call.
            if (!config.url().equals(requested.url())) {
                throw new SQLException("This request cannot open a different workshop database.");
            }
            return borrowed;
        }

        @Override public DatabaseConfiguration getConfig() { return config; }
        @Override public DatabaseConfiguration localDatabase() { return config; }
        @Override public DatabaseConfiguration getSyncServerConfig() { return config; }
        @Override public boolean isOfflineWrite(Connection c) { return false; }
        @Override public boolean isUsingFallbackDatabase() { return false; }
        @Override public boolean isManagedClient() { return false; }
        @Override public boolean isDevForcedFallbackConflictMode() { return false; }
        @Override public String retryServerConnection() {
            return "The authoritative workshop request is connected.";
        }
        @Override public String deviceName() { return grant.deviceName(); }
        @Override public String defaultDeviceName() { return deviceName(); }
        @Override public void createRecoveryBackup() throws IOException {
            throw new IOException("Use the server backup operation.");
        }

        @Override
        public DeviceGrant grant() {
            return grant;
        }
    }

    private record Configuration(String url) implements DatabaseConfiguration {
        @Override public String user() { return ""; }
        @Override public String password() { return ""; }
    }
}
