/*
 * Builds verified backup archives of a workshop's SQLite database and document files inside the
 * host data directory, and prunes older archives. createConsistent checks the limit and free
 * space, snapshots the database with VACUUM INTO and copies documents into a temporary stage
 * directory while an optional lock is held. It then integrity-checks the snapshot, zips it with
 * per-entry SHA-256 hashes listed in a manifest, verifies the zip and moves it into place under a
 * timestamped name. pruneBackups parses those names back into instants and deletes the oldest
 * archives while the count exceeds the limit or free space is short. createOffline runs both steps
 * while the host service is stopped, and temporary files are removed in finally blocks.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.WorkshopBackupArchive;
import com.example.plasmaplanner.host.HostServiceControl;
import com.example.plasmaplanner.persistence.database.StoredSqlite;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class HostBackupStore {
    static final int DEFAULT_BACKUP_LIMIT = 10;
    static final int MAX_BACKUP_LIMIT = 100;
    /**
     * One GiB (1073741824 bytes) is always added on top of the estimated working space.
     */
    private static final long DISK_RESERVE = 1L << 30;
    /**
     * Group 1 captures the timestamp between the prefix and the lowercase UUID; names written by
     * createConsistent match this, while ".partial" temp files and other files do not and are
     * ignored by pruning.
     */
    private static final Pattern ARCHIVE_NAME = Pattern.compile(
            "^(?:auto-)?workshop-(.+)-[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.wpbackup$"
    );
    private final HostDataDirectory data;
    /**
     * Returns the free bytes compared against requiredWorkingSpace; the public constructor
     * measures the backups directory, and it is re-queried on every pruning step so each deletion
     * is taken into account.
     */
    private final LongSupplier usableSpace;

    public HostBackupStore(HostDataDirectory data) {
        this(data, () -> data.backups().toFile().getUsableSpace());
    }

    HostBackupStore(HostDataDirectory data, LongSupplier usableSpace) {
        this.data = data;
        this.usableSpace = usableSpace;
    }

    public Path createOffline() throws Exception {
        // The new archive is passed as in use, so pruning never deletes the backup just created.
        return new HostServiceControl(data.control()).whileStopped(() -> {
            Path backup = createConsistent();
            pruneBackups(Set.of(backup));
            return backup;
        });
    }

    /**
     * A missing file gives the default of 10; a link, a non-regular file, more than 16 bytes,
     * unparsable text or a value outside 1..100 all raise the same IOException. For example "25\n"
     * strips to 25 and is returned, while "0" fails requireBackupLimit.
     */
    int backupLimit() throws IOException {
        Path file = data.control().resolve("backup-limit");
        if (!Files.exists(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return DEFAULT_BACKUP_LIMIT;
        if (!Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 16) {
            throw new IOException("The backup limit is invalid. Set it again in Backup settings.");
        }
        try {
            int value = Integer.parseInt(Files.readString(file).strip());
            requireBackupLimit(value);
            return value;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("The backup limit is invalid. Set it again in Backup settings.", invalid);
        }
    }

    void setBackupLimit(int value) throws IOException {
        // Validation runs first so an out-of-range value is never written.
        requireBackupLimit(value);
        HostSettingsFile.write(data.control().resolve("backup-limit"), value + "\n");
    }

    private static void requireBackupLimit(int value) {
        if (value < 1 || value > MAX_BACKUP_LIMIT) {
            throw new IllegalArgumentException("Choose a whole number from 1 to " + MAX_BACKUP_LIMIT + ".");
        }
    }

    Path createConsistent() throws Exception {
        return createConsistent(null);
    }

    Path createConsistent(Lock barrier) throws Exception {
        // Called only for its validation, so a broken limit file stops the backup before any work
        // is done.
        backupLimit();
        if (!Files.isRegularFile(data.database(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("No workshop database is configured. No backup was created.");
        }
        Path stage = null;
        Path archive = null;
        try {
            // The lock is held only while the live database and documents are read; it is released
            // before the slower expansion, checking and zipping steps.
            if (barrier != null) {
                barrier.lockInterruptibly();
            }
            try {
                if (usableSpace.getAsLong() < requiredWorkingSpace()) {
                    throw new IOException("Not enough free disk space for a verified backup. Existing workshop data and backups are retained.");
                }
                stage = Files.createTempDirectory(data.backups(), ".snapshot-");
                // The live database is opened read-only and VACUUM INTO writes a compacted copy
                // into the stage directory.
                try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + data.database().toUri().toASCIIString() + "?mode=ro");
                        PreparedStatement query = connection.prepareStatement("VACUUM INTO ?")) {
                    query.setString(1, stage.resolve("workshop.db").toString());
                    query.execute();
                }
                for (Path path : documentFiles()) {
                    Path copy = stage.resolve("documents").resolve(data.documents().relativize(path));
                    Files.createDirectories(copy.getParent());
                    // documentFiles has already rejected links; the check after copying makes sure
                    // only a regular file reached the stage.
                    Files.copy(path, copy, java.nio.file.LinkOption.NOFOLLOW_LINKS);
                    if (!Files.isRegularFile(copy, java.nio.file.LinkOption.NOFOLLOW_LINKS)) throw new IOException("Invalid workshop document.");
                }
            } finally {
                if (barrier != null) {
                    barrier.unlock();
                }
            }
            Path snapshot = stage.resolve("workshop.db");
            // The snapshot is opened read-write only for StoredSqlite.expand, then reopened
            // read-only for the check below.
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + snapshot.toUri().toASCIIString())) {
                StoredSqlite.expand(connection);
            }
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + snapshot.toUri().toASCIIString() + "?mode=ro");
                    Statement query = connection.createStatement();
                    ResultSet result = query.executeQuery("PRAGMA integrity_check")) {
                // A healthy database yields exactly one row reading "ok"; no row, any other text
                // or extra rows reject the snapshot.
                if (!result.next() || !"ok".equals(result.getString(1)) || result.next()) {
                    throw new IOException("The database snapshot did not pass its integrity check.");
                }
            }
            // The manifest is written as the last zip entry, after add has filled the hashes
            // object for every other entry.
            JsonObject manifest = new JsonObject(), hashes = new JsonObject();
            manifest.addProperty("format", 1);
            manifest.addProperty("kind", "workshop-host-backup");
            manifest.addProperty("hostId", data.hostId().toString());
            manifest.addProperty("createdAt", Instant.now().toString());
            manifest.add("sha256", hashes);
            // The partial file lives in the backups directory so the final move stays on one
            // filesystem.
            archive = Files.createTempFile(data.backups(), ".backup-", ".partial");
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(archive)))) {
                add(zip, "workshop/workshop.db", snapshot, hashes);
                Path documents = stage.resolve("documents");
                if (Files.exists(documents)) {
                    try (var paths = Files.walk(documents)) {
                        // Sorting gives a stable entry order; only files become entries, and
                        // backslashes become forward slashes in entry names.
                        for (Path path : paths.sorted().toList()) {
                            if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) continue;
                            add(zip, "workshop/documents/" + documents.relativize(path).toString().replace('\\', '/'), path, hashes);
                        }
                    }
                }
                zip.putNextEntry(new ZipEntry("manifest.json"));
                zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            // Only an archive that passes verification is given a visible backup name.
            verify(archive);
            // The name follows the form workshop-YYYY-MM-DDThh-mm-ssZ-uuid.wpbackup, because
            // colons in the instant are replaced by hyphens.
            String name = "workshop-" + Instant.now().toString().replace(':', '-') + "-" + UUID.randomUUID() + ".wpbackup";
            Path target = data.backups().resolve(name);
            try {
                Files.move(archive, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (java.nio.file.AtomicMoveNotSupportedException unsupported) {
                Files.move(archive, target);
            }
            return target;
        } finally {
            // After a successful move the partial file no longer exists, so this only removes
            // leftovers from failures.
            if (archive != null) Files.deleteIfExists(archive);
            if (stage != null) {
                try (var paths = Files.walk(stage)) {
                    // Reverse order deletes children before their parent directories.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(path);
                }
            }
        }
    }

    /**
     * A missing documents directory means no documents; a root that is not a real directory, any
     * symbolic link or any special file aborts the backup.
     */
    private List<Path> documentFiles() throws IOException {
        if (!Files.exists(data.documents(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) return List.of();
        if (!Files.isDirectory(data.documents(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid workshop document directory.");
        }
        ArrayList<Path> files = new ArrayList<>();
        try (var paths = Files.walk(data.documents())) {
            for (Path path : paths.sorted().toList()) {
                if (Files.isSymbolicLink(path)) {
                    throw new IOException("A workshop document is redirected; its backup was not published.");
                }
                if (Files.isDirectory(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) continue;
                if (!Files.isRegularFile(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("Unsupported workshop document.");
                }
                files.add(path);
            }
        }
        return files;
    }

    /**
     * Sums the database, its WAL file and all documents, doubles that, adds 5% and the 1 GiB
     * reserve. For example, 100000000 bytes gives 200000000 + 5000000 + 1073741824 = 1278741824;
     * addExact throws instead of wrapping on overflow.
     */
    private long requiredWorkingSpace() throws IOException {
        long bytes = Files.size(data.database());
        Path wal = Path.of(data.database() + "-wal");
        if (Files.exists(wal, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            bytes = Math.addExact(bytes, Files.size(wal));
        }
        for (Path path : documentFiles()) {
            bytes = Math.addExact(bytes, Files.size(path));
        }
        return Math.addExact(DISK_RESERVE, Math.addExact(Math.multiplyExact(bytes, 2), bytes / 20));
    }

    /**
     * Backups are sorted newest first, so the loop walks from the oldest entry towards the newest.
     * It stops once the count is within the limit and space suffices, and it never touches the
     * newest min(2, limit). For example, with limit 3, five backups and enough space, indexes 4
     * and 3 are deleted.
     */
    void pruneBackups(Set<Path> inUse) throws IOException {
        int limit = backupLimit();
        List<BackupFile> backups;
        try (Stream<Path> files = Files.list(data.backups())) {
            backups = files.filter(p -> Files.isRegularFile(p, java.nio.file.LinkOption.NOFOLLOW_LINKS))
                    .map(HostBackupStore::backupFile)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(BackupFile::created).thenComparing(BackupFile::path).reversed())
                    .toList();
        }
        long required = requiredWorkingSpace();
        int retained = backups.size();
        int minimum = Math.min(2, limit);
        for (int i = backups.size() - 1; i >= minimum && (retained > limit || usableSpace.getAsLong() < required); i--) {
            Path backup = backups.get(i).path();
            // In-use paths are skipped without lowering retained, so they still count toward the
            // limit.
            if (!inUse.contains(backup)) {
                Files.delete(backup);
                retained--;
            }
        }
        // Reached after the new backup already exists, so this failure keeps that backup.
        if (usableSpace.getAsLong() < required) {
            throw new IOException("The backup is verified, but there is not enough free disk space for the next backup. The newest " +
                    minimum + " and any copies being downloaded are retained.");
        }
    }

    private record BackupFile(Path path, Instant created) {}

    private static BackupFile backupFile(Path path) {
        var match = ARCHIVE_NAME.matcher(path.getFileName().toString());
        if (!match.matches()) return null;
        String timestamp = match.group(1);
        // Twenty characters is the shortest instant text (YYYY-MM-DDThh-mm-ssZ); anything shorter
        // cannot hold a full time.
        if (timestamp.length() < 20) return null;
        // File names store the instant with ':' replaced by '-'; restore the time part.
        try {
            // The first 11 characters keep their date hyphens; only the time part gets its colons
            // back.
            return new BackupFile(path, Instant.parse(timestamp.substring(0, 11) + timestamp.substring(11).replace('-', ':')));
        } catch (java.time.DateTimeException invalid) {
            return null;
        }
    }

    /**
     * The bytes are hashed while they stream into the entry, and the hex SHA-256 is stored under
     * the entry name once the entry is closed.
     */
    private static void add(ZipOutputStream zip, String name, Path source, JsonObject hashes) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        zip.putNextEntry(new ZipEntry(name));
        try (var input = new DigestInputStream(Files.newInputStream(source, java.nio.file.LinkOption.NOFOLLOW_LINKS), digest)) {
            input.transferTo(zip);
        }
        zip.closeEntry();
        hashes.addProperty(name, HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Also used on the new archive before it is published.
     */
    public static JsonObject verify(Path archive) throws IOException {
        return WorkshopBackupArchive.verify(archive);
    }
}
