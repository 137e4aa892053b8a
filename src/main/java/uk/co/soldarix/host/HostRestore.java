package uk.co.soldarix.host;

import com.example.plasmaplanner.host.HostServiceControl;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replaces the workshop directory as a whole. A journal in the host root names the staged copy and
 * where the previous workshop is set aside, so recover() can finish or roll back a swap that was
 * interrupted.
 */
final class HostRestore {
    private HostRestore() {}

    /**
     * Once the previous workshop has been moved aside, the staged copy is moved in (or, if it is
     * gone, the previous one is moved back). Before that, the swap is rolled back by deleting the
     * staged copy; an approved source is then staged again by its next run.
     */
    static void recover(Path root) throws IOException {
        Path journal = journal(root);
        if (!Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
        // A swap whose process still holds the service lock is still running and is left to it.
        try (Closeable held = new HostServiceControl(root.resolve("control")).hold()) {
            if (held == null || !Files.exists(journal, LinkOption.NOFOLLOW_LINKS)) return;
            Path staged, previous;
            try {
                JsonObject swap = JsonParser.parseString(Files.readString(journal)).getAsJsonObject();
                staged = root.resolve(swap.get("staged").getAsString());
                previous = root.resolve(swap.get("previous").getAsString());
            } catch (RuntimeException invalid) {
                throw new IOException("An interrupted workshop restore needs review.", invalid);
            }
            Path workshop = root.resolve("workshop");
            if (!Files.exists(workshop, LinkOption.NOFOLLOW_LINKS)) {
                Files.move(Files.exists(staged, LinkOption.NOFOLLOW_LINKS) ? staged : previous, workshop, StandardCopyOption.ATOMIC_MOVE);
            } else if (!Files.exists(previous, LinkOption.NOFOLLOW_LINKS) && Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) {
                HostUpdateCheck.deleteTree(staged);
            }
            Files.delete(journal);
        }
    }

    /**
     * The archive is verified again under the lock, and a recovery backup of the current workshop
     * is taken before anything changes.
     */
    static void restore(HostDataDirectory data, Path archive) throws Exception {
        new HostServiceControl(data.control()).whileStopped(() -> {
            HostBackupStore.verify(archive);
            // A host without a workshop database has nothing to back up.
            if (Files.exists(data.database(), LinkOption.NOFOLLOW_LINKS)) new HostBackupStore(data).createConsistent();
            String id = UUID.randomUUID().toString();
            Path staged = data.root().resolve(".restore-" + id);
            // Journaled before staging starts, so a partial copy is removed by recover().
            journal(data.root(), staged, id);
            HostDataDirectory.privateDirectory(staged);
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                // verify() admits only the manifest, workshop/workshop.db and files under
                // workshop/documents/, with no empty, "." or ".." parts.
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.getName().equals("manifest.json")) continue;
                    Path target = staged.resolve(entry.getName().substring("workshop/".length()));
                    Files.createDirectories(target.getParent());
                    try (InputStream input = zip.getInputStream(entry)) {
                        Files.copy(input, target);
                    }
                }
            }
            installVerifiedWorkshop(data, staged, id);
            return null;
        });
    }

    /** Sets the live workshop aside as .replaced-&lt;id&gt; and moves the staged one in. */
    static void installVerifiedWorkshop(HostDataDirectory data, Path staged, String id) throws IOException {
        Path root = data.root();
        journal(root, staged, id);
        Files.move(root.resolve("workshop"), root.resolve(".replaced-" + id), StandardCopyOption.ATOMIC_MOVE);
        Files.move(staged, root.resolve("workshop"), StandardCopyOption.ATOMIC_MOVE);
        Files.delete(journal(root));
    }

    private static Path journal(Path root) {
        return root.resolve(".workshop-swap.json");
    }

    private static void journal(Path root, Path staged, String id) throws IOException {
        JsonObject swap = new JsonObject();
        swap.addProperty("staged", root.relativize(staged).toString());
        swap.addProperty("previous", ".replaced-" + id);
        HostSettingsFile.write(journal(root), swap.toString());
    }
}
