/*
 * Serves two read-only reporting requests, both requiring the "jobs.read" and "customers.read"
 * grants and an open transaction. The history request also needs "reports.read". It returns every
 * customer update, newest first, and every job lifecycle event, oldest first. The customer-status
 * request looks up one job by its identifier. It returns JSON null when no such job exists,
 * otherwise a timestamped object holding that job's customer updates.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.JobLifecycleEvent;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Workshop reporting and customer-status reads. */
public final class OnlineReportingOperations {
    private static final Set<String> READS = Set.of(
            "statistics.loadHistory", "customerStatus.loadSource");

    /**
     * `jobUid` is null when no job has the update's job name, because of the LEFT JOIN.
     */
    private record CustomerUpdateFact(String jobUid, String jobName, String updateId,
                                      String createdAt, boolean followUpRequired) {}
    private record History(List<CustomerUpdateFact> customerUpdates,
                           List<JobLifecycleEvent> lifecycleEvents) {}

    private OnlineReportingOperations() {
    }

    public static boolean supports(String operation) {
        // The null check is needed because sets from `Set.of` throw NullPointerException on
        // `contains(null)`.
        return operation != null && READS.contains(operation);
    }

    public static boolean isWrite(String operation) {
        return false;
    }

    public static JsonElement execute(Connection connection, DeviceGrant grant,
                                      String operation, JsonArray arguments) throws SQLException {
        Objects.requireNonNull(connection, "connection");
        Objects.requireNonNull(grant, "grant");
        if (!supports(operation)) throw new IllegalArgumentException("Unsupported workshop operation.");
        // Both grants are required for every operation before the transaction check.
        grant.require("jobs.read");
        grant.require("customers.read");
        if (connection.getAutoCommit()) {
            throw new SQLException("A workshop report requires a consistent read transaction.");
        }
        return switch (operation) {
            case "statistics.loadHistory" -> {
                OnlineWorkshopProtocol.requireArguments(arguments, 0);
                // Checked only after the argument count, so a malformed request fails before the
                // grant is consulted.
                grant.require("reports.read");
                yield OnlineWorkshopProtocol.JSON.toJsonTree(
                        new History(customerUpdates(connection), lifecycleEvents(connection)));
            }
            case "customerStatus.loadSource" -> {
                OnlineWorkshopProtocol.requireArguments(arguments, 1);
                // The identifier is trimmed first, then must be 1 to 100 characters.
                String jobId = OnlineWorkshopProtocol.text(arguments, 0).trim();
                if (jobId.isEmpty() || jobId.length() > 100) {
                    throw new IllegalArgumentException("Invalid job identifier.");
                }
                yield customerSource(connection, jobId);
            }
            default -> throw new IllegalArgumentException("Unsupported workshop operation.");
        };
    }

    /**
     * Newest first, with ties on `created_at` broken by descending `update_id`. The stored
     * follow-up value is an integer where non-zero means true.
     */
    private static List<CustomerUpdateFact> customerUpdates(Connection connection)
            throws SQLException {
        List<CustomerUpdateFact> result = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT j.job_uid, u.job_name, u.update_id, u.created_at, u.follow_up_required\n"
                        + "FROM job_customer_updates u\n"
                        + "LEFT JOIN jobs j ON j.name = u.job_name\n"
                        + "ORDER BY u.created_at DESC, u.update_id DESC\n");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                result.add(new CustomerUpdateFact(rows.getString(1), rows.getString(2),
                        rows.getString(3), rows.getString(4), rows.getInt(5) != 0));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Oldest first, with ties broken by `event_id`; the stored type text is mapped through
     * `JobLifecycleEvent.Type`.
     */
    private static List<JobLifecycleEvent> lifecycleEvents(Connection connection)
            throws SQLException {
        List<JobLifecycleEvent> result = new ArrayList<>();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT event_id, job_uid, job_name, event_type, occurred_at, from_phase, to_phase\n"
                        + "FROM job_lifecycle_events ORDER BY occurred_at, event_id\n");
             ResultSet rows = query.executeQuery()) {
            while (rows.next()) {
                result.add(new JobLifecycleEvent(rows.getString(1), rows.getString(2),
                        rows.getString(3), JobLifecycleEvent.Type.fromStoredValue(rows.getString(4)),
                        rows.getString(5), rows.getString(6), rows.getString(7)));
            }
        }
        return List.copyOf(result);
    }

    /**
     * The first query only confirms the job exists. Updates are then matched through the job's
     * name, so a job with no updates yields an empty array rather than null.
     */
    private static JsonElement customerSource(Connection connection, String jobId)
            throws SQLException {
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT name FROM jobs WHERE job_uid = ?")) {
            query.setString(1, jobId);
            try (ResultSet rows = query.executeQuery()) {
                if (!rows.next()) return JsonNull.INSTANCE;
            }
        }
        JsonObject source = new JsonObject();
        // Taken from the server clock when the response is built, not from the database.
        source.addProperty("readAt", Instant.now().toString());
        JsonArray updates = new JsonArray();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT u.update_id, u.created_at, u.note FROM job_customer_updates u\n"
                        + "JOIN jobs j ON j.name = u.job_name\n"
                        + "WHERE j.job_uid = ? ORDER BY u.update_id\n")) {
            query.setString(1, jobId);
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    JsonObject update = new JsonObject();
                    update.addProperty("id", rows.getString(1));
                    update.addProperty("jobId", jobId);
                    update.addProperty("createdAt", rows.getString(2));
                    // A null note becomes an empty string so the property is always present.
                    update.addProperty("note", Objects.requireNonNullElse(rows.getString(3), ""));
                    updates.add(update);
                }
            }
        }
        source.add("customerUpdates", updates);
        return source;
    }
}
