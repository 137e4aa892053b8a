/*
 * Checks that a notifications.create request naming a job uid absent from a new workshop database
 * fails from handle with JobUpdateStore.MissingJob itself, not a wrapped or different exception.
 */
package com.example.plasmaplanner.gateway;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.plasmaplanner.notifications.JobUpdateStore;
import com.example.plasmaplanner.persistence.database.SqliteWorkshop;
import com.example.plasmaplanner.security.DeviceGrant;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OnlineWorkshopServiceTest {
    @Test
    void messageForMissingJobStaysMissingJob(@TempDir Path dir) throws Exception {
        Path database = SqliteWorkshop.create(dir);
        // The grant carries only the job read and notes permissions and is valid for ten minutes.
        DeviceGrant grant = new DeviceGrant("business", "device", "installation", "Bench PC", "key", 1,
                Set.of("jobs.read", "jobs.notes"), Instant.now(), Instant.now().plusSeconds(600), "token");
        // The request is raw JSON with a fresh requestId and one argument object: a new note id,
        // jobUid "gone", a body and no mentions.
        String request = "{\"operation\":\"notifications.create\",\"requestId\":\"" + UUID.randomUUID()
                + "\",\"arguments\":[{\"id\":\"" + UUID.randomUUID() + "\",\"jobUid\":\"gone\","
                + "\"body\":\"Ready\",\"mentions\":[],\"needsAttention\":false}]}";
        try (OnlineWorkshopService service = new OnlineWorkshopService(
                () -> SqliteWorkshop.open(database))) {
            assertThrows(JobUpdateStore.MissingJob.class, () -> service.handle(grant, "POST", "/v1/workshop",
                    request.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
