/*
 * Serves the online workshop gateway: each POST is checked against the device grant, then answered
 * as a capability probe, a file transfer, a receipt lookup or a business operation. A business
 * request names an operation and positional arguments, which run through the first dispatcher that
 * supports the name, or the notification gateway, inside one DatabaseTransactions.run on a freshly
 * opened connection. Writes must carry a requestId, and their result is stored as a receipt so a
 * retry with the same identity and content replays it instead of running again. SQL failures are
 * sorted into storage errors, passed on, and Conflicts.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.notifications.JobUpdateGateway;
import com.example.plasmaplanner.notifications.JobUpdateStore;
import com.example.plasmaplanner.persistence.database.DatabaseTransactions;
import com.example.plasmaplanner.persistence.database.OnlineCalendarOperations;
import com.example.plasmaplanner.persistence.database.OnlineFilingOperations;
import com.example.plasmaplanner.persistence.database.OnlineIntegrationOperations;
import com.example.plasmaplanner.persistence.database.OnlineJobsLibraryOperations;
import com.example.plasmaplanner.persistence.database.OnlineMiscOperations;
import com.example.plasmaplanner.persistence.database.OnlineNcOutlineOperations;
import com.example.plasmaplanner.persistence.database.OnlineReferenceImportOperations;
import com.example.plasmaplanner.persistence.database.OnlineReferenceReadOperations;
import com.example.plasmaplanner.persistence.database.OnlineReportingOperations;
import com.example.plasmaplanner.persistence.database.OnlineSheetJobOperations;
import com.example.plasmaplanner.persistence.database.OnlineUndoOperations;
import com.example.plasmaplanner.persistence.database.OnlineWorkspaceOperations;
import com.example.plasmaplanner.persistence.database.ServerRequestContext;
import com.example.plasmaplanner.persistence.database.ServerUndoHistory;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.sql.Statement;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.sqlite.SQLiteException;

public final class OnlineWorkshopService implements WorkshopGatewayServer.DataHandler, AutoCloseable {
    /**
     * Each request opens its own connection from this and closes it before returning.
     */
    private final GatewayAuthentication.Connections database;
    /**
     * Passed to JobUpdateGateway for notification operations; the one-argument constructor
     * supplies a predicate that rejects every id.
     */
    private final Predicate<String> eligibleMember;
    /**
     * Both reported by the capability probe and passed on to JobUpdateGateway.
     */
    private final boolean personalMessages;
    /**
     * Serves the file paths and resolves upload ids for operations; built after the schema exists
     * and closed by close.
     */
    private final OnlineWorkshopFiles files;

    /**
     * Defaults: no member is eligible and personal messages are on.
     */
    public OnlineWorkshopService(GatewayAuthentication.Connections database) throws Exception {
        this(database, id -> false, true);
    }

    public OnlineWorkshopService(
            GatewayAuthentication.Connections database,
            Predicate<String> eligibleMember,
            boolean personalMessages) throws Exception {
        this.database = Objects.requireNonNull(database);
        this.eligibleMember = Objects.requireNonNull(eligibleMember);
        this.personalMessages = personalMessages;
        // All schema set-up runs in one DatabaseTransactions.run call on a connection closed
        // afterwards. The receipts primary key allows one receipt per business, installation,
        // device and requestId.
        try (Connection connection = database.open()) {
            DatabaseTransactions.run(connection, transaction -> {
                try (Statement schema = transaction.createStatement()) {
                    schema.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS online_operation_receipts(
                            business_id TEXT NOT NULL, installation TEXT NOT NULL,
                            device_id TEXT NOT NULL, request_id TEXT NOT NULL,
                            request_hash TEXT NOT NULL, operation TEXT NOT NULL, permissions TEXT NOT NULL, result TEXT NOT NULL, created_at TEXT NOT NULL,
                            PRIMARY KEY(business_id, installation, device_id, request_id))
                        """);
                }
                OnlineIntegrationOperations.initialize(transaction);
                OnlineSheetJobOperations.initialize(transaction);
                ServerUndoHistory.initialize(transaction);
                OnlineWorkspaceOperations.initialize(transaction);
                OnlineCalendarOperations.initialize(transaction);
                JobUpdateStore.ensureSchema(transaction);
            });
        }
        files = new OnlineWorkshopFiles(database);
    }

    @Override
    public JsonObject handle(DeviceGrant grant, String method, String path, byte[] content) throws Exception {
        if (!method.equals("POST")) throw new IllegalArgumentException("Online workshop operations require POST.");
        if (!grant.isCurrent(Instant.now()))
            throw new SecurityException("Workshop access must be refreshed.");
        JsonObject request = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/v1/capabilities")) {
            if (!request.isEmpty()) throw new IllegalArgumentException("Invalid capability request.");
            // Counting sync_state rows proves the database answers and the table exists; the count
            // itself is ignored.
            try (Connection c = database.open(); Statement check = c.createStatement();
                 ResultSet rows = check.executeQuery("SELECT COUNT(*) FROM sync_state")) {
                if (!rows.next()) throw new SQLException("The authoritative workshop is unavailable.");
            }
            JsonObject capabilities = new JsonObject();
            capabilities.addProperty("onlineWorkshop", OnlineWorkshopProtocol.VERSION);
            capabilities.addProperty("personalMessages", personalMessages);
            capabilities.addProperty("fileChunkBytes", OnlineWorkshopFiles.MAXIMUM_CHUNK_BYTES);
            return capabilities;
        }
        if (OnlineWorkshopFiles.handles(path))
            return files.handle(grant, path, request);
        if (path.equals("/v1/workshop/receipt")) return lookup(grant, request);
        if (!path.equals("/v1/workshop"))
            throw new IllegalArgumentException("This host accepts direct online workshop operations only.");
        // The envelope may hold only operation, arguments and requestId and must hold the first
        // two; an extra key such as "debug" is refused.
        if (!Set.of("operation", "arguments", "requestId").containsAll(request.keySet())
                || !request.has("operation") || !request.has("arguments"))
            throw new IllegalArgumentException("Invalid business request envelope.");
        String operation = requiredText(request, "operation");
        // Names over 100 characters are refused before any dispatcher is asked.
        if (operation.length() > 100 || !supported(operation))
            throw new IllegalArgumentException("Unknown workshop operation.");
        if (!request.get("arguments").isJsonArray())
            throw new IllegalArgumentException("Business arguments must be a list.");
        JsonArray arguments = request.getAsJsonArray("arguments");
        // The write flag comes from the dispatchers here and from the protocol catalogue; if they
        // disagree the request stops before any transaction starts.
        boolean write = isWrite(operation);
        if (write != OnlineWorkshopProtocol.isWrite(operation))
            throw new SQLException("The operation safety catalogue does not match the server handler.");
        // Reads get an empty requestId and fingerprint and never touch the receipts table.
        String requestId = write ? requestId(request) : "";
        if (!write && request.has("requestId"))
            throw new IllegalArgumentException("Read operations do not use mutation identities.");
        // The fingerprint covers operation and arguments but not requestId, so a retry of the same
        // content matches its receipt, while different content under a reused identity is a
        // Conflict.
        JsonObject canonical = new JsonObject();
        canonical.addProperty("operation", operation);
        canonical.add("arguments", arguments);
        String fingerprint = write ? OnlineWorkshopProtocol.fingerprint(canonical) : "";
        // One-element array so the transaction lambda can hand its result out.
        JsonElement[] result = {JsonNull.INSTANCE};
        try (Connection connection = database.open()) {
        try {
            DatabaseTransactions.run(connection, transaction -> {
                // Called before the receipt lookup, so whatever it establishes covers both that
                // lookup and the receipt insert later in the same transaction.
                if (write) DatabaseTransactions.lockWrites(transaction, "online_operation_receipts");
                if (write) {
                    // A repeated mutation identity replays the stored result instead of running again.
                    JsonElement replay = receipt(transaction, grant, requestId, fingerprint);
                    if (replay != null) { result[0] = replay; return; }
                }
                try {
                    // Upload ids used by the operation are checked against this grant through
                    // files.requireUpload. Checked exceptions other than SQLException are wrapped
                    // in an SQLException with a cause, which classify treats as storage trouble
                    // and passes on rather than turning into a Conflict.
                    result[0] = ServerRequestContext.run(transaction, grant,
                            uploadId -> files.requireUpload(grant, uploadId),
                            () -> execute(transaction, grant, operation, arguments));
                } catch (SQLException | RuntimeException error) { throw error; }
                catch (Exception error) { throw new SQLException("The authoritative operation could not complete.", error); }
                // A Java null result is stored as the text null, so a replay also yields JSON
                // null.
                if (result[0] == null) result[0] = JsonNull.INSTANCE;
                // The receipt is inserted in the same transaction, after the operation returned;
                // if execute throws, none is written.
                if (write) saveReceipt(transaction, grant, requestId, fingerprint, operation, result[0]);
            });
        } catch (RuntimeException wrapped) {
            SQLException cause = sqlCause(wrapped);
            if (cause != null) throw classify(cause);
            throw wrapped;
        } catch (SQLException error) { throw classify(error); }
        }
        JsonObject response = new JsonObject();
        response.add("result", result[0]);
        // committed is sent for every write, including a replayed one.
        if (write) response.addProperty("committed", true);
        return response;
    }

    /**
     * Lets a client ask whether a write with a given requestId was recorded. Passing null skips
     * the content hash check but stored permissions are still required; an unknown id answers
     * {"known":false}, a known one adds the stored result.
     */
    private JsonObject lookup(DeviceGrant grant, JsonObject request) throws SQLException {
        if (!request.keySet().equals(Set.of("requestId")))
            throw new IllegalArgumentException("Invalid receipt lookup.");
        String requestId = requestId(request);
        JsonElement result;
        try (Connection c = database.open()) { result = receipt(c, grant, requestId, null); }
        JsonObject response = new JsonObject();
        response.addProperty("known", result != null);
        if (result != null) response.add("result", result);
        return response;
    }

    /**
     * Dispatchers are tried in a fixed order and the first whose supports accepts the name handles
     * it, so a name claimed by two classes goes to the earlier one.
     */
    private JsonElement execute(Connection connection, DeviceGrant grant, String operation, JsonArray arguments)
            throws SQLException {
        if (OnlineCalendarOperations.supports(operation))
            return OnlineCalendarOperations.execute(connection, grant, operation, arguments);
        if (OnlineJobsLibraryOperations.supports(operation))
            return OnlineJobsLibraryOperations.execute(connection, grant, operation, arguments);
        if (OnlineFilingOperations.supports(operation))
            return OnlineFilingOperations.execute(connection, grant, operation, arguments);
        if (OnlineMiscOperations.supports(operation))
            return OnlineMiscOperations.execute(connection, grant, operation, arguments);
        if (OnlineReportingOperations.supports(operation))
            return OnlineReportingOperations.execute(connection, grant, operation, arguments);
        if (OnlineIntegrationOperations.supports(operation))
            return OnlineIntegrationOperations.execute(connection, grant, operation, arguments);
        if (OnlineSheetJobOperations.supports(operation))
            return OnlineSheetJobOperations.execute(connection, grant, operation, arguments);
        if (OnlineUndoOperations.supports(operation))
            return OnlineUndoOperations.execute(connection, grant, operation, arguments);
        if (OnlineReferenceImportOperations.supports(operation))
            return OnlineReferenceImportOperations.execute(connection, grant, operation, arguments);
        if (OnlineWorkspaceOperations.supports(operation))
            return OnlineWorkspaceOperations.execute(connection, grant, operation, arguments);
        if (OnlineReferenceReadOperations.supports(operation))
            return OnlineReferenceReadOperations.execute(connection, grant, operation, arguments);
        if (OnlineNcOutlineOperations.supports(operation))
            return OnlineNcOutlineOperations.execute(connection, grant, operation, arguments);
        // The single argument must be an object; it is copied so the shared arguments array stays
        // unchanged. Its op is set from the name, e.g. notifications.read gives "read", and a
        // differing op already present is refused.
        if (isNotificationOperation(operation)) {
            OnlineWorkshopProtocol.requireArguments(arguments, 1);
            if (!arguments.get(0).isJsonObject()) throw new IllegalArgumentException("Invalid notification operation.");
            JsonObject request = arguments.get(0).getAsJsonObject().deepCopy();
            String notificationOperation = operation.substring("notifications.".length());
            if (request.has("op") && !notificationOperation.equals(requiredText(request, "op")))
                throw new IllegalArgumentException("Notification operation mismatch.");
            request.addProperty("op", notificationOperation);
            return JobUpdateGateway.handle(connection, grant, request, eligibleMember, personalMessages);
        }
        throw new IllegalArgumentException("Unknown workshop operation.");
    }

    /**
     * Must accept the same names execute dispatches; a name accepted here but not by execute fails
     * inside the transaction instead of at the envelope check.
     */
    private static boolean supported(String operation) {
        return OnlineCalendarOperations.supports(operation)
                || OnlineJobsLibraryOperations.supports(operation)
                || OnlineFilingOperations.supports(operation)
                || OnlineMiscOperations.supports(operation)
                || OnlineReportingOperations.supports(operation)
                || OnlineIntegrationOperations.supports(operation)
                || OnlineSheetJobOperations.supports(operation)
                || OnlineUndoOperations.supports(operation)
                || OnlineReferenceImportOperations.supports(operation)
                || OnlineWorkspaceOperations.supports(operation)
                || OnlineReferenceReadOperations.supports(operation)
                || OnlineNcOutlineOperations.supports(operation)
                || isNotificationOperation(operation);
    }

    /**
     * OnlineReportingOperations, OnlineWorkspaceOperations, OnlineReferenceReadOperations and
     * OnlineNcOutlineOperations are not consulted, so names they alone handle count as reads. &&
     * binds tighter than ||, so every notification name except notifications.fetch is a write.
     */
    private static boolean isWrite(String operation) {
        return OnlineCalendarOperations.isWrite(operation)
                || OnlineJobsLibraryOperations.isWrite(operation)
                || OnlineFilingOperations.isWrite(operation)
                || OnlineMiscOperations.isWrite(operation)
                || OnlineIntegrationOperations.isWrite(operation)
                || OnlineSheetJobOperations.isWrite(operation)
                || OnlineUndoOperations.isWrite(operation)
                || OnlineReferenceImportOperations.isWrite(operation)
                || isNotificationOperation(operation) && !operation.equals("notifications.fetch");
    }

    private static boolean isNotificationOperation(String operation) {
        return Set.of("notifications.fetch", "notifications.create", "notifications.read",
                "notifications.resolve", "notifications.archive").contains(operation);
    }

    /**
     * Used for operation, requestId and the notification op; a missing, non-string or blank value
     * such as "   " gets the same message.
     */
    private static String requiredText(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) throw new IllegalArgumentException("Missing operation identity.");
        return value.getAsString();
    }

    /**
     * Accepts only lowercase hex in 8-4-4-4-12 groups, e.g. 0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0;
     * uppercase hex or missing hyphens are refused.
     */
    private static String requestId(JsonObject request) {
        String value = requiredText(request, "requestId");
        if (!value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("Invalid mutation identity.");
        return value;
    }

    /**
     * Returns null when this grant's business, installation and device have no receipt for the
     * requestId. A given expectedHash is compared in constant time with MessageDigest.isEqual, and
     * a mismatch is a Conflict.
     */
    private static JsonElement receipt(
            Connection connection, DeviceGrant grant, String requestId, String expectedHash)
            throws SQLException {
        try (PreparedStatement query = connection.prepareStatement("""
            SELECT request_hash, permissions, result FROM online_operation_receipts
            WHERE business_id=? AND installation=? AND device_id=? AND request_id=?""")) {
            query.setString(1, grant.businessId());
            query.setString(2, grant.installationId());
            query.setString(3, grant.deviceId());
            query.setString(4, requestId);
            try (ResultSet result = query.executeQuery()) {
                if (!result.next()) return null;
                if (expectedHash != null && !MessageDigest.isEqual(
                        expectedHash.getBytes(StandardCharsets.US_ASCII),
                        result.getString(1).getBytes(StandardCharsets.US_ASCII)))
                    throw new Conflict("This mutation identity belongs to different content. Reload the operation before trying again.");
                // A replay needs every permission the grant held when the receipt was saved, not
                // only those the operation needs.
                for (JsonElement permission : JsonParser.parseString(result.getString(2)).getAsJsonArray()) grant.require(permission.getAsString());
                return JsonParser.parseString(result.getString(3));
            }
        }
    }

    /**
     * Permissions are stored as a sorted JSON array, so equal sets give equal text, with the
     * result's JSON text and an ISO-8601 instant. A second insert for the same grant identity and
     * requestId violates the primary key.
     */
    private static void saveReceipt(
            Connection connection, DeviceGrant grant, String requestId, String fingerprint,
            String operation, JsonElement result) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("""
            INSERT INTO online_operation_receipts(business_id,installation,device_id,request_id,request_hash,operation,permissions,result,created_at)
            VALUES(?,?,?,?,?,?,?,?,?)""")) {
            insert.setString(1, grant.businessId());
            insert.setString(2, grant.installationId());
            insert.setString(3, grant.deviceId());
            insert.setString(4, requestId);
            insert.setString(5, fingerprint);
            insert.setString(6, operation);
            insert.setString(7, OnlineWorkshopProtocol.JSON.toJson(new TreeSet<>(grant.permissions())));
            insert.setString(8, result.toString());
            insert.setString(9, Instant.now().toString());
            insert.executeUpdate();
        }
    }


    /**
     * Walks the cause chain starting with the exception itself and returns the first SQLException,
     * or null.
     */
    private static SQLException sqlCause(Throwable value) {
        for (Throwable cause = value; cause != null; cause = cause.getCause())
            if (cause instanceof SQLException error) return error;
        return null;
    }

    /**
     * A Conflict passes through unchanged. Errors that look like storage trouble are also returned
     * unchanged: transient, recoverable, wrapping a cause, a SQLState outside classes 22 and 23,
     * or an SQLite code other than constraint. Everything else becomes a Conflict asking the
     * client to reload, including a plain SQLException with no state or cause but not MissingJob.
     */
    private static SQLException classify(SQLException error) {
        if (error instanceof Conflict || error instanceof JobUpdateStore.MissingJob) return error;
        String state = error.getSQLState();
        // SQLite extended result codes keep the primary code in the low byte, e.g. 2067 & 0xff
        // gives 19, the constraint code.
        int sqlite = error.getErrorCode() & 0xff;
        // Classes 22 and 23 are the standard data-exception and integrity-constraint SQLState
        // classes. A plain SQLException with state 23505 and no cause becomes a Conflict, while
        // state 08001 is returned unchanged.
        boolean storage = error instanceof SQLTransientException
                || error instanceof SQLRecoverableException
                || error.getCause() != null
                || state != null && !state.startsWith("22") && !state.startsWith("23")
                || error instanceof SQLiteException && sqlite != 19;
        return storage ? error
                : new Conflict("The workshop record changed or the operation cannot be applied. Reload the latest server values before saving again.");
    }


    /**
     * Extends SQLException so it travels the same throws paths; classify returns it unchanged.
     */
    public static final class Conflict extends SQLException {
        public Conflict(String message) { super(message); }
    }

    /**
     * Only the file handler needs closing, since connections are opened and closed per request.
     */
    @Override public void close() throws Exception { files.close(); }
}
