/*
 * Fetches this host's recovery order from the orders website and turns it into the job that
 * HostRecoveryDelivery.configure takes. poll builds the URL from the host id and caps the body at
 * 64 KiB while it streams. It treats 404 as no order and passes the bytes to apply. apply checks
 * the grant, order id, delivery target, format, business, host, time window and every request. It
 * then asks recovery to create one export per slot and returns a copy of the order with an
 * "exports" map from each slot to its export id.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;

final class HostRecoveryOrders {
    /**
     * Redirects are off, so the order must come from the configured site itself.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    JsonObject poll(HostAuthority authority, HostClientRecoveryApi recovery) throws Exception {
        String website = HostEnvironment.DEVELOPMENT
                ? "https://staging.orders-portal.example"
                : "https://www.orders-portal.example";
        // The system property workshop.orders overrides the chosen base URL.
        website = System.getProperty("workshop.orders", website);
        String identity = authority.hostId();
        // Strips a "host:" prefix, so "host:<uuid>" becomes "<uuid>", which must then pass the
        // uuid check.
        String hostId = ClientRecoveryArchive.uuid(identity.startsWith("host:") ? identity.substring(5) : identity);
        URI endpoint = URI.create(website + "/_recovery-orders/" + hostId + ".json");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpResponse<Void> response = http.send(HttpRequest.newBuilder(endpoint)
                .timeout(Duration.ofSeconds(5)).header("Cache-Control", "no-cache").GET().build(),
                HttpResponse.BodyHandlers.ofByteArrayConsumer(chunk -> chunk.ifPresent(bytes -> {
                    // Throwing inside the consumer aborts the download as soon as the total would
                    // pass 64 KiB, and send then fails.
                    if (body.size() + bytes.length > 64 * 1024) {
                        throw new IllegalArgumentException("Recovery order is too large.");
                    }
                    body.writeBytes(bytes);
                })));
        // No order for this host yet.
        if (response.statusCode() == 404) {
            return null;
        }
        if (response.statusCode() != 200) {
            throw new IOException("Recovery order service is unavailable.");
        }
        // Only the start of the header is compared, so a charset parameter is accepted.
        if (!response.headers().firstValue("Content-Type").orElse("").startsWith("application/json")) {
            throw new IOException("Recovery order is not JSON.");
        }
        return apply(body.toByteArray(), authority.hostId(), authority.grant(), recovery);
    }

    static JsonObject apply(byte[] bytes, String hostId, DeviceGrant host, HostClientRecoveryApi recovery)
            throws Exception {
        // Repeats the size limit for callers that pass bytes directly.
        if (bytes.length > 64 * 1024) {
            throw new SecurityException("Recovery order is too large.");
        }
        host.require("host.serve");
        JsonObject order = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject();
        ClientRecoveryArchive.uuid(order.get("id").getAsString());
        HostRecoveryDelivery.validate(order.getAsJsonObject("delivery"));
        long now = Instant.now().getEpochSecond();
        long issued = order.get("issuedAt").getAsLong();
        long expiry = order.get("expiresAt").getAsLong();
        // With now = 1000, issuedAt may be up to 1300 (five minutes of clock skew). expiresAt must
        // be after both now and issuedAt, and at most 604,800 seconds after issuedAt.
        if (order.get("format").getAsInt() != 1 || !host.businessId().equals(order.get("businessId").getAsString())
                || !hostId.equals(order.get("hostId").getAsString()) || issued > now + 300 || issued < 0
                || expiry <= now || expiry <= issued || expiry - issued > Duration.ofDays(7).toSeconds()) {
            throw new SecurityException("Recovery order is expired or belongs to another host.");
        }
        JsonArray requests = order.getAsJsonArray("requests");
        // An order must select between 1 and 16 clients.
        if (requests.isEmpty() || requests.size() > 16) {
            throw new SecurityException("Invalid recovery order selection.");
        }
        HashSet<String> slots = new HashSet<>();
        for (var element : requests) {
            JsonObject request = element.getAsJsonObject();
            String slot = request.get("slot").getAsString();
            // "dell" is reserved for the host backup slot in HostRecoveryDelivery, and HashSet.add
            // returning false rejects a repeat.
            if (!slot.matches("[a-z][a-z0-9-]{0,31}") || slot.equals("dell") || !slots.add(slot)) {
                throw new SecurityException("Invalid or repeated recovery delivery slot.");
            }
            ClientRecoveryArchive.uuid(request.get("deviceId").getAsString());
            String installation = request.get("installationId").getAsString();
            if (!installation.startsWith("managed:")) {
                throw new SecurityException("Invalid recovery installation.");
            }
            ClientRecoveryArchive.uuid(installation.substring("managed:".length()));
            if (request.has("sourceInstallations")) {
                // Allows up to 31 earlier installation ids, each checked as a uuid.
                if (request.getAsJsonArray("sourceInstallations").size() > 31) {
                    throw new SecurityException("Too many earlier installations.");
                }
                for (var source : request.getAsJsonArray("sourceInstallations")) {
                    ClientRecoveryArchive.uuid(source.getAsString());
                }
            }
        }
        JsonObject exports = new JsonObject();
        // This second pass runs only after every request has passed validation, so an invalid
        // order creates no exports.
        for (var element : requests) {
            String slot = element.getAsJsonObject().get("slot").getAsString();
            if (!slot.matches("[a-z][a-z0-9-]{0,31}") || slot.equals("dell") || exports.has(slot)) {
                throw new SecurityException("Invalid or repeated recovery delivery slot.");
            } else {
                // The whole request object is the body of the create call, and the "id" from its
                // reply is stored under the slot.
                exports.add(slot, recovery.handle(host, "POST", "/v1/client-recovery/create",
                        element.toString().getBytes(StandardCharsets.UTF_8)).get("id"));
            }
        }
        // Keeps every order field and adds exports; configure adds the "delivered" map.
        JsonObject configured = order.deepCopy();
        configured.add("exports", exports);
        return configured;
    }
}
