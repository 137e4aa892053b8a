/*
 * Derives lifecycle events from before and after snapshots of a job, writes them to
 * job_lifecycle_events, and reads them back. recordChanges emits CREATED when there is no earlier
 * snapshot; otherwise it emits COMPLETED or REOPENED when completion flips, and PHASE_CHANGED when
 * phase names differ beyond case and surrounding spaces, so one save can yield two events. Each
 * event id is a name-based UUID over the uid, type, time and trimmed phases, so the same change
 * recorded twice at the same time is dropped by the insert's conflict clause. load returns every
 * event oldest first; loadForJob returns one job's events newest first.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.JobLifecycleEvent;
import com.example.plasmaplanner.model.WorkshopJob;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Durable chronological lifecycle history for one logical job. */
final class JobLifecycleEventSqlStore {
    private JobLifecycleEventSqlStore() {
    }

    static List<JobLifecycleEvent> recordChanges(
            Connection connection,
            WorkshopJob before,
            WorkshopJob after,
            String occurredAt) throws SQLException {
        // With no after snapshot, nothing is recorded and an empty list is returned.
        if (after == null || after.getJobUid().isBlank()) {
            return List.of();
        }
        List<JobLifecycleEvent> events = new ArrayList<>();
        if (before == null) {
            // A new job records its starting phase, with an empty from-phase.
            events.add(event(after, JobLifecycleEvent.Type.CREATED, occurredAt, "", after.getPhaseName()));
        } else {
            // Completion is checked before the phase, so when both change the completion event
            // comes first in the list.
            if (before.isCompleted() != after.isCompleted()) {
                events.add(event(after, after.isCompleted() ? JobLifecycleEvent.Type.COMPLETED : JobLifecycleEvent.Type.REOPENED,
                        occurredAt, before.getPhaseName(), after.getPhaseName()));
            }
            if (!same(before.getPhaseName(), after.getPhaseName())) {
                events.add(event(after, JobLifecycleEvent.Type.PHASE_CHANGED, occurredAt, before.getPhaseName(), after.getPhaseName()));
            }
        }
        // Events are inserted in list order through insert(), whose conflict clause makes repeats
        // harmless.
        for (JobLifecycleEvent event : events) {
            insert(connection, event);
        }
        return List.copyOf(events);
    }

    static void insert(Connection connection, JobLifecycleEvent event) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO job_lifecycle_events(
                    event_id, job_uid, job_name, event_type, occurred_at, from_phase, to_phase)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(event_id) DO NOTHING
                """)) {
            statement.setString(1, event.eventId());
            statement.setString(2, event.jobUid());
            statement.setString(3, event.jobName());
            // Stored by enum name; load and loadForJob map it back through fromStoredValue.
            statement.setString(4, event.type().name());
            statement.setString(5, event.occurredAt());
            statement.setString(6, event.fromPhase());
            statement.setString(7, event.toPhase());
            statement.executeUpdate();
        }
    }

    static List<JobLifecycleEvent> load(Connection connection) throws SQLException {
        List<JobLifecycleEvent> events = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT event_id, job_uid, job_name, event_type, occurred_at, from_phase, to_phase
                FROM job_lifecycle_events
                ORDER BY occurred_at, event_id
                """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                events.add(new JobLifecycleEvent(
                        resultSet.getString("event_id"),
                        resultSet.getString("job_uid"),
                        resultSet.getString("job_name"),
                        JobLifecycleEvent.Type.fromStoredValue(resultSet.getString("event_type")),
                        resultSet.getString("occurred_at"),
                        resultSet.getString("from_phase"),
                        resultSet.getString("to_phase")));
            }
        }
        return List.copyOf(events);
    }

    static List<JobLifecycleEvent> loadForJob(Connection connection, String jobUid) throws SQLException {
        // A null or blank uid returns an empty list without querying.
        if (jobUid == null || jobUid.isBlank()) {
            return List.of();
        }
        List<JobLifecycleEvent> events = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                SELECT event_id, job_uid, job_name, event_type, occurred_at, from_phase, to_phase
                FROM job_lifecycle_events WHERE job_uid = ? ORDER BY occurred_at DESC, event_id DESC
                """)) {
            statement.setString(1, jobUid);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    events.add(new JobLifecycleEvent(rows.getString("event_id"), rows.getString("job_uid"),
                            rows.getString("job_name"), JobLifecycleEvent.Type.fromStoredValue(rows.getString("event_type")),
                            rows.getString("occurred_at"), rows.getString("from_phase"), rows.getString("to_phase")));
                }
            }
        }
        return List.copyOf(events);
    }

    private static JobLifecycleEvent event(
            WorkshopJob job,
            JobLifecycleEvent.Type type,
            String occurredAt,
            String fromPhase,
            String toPhase) {
        // Example identity: "u1|PHASE_CHANGED|t|Cut|Weld"; job name is left out, so renaming a job
        // does not change ids.
        String identity = job.getJobUid() + '|'
                + type.name() + '|'
                + occurredAt + '|'
                + clean(fromPhase) + '|'
                + clean(toPhase);
        // nameUUIDFromBytes gives the same UUID for the same bytes, making ids deterministic.
        String eventId = UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString();
        return new JobLifecycleEvent(eventId, job.getJobUid(), job.getName(), type, occurredAt, fromPhase, toPhase);
    }

    private static boolean same(String first, String second) {
        // "Cut " and "cut" compare as the same phase, so no PHASE_CHANGED is recorded for them.
        return clean(first).equalsIgnoreCase(clean(second));
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
