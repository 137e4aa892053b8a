/*
 * Installs an approved laptop snapshot as this host's whole workshop database, at most once, and
 * records the outcome in a JSON receipt. apply returns early when a receipt for this host says
 * "applied". Otherwise it refreshes the host authority and polls for a recovery order. install
 * checks that the order matches this business and host, then stages the database from the recovery
 * zip in a directory named by the approval id. It verifies the size, SHA-256 and SQLite integrity,
 * then swaps the database in while the host service is stopped. Because staging is keyed by the
 * approval id, a rerun after an interruption resumes the same work.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.gateway.WorkshopLanAddress;
import com.example.plasmaplanner.host.HostServiceControl;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class HostApprovedSourceImport {
    private HostApprovedSourceImport() {}

    /**
     * The receipt's presence is what makes later apply and install calls either return or refuse.
     */
    static Path receipt(HostDataDirectory data) {
        return data.control().resolve("approved-source-applied.json");
    }

    static void apply(HostDataDirectory data) throws Exception {
        // With NOFOLLOW_LINKS, a symbolic link at the receipt path does not count as a receipt.
        if (Files.isRegularFile(receipt(data), LinkOption.NOFOLLOW_LINKS)) {
            JsonObject previous = JsonParser.parseString(Files.readString(receipt(data)))
                    .getAsJsonObject();
            // Both the host id and the "applied" state must match. Any other receipt stops startup
            // with an exception rather than allowing a second import.
            if (data.hostId().toString().equals(previous.get("hostId").getAsString())
                    && "applied".equals(previous.get("state").getAsString())) {
                return;
            }
            throw new IOException("The prior data-source installation requires review.");
        }
        // Without the delivery file there is no recovery to look for, so startup continues
        // unchanged.
        if (!Files.exists(data.control().resolve("client-recovery-delivery.json"),
                LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // Both resources are closed when the try block ends, whether or not an order was
        // installed.
        try (ServiceSecretStore vault = HostSecrets.open(data);
             HostClientRecoveryApi recovery = new HostClientRecoveryApi(data,
                     (group, method, path, body) -> new JsonObject())) {
            HostAuthority authority = new HostAuthority(data, vault);
            String address = WorkshopLanAddress.detect("");
            GatewayTls.Host tls = GatewayTls.host(vault, authority.business(), authority.installation(), address);
            // The authority is refreshed with this host's https URL, certificate SHA-256 and
            // remote-access flag before the order poll that uses it.
            authority.refresh("https://" + address + ":" + HostEnvironment.port(),
                    tls.certificateSha256(), new HostRemoteAccessSettings(data).enabled());
            JsonObject order = new HostRecoveryOrders().poll(authority, recovery);
            // Orders without an approvedSource section are ignored.
            if (order != null && order.has("approvedSource")) {
                install(data, recovery, order, authority.grant());
            }
        }
    }

    /**
     * Installs only an approved, fully verified whole-workshop snapshot.
     * The previous workshop is retained and named in the receipt.
     */
    static void install(HostDataDirectory data, HostClientRecoveryApi recovery,
                        JsonObject order, DeviceGrant access) throws Exception {
        access.require("host.serve");
        // The order's hostId carries a "host:" prefix. For a host id X, the order must say
        // "host:X".
        if (!access.businessId().equals(order.get("businessId").getAsString())
                || !("host:" + data.hostId()).equals(order.get("hostId").getAsString())) {
            throw new SecurityException("Source approval belongs to another host.");
        }
        JsonObject approved = order.getAsJsonObject("approvedSource");
        String id = ClientRecoveryArchive.uuid(approved.get("id").getAsString());
        if (!approved.get("replaceWorkshop").getAsBoolean()) {
            throw new SecurityException("Whole-database replacement was not approved.");
        }
        // install repeats the receipt check because it can be called directly. The same approval
        // id returns quietly, and a different id throws.
        if (Files.isRegularFile(receipt(data), LinkOption.NOFOLLOW_LINKS)) {
            JsonObject prior = JsonParser.parseString(Files.readString(receipt(data)))
                    .getAsJsonObject();
            if (!id.equals(prior.get("id").getAsString())) {
                throw new IOException("A different source was already installed.");
            }
            return;
        }
        String device = ClientRecoveryArchive.uuid(approved.get("deviceId").getAsString());
        String installation = approved.get("installationId").getAsString();
        String workspace = approved.get("workspace").getAsString();
        JsonObject source = recovery.sourceForImport(access.businessId(), device, installation);

        Path archive = Path.of(source.get("archivePath").getAsString());
        // The stage path includes the approval id, so a retry of the same approval reuses an
        // already staged database.
        Path stage = data.root().resolve(".approved-source-" + id);
        Path workshop = stage.resolve("workshop");
        HostDataDirectory.privateDirectory(stage);
        HostDataDirectory.privateDirectory(workshop);
        Path database = workshop.resolve("workshop.db");
        String expected;
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry entry = zip.getEntry("recovery-manifest.json");
            // The declared size is rejected above 4 MiB. readNBytes then caps the actual read at
            // one byte over that limit, whatever the entry reports.
            if (entry == null || entry.getSize() > 4_194_304) {
                throw new IOException("Invalid recovery inventory.");
            }
            JsonObject manifest;
            try (InputStream input = zip.getInputStream(entry)) {
                manifest = JsonParser.parseString(new String(input.readNBytes(4_194_305),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            }
            // The manifest must match the business, installation and request id, and it must list
            // the approved workspace. The request ids are compared as JSON elements. A capture one
            // second before notBefore is rejected.
            if (!access.businessId().equals(manifest.get("businessId").getAsString())
                    || !installation.equals(manifest.get("installationId").getAsString())
                    || !source.get("id").equals(manifest.get("requestId"))
                    || Instant.parse(manifest.get("capturedAt").getAsString())
                    .isBefore(Instant.parse(approved.get("notBefore").getAsString()))
                    || !manifest.getAsJsonArray("workspaces").asList().stream()
                    .anyMatch(x -> workspace.equals(x.getAsString()))) {
                throw new SecurityException("The selected recovery does not match the approved laptop snapshot.");
            }
            String name = workspace + "/plasma-planner.db";
            JsonObject file = manifest.getAsJsonObject("files").getAsJsonObject(name);
            if (file == null) {
                throw new IOException("The approved workspace has no database.");
            }
            expected = file.get("sha256").getAsString();
            long bytes = file.get("bytes").getAsLong();
            // The expected hash must be 64 lowercase hex characters, and both the zip entry's
            // declared size and the manifest size must agree. A zero-byte database is refused.
            if (!expected.matches("[0-9a-f]{64}") || bytes < 1
                    || zip.getEntry(name).getSize() != bytes) {
                throw new IOException("Invalid source database identity.");
            }
            // workshop.db exists only after an earlier verified copy and move, so the copy is
            // skipped then. The file is still rehashed after the zip is closed.
            if (!Files.exists(database)) {
                // A 500 MB database needs about 2.5 GiB free, because 2 GiB of headroom is added
                // to the database size.
                if (Files.getFileStore(stage).getUsableSpace() < bytes + 2_147_483_648L) {
                    throw new IOException("Insufficient space to stage the source safely.");
                }
                Path partial = workshop.resolve("workshop.db.partial");
                // A partial file left by an interrupted run is removed so that CREATE_NEW can
                // succeed.
                Files.deleteIfExists(partial);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The digest is computed while the bytes stream to disk, so the copy is not read a
                // second time.
                try (DigestInputStream in = new DigestInputStream(zip.getInputStream(zip.getEntry(name)), digest);
                     OutputStream out = Files.newOutputStream(partial, StandardOpenOption.CREATE_NEW)) {
                    in.transferTo(out);
                }
                if (Files.size(partial) != bytes
                        || !HexFormat.of().formatHex(digest.digest()).equals(expected)) {
                    throw new IOException("Source database checksum mismatch.");
                }
                // Forcing the file before the rename means workshop.db appears only for bytes
                // already flushed to storage.
                try (FileChannel channel = FileChannel.open(partial, StandardOpenOption.WRITE)) {
                    channel.force(true);
                }
                Files.move(partial, database, StandardCopyOption.ATOMIC_MOVE);
            }
            String walName = name + "-wal";
            if (manifest.getAsJsonObject("files").has(walName)) {
                // A WAL file is accepted only when the manifest declares the SQLite files closed.
                if (!manifest.has("closedSqliteFiles") || !manifest.get("closedSqliteFiles").getAsBoolean()) {
                    throw new IOException("Unexpected database journal.");
                }
                JsonObject wal = manifest.getAsJsonObject("files").getAsJsonObject(walName);
                Path target = workshop.resolve("workshop.db-wal");
                // An existing staged WAL is kept but is still checked against the manifest below.
                // Like the database, it is copied to a partial file first, so only a whole copy gets its name.
                if (!Files.exists(target)) {
                    Path partial = workshop.resolve("workshop.db-wal.partial");
                    try (InputStream in = zip.getInputStream(zip.getEntry(walName))) {
                        // REPLACE_EXISTING overwrites any partial WAL copy left by an earlier
                        // attempt.
                        Files.copy(in, partial, StandardCopyOption.REPLACE_EXISTING);
                    }
                    Files.move(partial, target, StandardCopyOption.ATOMIC_MOVE);
                }
                // This check also runs on a WAL that was staged earlier and kept.
                if (Files.size(target) != wal.get("bytes").getAsLong()
                        || !ClientRecoveryArchive.sha256(target).equals(wal.get("sha256").getAsString())) {
                    throw new IOException("Source journal checksum mismatch.");
                }
            }
        }
        // This rehash catches a staged database from an earlier run whose content has since
        // changed.
        if (!ClientRecoveryArchive.sha256(database).equals(expected)) {
            throw new IOException("Staged source changed.");
        }
        long jobs;
        long documents;
        // The staged copy is opened read-only through a file URI, so the checks cannot modify it.
        try (Connection copy = DriverManager.getConnection("jdbc:sqlite:"
                + database.toUri().toASCIIString() + "?mode=ro");
             Statement query = copy.createStatement()) {
            try (ResultSet check = query.executeQuery("PRAGMA integrity_check")) {
                // The check passes only when there is exactly one result row and it reads "ok".
                if (!check.next() || !"ok".equals(check.getString(1)) || check.next()) {
                    throw new IOException("Source integrity check failed.");
                }
            }
            try (ResultSet row = query.executeQuery("SELECT COUNT(*) FROM jobs")) {
                row.next();
                jobs = row.getLong(1);
            }
            try (ResultSet row = query.executeQuery("SELECT COUNT(*) FROM filing_documents")) {
                row.next();
                documents = row.getLong(1);
            }
            // An empty source is refused before the service is stopped, leaving the live workshop
            // untouched. The document count is only recorded.
            if (jobs == 0) {
                throw new IOException("The selected source is empty; the existing workshop was retained.");
            }
        }

        new HostServiceControl(data.control()).whileStopped(() -> {
            // A ".replaced-" directory for this id means an earlier run already swapped the
            // database. The live database must then hash to the expected value, and only the
            // receipt is written.
            Path previous = data.root().resolve(".replaced-" + id);
            if (Files.exists(previous)) {
                if (!ClientRecoveryArchive.sha256(data.database()).equals(expected)) {
                    throw new IOException("Interrupted source replacement needs review.");
                }
            } else {
                HostRestore.installVerifiedWorkshop(data, workshop, id);
            }
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.addProperty("state", "applied");
            result.addProperty("hostId", data.hostId().toString());
            result.addProperty("deviceId", device);
            result.addProperty("installationId", installation);
            result.addProperty("workspace", workspace);
            result.add("sourceArchiveSha256", source.get("sha256"));
            result.addProperty("sourceDatabaseSha256", expected);
            result.addProperty("jobs", jobs);
            result.addProperty("documents", documents);
            result.addProperty("appliedAt", Instant.now().toString());
            result.addProperty("retainedPreviousWorkshop", previous.getFileName().toString());
            // The receipt is written last, inside the stopped section, so it appears only after
            // the new database is in place.
            HostSettingsFile.write(receipt(data), result.toString());
            return null;
        });
        // The leftover staging paths are removed after the swap.
        if (Files.exists(database)) {
            Files.delete(database);
        }
        if (Files.exists(workshop)) {
            Files.delete(workshop);
        }
        Files.deleteIfExists(stage);
    }
}
