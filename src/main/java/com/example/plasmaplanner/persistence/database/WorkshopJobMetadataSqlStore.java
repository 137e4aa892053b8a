/*
 * Stores workshop job metadata in the SQL database: the ordered job phases, customer update notes
 * per job, and the grouping of jobs. Methods without a Connection parameter call
 * DatabaseEnvironment.initialize, directly or through the overload they delegate to, and open
 * their own connection. Their writes run a Connection-taking overload inside
 * SqlDataStoreSupport.inTransaction, and a caller already holding a transaction can call those
 * overloads directly. Phase and group saves delete and reinsert whole tables, then bump a
 * sync-state version key, record an updated-at time and append an audit entry. SQLExceptions
 * surface as IllegalStateException with a message naming the operation.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.JobCustomerUpdate;
import com.example.plasmaplanner.model.JobPhase;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobGroupsState;
import com.example.plasmaplanner.sync.OfflineSyncSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class WorkshopJobMetadataSqlStore {
    /**
     * Grouping on job_name yields one row per distinct stored job_name value, however many notes
     * it has; ordering by lower(job_name) sorts case-insensitively, and the raw job_name breaks
     * ties between names that differ only in case.
     */
    static final String JOB_NAMES_WITH_CUSTOMER_UPDATES_SQL = """
            SELECT job_name
            FROM job_customer_updates
            GROUP BY job_name
            ORDER BY lower(job_name), job_name
            """;

    private WorkshopJobMetadataSqlStore() {}

    /**
     * Rows come back by sort_order, then name for equal orders; an empty table yields an empty
     * list, since the "Office" default is applied only when saving.
     */
    static List<JobPhase> loadJobPhases() {
        DatabaseEnvironment.initialize();
        List<JobPhase> phases = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT phase_name, sort_order FROM job_phases ORDER BY sort_order, phase_name");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                phases.add(new JobPhase(resultSet.getString("phase_name"), resultSet.getInt("sort_order")));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load job phases: " + ex.getMessage(), ex);
        }
        return phases;
    }

    /**
     * The delete, the reinserts, the sync-state bump and the audit entry in the Connection
     * overload all run in the one transaction opened here.
     */
    static void saveJobPhases(List<JobPhase> phases) {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> saveJobPhases(transaction, phases));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save job phases: " + ex.getMessage(), ex);
        }
    }

    static List<JobCustomerUpdate> loadCustomerUpdates(String jobName) {
        return loadCustomerUpdates(jobName, false);
    }

    static List<JobCustomerUpdate> loadCustomerUpdatesByJobUid(String jobUid) {
        return loadCustomerUpdates(jobUid, true);
    }

    /**
     * Only one of two fixed WHERE clauses is spliced in with formatted; the caller's value is
     * always bound as parameter 1. In uid mode a note matches when its job_name equals,
     * case-insensitively, the name of the job with that job_uid, so a uid with no job gives an
     * empty list. Newest notes come first, and update_id orders notes with equal created_at.
     */
    private static List<JobCustomerUpdate> loadCustomerUpdates(String identity, boolean stableIdentity) {
        DatabaseEnvironment.initialize();
        List<JobCustomerUpdate> updates = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT update_id, job_name, created_at, contact_method, taken_by, note, follow_up_required
                     FROM job_customer_updates
                     WHERE %s
                     ORDER BY created_at DESC, update_id DESC
                     """.formatted(stableIdentity
                             ? "lower(job_name) IN (SELECT lower(name) FROM jobs WHERE job_uid = ?)"
                             : "lower(job_name) = lower(?)"))) {
            statement.setString(1, identity);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    updates.add(new JobCustomerUpdate(
                            resultSet.getString("update_id"),
                            resultSet.getString("job_name"),
                            resultSet.getString("created_at"),
                            resultSet.getString("contact_method"),
                            resultSet.getString("taken_by"),
                            resultSet.getString("note"),
                            resultSet.getInt("follow_up_required") != 0));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load customer updates: " + ex.getMessage(), ex);
        }
        return updates;
    }

    /**
     * Reads the follow-up flag on the jobs table, not on the notes, so a note flagged for
     * follow-up only counts here once the job's own flag is set, as
     * addCustomerUpdateWithFollowUpIfAbsent does.
     */
    static List<String> loadJobNamesWithCustomerFollowUps() {
        DatabaseEnvironment.initialize();
        List<String> jobNames = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT name
                     FROM jobs
                     WHERE follow_up_required <> 0
                     ORDER BY lower(name)
                     """);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                jobNames.add(resultSet.getString("name"));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load customer follow-up jobs: " + ex.getMessage(), ex);
        }
        return jobNames;
    }

    static List<String> loadJobNamesWithCustomerUpdates() {
        DatabaseEnvironment.initialize();
        List<String> jobNames = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement(JOB_NAMES_WITH_CUSTOMER_UPDATES_SQL);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                jobNames.add(resultSet.getString("job_name"));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load jobs with customer updates: " + ex.getMessage(), ex);
        }
        return jobNames;
    }

    /**
     * Supplies a fresh random id and the current time, then goes through the validating overload,
     * so a blank job name or note is dropped without an error.
     */
    static void addCustomerUpdate(String jobName, String contactMethod, String takenBy, String note, boolean followUpRequired) {
        addCustomerUpdate(new JobCustomerUpdate(UUID.randomUUID().toString(), jobName, OfflineSyncSupport.now(),
                contactMethod, takenBy, note, followUpRequired));
    }

    static void addCustomerUpdate(JobCustomerUpdate update) {
        // Invalid input is ignored rather than rejected; callers get no signal that nothing was
        // written.
        if (update == null || update.jobName().isBlank() || update.note().isBlank()) {
            return;
        }
        DatabaseEnvironment.initialize();
        // The id and timestamp are fixed before the transaction starts, so the inserted row and
        // its audit entry use the same values.
        JobCustomerUpdate savedUpdate = normalizedUpdate(update);

        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> addCustomerUpdate(transaction, savedUpdate));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save customer update: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns true only when a row was actually inserted; a note whose update_id already exists
     * leaves the table alone and returns false, so replaying the same note is harmless.
     */
    static boolean addCustomerUpdateIfAbsent(JobCustomerUpdate update) {
        if (update == null || update.jobName().isBlank() || update.note().isBlank()) {
            return false;
        }
        DatabaseEnvironment.initialize();
        JobCustomerUpdate savedUpdate = normalizedUpdate(update);
        // A one-element array lets the transaction lambda pass its result out, since captured
        // locals must be effectively final.
        boolean[] inserted = {false};
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection,
                    transaction -> inserted[0] = addCustomerUpdateIfAbsent(transaction, savedUpdate));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save customer update: " + ex.getMessage(), ex);
        }
        return inserted[0];
    }

    /**
     * Unlike the other add methods, this one throws on bad input. The note's job name must equal
     * the expected job's name exactly, including case, though the SQL lookups elsewhere compare
     * names in lowercase.
     */
    static boolean addCustomerUpdateWithFollowUpIfAbsent(JobCustomerUpdate update, WorkshopJob expected) {
        if (update == null || expected == null || update.note().isBlank()) {
            throw new IllegalArgumentException("A saved job and customer note are required.");
        }
        if (!update.jobName().equals(expected.getName())) {
            throw new IllegalArgumentException("The note must refer to the reviewed job.");
        }
        DatabaseEnvironment.initialize();
        JobCustomerUpdate savedUpdate = normalizedUpdate(update);
        boolean[] inserted = {false};
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> {
                // Write access to jobs is locked first, so the expected-state check and the flag
                // update below cannot be split by another write to jobs in between.
                DatabaseTransactions.lockWrites(transaction, "jobs");
                WorkshopJobSqlStore.requireExpectedJob(transaction, expected.getName(), expected);
                inserted[0] = addCustomerUpdateIfAbsent(transaction, savedUpdate);
                // When the note already existed, the job's flag is left untouched, so a repeated
                // note never raises follow-up a second time.
                if (!inserted[0]) {
                    return;
                }
                // The flag is only ever set to true here; a note without follow-up never clears an
                // existing flag.
                if (savedUpdate.followUpRequired()) {
                    WorkshopJobSqlStore.updateFollowUpRequired(transaction, expected.getName(), true);
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save customer note and follow-up: " + ex.getMessage(), ex);
        }
        return inserted[0];
    }

    /**
     * Both queries share one connection but no transaction.
     */
    static WorkshopJobGroupsState loadJobGroupsState() {
        DatabaseEnvironment.initialize();
        List<String> groupNames = new ArrayList<>();
        Map<String, String> assignments = new LinkedHashMap<>();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            loadJobGroupsState(connection, groupNames, assignments);
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load job groups: " + ex.getMessage(), ex);
        }
        return new WorkshopJobGroupsState(groupNames, assignments);
    }

    static void saveJobGroupsState(WorkshopJobGroupsState state) {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transaction -> saveJobGroupsState(transaction, state));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save job groups: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the whole grouping. Members are cleared before groups, so no membership row
     * outlives its group during the rewrite. Each group's sort_order is its position in the list,
     * counting from 0, and each job-to-group map entry is written as a (group, job) row. The state
     * must not be null; its getters are used without checks.
     */
    static void saveJobGroupsState(Connection connection, WorkshopJobGroupsState state) throws SQLException {
        try (Statement clearGroups = connection.createStatement();
             Statement clearMembers = connection.createStatement();
             PreparedStatement insertGroup = connection.prepareStatement("INSERT INTO job_groups(group_name, sort_order) VALUES (?, ?)");
             PreparedStatement insertMember = connection.prepareStatement("INSERT INTO job_group_members(group_name, job_name) VALUES (?, ?)")) {
            clearMembers.execute("DELETE FROM job_group_members");
            clearGroups.execute("DELETE FROM job_groups");
            int order = 0;
            for (String groupName : state.getGroupNames()) {
                insertGroup.setString(1, groupName);
                insertGroup.setInt(2, order++);
                insertGroup.executeUpdate();
            }
            for (Map.Entry<String, String> entry : state.getJobToGroup().entrySet()) {
                insertMember.setString(1, entry.getValue());
                insertMember.setString(2, entry.getKey());
                insertMember.executeUpdate();
            }
        }
        // The version bump and timestamp run after the statements are closed, on the same
        // connection, so they belong to the caller's transaction.
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.jobGroupsVersionKey());
        OfflineSyncSupport.setSyncState(connection, "job_groups_updated_at", OfflineSyncSupport.now());
        SqlDataStoreSupport.appendAuditLog(connection, "REPLACE", "job_groups", "ALL",
                "Updated job groups",
                "Group count: " + state.getGroupNames().size() + System.lineSeparator()
                        + "Assigned jobs: " + state.getJobToGroup().size());
    }

    /**
     * Null entries and blank names are dropped. If nothing remains, including a null list, a
     * single "Office" phase is stored. Incoming sort orders are ignored and rewritten by position:
     * [A(5), null, B(2)] is stored as A=0, B=1.
     */
    static void saveJobPhases(Connection connection, List<JobPhase> phases) throws SQLException {
        List<JobPhase> safePhases = phases == null ? List.of() : phases.stream()
                .filter(phase -> phase != null && !phase.name().isBlank())
                .toList();
        if (safePhases.isEmpty()) {
            safePhases = List.of(new JobPhase("Office", 0));
        }
        try (Statement clear = connection.createStatement();
             PreparedStatement insert = connection.prepareStatement("INSERT INTO job_phases(phase_name, sort_order) VALUES (?, ?)")) {
            clear.execute("DELETE FROM job_phases");
            int order = 0;
            for (JobPhase phase : safePhases) {
                insert.setString(1, phase.name());
                insert.setInt(2, order++);
                insert.executeUpdate();
            }
        }
        OfflineSyncSupport.bumpSyncStateVersion(connection, OfflineSyncSupport.jobPhasesVersionKey());
        OfflineSyncSupport.setSyncState(connection, "job_phases_updated_at", OfflineSyncSupport.now());
        SqlDataStoreSupport.appendAuditLog(connection, "REPLACE", "job_phases", "ALL",
                "Updated job phases",
                "Phase count: " + safePhases.size());
    }

    /**
     * Stamps the change with the current time; the other overload takes the time from the caller.
     */
    static void setJobPhase(Connection connection, String jobName, String phaseName) throws SQLException {
        setJobPhase(connection, jobName, phaseName, OfflineSyncSupport.now());
    }

    static void setJobPhase(Connection connection, String jobName, String phaseName, String occurredAt)
            throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                UPDATE jobs
                SET phase_name = ?, phase_updated_at = ?, sync_version = sync_version + 1, updated_at = ?
                WHERE lower(name) = lower(?)
                """)) {
            // The phase name is normalized through JobPhase.displayName, so the stored and audited
            // text match; the sort order 0 is only needed to build the record. Every job whose
            // name matches case-insensitively is moved, and sync_version is increased for each row
            // changed.
            statement.setString(1, new JobPhase(phaseName, 0).displayName());
            statement.setString(2, occurredAt);
            statement.setString(3, occurredAt);
            statement.setString(4, jobName);
            statement.executeUpdate();
        }
        // The audit entry is written even when no job row matched the name.
        SqlDataStoreSupport.appendAuditLog(connection, "UPDATE_PHASE", "job", jobName,
                "Moved job " + jobName + " to " + new JobPhase(phaseName, 0).displayName(),
                "Job phase changed to " + new JobPhase(phaseName, 0).displayName() + ".");
    }

    /**
     * A plain insert: a blank id gets a random UUID, but an existing update_id makes the insert
     * fail with SQLException instead of being skipped. The audit entry is always written after a
     * successful insert.
     */
    static void addCustomerUpdate(Connection connection, JobCustomerUpdate update) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("""
                INSERT INTO job_customer_updates(update_id, job_name, created_at, contact_method, taken_by, note, follow_up_required)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                """)) {
            insert.setString(1, update.id().isBlank() ? UUID.randomUUID().toString() : update.id());
            insert.setString(2, update.jobName());
            insert.setString(3, update.createdAt());
            insert.setString(4, update.contactMethod());
            insert.setString(5, update.takenBy());
            insert.setString(6, update.note());
            insert.setInt(7, update.followUpRequired() ? 1 : 0);
            insert.executeUpdate();
        }
        SqlDataStoreSupport.appendAuditLog(connection, "ADD_NOTE", "job_customer_update", update.jobName(),
                "Added customer update for " + update.jobName(),
                "Taken by: " + update.takenBy() + System.lineSeparator()
                        + "Follow up required: " + update.followUpRequired() + System.lineSeparator()
                        + "Contact method: " + update.contactMethod());
    }

    /**
     * The id is bound as given, so callers pass a normalized update; the public wrappers do this
     * through normalizedUpdate.
     */
    static boolean addCustomerUpdateIfAbsent(Connection connection, JobCustomerUpdate update) throws SQLException {
        int inserted;
        try (PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO job_customer_updates(
                    update_id, job_name, created_at, contact_method,
                    taken_by, note, follow_up_required)
                VALUES (?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT(update_id) DO NOTHING
                """)) {
            statement.setString(1, update.id());
            statement.setString(2, update.jobName());
            statement.setString(3, update.createdAt());
            statement.setString(4, update.contactMethod());
            statement.setString(5, update.takenBy());
            statement.setString(6, update.note());
            statement.setInt(7, update.followUpRequired() ? 1 : 0);
            inserted = statement.executeUpdate();
        }
        // executeUpdate returns 0 when ON CONFLICT skipped the row, and that case adds no audit
        // entry.
        if (inserted > 0) {
            SqlDataStoreSupport.appendAuditLog(connection, "ADD_NOTE", "job_customer_update", update.jobName(),
                    "Added customer update for " + update.jobName(),
                    "Taken by: " + update.takenBy() + System.lineSeparator()
                            + "Follow up required: " + update.followUpRequired() + System.lineSeparator()
                            + "Contact method: " + update.contactMethod());
        }
        return inserted > 0;
    }

    /**
     * Only a blank id or a blank createdAt is replaced, with a random UUID and the current time;
     * all other fields are copied as they are.
     */
    private static JobCustomerUpdate normalizedUpdate(JobCustomerUpdate update) {
        return new JobCustomerUpdate(update.id().isBlank() ? UUID.randomUUID().toString() : update.id(),
                update.jobName(), update.createdAt().isBlank() ? OfflineSyncSupport.now() : update.createdAt(),
                update.contactMethod(), update.takenBy(), update.note(), update.followUpRequired());
    }

    /**
     * Reloads the stored grouping on the given connection and compares it to the expected state.
     * Group names must match in order; assignments are compared by map equality, which ignores
     * order. A mismatch throws SQLException, so a surrounding transaction sees the failure.
     */
    private static void ensureJobGroupsStateMatches(Connection connection, WorkshopJobGroupsState expectedState)
            throws SQLException {
        List<String> groupNames = new ArrayList<>();
        Map<String, String> assignments = new LinkedHashMap<>();
        loadJobGroupsState(connection, groupNames, assignments);
        if (groupNames.equals(expectedState.getGroupNames())
                && assignments.equals(expectedState.getJobToGroup())) {
            return;
        }
        throw new SQLException("Local cache job grouping state did not match the server write.");
    }

    /**
     * Fills the caller's list and map instead of returning new ones. Groups come back by
     * sort_order, then name. Assignments are keyed by job name, so if a job has rows in two
     * groups, the group that sorts last by name wins: rows ("A","x") and ("B","x") leave x mapped
     * to "B".
     */
    private static void loadJobGroupsState(Connection connection, List<String> groupNames,
                                           Map<String, String> assignments) throws SQLException {
        try (PreparedStatement groups = connection.prepareStatement(
                "SELECT group_name FROM job_groups ORDER BY sort_order, group_name");
             ResultSet resultSet = groups.executeQuery()) {
            while (resultSet.next()) {
                groupNames.add(resultSet.getString("group_name"));
            }
        }
        try (PreparedStatement members = connection.prepareStatement(
                "SELECT group_name, job_name FROM job_group_members ORDER BY group_name, job_name");
             ResultSet resultSet = members.executeQuery()) {
            while (resultSet.next()) {
                assignments.put(resultSet.getString("job_name"), resultSet.getString("group_name"));
            }
        }
    }

}
