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
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostApprovedSourceImportTest {
    @TempDir Path temporary;

    @Test void aVerifiedLaptopSnapshotReplacesTheWorkshopOnce() throws Exception {
        HostDataDirectory data = HostDataDirectory.initialize(temporary.resolve("host"));
        HostDatabase.createNew(data);
        String device = UUID.randomUUID().toString(), installation = UUID.randomUUID().toString();
        DeviceGrant host = grant("host:" + data.hostId(), "managed:" + data.hostId());
        DeviceGrant laptop = grant(device, "managed:" + installation);
        // The laptop's saved workspace holds one job.
        String workspace = "devices/" + installation + "/" + "0".repeat(64) + "/workshop";
        Path root = temporary.resolve("laptop"), saved = root.resolve(workspace).resolve("plasma-planner.db");
        Files.createDirectories(saved.getParent());
        Files.copy(data.database(), saved);
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + saved)) {
            connection.createStatement().execute("INSERT INTO jobs(name,due_date,priority,completed,"
                    + "ready_for_manufacturing,notes) VALUES('Gate','2026-01-31','Normal',0,0,'')");
        }
        try (HostClientRecoveryApi recovery = new HostClientRecoveryApi(data, (grant, method, path, body) -> new JsonObject())) {
            JsonObject request = call(recovery, host, "create",
                    "{\"deviceId\":\"" + device + "\",\"installationId\":\"managed:" + installation + "\"}");
            String id = request.get("id").getAsString();
            Path archive = ClientRecoveryArchive.create(root, temporary.resolve("out/archive.zip"), request);
            call(recovery, laptop, "begin", "{\"id\":\"" + id + "\",\"bytes\":" + Files.size(archive)
                    + ",\"sha256\":\"" + ClientRecoveryArchive.sha256(archive) + "\"}");
            call(recovery, laptop, "chunk", "{\"id\":\"" + id + "\",\"offset\":0,\"data\":\""
                    + Base64.getEncoder().encodeToString(Files.readAllBytes(archive)) + "\"}");
            call(recovery, laptop, "finish", "{\"id\":\"" + id + "\"}");
            for (int wait = 0; wait < 100 && recovery.completedArchive(id) == null; wait++) Thread.sleep(100);

            String approval = UUID.randomUUID().toString();
            JsonObject order = JsonParser.parseString("{\"businessId\":\"business-1\",\"hostId\":\"host:" + data.hostId()
                    + "\",\"approvedSource\":{\"id\":\"" + approval + "\",\"replaceWorkshop\":true,\"deviceId\":\""
                    + device + "\",\"installationId\":\"managed:" + installation + "\",\"workspace\":\"" + workspace
                    + "\",\"notBefore\":\"" + Instant.now().minusSeconds(3_600) + "\"}}").getAsJsonObject();
            HostApprovedSourceImport.install(data, recovery, order, host);
            String receipt = Files.readString(HostApprovedSourceImport.receipt(data));
            JsonObject applied = JsonParser.parseString(receipt).getAsJsonObject();
            assertEquals("applied", applied.get("state").getAsString());
            assertEquals(1, applied.get("jobs").getAsLong());
            assertEquals(applied.get("sourceDatabaseSha256").getAsString(), ClientRecoveryArchive.sha256(data.database()));
            assertTrue(Files.isRegularFile(data.root().resolve(".replaced-" + approval).resolve("workshop.db")));
            // A repeat run leaves the installed workshop and the receipt as they are.
            HostApprovedSourceImport.install(data, recovery, order, host);
            assertEquals(receipt, Files.readString(HostApprovedSourceImport.receipt(data)));
        }
    }

    private static DeviceGrant grant(String device, String installation) {
        return new DeviceGrant("business-1", device, installation, "Device", "key", 1, DeviceGrant.KNOWN_PERMISSIONS,
                Instant.now(), Instant.now().plus(Duration.ofDays(1)), "token");
    }

    private static JsonObject call(HostClientRecoveryApi recovery, DeviceGrant grant, String action, String body)
            throws Exception {
        return recovery.handle(grant, "POST", HostClientRecoveryApi.PREFIX + action, body.getBytes(StandardCharsets.UTF_8));
    }
}
