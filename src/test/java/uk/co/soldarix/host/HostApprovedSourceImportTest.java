/*
 * Runs a laptop workspace end to end through the host's recovery upload and approved-source
 * install. install copies a new host database into a laptop workspace and adds one job, then
 * uploads an archive of that workspace through begin, chunk and finish. After waiting for the
 * stored archive, it installs it under an approval order and checks the receipt and the replaced
 * workshop, and that a repeat run changes nothing. The journal case adds an uncompressed journal
 * entry and corrupts the stored archive so the first install fails, then restores it for the next
 * run.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostApprovedSourceImportTest {
    @TempDir Path temporary;

    @Test void aVerifiedLaptopSnapshotReplacesTheWorkshopOnce() throws Exception {
        install(false);
    }

    // The first run stops partway through copying the journal; the resumed run copies it again.
    @Test void aJournalCopyCutShortIsCopiedAgainWhenTheRunResumes() throws Exception {
        install(true);
    }

    private void install(boolean journal) throws Exception {
        HostDataDirectory data = HostDataDirectory.initialize(temporary.resolve("host"));
        HostDatabase.createNew(data);
        String device = UUID.randomUUID().toString(), installation = UUID.randomUUID().toString();
        // The host grant's ids come from the host id and the laptop's from random device and
        // installation ids; the recovery calls and the order must use matching ids.
        DeviceGrant host = grant("host:" + data.hostId(), "managed:" + data.hostId());
        DeviceGrant laptop = grant(device, "managed:" + installation);
        // The laptop's saved workspace holds one job.
        String workspace = "devices/" + installation + "/" + "0".repeat(64) + "/workshop";
        Path root = temporary.resolve("laptop"), saved = root.resolve(workspace).resolve("plasma-planner.db");
        Files.createDirectories(saved.getParent());
        // Copying the host's new database gives the laptop the same schema, so the one inserted
        // job is what the receipt later counts.
        Files.copy(data.database(), saved);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + saved)) {
            connection.createStatement().execute("INSERT INTO jobs(name,due_date,priority,completed,"
                    + "ready_for_manufacturing,notes) VALUES('Gate','2026-01-31','Normal',0,0,'')");
        }
        try (HostClientRecoveryApi recovery = new HostClientRecoveryApi(data, (grant, method, path, body) -> new JsonObject())) {
            // The host opens the recovery request; its reply supplies the id for every later call
            // and is passed to the archive built from the laptop folder.
            JsonObject request = call(recovery, host, "create",
                    "{\"deviceId\":\"" + device + "\",\"installationId\":\"managed:" + installation + "\"}");
            String id = request.get("id").getAsString();
            Path archive = ClientRecoveryArchive.create(root, temporary.resolve("out/archive.zip"), request);
            if (journal) archive = withJournal(archive, workspace + "/plasma-planner.db-wal");
            // begin declares the archive's size and SHA-256, one chunk at offset 0 carries the
            // whole file in Base64, and finish ends the upload.
            call(recovery, laptop, "begin", "{\"id\":\"" + id + "\",\"bytes\":" + Files.size(archive)
                    + ",\"sha256\":\"" + ClientRecoveryArchive.sha256(archive) + "\"}");
            call(recovery, laptop, "chunk", "{\"id\":\"" + id + "\",\"offset\":0,\"data\":\""
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(archive)) + "\"}");
            call(recovery, laptop, "finish", "{\"id\":\"" + id + "\"}");
            // completedArchive can still be null after finish returns, so this polls up to 100
            // times at 100 ms, ten seconds in all.
            for (int wait = 0; wait < 100 && recovery.completedArchive(id) == null; wait++) Thread.sleep(100);

            String approval = UUID.randomUUID().toString();
            // The order names business-1 as in the grants, the host, a fresh approval id, the same
            // device, installation and workspace, and a notBefore one hour in the past.
            JsonObject order = JsonParser.parseString("{\"businessId\":\"business-1\",\"hostId\":\"host:" + data.hostId()
                    + "\",\"approvedSource\":{\"id\":\"" + approval + "\",\"replaceWorkshop\":true,\"deviceId\":\""
                    + device + "\",\"installationId\":\"managed:" + installation + "\",\"workspace\":\"" + workspace
                    + "\",\"notBefore\":\"" + Instant.now().minusSeconds(3_600) + "\"}}").getAsJsonObject();
            if (journal) {
                Path stored = recovery.completedArchive(id);
                byte[] whole = Files.readAllBytes(stored), cut = whole.clone();
                // Deflate stored blocks hold at most 65,535 bytes, so the 300,000 A's span several
                // blocks; this finds the first run of A's and walks to its end, where the next
                // block's header begins.
                int end = new String(whole, StandardCharsets.ISO_8859_1).indexOf("A".repeat(1_000));
                while (cut[end] == 'A') end++;
                cut[end + 3] ^= (byte) 0xff; // the next stored block's length check, so inflating fails there
                Files.write(stored, cut);
                // The cut archive stops the run partway with a ZipException, and writing the whole
                // file back lets the next run resume.
                assertThrows(ZipException.class, () -> HostApprovedSourceImport.install(data, recovery, order, host));
                Files.write(stored, whole);
            }
            HostApprovedSourceImport.install(data, recovery, order, host);
            String receipt = Files.readString(HostApprovedSourceImport.receipt(data));
            JsonObject applied = JsonParser.parseString(receipt).getAsJsonObject();
            assertEquals("applied", applied.get("state").getAsString());
            assertEquals(1, applied.get("jobs").getAsLong());
            // The receipt's source hash must equal the hash of the database now installed, and the
            // previous workshop is kept in a folder named after the approval.
            assertEquals(applied.get("sourceDatabaseSha256").getAsString(), ClientRecoveryArchive.sha256(data.database()));
            assertTrue(Files.isRegularFile(data.root().resolve(".replaced-" + approval).resolve("workshop.db")));
            // A repeat run leaves the installed workshop and the receipt as they are.
            HostApprovedSourceImport.install(data, recovery, order, host);
            assertEquals(receipt, Files.readString(HostApprovedSourceImport.receipt(data)));
        }
    }

    // Adds a 300,000-byte journal, deflated as stored blocks, and marks the SQLite files as closed.
    private static Path withJournal(Path archive, String name) throws Exception {
        byte[] wal = "A".repeat(300_000).getBytes(StandardCharsets.US_ASCII);
        Path result = archive.resolveSibling("journal.zip");
        try (ZipFile zip = new ZipFile(archive.toFile());
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(result))) {
            JsonObject manifest = JsonParser.parseString(new String(zip.getInputStream(
                    zip.getEntry("recovery-manifest.json")).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Every entry except the manifest is copied at the default level, and the manifest is
            // written last with the journal added.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().equals("recovery-manifest.json")) continue;
                out.putNextEntry(new ZipEntry(entry.getName()));
                zip.getInputStream(entry).transferTo(out);
            }
            // Entries from here on are written without compression, so the journal becomes stored
            // blocks whose raw bytes appear in the archive.
            out.setLevel(Deflater.NO_COMPRESSION);
            out.putNextEntry(new ZipEntry(name));
            out.write(wal);
            JsonObject file = new JsonObject();
            file.addProperty("bytes", wal.length);
            // The manifest records the journal's byte count and its SHA-256 in lowercase hex.
            file.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(wal)));
            manifest.getAsJsonObject("files").add(name, file);
            manifest.addProperty("closedSqliteFiles", true);
            out.putNextEntry(new ZipEntry("recovery-manifest.json"));
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
        }
        return result;
    }

    private static DeviceGrant grant(String device, String installation) {
        return new DeviceGrant("business-1", device, installation, "Device", "key", 1, DeviceGrant.KNOWN_PERMISSIONS,
                Instant.now(), Instant.now().plus(Duration.ofDays(1)), "token");
    }

    private static JsonObject call(HostClientRecoveryApi recovery, DeviceGrant grant, String action, String body)
            throws Exception {
        // Posts the JSON body to the recovery API path for the action and returns the reply.
        return recovery.handle(grant, "POST", HostClientRecoveryApi.PREFIX + action, body.getBytes(StandardCharsets.UTF_8));
    }
}
