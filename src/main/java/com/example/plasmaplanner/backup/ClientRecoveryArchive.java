/*
 * Builds and checks ZIP recovery archives of saved workshop data found under a root directory.
 * workspaces picks the workshop directories for the requested installation identities. create
 * gathers each workspace's plasma-planner.db and the files in a fixed set of data folders, and
 * copies each database through SQLite's online backup into a scratch directory. It then streams
 * every file into a ".partial" ZIP and adds a manifest of sizes and SHA-256 hashes, then verifies
 * the ZIP and renames it into place. verify re-checks any archive against its manifest. safe is
 * applied to each path before it is used, so links and paths outside root are rejected.
 */
package com.example.plasmaplanner.backup;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteConnection;

public final class ClientRecoveryArchive {
    /**
     * 64 << 30 is 68,719,476,736 bytes (64 GiB); create and verify both enforce this cap on the
     * archive file itself.
     */
    public static final long MAX_ARCHIVE = 64L << 30;
    /**
     * Cap of 256 GiB on the summed uncompressed sizes of all entries, enforced while writing and
     * again while verifying.
     */
    public static final long MAX_EXPANDED = 256L << 30;
    /**
     * 4 << 20 is 4,194,304 bytes; verify uses it as the upper bound for the manifest entry.
     */
    public static final int CHUNK_BYTES = 4 << 20;
    /**
     * Only files under these workspace folders, plus each workspace's plasma-planner.db, are
     * archived; anything else in a workspace is left out.
     */
    private static final Set<String> DATA_DIRECTORIES = Set.of(
            "jobs", "stock", "paperwork", "fab-sheet-images", "cut-sheets", "nc-import-drafts");
    private ClientRecoveryArchive() {}

    /**
     * UUID.fromString accepts forms that toString does not reproduce, such as uppercase hex, so
     * comparing the round trip admits only the lowercase hyphenated form. Unparseable input throws
     * IllegalArgumentException from fromString itself.
     */
    public static String uuid(String value) {
        String canonical = UUID.fromString(value).toString();
        if (!canonical.equals(value)) throw new IllegalArgumentException("Use a canonical installation identity.");
        return canonical;
    }

    /**
     * Reads the file in 64 KiB chunks, opened without following links, and returns the digest as
     * lowercase hex.
     */
    public static String sha256(Path file) throws IOException {
        MessageDigest hash = digest();
        try (InputStream input = Files.newInputStream(file, NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[1 << 16];
            int count;
            while ((count = input.read(buffer)) != -1) hash.update(buffer, 0, count);
        }
        return HexFormat.of().formatHex(hash.digest());
    }

    private static MessageDigest digest() {
        // Every Java platform is required to provide SHA-256, so the checked exception is rethrown
        // unchecked.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * A link at the path itself is refused before any directories are created. Owner-only
     * permissions are applied only on file stores with a POSIX attribute view; other stores keep
     * their defaults.
     */
    public static void privateDirectory(Path path) throws IOException {
        if (Files.isSymbolicLink(path)) throw new IOException("Recovery directories cannot be redirected.");
        Files.createDirectories(path);
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwx------"));
        }
    }

    /**
     * getFileStore needs the file to exist, so this is called only after the file has been
     * created.
     */
    public static void privateFile(Path path) throws IOException {
        if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
        }
    }

    /**
     * Three checks run in turn: lexical containment after normalising, no symbolic link on any
     * element from the path up to root, and real-path containment. toRealPath needs the path to
     * exist, so a missing path also ends in an IOException.
     */
    private static void safe(Path root, Path path) throws IOException {
        Path normal = path.toAbsolutePath().normalize();
        if (!normal.startsWith(root.toAbsolutePath().normalize())) throw new IOException("Invalid recovery path.");
        for (Path current = normal; current != null && current.startsWith(root); current = current.getParent()) {
            if (Files.isSymbolicLink(current)) throw new IOException("Redirected workshop paths require separate review.");
        }
        if (!normal.toRealPath().startsWith(root.toRealPath())) throw new IOException("Workshop path escaped its data directory.");
    }

    /**
     * The request must name 1 to 32 installations, each a canonical UUID, so it can serve as a
     * single path segment under devices. Installations that are absent are skipped. For example,
     * two installations with three scopes each yield up to six workspaces. The legacy root
     * workshop, when requested, comes last.
     */
    public static List<Path> workspaces(Path root, JsonObject request) throws IOException {
        ArrayList<Path> result = new ArrayList<>();
        JsonArray identities = request.getAsJsonArray("sourceInstallations");
        if (identities.isEmpty() || identities.size() > 32) {
            throw new IOException("Invalid recovery installation selection.");
        }
        for (JsonElement identity : identities) {
            Path installation = root.resolve("devices").resolve(uuid(identity.getAsString()));
            // The check does not follow links, so a symbolic link still counts as existing and is
            // then rejected by safe.
            if (!Files.exists(installation, NOFOLLOW_LINKS)) continue;
            safe(root, installation);
            try (Stream<Path> scopes = Files.list(installation)) {
                // Sorting fixes the order of scopes, so repeated calls list workspaces in the same
                // order.
                for (Path scope : scopes.sorted().toList()) {
                    // Only children named by exactly 64 lowercase hex characters are treated as
                    // scopes; other entries are ignored.
                    if (!scope.getFileName().toString().matches("[0-9a-f]{64}")) continue;
                    safe(root, scope);
                    Path workspace = scope.resolve("workshop");
                    if (Files.exists(workspace, NOFOLLOW_LINKS)) {
                        safe(root, workspace);
                        result.add(workspace);
                    }
                }
            }
        }
        if (request.get("includeLegacy").getAsBoolean() && Files.exists(root.resolve("workshop"), NOFOLLOW_LINKS)) {
            safe(root, root.resolve("workshop"));
            result.add(root.resolve("workshop"));
        }
        // The check runs after every workspace is collected, so the limit counts the legacy
        // workspace too.
        if (result.size() > 256) throw new IOException("Too many saved workspaces; existing files were retained.");
        return List.copyOf(result);
    }

    public static void snapshot(Path source, Path target) throws IOException, SQLException {
        if (Files.exists(target, NOFOLLOW_LINKS)) throw new IOException("Recovery snapshot already exists.");
        SQLiteConfig config = new SQLiteConfig();
        config.setReadOnly(true);
        config.setBusyTimeout(10_000);
        try (Connection input = DriverManager.getConnection("jdbc:sqlite:" + source.toAbsolutePath(), config.toProperties())) {
            if (!(input instanceof SQLiteConnection sqlite)) {
                throw new SQLException("SQLite is required for client recovery.");
            }
            try (Statement statement = input.createStatement()) {
                // A deferred BEGIN takes no lock by itself; reading schema_version starts the read
                // transaction, which is held while the backup runs.
                statement.execute("BEGIN");
                try (ResultSet view = statement.executeQuery("PRAGMA schema_version")) { view.next(); }
            }
            int status = sqlite.getDatabase().backup("main", target.toAbsolutePath().toString(),
                    null, 256, 100, 100);
            if (status != 0) {
                throw new SQLException("The saved database could not be captured consistently.");
            }
        }
        privateFile(target);
        try (Connection copy = DriverManager.getConnection("jdbc:sqlite:" + target);
                Statement check = copy.createStatement();
                ResultSet rows = check.executeQuery("PRAGMA integrity_check")) {
            // A healthy database returns exactly one row reading "ok". Any problem yields other
            // text or extra rows, and either fails here.
            if (!rows.next() || !"ok".equals(rows.getString(1)) || rows.next()) {
                throw new IOException("The recovery database failed its integrity check.");
            }
        }
    }

    /**
     * If the destination already exists, it is verified and returned only when its requestId,
     * businessId and installationId equal the request's id, businessId and installationId.
     * Otherwise the source files are collected into a TreeMap keyed by root-relative path with '/'
     * separators, which gives sorted entry order and collapses duplicates. The archive is written
     * to a sibling ".partial" file.
     */
    public static Path create(Path root, Path destination, JsonObject request) throws Exception {
        privateDirectory(destination.getParent());
        if (Files.exists(destination, NOFOLLOW_LINKS)) {
            JsonObject existing = verify(destination);
            for (String key : List.of("requestId", "businessId", "installationId")) {
                String requestKey = key.equals("requestId") ? "id" : key;
                // JsonElement equality compares type as well as value, so a number and a string
                // with the same digits do not match.
                if (!existing.get(key).equals(request.get(requestKey))) {
                    throw new IOException("The retained recovery archive belongs to a different request.");
                }
            }
            return destination;
        }
        TreeMap<String, Path> sources = new TreeMap<>();
        for (Path workspace : workspaces(root, request)) {
            Path database = workspace.resolve("plasma-planner.db");
            if (Files.exists(database, NOFOLLOW_LINKS)) {
                safe(root, database);
                if (!Files.isRegularFile(database, NOFOLLOW_LINKS)) {
                    throw new IOException("A saved database is not a regular file.");
                }
                // Keys always use '/', whatever the platform separator is, so the names pass
                // verify's entry-name checks.
                sources.put(root.relativize(database).toString().replace(File.separatorChar, '/'), database);
            }
            for (String folder : DATA_DIRECTORIES) {
                Path directory = workspace.resolve(folder);
                if (!Files.exists(directory, NOFOLLOW_LINKS)) continue;
                safe(root, directory);
                // Files.walk does not follow links here; calling safe on every walked path,
                // including directories, rejects any link it meets.
                try (Stream<Path> files = Files.walk(directory)) {
                    for (Iterator<Path> iterator = files.iterator(); iterator.hasNext();) {
                        Path path = iterator.next();
                        safe(root, path);
                        if (Files.isRegularFile(path, NOFOLLOW_LINKS)) {
                            sources.put(root.relativize(path).toString()
                                    .replace(File.separatorChar, '/'), path);
                        }
                        // The same 20,000 limit is enforced by verify on the manifest inventory,
                        // so an archive that passes this check also passes there.
                        if (sources.size() > 20_000) {
                            throw new IOException("Too many operational files for this recovery request.");
                        }
                    }
                }
            }
        }
        // An archive must contain at least one workspace database; verify applies the same rule.
        if (sources.keySet().stream().noneMatch(name -> name.endsWith("/plasma-planner.db"))) {
            throw new IOException("No saved workshop database was found. No empty archive was sent.");
        }
        Path partial = destination.resolveSibling(destination.getFileName() + ".partial");
        // A leftover partial from a failed earlier run is removed, because CREATE_NEW below
        // refuses an existing file.
        if (Files.exists(partial, NOFOLLOW_LINKS)) Files.delete(partial);
        JsonObject manifest = new JsonObject();
        manifest.addProperty("format", 1);
        manifest.addProperty("requestId", uuid(request.get("id").getAsString()));
        manifest.addProperty("businessId", request.get("businessId").getAsString());
        manifest.addProperty("installationId", request.get("installationId").getAsString());
        manifest.addProperty("capturedAt", Instant.now().toString());
        manifest.add("sourceInstallations", request.getAsJsonArray("sourceInstallations").deepCopy());
        JsonArray capturedWorkspaces = new JsonArray();
        // The workspace list is read again from disk to record the captured workspace paths in the
        // manifest.
        for (Path workspace : workspaces(root, request)) {
            capturedWorkspaces.add(root.relativize(workspace).toString().replace(File.separatorChar, '/'));
        }
        manifest.add("workspaces", capturedWorkspaces);
        JsonObject entries = new JsonObject();
        long expanded = 0;
        // The scratch directory sits beside the destination, so the free-space checks measure the
        // store that receives the archive.
        Path scratch = Files.createTempDirectory(destination.getParent(), ".recovery-snapshot-");
        try {
            try (ZipOutputStream output = new ZipOutputStream(new BufferedOutputStream(
                    Files.newOutputStream(partial, StandardOpenOption.CREATE_NEW)))) {
                privateFile(partial);
                output.setLevel(Deflater.BEST_SPEED);
                for (Map.Entry<String, Path> source : sources.entrySet()) {
                    // Paths are checked again at write time, since the tree may have changed after
                    // collection.
                    safe(root, source.getValue());
                    Path current = source.getValue();
                    // These attributes are compared after copying, to detect changes to
                    // non-database files during the read.
                    BasicFileAttributes before = Files.readAttributes(
                            current, BasicFileAttributes.class, NOFOLLOW_LINKS);
                    boolean database = source.getKey().endsWith("/plasma-planner.db");
                    if (database) {
                        // Databases are archived from a consistent SQLite backup copy, not the live file.
                        long required = Math.addExact(Files.size(current), 2L << 30);
                        if (Files.getFileStore(scratch).getUsableSpace() < required) {
                            throw new IOException("Insufficient free space for a safe recovery snapshot.");
                        }
                        // One scratch name is reused for every database; deleting it after each
                        // entry lets snapshot's existence check pass for the next one.
                        current = scratch.resolve("workshop.db");
                        snapshot(source.getValue(), current);
                    }
                    // For databases this is the snapshot's size, which is the size of the bytes
                    // actually archived.
                    long bytes = Files.size(current);
                    expanded = Math.addExact(expanded, bytes);
                    if (expanded > MAX_EXPANDED) {
                        throw new IOException("Saved work exceeds the recovery archive limit.");
                    }
                    MessageDigest hash = digest();
                    output.putNextEntry(new ZipEntry(source.getKey()));
                    try (DigestInputStream input =
                                 new DigestInputStream(Files.newInputStream(current, NOFOLLOW_LINKS), hash)) {
                        // The hash is computed while the bytes are streamed into the entry, so the
                        // recorded digest matches the archived content exactly.
                        input.transferTo(output);
                    }
                    output.closeEntry();
                    // Only non-database sources are compared, because a database's current points
                    // at the scratch snapshot. A change in size, modification time or file key
                    // aborts the whole archive.
                    if (!database) {
                        BasicFileAttributes after = Files.readAttributes(
                                current, BasicFileAttributes.class, NOFOLLOW_LINKS);
                        if (before.size() != after.size()
                                || !before.lastModifiedTime().equals(after.lastModifiedTime())
                                || !Objects.equals(before.fileKey(), after.fileKey())) {
                            throw new IOException("An operational file changed during recovery; "
                                    + "saved source files were retained.");
                        }
                    }
                    JsonObject entry = new JsonObject();
                    entry.addProperty("bytes", bytes);
                    entry.addProperty("sha256", HexFormat.of().formatHex(hash.digest()));
                    // "ok" is recorded for databases because snapshot already required a clean
                    // integrity_check.
                    entry.addProperty("databaseIntegrity", database ? "ok" : "not-applicable");
                    entries.add(source.getKey(), entry);
                    if (database) Files.delete(current);
                    // The limits are checked after each entry: the partial file must stay within
                    // MAX_ARCHIVE, and at least 1,073,741,824 bytes (1 GiB) must stay free.
                    if (Files.size(partial) > MAX_ARCHIVE
                            || Files.getFileStore(scratch).getUsableSpace() < 1_073_741_824L) {
                        throw new IOException("Insufficient space or recovery archive size limit reached.");
                    }
                }
                // The manifest is written as the last entry, once every file's size and hash are
                // known.
                manifest.add("files", entries);
                output.putNextEntry(new ZipEntry("recovery-manifest.json"));
                output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
            // The partial file is re-read and checked in full before it is renamed. If anything
            // throws, the partial stays on disk and the next run deletes it.
            verify(partial);
            // The rename stays within one directory, and ATOMIC_MOVE fails outright when the file
            // store cannot move atomically.
            Files.move(partial, destination, ATOMIC_MOVE);
            return destination;
        } finally {
            // The snapshot's SQLite -wal and -shm side files are removed along with it, whether
            // create succeeded or failed.
            Files.deleteIfExists(scratch.resolve("workshop.db"));
            Files.deleteIfExists(scratch.resolve("workshop.db-wal"));
            Files.deleteIfExists(scratch.resolve("workshop.db-shm"));
            Files.deleteIfExists(scratch);
        }
    }

    public static JsonObject verify(Path archive) throws IOException {
        // Files.size throws if the archive does not exist, so a missing file is also reported as
        // an IOException.
        if (Files.isSymbolicLink(archive) || Files.size(archive) > MAX_ARCHIVE) {
            throw new IOException("Invalid recovery archive.");
        }
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry metadata = zip.getEntry("recovery-manifest.json");
            // getSize returns -1 when the size is unknown, so that case is rejected along with
            // manifests over 4 MiB.
            if (metadata == null || metadata.getSize() < 0 || metadata.getSize() > CHUNK_BYTES) {
                throw new IOException("Missing or oversized recovery manifest.");
            }
            JsonObject manifest;
            try (InputStream input = zip.getInputStream(metadata)) {
                // At most CHUNK_BYTES + 1 bytes are read, so a manifest whose actual size exceeds
                // its header cannot be loaded whole.
                manifest = JsonParser.parseString(new String(input.readNBytes(CHUNK_BYTES + 1), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (manifest.get("format").getAsInt() != 1) throw new IOException("Unsupported recovery archive.");
            uuid(manifest.get("requestId").getAsString());
            JsonObject expected = manifest.getAsJsonObject("files");
            // The inventory must list from 1 to 20,000 files, matching create's collection limit.
            if (expected.size() == 0 || expected.size() > 20_000) throw new IOException("Invalid recovery file inventory.");
            long expanded = 0;
            HashSet<String> seen = new HashSet<>();
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                String name = entry.getName();
                // Rejects duplicate names, directory entries, absolute names, backslashes, and
                // empty, "." or ".." segments. With the -1 limit, trailing empty parts are kept,
                // so "jobs/" and "a//b" both fail.
                if (!seen.add(name) || entry.isDirectory() || name.startsWith("/") || name.contains("\\")
                        || Arrays.asList(name.split("/", -1)).stream().anyMatch(part -> part.isEmpty()
                        || part.equals(".") || part.equals(".."))) {
                    throw new IOException("Unsafe recovery archive entry.");
                }
                // The manifest is not listed in its own inventory, so it is skipped after the name
                // checks.
                if (name.equals("recovery-manifest.json")) continue;
                if (!expected.has(name)) throw new IOException("Unlisted recovery archive entry.");
                JsonObject item = expected.getAsJsonObject(name);
                long bytes = item.get("bytes").getAsLong();
                // The header size must equal the declared size, and the running total is updated
                // inside the condition. A negative declared size, or a total above MAX_EXPANDED,
                // fails.
                if (bytes < 0 || entry.getSize() != bytes
                        || (expanded = Math.addExact(expanded, bytes)) > MAX_EXPANDED) {
                    throw new IOException("Invalid recovery entry size.");
                }
                MessageDigest hash = digest();
                long count = 0;
                try (InputStream input = zip.getInputStream(entry)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = input.read(buffer)) != -1) {
                        count += n;
                        // Reading stops as soon as the inflated data passes the declared size,
                        // rather than reading the whole stream first.
                        if (count > bytes) throw new IOException("Recovery entry exceeded its declared size.");
                        hash.update(buffer, 0, n);
                    }
                }
                if (count != bytes || !HexFormat.of().formatHex(hash.digest())
                        .equals(item.get("sha256").getAsString())) {
                    throw new IOException("Recovery entry checksum mismatch.");
                }
            }
            // seen includes the manifest, so it must hold one more name than the inventory. For
            // example, three listed files give four names; fewer means a listed file is absent.
            if (seen.size() != expected.size() + 1
                    || expected.keySet().stream().noneMatch(name -> name.endsWith("/plasma-planner.db"))) {
                throw new IOException("Incomplete recovery archive.");
            }
            return manifest;
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid recovery archive metadata.", invalid);
        }
    }
}
