/*
 * Creates and validates the host's data directory. Its root holds host.json, which records a
 * format number and a random host UUID, alongside control, workshop, backups and secrets
 * subdirectories. initialize builds this layout in an absent or empty directory. open checks the
 * same layout after letting HostRestore.recover act on the root, and it rejects symbolic links at
 * the root and in the subdirectories. The path accessors only derive locations under the root.
 * privateDirectory restricts directories to their owner wherever POSIX permissions are supported.
 */
package uk.co.soldarix.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.UUID;
import java.util.stream.Stream;

/** Host-owned storage: metadata, control, workshop, backups and secrets directories. */
public record HostDataDirectory(Path root, UUID hostId) {

    /**
     * An absent directory or an empty one is accepted. Any existing entry makes this throw before
     * anything is written.
     */
    public static HostDataDirectory initialize(Path requested) throws IOException {
        Path root = absolute(requested);
        if (Files.exists(root)) try (Stream<Path> entries = Files.list(root)) {
            if (entries.findAny().isPresent())
                throw new IOException("Choose an empty directory for the new host. Existing data was not changed.");
        }
        privateDirectory(root);
        UUID identity = UUID.randomUUID();
        var metadata = new JsonObject();
        metadata.addProperty("format", 1);
        metadata.addProperty("hostId", identity.toString());
        metadata.addProperty("createdAt", Instant.now().toString());
        for (String directory : new String[] { "control", "workshop", "backups", "secrets" }) {
            privateDirectory(root.resolve(directory));
        }
        // host.json is written after all four subdirectories, so a directory that has the marker
        // was fully laid out when it was written. CREATE_NEW refuses an existing marker.
        Files.writeString(root.resolve("host.json"), metadata.toString(), StandardOpenOption.CREATE_NEW);
        return new HostDataDirectory(root, identity);
    }

    public static HostDataDirectory open(Path requested) throws IOException {
        Path root = absolute(requested);
        if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The host data directory is unavailable.");
        }
        // Recovery runs before the marker is read, so the checks below see the state after
        // recovery.
        HostRestore.recover(root);
        Path marker = root.resolve("host.json");
        // The marker must be a regular file, not a link, and no larger than 4096 bytes.
        if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) || Files.size(marker) > 4096) {
            throw new IOException("This is not an initialized Workshop Plan host directory.");
        }
        // Missing keys, non-object JSON or a bad UUID raise runtime exceptions here, which are
        // rethrown as one IOException. For example, {"format":2,...} gives "Invalid host directory
        // metadata". The IOException for a missing subdirectory is not a RuntimeException, so it
        // passes through with its own message.
        try {
            JsonObject metadata = JsonParser.parseString(Files.readString(marker)).getAsJsonObject();
            if (metadata.get("format").getAsInt() != 1) throw new IllegalArgumentException();
            UUID identity = UUID.fromString(metadata.get("hostId").getAsString());
            for (String directory : new String[] { "control", "workshop", "backups", "secrets" }) {
                Path child = root.resolve(directory);
                if (!Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("A host data directory is missing or redirected.");
                }
            }
            return new HostDataDirectory(root, identity);
        } catch (RuntimeException invalid) {
            throw new IOException("Invalid host directory metadata.", invalid);
        }
    }

    /**
     * These accessors do not check that the paths exist. The database and documents both sit under
     * workshop.
     */
    public Path control() { return root.resolve("control"); }
    public Path database() { return root.resolve("workshop/workshop.db"); }
    public Path documents() { return root.resolve("workshop/documents"); }
    public Path backups() { return root.resolve("backups"); }

    /**
     * The parent directory must already exist for getFileStore. Permissions are set again after
     * creation so that an already existing directory also ends up as rwx------.
     */
    static void privateDirectory(Path directory) throws IOException {
        if (Files.isSymbolicLink(directory)) throw new IOException("Host directories must not use symbolic links.");
        if (Files.getFileStore(directory.toAbsolutePath().getParent()).supportsFileAttributeView("posix")) {
            var permissions = PosixFilePermissions.fromString("rwx------");
            Files.createDirectories(directory, PosixFilePermissions.asFileAttribute(permissions));
            Files.setPosixFilePermissions(directory, permissions);
        } else {
            Files.createDirectories(directory);
        }
    }

    /**
     * Example: /srv/a/../host normalises to /srv/host. Its parent /srv is then resolved to its
     * real path and "host" is appended, so links in parent components are resolved while the final
     * element must not be a link.
     */
    private static Path absolute(Path path) throws IOException {
        if (!path.isAbsolute()) throw new IOException("Use an absolute host data directory.");
        Path normalized = path.normalize();
        if (Files.isSymbolicLink(normalized)) throw new IOException("Host directories must not use symbolic links.");
        Path parent = normalized.getParent();
        if (parent == null || !Files.isDirectory(parent)) {
            throw new IOException("Create the parent directory before initializing the host.");
        }
        return parent.toRealPath().resolve(normalized.getFileName());
    }
}
