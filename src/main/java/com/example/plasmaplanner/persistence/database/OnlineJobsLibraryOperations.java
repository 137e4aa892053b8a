/*
 * Dispatches named job and library operations, sent as JSON argument arrays, to the SQL workshop
 * store. Before a change runs, each operation checks its arguments, the device grant's permissions
 * and, for edits, that the caller's reviewed copy still matches the saved record. execute is the
 * single entry point. It rejects unknown names, demands a base read permission and refuses writes
 * outside an open transaction, then runs one switch arm and turns any result into a JSON tree.
 * Write arms validate and rebuild incoming values through the job, part, product and note helpers.
 * Each arm runs its checks before its store call.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.model.CustomProductFieldDefinition;
import com.example.plasmaplanner.model.CutTimeSample;
import com.example.plasmaplanner.model.JobCustomerUpdate;
import com.example.plasmaplanner.model.JobPhase;
import com.example.plasmaplanner.model.MaterialType;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartDeleteSelection;
import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobGroupsState;
import com.example.plasmaplanner.model.reference.StoredReferenceSupport;
import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.sync.OfflineSyncSupport;
import com.example.plasmaplanner.sync.SyncPayloadSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class OnlineJobsLibraryOperations {
    /**
     * Upper bound on entries in any incoming list, set, map entry set or phase object. bounded and
     * stringMap accept 10,000 entries and reject 10,001.
     */
    private static final int MAX_ITEMS = 10_000;

    /**
     * Read-only operation names. supports accepts a name only if it is in this set or in WRITES,
     * so a new switch arm needs its name added to one of the two sets, or execute rejects it
     * before the switch.
     */
    private static final Set<String> READS = Set.of(
            "loadJobs", "loadJobActivity", "loadJobPhases", "loadCustomerUpdates",
            "loadCustomerUpdatesByJobUid", "loadJobNamesWithCustomerFollowUps",
            "loadJobNamesWithCustomerUpdates", "findJob", "findJobByUid", "jobExists",
            "getNextJobNumber", "loadJobGroupsState", "loadParts",
            "loadPartSummaries", "loadPartGroupsState", "findPart", "loadProducts",
            "findProduct");

    /**
     * Operation names that change data. isWrite uses this set to refuse these names on a
     * connection in auto-commit mode.
     */
    private static final Set<String> WRITES = Set.of(
            "saveJobPhases", "setJobPhase", "setJobPhases", "setJobFollowUpRequired",
            "addCustomerUpdate", "addCustomerUpdateIfAbsent",
            "addCustomerUpdateWithFollowUpIfAbsent", "saveJob", "renameJob", "deleteJob",
            "deleteJobs", "saveJobs", "refreshJobAuditLog", "saveJobGroupsState", "savePartGroupsState",
            "savePart", "renamePart", "deleteParts", "saveProduct", "renameProduct",
            "deleteProducts");

    /**
     * Operations on parts and products, drawn from both READS and WRITES. execute demands
     * library.read for these and jobs.read for every other supported name, so the set an operation
     * is listed in decides its base permission.
     */
    private static final Set<String> LIBRARY = Set.of(
            "loadParts", "loadPartSummaries", "loadPartGroupsState", "savePartGroupsState",
            "findPart", "savePart", "renamePart", "deleteParts", "loadProducts",
            "findProduct", "saveProduct", "renameProduct", "deleteProducts");

    private OnlineJobsLibraryOperations() {
    }

    /**
     * A null or unknown name returns false rather than throwing.
     */
    public static boolean supports(String op) {
        return op != null && (READS.contains(op) || WRITES.contains(op));
    }

    /**
     * True only for names in WRITES; a name in neither set is neither supported nor a write.
     */
    public static boolean isWrite(String op) {
        return op != null && WRITES.contains(op);
    }

    /**
     * Runs one operation, with args as the positional argument array. Returns JsonNull when the
     * arm leaves result null; otherwise it returns the result serialised through the protocol's
     * shared JSON instance. Bad names or arguments give IllegalArgumentException, identity
     * mismatches give SecurityException, and a missing transaction or stale reviewed record gives
     * SQLException.
     */
    public static JsonElement execute(Connection c, DeviceGrant grant, String op,
                                      JsonArray args) throws SQLException {
        // The name check comes first, so an unknown operation fails with IllegalArgumentException
        // even when the connection or grant is null.
        if (!supports(op)) throw new IllegalArgumentException("Unsupported jobs or library operation.");
        Objects.requireNonNull(c, "connection");
        // Base permission checked for every operation, read or write; write arms demand further
        // permissions of their own.
        Objects.requireNonNull(grant, "grant")
                .require(LIBRARY.contains(op) ? "library.read" : "jobs.read");
        // A write must run with auto-commit off, so the lookups and the store change in one arm
        // share the caller's transaction. With auto-commit on, the write is refused before any
        // statement runs.
        if (isWrite(op) && c.getAutoCommit()) {
            throw new SQLException("An online write requires the server transaction.");
        }
        Object result = null;
        switch (op) {
            // Read arms check the exact argument count. They pass text arguments to the store
            // without the name() validation that write arms apply.
            case "loadJobs" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadJobs(); }
            case "loadJobActivity" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.loadJobActivity(OnlineWorkshopProtocol.text(args, 0)); }
            case "loadJobPhases" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadJobPhases(); }
            case "loadCustomerUpdates" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.loadCustomerUpdates(OnlineWorkshopProtocol.text(args, 0)); }
            case "loadCustomerUpdatesByJobUid" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.loadCustomerUpdatesByJobUid(OnlineWorkshopProtocol.text(args, 0)); }
            case "loadJobNamesWithCustomerFollowUps" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadJobNamesWithCustomerFollowUps(); }
            case "loadJobNamesWithCustomerUpdates" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadJobNamesWithCustomerUpdates(); }
            case "findJob" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.findJob(OnlineWorkshopProtocol.text(args, 0)); }
            case "findJobByUid" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.findJobByUid(OnlineWorkshopProtocol.text(args, 0)); }
            case "jobExists" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.jobExists(OnlineWorkshopProtocol.text(args, 0)); }
            case "getNextJobNumber" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.getNextJobNumber(); }
            case "loadJobGroupsState" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadJobGroupsState(); }
            // The phase list is bounded, and each phase is rebuilt from only its name and sort
            // order, so fresh JobPhase instances reach the store rather than the deserialised
            // ones.
            case "saveJobPhases" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("settings.workflow");
                List<JobPhase> phases = bounded(OnlineWorkshopProtocol.list(args, 0, JobPhase.class));
                SqlWorkshopDataStore.saveJobPhases(phases.stream()
                        .map(p -> new JobPhase(p.name(), p.sortOrder())).toList());
            }
            // Arg 0 is the job as the client last saw it and arg 1 the target phase name. The
            // reviewed job must still match the saved job's exact name, identity and sync version,
            // and the phase is then set under the saved name.
            case "setJobPhase" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("jobs.update");
                WorkshopJob expected = job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class));
                WorkshopJob current = requireReviewedJob(c, expected, true);
                SqlWorkshopDataStore.setJobPhase(current.getName(),
                        name(OnlineWorkshopProtocol.text(args, 1)));
            }
            // Arg 0 lists the reviewed jobs and arg 1 maps each job's saved identity to its target
            // phase. For example, reviewed identities u1 and u2 need a map with exactly the keys
            // u1 and u2. A map with only u1, or one with an extra u3, is refused before any saved
            // job is loaded.
            case "setJobPhases" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("jobs.update");
                List<WorkshopJob> reviewed = reviewedJobs(args, 0);
                Map<String, String> targets = stringMap(args.get(1));
                Set<String> identities = new HashSet<>();
                for (WorkshopJob expected : reviewed) identities.add(expected.getJobUid());
                if (!targets.keySet().equals(identities)) {
                    throw new IllegalArgumentException("Every reviewed job needs exactly one phase target keyed by its saved identity.");
                }
                // Every reviewed job is checked against one load of the saved jobs, including its
                // sync version. The targets are then re-keyed from identity to saved name, in
                // reviewed order, for the store call.
                List<WorkshopJob> current = requireReviewedJobs(c, reviewed);
                Map<String, String> bySavedName = new LinkedHashMap<>();
                for (WorkshopJob saved : current) {
                    bySavedName.put(saved.getName(), targets.get(saved.getJobUid()));
                }
                SqlWorkshopDataStore.setJobPhases(bySavedName);
            }
            // Arg 1 is the new flag value. As with setJobPhase, the reviewed name, identity and
            // sync version must all match.
            case "setJobFollowUpRequired" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("jobs.update");
                WorkshopJob expected = job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class));
                WorkshopJob current = requireReviewedJob(c, expected, true);
                SqlWorkshopDataStore.setJobFollowUpRequired(current.getName(),
                        OnlineWorkshopProtocol.bool(args, 1));
            }
            // Takes five args: the reviewed job, then contact method, taker and note text, then
            // the follow-up flag, in the order of the JobCustomerUpdate constructor. The id and
            // creation time start blank so that note() fills in a random UUID and the current
            // time. This arm never sets result, so the caller gets JSON null whether or not a row
            // was inserted.
            case "addCustomerUpdate" -> {
                OnlineWorkshopProtocol.requireArguments(args, 5);
                grant.require("jobs.notes");
                WorkshopJob expected = job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class));
                JobCustomerUpdate update = note(new JobCustomerUpdate("", expected.getName(), "",
                        OnlineWorkshopProtocol.text(args, 1),
                        OnlineWorkshopProtocol.text(args, 2),
                        OnlineWorkshopProtocol.text(args, 3),
                        OnlineWorkshopProtocol.bool(args, 4)));
                appendNote(c, grant, update, expected, true);
            }
            // Arg 0 is a complete note and arg 1 the reviewed job. The note's own follow-up flag
            // is never applied to the job here. The returned boolean tells whether a new note row
            // was inserted.
            case "addCustomerUpdateIfAbsent" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("jobs.notes");
                JobCustomerUpdate update = note(OnlineWorkshopProtocol.argument(args, 0,
                        JobCustomerUpdate.class));
                result = appendNote(c, grant, update,
                        job(OnlineWorkshopProtocol.argument(args, 1, WorkshopJob.class)), false);
            }
            // Same as addCustomerUpdateIfAbsent, except that a newly inserted note with its flag
            // set also raises the job's follow-up flag when the job lacks it.
            case "addCustomerUpdateWithFollowUpIfAbsent" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                grant.require("jobs.notes");
                JobCustomerUpdate update = note(OnlineWorkshopProtocol.argument(args, 0,
                        JobCustomerUpdate.class));
                result = appendNote(c, grant, update,
                        job(OnlineWorkshopProtocol.argument(args, 1, WorkshopJob.class)), true);
            }
            // Creates or updates without renaming. The saved job is looked up by the incoming
            // name, so a name matching no saved job, ignoring case, is a create and needs
            // jobs.create.
            case "saveJob" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                WorkshopJob next = job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class));
                requireJobSave(c, grant, next, next.getName(), false);
                SqlWorkshopDataStore.saveJob(next);
            }
            // Demands the four read and update permissions up front, then reloads the job by the
            // supplied name and requires the same identity. The sync version is not compared in
            // this operation.
            case "refreshJobAuditLog" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("jobs.update");
                grant.require("filing.read");
                grant.require("deliveries.read");
                grant.require("settings.read");
                WorkshopJob supplied = job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class));
                WorkshopJob current = requireExistingJob(c, supplied.getName());
                requireJobIdentity(current, supplied);
                // Only a stale log is rebuilt. The filing permission depends on whether the log's
                // generated document row already exists: update if it does, create if not. A
                // current log needs no filing permission.
                if (!JobAuditLog.isCurrent(c, current)) {
                    String documentId = FilingStore.generatedId("job-audit-log", "live",
                            current.getJobUid());
                    boolean exists;
                    try (PreparedStatement q = c.prepareStatement(
                            "SELECT 1 FROM filing_documents WHERE document_id = ?")) {
                        q.setString(1, documentId);
                        try (ResultSet rows = q.executeQuery()) { exists = rows.next(); }
                    }
                    grant.require(exists ? "filing.update" : "filing.create");
                    JobAuditLog.refresh(c, current);
                }
            }
            // Batch create or update. Names are compared lower-cased and non-blank identities
            // exactly. Jobs named Gate and GATE, or two jobs with identity u1, are refused.
            // Several jobs with blank identities pass as long as their names differ.
            case "saveJobs" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                List<WorkshopJob> jobs = bounded(OnlineWorkshopProtocol.list(args, 0, WorkshopJob.class))
                        .stream().map(OnlineJobsLibraryOperations::job).toList();
                Set<String> names = new HashSet<>();
                Set<String> uids = new HashSet<>();
                // The saved jobs are loaded once before the loop, and that one list serves every
                // entry's permission and identity checks.
                List<WorkshopJob> existing = WorkshopJobSqlStore.loadJobsForUpdate(c);
                for (WorkshopJob next : jobs) {
                    if (!names.add(next.getName().toLowerCase(Locale.ROOT))
                            || (!next.getJobUid().isBlank() && !uids.add(next.getJobUid()))) {
                        throw new IllegalArgumentException("Select each job identity once."); }
                    requireJobSave(existing, grant, next, next.getName(), false);
                }
                SqlWorkshopDataStore.saveJobs(jobs);
            }
            // Arg 0 is the saved name and arg 1 the job carrying its new name. In rename mode,
            // requireJobSave demands that the original exists and that the identity stays the
            // same.
            case "renameJob" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2);
                String original = name(OnlineWorkshopProtocol.text(args, 0));
                WorkshopJob next = job(OnlineWorkshopProtocol.argument(args, 1, WorkshopJob.class));
                requireJobSave(c, grant, next, original, true);
                // A name change also needs filing and delivery read and update permissions. The
                // comparison is case-sensitive, so a change of case alone counts; renaming to the
                // identical name skips these checks.
                if (!original.equals(next.getName())) {
                    grant.require("filing.read"); grant.require("filing.update");
                    grant.require("deliveries.read"); grant.require("deliveries.update");
                }
                SqlWorkshopDataStore.renameJob(original, next);
            }
            // Deletion needs the reviewed name, identity and sync version to match the saved job.
            // The store receives the saved name.
            case "deleteJob" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("jobs.delete");
                WorkshopJob current = requireReviewedJob(c,
                        job(OnlineWorkshopProtocol.argument(args, 0, WorkshopJob.class)), true);
                SqlWorkshopDataStore.deleteJob(current.getName());
            }
            // reviewedJobs refuses blank identities and duplicate names or identities. Every entry
            // is then checked against one load of the saved jobs, so a single stale entry stops
            // the batch before deleteJobs runs.
            case "deleteJobs" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("jobs.delete");
                List<WorkshopJob> current = requireReviewedJobs(c, reviewedJobs(args, 0));
                SqlWorkshopDataStore.deleteJobs(current.stream()
                        .map(WorkshopJob::getName).toList());
            }
            // Group names and job-to-group entries are bounded and copied into a new state object;
            // the jobs named in the state are not checked against saved jobs.
            case "saveJobGroupsState" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("jobs.update");
                SqlWorkshopDataStore.saveJobGroupsState(jobGroups(
                        OnlineWorkshopProtocol.argument(args, 0, WorkshopJobGroupsState.class)));
            }
            // Library reads need only the library.read permission checked at the top of execute.
            case "loadParts" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadParts(); }
            case "loadPartSummaries" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadPartSummaries(); }
            case "loadPartGroupsState" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadPartGroupsState(); }
            case "findPart" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.findPart(OnlineWorkshopProtocol.text(args, 0)); }
            case "loadProducts" -> { OnlineWorkshopProtocol.requireArguments(args, 0); result = SqlWorkshopDataStore.loadProducts(); }
            case "findProduct" -> { OnlineWorkshopProtocol.requireArguments(args, 1); result = SqlWorkshopDataStore.findProduct(OnlineWorkshopProtocol.text(args, 0)); }
            // Needs library.update. The state is bounded and copied the same way as for job
            // groups.
            case "savePartGroupsState" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("library.update");
                SqlWorkshopDataStore.savePartGroupsState(partGroups(
                        OnlineWorkshopProtocol.argument(args, 0, PartGroupsState.class)));
            }
            // Arg 0 is the new part, and an optional arg 1 is the part as first loaded, or JSON
            // null. When a baseline is given, the original name comes from it. Saving a part named
            // Bracket-2 against a baseline named Bracket is therefore a rename and needs the
            // reference permissions. With one arg the result stays null; with two, the store's
            // result is returned.
            case "savePart" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1, 2);
                PartData next = part(OnlineWorkshopProtocol.argument(args, 0, PartData.class));
                PartData expected = args.size() == 2 ? nullablePart(args, 1) : null;
                String original = expected == null ? next.getName() : expected.getName();
                requirePartSave(grant, original, next.getName(),
                        expected != null && !original.equals(next.getName()));
                if (args.size() == 1) SqlWorkshopDataStore.savePart(next, null);
                else result = SqlWorkshopDataStore.savePart(next, expected);
            }
            // Three args are demanded even though the protocol check allows two, because the
            // rename is compared against the baseline in arg 2. A JSON null baseline is refused
            // the same way.
            case "renamePart" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2, 3);
                if (args.size() != 3 || args.get(2).isJsonNull()) {
                    throw new IllegalArgumentException(
                            "Renaming a part requires its originally loaded record. Reload the part before renaming it.");
                }
                String original = name(OnlineWorkshopProtocol.text(args, 0));
                PartData next = part(OnlineWorkshopProtocol.argument(args, 1, PartData.class));
                PartData expected = nullablePart(args, 2);
                // The baseline must be the record named by arg 0, compared case-sensitively. This
                // stops a rename from pairing one part's name with another part's baseline.
                if (!expected.getName().equals(original)) {
                    throw new SecurityException("Part baseline identity mismatch.");
                }
                requirePartSave(grant, original, next.getName(), true);
                result = SqlWorkshopDataStore.renamePart(original, next, expected);
            }
            // OnlinePartSelections matches the client's selection against stored parts and returns
            // the names to delete. Those returned names, not the raw selection, drive the
            // reference check and the store call.
            case "deleteParts" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("library.delete");
                List<PartDeleteSelection> expected = bounded(OnlineWorkshopProtocol.list(args, 0,
                        PartDeleteSelection.class));
                List<String> selected = OnlinePartSelections.requireMatching(c, grant, expected);
                requirePartDeletion(c, grant, selected);
                SqlWorkshopDataStore.deleteParts(selected);
            }
            // Mirrors savePart: a baseline in arg 1 supplies the original name, and a differing
            // new name makes the save a rename.
            case "saveProduct" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1, 2);
                ProductData next = product(OnlineWorkshopProtocol.argument(args, 0, ProductData.class));
                ProductData expected = args.size() == 2 ? nullableProduct(args, 1) : null;
                String original = expected == null ? next.getName() : expected.getName();
                requireProductSave(grant, original, next.getName(),
                        expected != null && !original.equals(next.getName()));
                if (args.size() == 1) SqlWorkshopDataStore.saveProduct(next, null);
                else result = SqlWorkshopDataStore.saveProduct(next, expected);
            }
            // Mirrors renamePart: three args are needed, with a non-null product baseline whose
            // name exactly equals arg 0.
            case "renameProduct" -> {
                OnlineWorkshopProtocol.requireArguments(args, 2, 3);
                if (args.size() != 3 || args.get(2).isJsonNull()) {
                    throw new IllegalArgumentException(
                            "Renaming a product requires its originally loaded record. Reload the product before renaming it.");
                }
                String original = name(OnlineWorkshopProtocol.text(args, 0));
                ProductData next = product(OnlineWorkshopProtocol.argument(args, 1, ProductData.class));
                ProductData expected = nullableProduct(args, 2);
                if (!expected.getName().equals(original)) {
                    throw new SecurityException("Product baseline identity mismatch.");
                }
                requireProductSave(grant, original, next.getName(), true);
                result = SqlWorkshopDataStore.renameProduct(original, next, expected);
            }
            // Each product is validated and rebuilt, then compared with its stored record. One
            // changed or duplicate product stops the batch before deleteProducts runs.
            case "deleteProducts" -> {
                OnlineWorkshopProtocol.requireArguments(args, 1);
                grant.require("library.delete");
                List<ProductData> expected = bounded(OnlineWorkshopProtocol.list(args, 0, ProductData.class))
                        .stream().map(OnlineJobsLibraryOperations::product).toList();
                SqlWorkshopDataStore.deleteProducts(requireReviewedProducts(c, expected));
            }
            // Reached only by a name that is in READS or WRITES but has no arm in this switch.
            default -> throw new IllegalArgumentException("Unsupported jobs or library operation.");
        }
        // A void arm and a null store result both give JsonNull. Other results, including the note
        // arms' booleans, are serialised.
        return result == null ? JsonNull.INSTANCE : OnlineWorkshopProtocol.JSON.toJsonTree(result);
    }

    /**
     * Single-job form: loads the saved jobs through the connection and delegates to the list
     * overload.
     */
    private static void requireJobSave(Connection c, DeviceGrant grant, WorkshopJob next,
                                       String original, boolean rename) throws SQLException {
        requireJobSave(WorkshopJobSqlStore.loadJobsForUpdate(c), grant, next, original, rename);
    }

    /**
     * Checks one incoming job against the saved list. original finds the saved job ignoring case.
     * A miss means create, which fails in rename mode. A hit means update, which must keep the
     * saved identity and, outside rename, the exact saved name. For example, saving gate while
     * Gate is stored fails with the rename message, because the lookup ignores case but the name
     * check does not.
     */
    private static void requireJobSave(List<WorkshopJob> existing, DeviceGrant grant,
                                       WorkshopJob next, String original, boolean rename)
            throws SQLException {
        WorkshopJob current = findJob(existing, original);
        if (rename && current == null) throw new SQLException("The original job no longer exists.");
        grant.require(current == null ? "jobs.create" : "jobs.update");
        if (current != null) {
            requireJobIdentity(current, next);
            if (!rename && !current.getName().equals(next.getName())) {
                throw new SQLException("Use rename to change a job name.");
            }
        }
        // No other saved job may already carry the incoming non-blank identity; the matched job is
        // skipped by its saved name, and a blank identity skips the check.
        for (WorkshopJob other : existing) {
            if (current == null || !other.getName().equals(current.getName())) {
                if (!next.getJobUid().isBlank() && other.getJobUid().equals(next.getJobUid())) {
                    throw new SecurityException("A job identity already belongs to another saved job.");
                }
            }
        }
        // Changing completion in either direction needs jobs.complete. A new job needs it only
        // when it arrives already completed.
        if (next.isCompleted() != (current != null && current.isCompleted())) {
            grant.require("jobs.complete");
        }
    }

    /**
     * Identity is the job uid, compared exactly. A blank saved uid therefore matches only a blank
     * incoming uid.
     */
    private static void requireJobIdentity(WorkshopJob current, WorkshopJob next) {
        if (!current.getJobUid().equals(next.getJobUid())) {
            throw new SecurityException("A job edit must retain its saved identity.");
        }
    }

    /**
     * Reloads the saved jobs on every call. Multi-job paths use the list overload with a single
     * load instead.
     */
    private static WorkshopJob findJob(Connection c, String name) throws SQLException {
        return findJob(WorkshopJobSqlStore.loadJobsForUpdate(c), name);
    }

    /**
     * Case-insensitive lookup that returns null on no match. Two saved jobs whose names differ
     * only in case make the lookup throw rather than pick one.
     */
    private static WorkshopJob findJob(List<WorkshopJob> existing, String name)
            throws SQLException {
        WorkshopJob found = null;
        for (WorkshopJob job : existing) {
            if (job.getName().equalsIgnoreCase(name)) {
                if (found != null) throw new SQLException("Multiple saved jobs use that name.");
                found = job;
            }
        }
        return found;
    }

    /**
     * Used where the job must exist but no exact-name, identity or version check is wanted.
     */
    private static WorkshopJob requireExistingJob(Connection c, String name) throws SQLException {
        WorkshopJob job = findJob(c, name);
        if (job == null) throw new SQLException("The reviewed job no longer exists.");
        return job;
    }

    /**
     * version selects whether the sync version is also compared. appendNote passes false, so an
     * ordinary note is accepted even after the job's version has moved.
     */
    private static WorkshopJob requireReviewedJob(Connection c, WorkshopJob expected, boolean version)
            throws SQLException {
        return requireReviewedJob(findJob(c, expected.getName()), expected, version);
    }

    /**
     * Passes only when the saved job exists and its name equals the reviewed name exactly. The
     * reviewed identity must be non-blank and equal to the saved one. With version set, the
     * reviewed sync version must also be non-negative and equal to the saved one. For example,
     * reviewed 4 against saved 5 fails, and reviewed -1 fails even against saved -1. Every failure
     * gives the same message.
     */
    private static WorkshopJob requireReviewedJob(WorkshopJob current, WorkshopJob expected,
                                                  boolean version)
            throws SQLException {
        if (current == null || !current.getName().equals(expected.getName())
                || expected.getJobUid().isBlank() || !current.getJobUid().equals(expected.getJobUid())
                || (version && (expected.getSyncVersion() < 0
                        || current.getSyncVersion() != expected.getSyncVersion()))) {
            throw new SQLException("The reviewed job changed, was renamed, or was deleted. Reload it before continuing; nothing was changed.");
        }
        return current;
    }

    /**
     * Unlike saveJobs, every entry here must carry a non-blank identity. Lower-cased names and
     * identities must each be unique within the list.
     */
    private static List<WorkshopJob> reviewedJobs(JsonArray args, int index) {
        List<WorkshopJob> expected = bounded(OnlineWorkshopProtocol.list(args, index, WorkshopJob.class))
                .stream().map(OnlineJobsLibraryOperations::job).toList();
        Set<String> names = new HashSet<>();
        Set<String> identities = new HashSet<>();
        for (WorkshopJob job : expected) {
            if (job.getJobUid().isBlank() || !names.add(job.getName().toLowerCase(Locale.ROOT))
                    || !identities.add(job.getJobUid())) {
                throw new IllegalArgumentException("Select each saved job identity exactly once.");
            }
        }
        return expected;
    }

    /**
     * Returns the saved jobs in reviewed order. The first stale entry throws, so the caller gets
     * either every match or none.
     */
    private static List<WorkshopJob> requireReviewedJobs(Connection c,
                                                         List<WorkshopJob> expected)
            throws SQLException {
        List<WorkshopJob> existing = WorkshopJobSqlStore.loadJobsForUpdate(c);
        List<WorkshopJob> selected = new ArrayList<>();
        for (WorkshopJob reviewed : expected) {
            selected.add(requireReviewedJob(findJob(existing, reviewed.getName()), reviewed, true));
        }
        return selected;
    }

    /**
     * Shared by the three note arms; returns true only when a new note row was inserted. The note
     * must name the reviewed job exactly, and that job's name and identity must still match. Its
     * version is checked only if the follow-up flag will change.
     */
    private static boolean appendNote(Connection c, DeviceGrant grant,
                                      JobCustomerUpdate update, WorkshopJob expected,
                                      boolean applyFollowUp)
            throws SQLException {
        if (!update.jobName().equals(expected.getName())) {
            throw new SecurityException("The note must refer to the reviewed job.");
        }
        WorkshopJob current = requireReviewedJob(c, expected, false);
        // A note id stored under another job is refused. The same id stored under this job marks
        // the note as existing, which keeps a repeated submission from raising the flag.
        boolean exists = false;
        try (PreparedStatement q = c.prepareStatement(
                "SELECT job_name FROM job_customer_updates WHERE update_id = ?")) {
            q.setString(1, update.id());
            try (ResultSet rows = q.executeQuery()) {
                if (rows.next()) {
                    if (!update.jobName().equals(rows.getString(1))) {
                        throw new SecurityException("A note identity belongs to another job.");
                    }
                    exists = true;
                }
            }
        }
        // Only a newly added note may raise the job's follow-up flag.
        boolean setFollowUp = !exists && applyFollowUp && update.followUpRequired()
                && !current.isFollowUpRequired();
        // Raising the flag is a job edit, so it needs jobs.update and a matching sync version,
        // checked against the job already loaded.
        if (setFollowUp) {
            grant.require("jobs.update");
            requireReviewedJob(current, expected, true);
        }
        // The flag is written only when the store reports a new row. This ties the flag change to
        // the note's insertion.
        boolean inserted = SqlWorkshopDataStore.addCustomerUpdateIfAbsent(c, update);
        if (inserted && setFollowUp) {
            SqlWorkshopDataStore.setJobFollowUpRequired(c, current.getName(), true);
        }
        return inserted;
    }

    /**
     * Returns the product names in input order. Each product is first checked against its stored
     * record by handing requireExpectedReference the serialised incoming product and the base
     * captured from the connection. Duplicate names, compared lower-cased, are refused before that
     * check.
     */
    private static List<String> requireReviewedProducts(Connection c, List<ProductData> expected)
            throws SQLException {
        List<String> names = new ArrayList<>();
        Set<String> unique = new HashSet<>();
        for (ProductData product : expected) {
            if (!unique.add(product.getName().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("Select each product exactly once.");
            }
            SqlDataStoreSupport.requireExpectedReference(c, "products",
                    product.getName(), SyncPayloadSupport.serializeProduct(product),
                    OfflineSyncSupport.captureProductBase(c, product.getName()));
            names.add(product.getName());
        }
        return names;
    }

    /**
     * Looks up original through the store. A miss means create, and fails in rename mode; a hit
     * means update. Outside rename mode, the stored name must exactly equal the new name. A rename
     * that changes the name also demands the reference permissions.
     */
    private static void requirePartSave(DeviceGrant grant, String original,
                                        String updated, boolean rename)
            throws SQLException {
        PartData current = SqlWorkshopDataStore.findPart(original);
        if (rename && current == null) throw new SQLException("The original part no longer exists.");
        grant.require(current == null ? "library.create" : "library.update");
        if (!rename && current != null && !current.getName().equals(updated)) {
            throw new SQLException("Use rename to change a part name.");
        }
        if (rename && !original.equals(updated)) requireReferenceRename(grant);
    }

    /**
     * Applies the same rules as requirePartSave to products.
     */
    private static void requireProductSave(DeviceGrant grant, String original,
                                           String updated, boolean rename)
            throws SQLException {
        ProductData current = SqlWorkshopDataStore.findProduct(original);
        if (rename && current == null) {
            throw new SQLException("The original product no longer exists.");
        }
        grant.require(current == null ? "library.create" : "library.update");
        if (!rename && current != null && !current.getName().equals(updated)) {
            throw new SQLException("Use rename to change a product name.");
        }
        if (rename && !original.equals(updated)) requireReferenceRename(grant);
    }

    /**
     * Called only for a part or product rename whose name actually changes; renaming to the
     * identical name demands none of these.
     */
    private static void requireReferenceRename(DeviceGrant grant) {
        grant.require("jobs.read");
        grant.require("jobs.update");
        grant.require("inventory.read");
        grant.require("inventory.adjust");
    }

    /**
     * Demands library.delete, and also library.update once any product's part entry refers to a
     * selected part. Names on both sides are normalised and lower-cased. An entry that
     * parsePartEntry returns null for is normalised whole. The scan stops at the first match,
     * since one match settles the extra permission.
     */
    private static void requirePartDeletion(Connection c, DeviceGrant grant,
                                           List<String> names)
            throws SQLException {
        grant.require("library.delete");
        Set<String> selected = new HashSet<>();
        for (String value : names) {
            selected.add(StoredReferenceSupport.normalizePartName(value)
                    .toLowerCase(Locale.ROOT));
        }
        for (ProductData product : ProductSqlStore.loadProducts(c)) {
            for (String entry : product.getPartEntries()) {
                StoredReferenceSupport.PartEntry parsed =
                        StoredReferenceSupport.parsePartEntry(entry);
                String referenced = parsed == null
                        ? StoredReferenceSupport.normalizePartName(entry) : parsed.partName();
                if (selected.contains(referenced.toLowerCase(Locale.ROOT))) {
                    grant.require("library.update");
                    return;
                }
            }
        }
    }

    /**
     * Returns a rebuilt copy made through toBuilder. A null job, or a null met while reading one,
     * becomes IllegalArgumentException. A blank or over-long name, or a product or summary list
     * that is null, oversized or holds nulls, fails in name or bounded.
     */
    private static WorkshopJob job(WorkshopJob value) {
        try {
            Objects.requireNonNull(value, "job");
            name(value.getName());
            bounded(value.getRequestedProducts());
            bounded(value.getSummaryLines());
            return value.toBuilder().build();
        } catch (NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid job value.", invalid);
        }
    }

    /**
     * Rebuilds a part field by field. A null thickness becomes empty text and a null material type
     * becomes NORMAL. There is no NullPointerException wrapping here, so a null part surfaces as
     * NullPointerException.
     */
    private static PartData part(PartData value) {
        Objects.requireNonNull(value, "part");
        name(value.getName());
        return PartData.builder(value.getName())
                .size(value.getWidth(), value.getHeight())
                .material(value.getThickness() == null ? "" : value.getThickness(),
                        value.getMaterialType() == null ? MaterialType.NORMAL : value.getMaterialType())
                .gaps(value.getXGap(), value.getYGap())
                .yieldQuantity(value.getYield())
                .consumable(value.isConsumable())
                .partType(value.getPartType())
                .plasmaFile(value.getPlasmaFileName(), value.getPlasmaFileContent())
                .boxSection(value.getBoxSectionProfile(), value.getBoxSectionLengthMm())
                .notes(value.getNotes())
                .build();
    }

    /**
     * Bounds the part entries, the cut-time samples, the custom fields and each field's dropdown
     * options. Every field needs a key and label, and every cutting time must be finite, so NaN or
     * infinity is refused. The returned copy carries the rebuilt field list, and a null met
     * anywhere becomes IllegalArgumentException.
     */
    private static ProductData product(ProductData value) {
        try {
            Objects.requireNonNull(value, "product");
            name(value.getName());
            bounded(value.getPartEntries());
            bounded(value.getCutTimeSamples());
            bounded(value.getCustomFieldDefinitions());
            List<CustomProductFieldDefinition> fields = new ArrayList<>();
            for (CustomProductFieldDefinition field : value.getCustomFieldDefinitions()) {
                bounded(field.getDropdownOptions());
                if (field.getKey() == null || field.getLabel() == null) {
                    throw new IllegalArgumentException("A custom field needs its saved key and label.");
                }
                fields.add(new CustomProductFieldDefinition(field.getKey(), field.getLabel(),
                        field.getFieldType(), field.getUnit(), field.getDefaultValue(),
                        field.getDropdownOptions())
                        .withBoxSectionRequirement(field.getBoxSectionProfile(),
                                field.getBoxSectionCutCount(),
                                field.getBoxSectionQuantityFieldKey()));
            }
            for (CutTimeSample sample : value.getCutTimeSamples()) {
                if (!Double.isFinite(sample.getMinutes())) {
                    throw new IllegalArgumentException("A cutting time must be finite.");
                }
            }
            return value.toBuilder().customFieldDefinitions(fields).build();
        } catch (NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid product value.", invalid);
        }
    }

    /**
     * A blank id gets a random UUID, and a blank creation time gets the current time from
     * OfflineSyncSupport. The note text must not be blank; other fields are kept as sent.
     */
    private static JobCustomerUpdate note(JobCustomerUpdate value) {
        Objects.requireNonNull(value, "note");
        name(value.jobName());
        if (value.note().isBlank()) throw new IllegalArgumentException("A customer note is required.");
        return new JobCustomerUpdate(value.id().isBlank() ? UUID.randomUUID().toString() : value.id(),
                value.jobName(), value.createdAt().isBlank() ? OfflineSyncSupport.now() : value.createdAt(),
                value.contactMethod(), value.takenBy(), value.note(), value.followUpRequired());
    }

    /**
     * Bounds the group names and assignments, then returns a new state built from them. A null
     * state or map becomes IllegalArgumentException.
     */
    private static WorkshopJobGroupsState jobGroups(WorkshopJobGroupsState value) {
        try {
            bounded(value.getGroupNames());
            bounded(value.getJobToGroup().entrySet());
            return new WorkshopJobGroupsState(value.getGroupNames(), value.getJobToGroup());
        } catch (NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid job groups value.", invalid);
        }
    }

    /**
     * Applies the same checks as jobGroups to part group assignments.
     */
    private static PartGroupsState partGroups(PartGroupsState value) {
        try {
            bounded(value.getGroupNames());
            bounded(value.getPartToGroup().entrySet());
            return new PartGroupsState(value.getGroupNames(), value.getPartToGroup());
        } catch (NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid part groups value.", invalid);
        }
    }

    /**
     * JSON null at the index means no baseline and gives null; any other value must pass part().
     */
    private static PartData nullablePart(JsonArray args, int index) {
        return args.get(index).isJsonNull() ? null
                : part(OnlineWorkshopProtocol.argument(args, index, PartData.class));
    }

    /**
     * JSON null gives null; any other value must pass product().
     */
    private static ProductData nullableProduct(JsonArray args, int index) {
        return args.get(index).isJsonNull() ? null
                : product(OnlineWorkshopProtocol.argument(args, index, ProductData.class));
    }

    /**
     * Accepts non-blank text of up to 2000 characters, so 2000 passes and 2001 fails. The value is
     * returned untrimmed.
     */
    private static String name(String value) {
        if (value == null || value.isBlank() || value.length() > 2000) {
            throw new IllegalArgumentException("A valid saved name is required.");
        }
        return value;
    }

    /**
     * Returns its argument after checking that it is non-null, has at most MAX_ITEMS entries and
     * holds no null. It is used on lists, sets and map entry sets alike.
     */
    private static <T, C extends Collection<T>> C bounded(C values) {
        if (values == null || values.size() > MAX_ITEMS
                || values.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("A bounded list without null entries is required.");
        }
        return values;
    }

    /**
     * Turns the phase-target JSON object into a map that keeps the object's entry order. Each
     * value must be a JSON string, so {"u1": "Cutting"} passes while {"u1": 3} or a null value
     * fails. Keys and values both pass name().
     */
    private static Map<String, String> stringMap(JsonElement value) {
        if (value == null || !value.isJsonObject() || value.getAsJsonObject().size() > MAX_ITEMS) {
            throw new IllegalArgumentException("A bounded phase map is required.");
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
            JsonElement phase = entry.getValue();
            if (!phase.isJsonPrimitive() || !phase.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Every selected job needs a phase.");
            }
            result.put(name(entry.getKey()), name(phase.getAsString()));
        }
        return result;
    }
}
