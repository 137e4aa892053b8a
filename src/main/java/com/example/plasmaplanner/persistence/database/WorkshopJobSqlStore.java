/*
 * Stores workshop jobs in SQL tables: a jobs row keyed by name, plus ordered product and
 * summary-line child rows. Reads build WorkshopJob objects from those rows. Writes go through one
 * core save that upserts the row, replaces its children, writes an audit entry, and can record
 * lifecycle events and ensure a filing folder. Methods that open their own connection first call
 * DatabaseEnvironment.initialize and run their work through a transaction helper. Overloads that
 * take a Connection leave transaction control to the caller. Edits are guarded by comparing the
 * stored job_uid and sync_version with the values the caller loaded, and renames carry the stable
 * uid over to the new name.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.JobLifecycleEvent;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobPriority;
import com.example.plasmaplanner.model.reference.JobProductEntrySupport;
import com.example.plasmaplanner.sync.OfflineSyncSupport;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
final class WorkshopJobSqlStore {
    private WorkshopJobSqlStore() {
    }

    /**
     * Loads children with two grouped queries for all jobs rather than per-job queries, then
     * returns the list sorted for display.
     */
    static List<WorkshopJob> loadJobs() {
        DatabaseEnvironment.initialize();
        List<WorkshopJob> jobs = new ArrayList<>();

        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT name, job_number, address, phone_numbers, order_date,
                            due_date, priority, completed, ready_for_manufacturing,
                            follow_up_required, phase_name, phase_updated_at, notes, job_uid, sync_version
                     FROM jobs
                     """)) {
            // Each child query is ordered by job_name then line_order, and rows are appended in
            // that order, so every job's list keeps its stored line sequence.
            Map<String, List<String>> productRequirements =
                    loadGroupedValues(connection, "SELECT job_name, product_entry FROM job_products ORDER BY job_name, line_order");
            Map<String, List<String>> summaryLines =
                    loadGroupedValues(connection, "SELECT job_name, summary_line FROM job_summary_lines ORDER BY job_name, line_order");

            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String jobName = resultSet.getString("name");
                    // A job with no child rows gets an empty immutable list instead of null.
                    jobs.add(readJob(
                            resultSet,
                            productRequirements.getOrDefault(jobName, List.of()),
                            summaryLines.getOrDefault(jobName, List.of())));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not load jobs: " + ex.getMessage(), ex);
        }

        // Sort keys are due date (missing or unparseable dates map to LocalDate.MAX and go last),
        // then higher priority weight first because the weight is negated, then case-insensitive
        // name; two jobs due the same day with weights 3 and 1 compare as -3 against -1, so weight
        // 3 comes first.
        jobs.sort(Comparator.comparing(WorkshopJobSqlStore::sortDate)
                .thenComparing(job -> -job.getPriority().getSortWeight())
                .thenComparing(WorkshopJob::getName, String.CASE_INSENSITIVE_ORDER));
        return jobs;
    }

    /**
     * Blank or null arguments are ignored silently rather than rejected.
     */
    static void setJobPhase(String jobName, String phaseName) {
        if (jobName == null || jobName.isBlank() || phaseName == null || phaseName.isBlank()) {
            return;
        }

        DatabaseEnvironment.initialize();
        // The timestamp is taken once before the transaction, so the stored phase time and any
        // lifecycle events share the same instant.
        String occurredAtUtc = OfflineSyncSupport.now();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(
                    connection,
                    transactionConnection -> setJobPhaseWithLifecycle(transactionConnection, jobName, phaseName, occurredAtUtc));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not update job phase: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copying into a LinkedHashMap keeps the caller's iteration order for lookups, while the names
     * list returned by BatchDeleteSupport.names drives the update loop.
     */
    static void setJobPhases(Map<String, String> phaseByJobName) {
        LinkedHashMap<String, String> requested = new LinkedHashMap<>(phaseByJobName);
        List<String> jobNames = BatchDeleteSupport.names(requested.keySet());
        if (jobNames.isEmpty()) {
            return;
        }
        // The whole batch is rejected before any database access if even one phase is null or
        // blank.
        if (requested.values().stream().anyMatch(phase -> phase == null || phase.isBlank())) {
            throw new IllegalArgumentException("Every selected job needs a phase.");
        }
        DatabaseEnvironment.initialize();
        String occurredAtUtc = OfflineSyncSupport.now();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transactionConnection -> {
                // The write lock on jobs is taken before the first job is read, so every
                // before/after snapshot in the loop is read after the lock.
                DatabaseTransactions.lockWrites(transactionConnection, "jobs");
                for (String jobName : jobNames) {
                    setJobPhaseWithLifecycle(
                            transactionConnection,
                            jobName,
                            requested.get(jobName),
                            occurredAtUtc);
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not update selected job phases: " + ex.getMessage(), ex);
        }
    }

    /**
     * Only the flag, sync_version and updated_at change here; no lifecycle events are recorded.
     */
    static void setJobFollowUpRequired(String jobName, boolean followUpRequired) {
        if (jobName == null || jobName.isBlank()) {
            return;
        }

        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(
                    connection,
                    transactionConnection -> updateFollowUpRequired(transactionConnection, jobName, followUpRequired));
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not update job follow-up: " + ex.getMessage(), ex);
        }
    }

    /**
     * Loads and sorts every job, then matches the name ignoring case; if stored names differ only
     * in case, the one that sorts first wins.
     */
    static WorkshopJob findJob(String jobName) {
        if (jobName == null || jobName.isBlank()) {
            return null;
        }

        return loadJobs().stream()
                .filter(job -> job.getName().equalsIgnoreCase(jobName))
                .findFirst()
                .orElse(null);
    }

    /**
     * The uid comparison is exact and case-sensitive, and two matching jobs cause an exception
     * instead of an arbitrary pick.
     */
    static WorkshopJob findJobByUid(String jobUid) {
        if (jobUid == null || jobUid.isBlank()) {
            return null;
        }
        WorkshopJob match = null;
        for (WorkshopJob job : loadJobs()) {
            if (!job.getJobUid().equals(jobUid)) {
                continue;
            }
            if (match != null) {
                throw new IllegalStateException("Multiple saved jobs share the same stable job id.");
            }
            match = job;
        }
        return match;
    }

    /**
     * The lookup ignores case through lower() on both sides; a null name compares as SQL NULL,
     * matches no row and yields false.
     */
    static boolean jobExists(String jobName) {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM jobs WHERE lower(name) = lower(?)")) {
            statement.setString(1, jobName);

            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not check job existence: " + ex.getMessage(), ex);
        }
    }

    /**
     * Scans every stored job_number and counts only values that are all digits after trimming; for
     * stored values "7", " 12 " and "A3" the highest is 12, so 13 is returned.
     */
    static int getNextJobNumber() {
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT job_number FROM jobs");
             ResultSet resultSet = statement.executeQuery()) {

            int highestJobNumber = -1;
            while (resultSet.next()) {
                String jobRef = resultSet.getString("job_number");
                if (jobRef == null || !jobRef.trim().matches("\\d+")) {
                    continue;
                }

                try {
                    // A digits-only string too large for an int also throws NumberFormatException
                    // here and is skipped like any other unusable value.
                    highestJobNumber = Math.max(highestJobNumber, Integer.parseInt(jobRef.trim()));
                } catch (NumberFormatException ignored) {
                    // Ignore malformed stored references and keep generating.
                }
            }

            // The -1 start marks that no numeric value was found, which yields 0; a single stored
            // "0" yields 1.
            return highestJobNumber < 0 ? 0 : highestJobNumber + 1;
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not calculate next job number: " + ex.getMessage(), ex);
        }
    }

    static void saveJob(WorkshopJob job) {
        DatabaseEnvironment.initialize();
        String occurredAtUtc = OfflineSyncSupport.now();
        JobSaveResult[] committed = new JobSaveResult[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transactionConnection -> {
                DatabaseTransactions.lockWrites(transactionConnection, "jobs");
                // Checks the edited job against the row stored under its own name: a new job must
                // not collide, and an existing one must still have the loaded uid and version.
                requireExpectedJob(transactionConnection, job.getName(), job);
                committed[0] = saveJobWithLifecycle(transactionConnection, job, occurredAtUtc);
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not save job: " + ex.getMessage(), ex);
        }
    }

    /**
     * Saves every job in one transaction with one shared timestamp; the first job that fails the
     * version check throws and stops the loop.
     */
    static void saveJobs(Collection<WorkshopJob> jobs) {
        // List.copyOf throws on a null element, so null jobs are rejected before anything else
        // runs.
        List<WorkshopJob> requested = List.copyOf(jobs);
        BatchDeleteSupport.names(requested.stream().map(WorkshopJob::getName).toList());
        if (requested.isEmpty()) {
            return;
        }
        // Duplicate detection compares names exactly, so "Job A" and "job a" both pass this check.
        if (requested.stream().map(WorkshopJob::getName).distinct().count() != requested.size()) {
            throw new IllegalArgumentException("Select each job once.");
        }
        DatabaseEnvironment.initialize();
        String occurredAtUtc = OfflineSyncSupport.now();
        List<JobSaveResult> committed = new ArrayList<>();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transactionConnection -> {
                DatabaseTransactions.lockWrites(transactionConnection, "jobs");
                for (WorkshopJob job : requested) {
                    requireExpectedJob(transactionConnection, job.getName(), job);
                    committed.add(saveJobWithLifecycle(transactionConnection, job, occurredAtUtc));
                }
            });
        } catch (SQLException error) {
            throw new IllegalStateException("Could not save selected jobs: " + error.getMessage(), error);
        }
    }

    /**
     * Renames by saving the job under its new name, moving references to that name and then
     * deleting the old row, all under the jobs write lock.
     */
    static void renameJob(String originalJobName, WorkshopJob updatedJob) {
        DatabaseEnvironment.initialize();
        String occurredAtUtc = OfflineSyncSupport.now();
        JobSaveResult[] committed = new JobSaveResult[1];
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transactionConnection -> {
                DatabaseTransactions.lockWrites(transactionConnection, "jobs");
                WorkshopJob current = findLoadedJob(transactionConnection, originalJobName);
                if (current == null) {
                    throw new SQLException("This job no longer exists. Reload the job list.");
                }
                // The version check is made against the original name, because the row under the
                // new name may not exist yet.
                requireExpectedJob(transactionConnection, originalJobName, updatedJob);
                WorkshopJob conflict = findLoadedJob(transactionConnection, updatedJob.getName());
                // A conflict that is the original job itself, ignoring case, is allowed, so a
                // rename that only changes letter case can proceed.
                if (conflict != null && !conflict.getName().equalsIgnoreCase(originalJobName)) {
                    throw new SQLException("A different job already uses that name. Choose another name.");
                }

                // The new row inherits the original's uid, so the job keeps its stable identity
                // across the rename.
                WorkshopJob jobToSave = withRenameCarriedUid(transactionConnection, originalJobName, updatedJob);
                committed[0] = saveJobWithLifecycle(transactionConnection, jobToSave, occurredAtUtc);
                // Because isRename compares exactly, a case-only change still moves references and
                // deletes the old row by its exact name.
                if (isRename(originalJobName, updatedJob)) {
                    transferJobReferences(transactionConnection, originalJobName, updatedJob.getName());
                    deleteJob(transactionConnection, originalJobName);
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not rename job: " + ex.getMessage(), ex);
        }
        mirrorRenamedJob(originalJobName, committed[0], occurredAtUtc);
    }

    /**
     * Applies a rename on a caller's connection without the lock, the version check or lifecycle
     * events. Only the save step wraps itself in a transaction when auto-commit is on; the
     * reference transfer and delete run on the connection as given, so callers that need the
     * rename to be atomic pass a connection already inside a transaction.
     */
    static void applyRenamedJob(Connection connection, String originalJobName,
                                WorkshopJob updatedJob) throws SQLException {
        WorkshopJob jobToSave = withRenameCarriedUid(connection, originalJobName, updatedJob);
        saveJobWithoutLifecycle(connection, jobToSave);
        if (isRename(originalJobName, jobToSave)) {
            transferJobReferences(connection, originalJobName, jobToSave.getName());
            deleteJob(connection, originalJobName);
        }
    }

    static void deleteJob(String jobName) {
        deleteJobs(List.of(jobName));
    }

    /**
     * The deletions are passed as one unit of work to ServerUndoHistory.run, labelled as a job
     * deletion on the jobs table.
     */
    static void deleteJobs(Collection<String> jobNames) {
        List<String> selected = BatchDeleteSupport.names(jobNames);
        if (selected.isEmpty()) {
            return;
        }
        DatabaseEnvironment.initialize();
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            ServerUndoHistory.run(connection, "jobs", "job deletion", transactionConnection -> {
                for (String jobName : selected) {
                    deleteJob(transactionConnection, jobName);
                }
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not delete job: " + ex.getMessage(), ex);
        }
    }

    static int deleteAllJobs() {
        DatabaseEnvironment.initialize();
        // One-element array used as a holder because the lambda cannot assign a local variable.
        int[] deletedJobCount = {0};
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            SqlDataStoreSupport.inTransaction(connection, transactionConnection -> {
                loadJobsForUpdate(transactionConnection);
                deletedJobCount[0] = deleteAllJobs(transactionConnection);
            });
        } catch (SQLException ex) {
            throw new IllegalStateException("Could not delete all jobs: " + ex.getMessage(), ex);
        }
        return deletedJobCount[0];
    }

    /**
     * Deletes by exact, case-sensitive name, unlike the case-insensitive lookups, and writes the
     * audit entry even when no row matched, since the update count is not checked.
     */
    static void deleteJob(Connection connection, String jobName) throws SQLException {
        try (PreparedStatement deleteJob = connection.prepareStatement(
                "DELETE FROM jobs WHERE name = ?")) {
            deleteJob.setString(1, jobName);
            deleteJob.executeUpdate();
        }

        SqlDataStoreSupport.appendAuditLog(
                connection,
                "DELETE",
                "job",
                jobName,
                "Deleted job " + jobName,
                "Workshop job was deleted.");
    }

    /**
     * Child tables are emptied before jobs; the returned count covers only jobs rows, so 5 jobs
     * with 20 product lines returns 5.
     */
    static int deleteAllJobs(Connection connection) throws SQLException {
        int deletedJobCount;
        try (PreparedStatement deleteJobCustomerUpdates = connection.prepareStatement("DELETE FROM job_customer_updates");
             PreparedStatement deleteJobProducts = connection.prepareStatement("DELETE FROM job_products");
             PreparedStatement deleteJobSummaryLines = connection.prepareStatement("DELETE FROM job_summary_lines");
             PreparedStatement deleteJobGroupMemberships =
                     connection.prepareStatement("DELETE FROM job_group_members");
             PreparedStatement deleteJobs = connection.prepareStatement("DELETE FROM jobs")) {
            deleteJobCustomerUpdates.executeUpdate();
            deleteJobProducts.executeUpdate();
            deleteJobSummaryLines.executeUpdate();
            deleteJobGroupMemberships.executeUpdate();
            deletedJobCount = deleteJobs.executeUpdate();
        }
        SqlDataStoreSupport.appendAuditLog(
                connection,
                "DELETE_ALL",
                "job",
                "ALL",
                "Deleted all workshop jobs",
                "Deleted job count: " + deletedJobCount);
        return deletedJobCount;
    }

    /**
     * Saves with lifecycle recording and a fresh timestamp from OfflineSyncSupport.now().
     */
    static void saveJob(Connection connection, WorkshopJob job) throws SQLException {
        saveJobWithLifecycle(connection, job, OfflineSyncSupport.now());
    }

    /**
     * Skips lifecycle events but still writes the audit entry and ensures the job's filing folder.
     */
    static void saveJobWithoutLifecycle(Connection connection, WorkshopJob job) throws SQLException {
        saveJobCore(connection, job, OfflineSyncSupport.now(), false);
    }

    static JobSaveResult saveJobWithLifecycle(
            Connection connection,
            WorkshopJob job,
            String occurredAtUtc) throws SQLException {
        return saveJobCore(connection, job, occurredAtUtc, true);
    }

    /**
     * Defaults ensureFolder to true; only mirrorCommittedJob passes false.
     */
    private static JobSaveResult saveJobCore(
            Connection connection,
            WorkshopJob job,
            String occurredAtUtc,
            boolean recordLifecycle) throws SQLException {
        return saveJobCore(connection, job, occurredAtUtc, recordLifecycle, true);
    }

    private static JobSaveResult saveJobCore(
            Connection connection,
            WorkshopJob job,
            String occurredAtUtc,
            boolean recordLifecycle,
            boolean ensureFolder) throws SQLException {
        // On an auto-commit connection the method re-enters itself inside
        // DatabaseTransactions.run, so the upsert, child replacement, audit and read-back are
        // grouped; the re-entry relies on the connection passed to the callback having auto-commit
        // off.
        if (connection.getAutoCommit()) {
            JobSaveResult[] result = new JobSaveResult[1];
            DatabaseTransactions.run(connection, transactionConnection ->
                    result[0] = saveJobCore(
                            transactionConnection,
                            job,
                            occurredAtUtc,
                            recordLifecycle,
                            ensureFolder));
            return result[0];
        }
        // The uid is resolved before the prior snapshot is looked up, so a job whose copy had a
        // blank uid can still be matched by the uid already stored for its name.
        WorkshopJob jobToSave = withResolvedJobUid(connection, job);
        // Snapshot of the stored job before any write; lifecycle events are the diff between it
        // and the job being saved.
        WorkshopJob before = findPriorJob(connection, jobToSave);

        // A new row starts at sync_version 1 and an existing one increments, so stored version 4
        // becomes 5. An existing non-empty job_uid is never overwritten. Child rows are replaced
        // wholesale rather than merged.
        try (PreparedStatement deleteProducts = connection.prepareStatement(
                "DELETE FROM job_products WHERE job_name = ?");
             PreparedStatement deleteSummaryLines = connection.prepareStatement(
                     "DELETE FROM job_summary_lines WHERE job_name = ?");
             PreparedStatement upsertJob = connection.prepareStatement("""
                     INSERT INTO jobs(
                         name, job_number, address, phone_numbers, order_date,
                         due_date, priority, completed, ready_for_manufacturing,
                         follow_up_required, phase_name, phase_updated_at, notes, sync_version, updated_at,
                         job_uid)
                     VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)
                     ON CONFLICT(name) DO UPDATE SET
                         job_number = excluded.job_number,
                         address = excluded.address,
                         phone_numbers = excluded.phone_numbers,
                         order_date = excluded.order_date,
                         due_date = excluded.due_date,
                         priority = excluded.priority,
                         completed = excluded.completed,
                         ready_for_manufacturing = excluded.ready_for_manufacturing,
                         follow_up_required = excluded.follow_up_required,
                         phase_name = excluded.phase_name,
                         phase_updated_at = excluded.phase_updated_at,
                         notes = excluded.notes,
                         sync_version = jobs.sync_version + 1,
                         updated_at = excluded.updated_at,
                         job_uid = CASE WHEN jobs.job_uid = '' THEN excluded.job_uid ELSE jobs.job_uid END
                     """);
             PreparedStatement insertProduct = connection.prepareStatement(
                     "INSERT INTO job_products(job_name, line_order, product_entry) VALUES (?, ?, ?)");
             PreparedStatement insertSummaryLine = connection.prepareStatement(
                     "INSERT INTO job_summary_lines(job_name, line_order, summary_line) VALUES (?, ?, ?)")) {
            bindJob(upsertJob, jobToSave, occurredAtUtc);
            upsertJob.executeUpdate();
            // Children are replaced after the row upsert, keyed by the job's exact name.
            replaceJobChildren(deleteProducts, deleteSummaryLines, insertProduct, insertSummaryLine, jobToSave);
        }

        SqlDataStoreSupport.appendAuditLog(
                connection,
                "UPSERT",
                "job",
                jobToSave.getName(),
                "Saved job #" + jobToSave.getJobRef() + " " + jobToSave.getName(),
                "Due: " + jobToSave.getDueDate()
                        + System.lineSeparator()
                        + "Phase: " + jobToSave.getPhaseName()
                        + System.lineSeparator()
                        + "Priority: " + jobToSave.getPriority().name());
        // Events compare the prior snapshot with the job as submitted, not with the row read back
        // below.
        List<JobLifecycleEvent> lifecycleEvents = recordLifecycle
                ? JobLifecycleEventSqlStore.recordChanges(
                connection,
                before,
                jobToSave,
                occurredAtUtc)
                : List.of();
        // The read-back returns the stored sync_version and job_uid, which can differ from the
        // submitted job, for example a kept uid or a bumped version; the name match here is exact.
        WorkshopJob refreshed = loadJobsForUpdate(connection).stream()
                .filter(candidate -> candidate.getName().equals(jobToSave.getName()))
                .findFirst()
                .orElseThrow(() -> new SQLException("Saved job could not be read back."));
        // The folder is ensured with the uid and name as stored, so a kept uid takes precedence
        // over the submitted one.
        FilingStore.Folder folder = ensureFolder
                ? FilingFolderSqlStore.ensureJobFolder(
                connection,
                refreshed.getJobUid(),
                refreshed.getName())
                : null;
        return new JobSaveResult(refreshed, lifecycleEvents, folder);
    }

    /**
     * Keeps a uid the job already has. Otherwise it reuses the uid stored under the same name,
     * ignoring case, or generates a random UUID when none is stored.
     */
    private static WorkshopJob withResolvedJobUid(
            Connection connection,
            WorkshopJob job) throws SQLException {
        if (!job.getJobUid().isBlank()) {
            return job;
        }
        String existingUid = findJobUidByName(connection, job.getName());
        String jobUid = existingUid.isBlank() ? UUID.randomUUID().toString() : existingUid;
        return job.toBuilder().jobUid(jobUid).build();
    }

    /**
     * Acts only on a real rename whose job has a blank uid. If the original row also has no uid,
     * the job is returned unchanged and withResolvedJobUid assigns one during the save.
     */
    static WorkshopJob withRenameCarriedUid(
            Connection connection, String originalJobName,
            WorkshopJob updatedJob) throws SQLException {
        if (!isRename(originalJobName, updatedJob) || !updatedJob.getJobUid().isBlank()) {
            return updatedJob;
        }
        String originalUid = findJobUidByName(connection, originalJobName);
        return originalUid.isBlank() ? updatedJob : updatedJob.toBuilder().jobUid(originalUid).build();
    }

    /**
     * Returns "" when no row matches or the stored uid is NULL; if several names differ only in
     * case, the first row returned is used.
     */
    static String findJobUidByName(Connection connection, String jobName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT job_uid FROM jobs WHERE lower(name) = lower(?)")) {
            statement.setString(1, jobName);
            try (ResultSet resultSet = statement.executeQuery()) {
                String value = resultSet.next() ? resultSet.getString(1) : "";
                return value == null ? "" : value;
            }
        }
    }

    /**
     * Returns jobs unsorted and runs two child queries per job, so 10 jobs cost 21 queries.
     * Because it uses the caller's connection, it sees writes already made in that transaction.
     */
    static List<WorkshopJob> loadJobsForUpdate(Connection connection) throws SQLException {
        List<WorkshopJob> jobs = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement("""
                     SELECT name, job_number, address, phone_numbers, order_date,
                            due_date, priority, completed, ready_for_manufacturing,
                            follow_up_required, phase_name, phase_updated_at, notes, job_uid, sync_version
                     FROM jobs
                     """);
             ResultSet result = statement.executeQuery()) {
            while (result.next()) {
                String name = result.getString("name");
                jobs.add(readJob(
                        result,
                        loadIndexedValues(connection,
                                "SELECT product_entry FROM job_products WHERE job_name = ? ORDER BY line_order",
                                name),
                        loadIndexedValues(connection,
                                "SELECT summary_line FROM job_summary_lines WHERE job_name = ? ORDER BY line_order",
                                name)));
            }
        }
        return jobs;
    }

    private static void mirrorRenamedJob(
            String originalJobName, JobSaveResult committed, String occurredAtUtc) {
        committed.job();
    }

    /**
     * A null original name means this is not a rename; the comparison is case-sensitive, so "Job
     * A" to "job a" counts as one.
     */
    private static boolean isRename(String originalJobName, WorkshopJob updatedJob) {
        return originalJobName != null && !originalJobName.equals(updatedJob.getName());
    }

    /**
     * Parameter positions follow the upsert's VALUES list, where sync_version is the literal 1, so
     * updated_at is parameter 14 and job_uid is parameter 15.
     */
    private static void bindJob(PreparedStatement statement, WorkshopJob job, String updatedAt) throws SQLException {
        statement.setString(1, job.getName());
        statement.setString(2, job.getJobRef());
        statement.setString(3, job.getAddress());
        statement.setString(4, job.getPhoneNumbers());
        statement.setString(5, job.getOrderDate());
        statement.setString(6, job.getDueDate());
        statement.setString(7, job.getPriority().name());
        // Booleans are stored as 1 or 0; readJob reads any non-zero value as true.
        statement.setInt(8, job.isCompleted() ? 1 : 0);
        statement.setInt(9, job.isReadyForManufacturing() ? 1 : 0);
        statement.setInt(10, job.isFollowUpRequired() ? 1 : 0);
        statement.setString(11, job.getPhaseName());
        // A blank phase timestamp is replaced by the save time, so a stored phase always has a
        // time.
        statement.setString(12, job.getPhaseUpdatedAt().isBlank() ? updatedAt : job.getPhaseUpdatedAt());
        statement.setString(13, job.getNotes());
        statement.setString(14, updatedAt);
        statement.setString(15, job.getJobUid());
    }

    /**
     * Prefers a match on uid, so a job saved under a new name is still diffed against its earlier
     * row; without a uid match it falls back to a case-insensitive name match.
     */
    private static WorkshopJob findPriorJob(
            Connection connection, WorkshopJob job) throws SQLException {
        if (!job.getJobUid().isBlank()) {
            WorkshopJob byUid = loadJobsForUpdate(connection).stream()
                    .filter(existing -> job.getJobUid().equals(existing.getJobUid()))
                    .findFirst()
                    .orElse(null);
            if (byUid != null) {
                return byUid;
            }
        }
        return findLoadedJob(connection, job.getName());
    }

    /**
     * Takes a snapshot before and after the metadata update on the same connection, so the
     * recorded lifecycle changes reflect exactly that phase change.
     */
    private static List<JobLifecycleEvent> setJobPhaseWithLifecycle(
            Connection connection,
            String jobName,
            String phaseName,
            String occurredAtUtc) throws SQLException {
        WorkshopJob before = findLoadedJob(connection, jobName);
        WorkshopJobMetadataSqlStore.setJobPhase(connection, jobName, phaseName, occurredAtUtc);
        WorkshopJob after = findLoadedJob(connection, jobName);
        return JobLifecycleEventSqlStore.recordChanges(
                connection,
                before,
                after,
                occurredAtUtc);
    }

    /**
     * Result of one committed save: the job as read back, the lifecycle events recorded (empty
     * when lifecycle recording was off) and the filing folder (null when folder creation was
     * skipped).
     */
    record JobSaveResult(
            WorkshopJob job,
            List<JobLifecycleEvent> events,
            FilingStore.Folder folder) {
    }

    /**
     * Line order restarts at 0 for each list, so three products are stored at orders 0, 1 and 2.
     */
    private static void replaceJobChildren(
            PreparedStatement deleteProducts,
            PreparedStatement deleteSummaries,
            PreparedStatement insertProduct,
            PreparedStatement insertSummary,
            WorkshopJob job) throws SQLException {
        deleteProducts.setString(1, job.getName());
        deleteProducts.executeUpdate();
        deleteSummaries.setString(1, job.getName());
        deleteSummaries.executeUpdate();

        int order = 0;
        for (String productEntry : job.getRequestedProducts()) {
            insertProduct.setString(1, job.getName());
            insertProduct.setInt(2, order++);
            // Product entries are normalized on write, and readJob normalizes them again on read;
            // summary lines are stored as given.
            insertProduct.setString(3, JobProductEntrySupport.normalizeStoredEntry(productEntry));
            insertProduct.executeUpdate();
        }

        order = 0;
        for (String summaryLine : job.getSummaryLines()) {
            insertSummary.setString(1, job.getName());
            insertSummary.setInt(2, order++);
            insertSummary.setString(3, summaryLine);
            insertSummary.executeUpdate();
        }
    }

    /**
     * Expects a query whose first column is the job name and second the value. Keys are unordered,
     * but each list keeps row order.
     */
    private static Map<String, List<String>> loadGroupedValues(Connection connection, String sql) throws SQLException {
        Map<String, List<String>> valuesByJob = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                valuesByJob.computeIfAbsent(resultSet.getString(1), ignored -> new ArrayList<>())
                        .add(resultSet.getString(2));
            }
        }
        return valuesByJob;
    }

    private static List<String> loadIndexedValues(
            Connection connection,
            String sql,
            String jobName) throws SQLException {
        List<String> values = new ArrayList<>();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, jobName);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(resultSet.getString(1));
                }
            }
        }
        return values;
    }

    /**
     * Matches names ignoring case and takes the first in unsorted database order.
     */
    private static WorkshopJob findLoadedJob(Connection connection, String jobName) throws SQLException {
        return loadJobsForUpdate(connection).stream()
                .filter(job -> job.getName().equalsIgnoreCase(jobName))
                .findFirst()
                .orElse(null);
    }

    /**
     * Priority text is mapped through WorkshopJobPriority.fromStoredValue, and numeric flag
     * columns become booleans by comparing with zero.
     */
    private static WorkshopJob readJob(
            ResultSet resultSet,
            List<String> requestedProducts,
            List<String> summaryLines) throws SQLException {
        return WorkshopJob.builder(resultSet.getString("job_number"), resultSet.getString("name"))
                .jobUid(resultSet.getString("job_uid"))
                .syncVersion(resultSet.getInt("sync_version"))
                .address(resultSet.getString("address"))
                .phoneNumbers(resultSet.getString("phone_numbers"))
                .orderDate(resultSet.getString("order_date"))
                .dueDate(resultSet.getString("due_date"))
                .priority(WorkshopJobPriority.fromStoredValue(resultSet.getString("priority")))
                .completed(resultSet.getInt("completed") != 0)
                .readyForManufacturing(resultSet.getInt("ready_for_manufacturing") != 0)
                .followUpRequired(resultSet.getInt("follow_up_required") != 0)
                .phase(resultSet.getString("phase_name"), resultSet.getString("phase_updated_at"))
                .requestedProducts(requestedProducts.stream()
                        .map(JobProductEntrySupport::normalizeStoredEntry)
                        .toList())
                .summaryLines(summaryLines)
                .notes(resultSet.getString("notes"))
                .build();
    }

    /**
     * Bumps sync_version, so a caller still holding the previous version fails requireExpectedJob
     * on its next save. The name match ignores case, and the audit entry is written whether or not
     * a row changed.
     */
    static void updateFollowUpRequired(
            Connection connection,
            String jobName,
            boolean followUpRequired) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("""
                     UPDATE jobs
                     SET follow_up_required = ?, sync_version = sync_version + 1, updated_at = ?
                     WHERE lower(name) = lower(?)
                     """)) {
            statement.setInt(1, followUpRequired ? 1 : 0);
            statement.setString(2, OfflineSyncSupport.now());
            statement.setString(3, jobName);
            statement.executeUpdate();
        }

        SqlDataStoreSupport.appendAuditLog(
                connection,
                "FOLLOW_UP",
                "job",
                jobName,
                (followUpRequired ? "Enabled" : "Cleared") + " follow-up for " + jobName,
                "Job follow-up changed to " + followUpRequired + ".");
    }

    /**
     * LocalDate.parse accepts only ISO dates; a null, blank or unparseable value such as "soon"
     * maps to LocalDate.MAX and sorts after every real date.
     */
    private static LocalDate sortDate(WorkshopJob job) {
        if (job.getDueDate() == null || job.getDueDate().isBlank()) {
            return LocalDate.MAX;
        }
        try {
            return LocalDate.parse(job.getDueDate());
        } catch (Exception ex) {
            return LocalDate.MAX;
        }
    }

    static void requireExpectedJob(
            Connection connection, String originalName, WorkshopJob edited) throws SQLException {
        WorkshopJob current = findLoadedJob(connection, originalName);
        // A negative sync version marks a job that has never been saved; it is accepted only if no
        // job with that name exists, ignoring case.
        if (edited.getSyncVersion() < 0) {
            if (current != null) {
                throw new SQLException("A job with that name already exists. Open it before saving changes.");
            }
            return;
        }
        // A job opened at version 3 and since saved elsewhere to version 4 is rejected here, as is
        // one whose uid no longer matches or whose row is gone.
        if (current == null || !current.getJobUid().equals(edited.getJobUid())
                || current.getSyncVersion() != edited.getSyncVersion()) {
            throw new SQLException("This job changed or was deleted after you opened it. "
                    + "Reload it before saving; your changes have not been written.");
        }
    }

    /**
     * Table names come only from the fixed list in the loop, so the concatenated SQL can contain
     * no other identifiers; the old name is matched exactly.
     */
    private static void transferJobReferences(
            Connection connection, String oldName, String newName) throws SQLException {
        for (String table : List.of("job_customer_updates", "job_group_members")) {
            try (PreparedStatement update = connection.prepareStatement(
                    "UPDATE " + table + " SET job_name = ? WHERE job_name = ?")) {
                update.setString(1, newName);
                update.setString(2, oldName);
                update.executeUpdate();
            }
        }
    }

    /**
     * Replays a committed save onto another connection: it saves the row without lifecycle or
     * folder steps, upserts the folder, then overwrites sync_version and job_uid with the
     * committed values. This is needed because the upsert would otherwise set a new row to 1 or
     * increment an existing one, and would keep a differing stored uid. For a committed version 7,
     * a new mirror row starts at 1 and is set back to 7.
     */
    static void mirrorCommittedJob(Connection connection, JobSaveResult committed,
                                   String occurredAtUtc) throws SQLException {
        WorkshopJob job = committed.job();
        saveJobCore(connection, job, occurredAtUtc, false, false);
        if (committed.folder() != null) {
            FilingFolderSqlStore.upsert(connection, committed.folder());
        }
        try (PreparedStatement update = connection.prepareStatement(
                "UPDATE jobs SET sync_version = ?, job_uid = ? WHERE name = ?")) {
            update.setInt(1, job.getSyncVersion());
            update.setString(2, job.getJobUid());
            update.setString(3, job.getName());
            update.executeUpdate();
        }
        // Events are inserted after the job row has been written on this connection.
        for (JobLifecycleEvent event : committed.events()) {
            JobLifecycleEventSqlStore.insert(connection, event);
        }
    }

}
