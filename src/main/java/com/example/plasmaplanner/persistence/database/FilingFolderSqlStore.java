package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Shared SQL helpers for filing folders and their placement rules.
 * Job and business folders are system-owned; user subtrees remain explicit.
 */
final class FilingFolderSqlStore {
    private static final String COLUMNS =
            "folder_id,parent_id,name,job_uid,system_folder,version";
    private static final String MIGRATION_KEY =
            "filing_folders_backfilled_v1";

    record Placement(String folderId, String jobUid) {}

    private FilingFolderSqlStore() {}

    static List<FilingStore.Folder> list() {
        DatabaseEnvironment.initialize();
        try (Connection c = DatabaseEnvironment.openConnection()) {
            return list(c);
        } catch (SQLException e) {
            throw failure("Could not load filing folders", e);
        }
    }

    static List<FilingStore.Folder> list(Connection c) throws SQLException {
        List<FilingStore.Folder> results = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT " + COLUMNS + " FROM filing_folders "
                        + "ORDER BY lower(name),folder_id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) results.add(row(rs));
        }
        return List.copyOf(results);
    }

    static FilingStore.Folder create(String parentId, String rawName) {
        DatabaseConfiguration config = FilingStore.writableConfig();
        FilingStore.Folder folder = new FilingStore.Folder(UUID.randomUUID().toString(),
                clean(parentId), folderName(rawName), "", false, 1);
        List<FilingStore.Folder> ancestors = new ArrayList<>();
        try (Connection c = DatabaseEnvironment.openConnection(config)) {
            ServerUndoHistory.run(c, "paperwork", "folder creation",
                    tx -> DatabaseTransactions.run(
                    tx, transaction -> {
                        DatabaseTransactions.lockWrites(transaction, "filing_folders");
                        Map<String, FilingStore.Folder> folders = index(transaction);
                        requireFolder(folders, folder.parentId());
                        requireAvailableName(folders, folder.parentId(),
                                folder.name(), "");
                        ancestors.addAll(ancestors(transaction, folder.parentId()));
                        insert(transaction, folder);
                    }));
            return folder;
        } catch (SQLException e) {
            throw failure("Could not confirm the new folder. Reload before retrying", e);
        }
    }

    static FilingStore.Folder update(FilingStore.Folder expected,
                                     String newParentId, String rawName) {
        if (expected == null) throw new IllegalArgumentException("Choose a folder.");
        FilingStore.Folder requested = new FilingStore.Folder(expected.id(),
                clean(newParentId), folderName(rawName), expected.jobUid(),
                expected.system(), expected.version() + 1);
        DatabaseConfiguration config = FilingStore.writableConfig();
        List<FilingStore.Document> moved = new ArrayList<>();
        List<FilingStore.Folder> ancestors = new ArrayList<>();
        try (Connection c = DatabaseEnvironment.openConnection(config)) {
            ServerUndoHistory.run(c, "paperwork", "folder change",
                    tx -> DatabaseTransactions.run(
                    tx, transaction -> {
                        DatabaseTransactions.lockWrites(transaction, "filing_folders");
                        DatabaseTransactions.lockWrites(transaction, "filing_documents");
                        Map<String, FilingStore.Folder> folders = index(transaction);
                        FilingStore.Folder latest = requireFolder(folders, expected.id());
                        if (!latest.equals(expected))
                            throw new IllegalStateException("This folder changed since you opened it. "
                                    + "Reload before saving; nothing was moved.");
                        if (latest.system()) throw new IllegalArgumentException(
                                "This folder is managed automatically and cannot be renamed or moved.");
                        requireFolder(folders, requested.parentId());
                        Set<String> affected = descendants(folders, latest.id());
                        if (affected.contains(requested.parentId()))
                            throw new IllegalArgumentException(
                                    "A folder cannot be moved inside itself or one of its subfolders.");
                        requireAvailableName(folders, requested.parentId(),
                                requested.name(), latest.id());
                        String destinationJob = inheritedJob(folders,
                                requested.parentId());
                        ancestors.addAll(ancestors(transaction, requested.parentId()));
                        if (!latest.parentId().equals(requested.parentId())
                                && !destinationJob.isBlank()) {
                            for (FilingStore.Document document
                                    : FilingStore.listDocuments(transaction)) {
                                if (!affected.contains(document.folderId())) continue;
                                if (!document.jobUid().isBlank()
                                        && !document.jobUid().equals(destinationJob))
                                    throw new IllegalArgumentException(
                                            "This folder contains paperwork linked to a different job. Move or relink that paperwork first.");
                                if (document.jobUid().isBlank()) moved.add(new FilingStore.Document(
                                        document.id(), document.title(),
                                        document.filename(), document.mediaType(),
                                        document.byteSize(), document.sha256(),
                                        document.createdAt(), document.category(),
                                        document.notes(), destinationJob,
                                        document.customerId(), document.archived(),
                                        document.version() + 1, document.folderId()));
                            }
                        }
                        try (PreparedStatement up = transaction.prepareStatement(
                                "UPDATE filing_folders SET parent_id=?,"
                                        + "name=?,version=version+1 WHERE folder_id=? AND version=?")) {
                            up.setString(1, requested.parentId());
                            up.setString(2, requested.name());
                            up.setString(3, requested.id());
                            up.setInt(4, expected.version());
                            if (up.executeUpdate() != 1) throw new SQLException(
                                    "The folder changed before it could be saved.");
                        }
                        for (FilingStore.Document document : moved)
                            FilingStore.upsertDocument(transaction, document);
                    }));
            return requested;
        } catch (SQLException e) {
            throw failure("Could not confirm folder changes. Reload before retrying", e);
        }
    }

    static void delete(FilingStore.Folder expected) {
        if (expected == null) throw new IllegalArgumentException("Choose a folder.");
        DatabaseConfiguration config = FilingStore.writableConfig();
        try (Connection c = DatabaseEnvironment.openConnection(config)) {
            ServerUndoHistory.run(c, "paperwork", "folder deletion",
                    tx -> DatabaseTransactions.run(
                    tx, transaction -> {
                        DatabaseTransactions.lockWrites(transaction, "filing_folders");
                        DatabaseTransactions.lockWrites(transaction, "filing_documents");
                        Map<String, FilingStore.Folder> folders = index(transaction);
                        FilingStore.Folder latest = requireFolder(folders, expected.id());
                        if (!latest.equals(expected)) throw new IllegalStateException(
                            "This folder changed since you opened it. Refresh before deleting; nothing was deleted.");
                        if (latest.system()) throw new IllegalArgumentException(
                            "This folder is managed automatically and cannot be deleted.");
                        if (folders.values().stream().anyMatch(
                            folder -> folder.parentId().equals(latest.id())))
                            throw new IllegalArgumentException(
                                "Move or delete the subfolders before deleting this folder.");
                        try (PreparedStatement ps = transaction.prepareStatement(
                                "SELECT document_id FROM filing_documents "
                                        + "WHERE folder_id=?")) {
                            ps.setString(1, latest.id());
                            try (ResultSet rs = ps.executeQuery()) {
                                if (rs.next()) throw new IllegalArgumentException(
                                        "Move the files out of this folder before "
                                                + "deleting it, including any archived files.");
                            }
                        }
                        deleteRow(transaction, latest);
                    }));
        } catch (SQLException e) {
            throw failure("Could not confirm folder deletion. Refresh before retrying", e);
        }
    }

    static FilingStore.Folder ensureJobFolder(Connection c, String jobId,
                                              String jobName) throws SQLException {
        if (clean(jobId).isBlank()) throw new SQLException(
                "A job folder requires a stable job identity.");
        DatabaseTransactions.lockWrites(c, "filing_folders");
        Map<String, FilingStore.Folder> folders = index(c);
        String id = FilingStore.jobFolderId(jobId);
        FilingStore.Folder current = folders.get(id);
        String desiredName = uniqueJobName(folders, clean(jobName).isBlank()
                ? "Untitled job" : clean(jobName), id, jobId);
        if (current == null) {
            FilingStore.Folder folder = new FilingStore.Folder(id,
                    "system:jobs", desiredName, jobId, true, 1);
            insert(c, folder);
            return folder;
        }
        if (!current.system() || !current.jobUid().equals(jobId)
                || !current.parentId().equals("system:jobs"))
            throw new SQLException(
                    "The automatic job folder is inconsistent. No job changes were saved.");
        if (current.name().equals(desiredName)) return current;
        FilingStore.Folder renamed = new FilingStore.Folder(id, current.parentId(),
                desiredName, jobId, true, current.version() + 1);
        upsert(c, renamed);
        return renamed;
    }

    /** Creates the system folders and, once, links job folders and files
     * unfiled documents that carry a job, customer or category.
     */
    static void initializeFolders(Connection c) throws SQLException {
        DatabaseTransactions.run(c, transaction -> {
            DatabaseTransactions.lockWrites(transaction, "jobs");
            DatabaseTransactions.lockWrites(transaction, "filing_folders");
            DatabaseTransactions.lockWrites(transaction, "filing_documents");
            insertDefault(transaction, "system:jobs", "", "Jobs");
            insertDefault(transaction, "system:business", "", "Business paperwork");
            insertDefault(transaction, "system:receipts",
                    "system:business", "Receipts");
            insertDefault(transaction, "system:invoices",
                    "system:business", "Invoices");
            insertDefault(transaction, "system:general",
                    "system:business", "General");
            try (PreparedStatement mark = transaction.prepareStatement(
                    "SELECT value FROM sync_state WHERE key_name=?")) {
                mark.setString(1, MIGRATION_KEY);
                try (ResultSet rs = mark.executeQuery()) {
                    if (rs.next()) return;
                }
            }
            try (PreparedStatement jobs = transaction.prepareStatement(
                    "SELECT job_uid,name FROM jobs WHERE job_uid<>''");
                 ResultSet rs = jobs.executeQuery()) {
                while (rs.next()) ensureJobFolder(transaction, rs.getString(1), rs.getString(2));
            }
            for (FilingStore.Document document : FilingStore.listDocuments(transaction)) {
                if (!document.folderId().isBlank()) continue;
                boolean hasExactLink = !document.jobUid().isBlank()
                        || !document.customerId().isBlank()
                        || !document.category().isBlank()
                        && !document.category().equalsIgnoreCase("Unfiled");
                if (!hasExactLink) continue;
                String destination = "system:general";
                if (!document.jobUid().isBlank()) {
                    destination = FilingStore.jobFolderId(document.jobUid());
                    if (!index(transaction).containsKey(destination))
                        ensureJobFolder(transaction, document.jobUid(),
                                "Former job " + shortId(document.jobUid()));
                }
                try (PreparedStatement up = transaction.prepareStatement(
                        "UPDATE filing_documents SET folder_id=?,"
                                + "version=version+1 WHERE document_id=? AND folder_id=''")) {
                    up.setString(1, destination);
                    up.setString(2, document.id());
                    up.executeUpdate();
                }
            }
            try (PreparedStatement mark = transaction.prepareStatement(
                    "INSERT INTO sync_state(key_name,value) VALUES (?,?)")) {
                mark.setString(1, MIGRATION_KEY);
                mark.setString(2, "complete");
                mark.executeUpdate();
            }
        });
    }

    static Placement placement(Connection c, String requestedFolder,
                               String requestedJob) throws SQLException {
        String job = clean(requestedJob);
        String folder = clean(requestedFolder);
        Map<String, FilingStore.Folder> folders = index(c);
        if (folder.isBlank() && job.isBlank()) return new Placement("", "");
        if (folder.isBlank()) folder = FilingStore.jobFolderId(job);
        String inferredJob = inheritedJob(folders, folder);
        if (!inferredJob.isBlank() && !job.isBlank()
                && !inferredJob.equals(job))
            throw new IllegalArgumentException(
                    "The selected folder belongs to a different job. Choose that job or another folder.");
        return new Placement(folder, inferredJob.isBlank() ? job : inferredJob);
    }

    static List<FilingStore.Folder> ancestors(Connection c,
                                              String folderId) throws SQLException {
        Map<String, FilingStore.Folder> folders = index(c);
        List<FilingStore.Folder> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String cursor = clean(folderId); !cursor.isBlank();) {
            if (!seen.add(cursor)) throw new IllegalStateException(
                    "The folder hierarchy contains a cycle. Nothing was changed.");
            FilingStore.Folder folder = requireFolder(folders, cursor);
            result.add(0, folder);
            cursor = folder.parentId();
        }
        return List.copyOf(result);
    }

    private static String inheritedJob(Map<String, FilingStore.Folder> folders,
                                       String folderId) {
        String job = "";
        Set<String> seen = new HashSet<>();
        for (String cursor = folderId; !cursor.isBlank();) {
            if (!seen.add(cursor)) throw new IllegalStateException(
                    "The folder hierarchy contains a cycle. Nothing was changed.");
            FilingStore.Folder folder = requireFolder(folders, cursor);
            if (!folder.jobUid().isBlank()) {
                if (!job.isBlank() && !job.equals(folder.jobUid()))
                    throw new IllegalStateException(
                            "The folder hierarchy links different jobs. Nothing was changed.");
                job = folder.jobUid();
            }
            cursor = folder.parentId();
        }
        return job;
    }

    private static Set<String> descendants(Map<String, FilingStore.Folder> folders,
                                           String rootId) {
        Set<String> result = new HashSet<>();
        result.add(rootId);
        boolean changed;
        do {
            changed = false;
            for (FilingStore.Folder folder : folders.values())
                if (result.contains(folder.parentId()))
                    changed |= result.add(folder.id());
        } while (changed);
        return result;
    }

    private static Map<String, FilingStore.Folder>
            index(Connection c) throws SQLException {
        Map<String, FilingStore.Folder> result = new LinkedHashMap<>();
        for (FilingStore.Folder folder : list(c)) result.put(folder.id(), folder);
        return result;
    }

    private static FilingStore.Folder requireFolder(
            Map<String, FilingStore.Folder> folders, String id) {
        FilingStore.Folder folder = folders.get(id);
        if (folder == null) throw new IllegalArgumentException(
                "The selected folder no longer exists. Reload the filing list.");
        return folder;
    }

    private static void requireAvailableName(
            Map<String, FilingStore.Folder> folders, String parentId,
            String name, String exceptId) {
        if (folders.values().stream().anyMatch(folder -> !folder.id().equals(exceptId)
                && folder.parentId().equals(parentId)
                && folder.name().equalsIgnoreCase(name)))
            throw new IllegalArgumentException(
                    "A folder with that name already exists here. Choose a different name.");
    }

    private static String uniqueJobName(Map<String, FilingStore.Folder> folders,
                                        String base, String id, String jobId) {
        String candidate = base;
        int suffix = 0;
        while (true) {
            String current = candidate;
            if (folders.values().stream().noneMatch(folder -> !folder.id().equals(id)
                    && folder.parentId().equals("system:jobs")
                    && folder.name().equalsIgnoreCase(current))) return candidate;
            candidate = base + " [" + shortId(jobId)
                    + (suffix++ == 0 ? "" : "-" + suffix) + "]";
        }
    }

    private static String shortId(String id) {
        return id.substring(0, Math.min(8, id.length()));
    }

    private static void insertDefault(Connection c, String id, String parentId,
                                      String name) throws SQLException {
        write(c, new FilingStore.Folder(id, parentId, name, "", true, 1),
                " ON CONFLICT(folder_id) DO NOTHING");
    }

    private static void insert(Connection c,
                               FilingStore.Folder folder) throws SQLException {
        write(c, folder, "");
    }

    static void upsert(Connection c,
                       FilingStore.Folder folder) throws SQLException {
        write(c, folder, " ON CONFLICT(folder_id) DO UPDATE SET "
                + "parent_id=excluded.parent_id,name=excluded.name,"
                + "job_uid=excluded.job_uid,system_folder=excluded.system_folder,"
                + "version=excluded.version WHERE filing_folders.version < excluded.version");
    }

    private static void write(Connection c, FilingStore.Folder folder,
                              String suffix) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO filing_folders(" + COLUMNS + ") VALUES (?,?,?,?,?,?)" + suffix)) {
            ps.setString(1, folder.id());
            ps.setString(2, folder.parentId());
            ps.setString(3, folder.name());
            ps.setString(4, folder.jobUid());
            ps.setInt(5, folder.system() ? 1 : 0);
            ps.setInt(6, folder.version());
            ps.executeUpdate();
        }
    }

    private static void deleteRow(Connection c,
                                  FilingStore.Folder folder) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "DELETE FROM filing_folders WHERE folder_id=? "
                        + "AND version<=? AND system_folder=0")) {
            ps.setString(1, folder.id());
            ps.setInt(2, folder.version());
            ps.executeUpdate();
        }
    }

    private static FilingStore.Folder row(ResultSet rs) throws SQLException {
        return new FilingStore.Folder(rs.getString(1), rs.getString(2),
                rs.getString(3), rs.getString(4), rs.getInt(5) != 0, rs.getInt(6));
    }

    private static String folderName(String raw) {
        String value = clean(raw);
        if (value.isBlank() || value.length() > 240 || value.indexOf('\u0000') >= 0)
            throw new IllegalArgumentException(
                    "Enter a folder name between 1 and 240 characters.");
        return value;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static IllegalStateException failure(String message,
                                                 SQLException cause) {
        return new IllegalStateException(message + ": " + cause.getMessage(), cause);
    }
}
