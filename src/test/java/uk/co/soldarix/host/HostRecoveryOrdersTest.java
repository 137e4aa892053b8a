/*
 * Checks that HostRecoveryOrders.apply refuses two orders with SecurityException and writes no
 * request for either: one addressed to another host, and one past its expiry. It then accepts a
 * current order for this host. The HostClientRecoveryApi works on the data directory with a lambda
 * that answers every call with an empty object.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.UUID;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HostRecoveryOrdersTest {
    @TempDir Path temporary;

    @Test void anOrderForAnotherHostOrAnExpiredOneIsRefusedAndCreatesNoRequest() throws Exception {
        HostDataDirectory data = HostDataDirectory.initialize(temporary.resolve("host"));
        String hostId = "host:" + data.hostId();
        // A grant for this host, built directly, valid for a day and holding every known
        // permission.
        DeviceGrant host = new DeviceGrant("business-1", hostId, "managed:" + data.hostId(), "Host", "key", 1,
                DeviceGrant.KNOWN_PERMISSIONS, Instant.now(), Instant.now().plus(Duration.ofDays(1)), "token");
        long now = Instant.now().getEpochSecond();
        try (HostClientRecoveryApi recovery = new HostClientRecoveryApi(data, (grant, method, path, body) -> new JsonObject())) {
            JsonObject otherHost = order("host:" + UUID.randomUUID(), now - 60, now + 3_600);
            // Issued two hours ago and expired a minute ago.
            JsonObject expired = order(hostId, now - 7_200, now - 60);
            for (JsonObject refused : new JsonObject[] {otherHost, expired}) {
                assertThrows(SecurityException.class, () -> HostRecoveryOrders.apply(
                        refused.toString().getBytes(StandardCharsets.UTF_8), hostId, host, recovery));
            }
            // Refused orders must leave the client-recovery control directory empty.
            try (Stream<Path> requests = Files.list(data.control().resolve("client-recovery"))) {
                assertEquals(0, requests.count());
            }
            JsonObject accepted = HostRecoveryOrders.apply(order(hostId, now - 60, now + 3_600).toString()
                    .getBytes(StandardCharsets.UTF_8), hostId, host, recovery);
            // One export, matching the order's single request.
            assertEquals(1, accepted.getAsJsonObject("exports").size());
        }
    }

    /**
     * Builds an order with one delivery target and one request for the laptop slot. Ids are
     * random, so each order is distinct.
     */
    private static JsonObject order(String hostId, long issuedAt, long expiresAt) {
        JsonObject order = new JsonObject();
        order.addProperty("format", 1);
        order.addProperty("id", UUID.randomUUID().toString());
        order.addProperty("businessId", "business-1");
        order.addProperty("hostId", hostId);
        order.addProperty("issuedAt", issuedAt);
        order.addProperty("expiresAt", expiresAt);
        JsonObject delivery = new JsonObject();
        delivery.addProperty("baseUrl", "https://100.64.0.10:18790/recovery/" + UUID.randomUUID());
        delivery.addProperty("certificateSha256", "ab".repeat(32));
        order.add("delivery", delivery);
        JsonObject request = new JsonObject();
        request.addProperty("slot", "laptop");
        request.addProperty("deviceId", UUID.randomUUID().toString());
        request.addProperty("installationId", "managed:" + UUID.randomUUID());
        JsonArray requests = new JsonArray();
        requests.add(request);
        order.add("requests", requests);
        return order;
    }
}
