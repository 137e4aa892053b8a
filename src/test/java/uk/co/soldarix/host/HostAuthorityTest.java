/*
 * Exercises HostAuthority against an in-process HTTP server that acts as the account authority.
 * The server checks each Ed25519 proof the host sends, then answers with grant and registry
 * envelopes signed by a key pair made once per test instance. The register request stores the
 * host's public key in hostKey, and later refresh proofs are verified against it, so every test
 * registers before it refreshes. A test can set the status field to change the HTTP code the
 * server returns.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** HostAuthority against a small account authority that checks the host's proofs and signs real grants. */
class HostAuthorityTest {
    /**
     * Every route is served under this prefix; answer tells register from refresh by the rest of
     * the path.
     */
    private static final String PREFIX = "/api/v1/auth/host-services/";
    @TempDir Path temporary;
    /**
     * Signs every grant and registry envelope; its public key travels inside each envelope.
     */
    private final KeyPair authorityKeys;
    private HttpServer server;
    private URI authority;
    private HostDataDirectory data;
    /**
     * HTTP code for the next answer. A test writes it and the server's thread reads it; a failed
     * proof or a handler error overrides it.
     */
    private volatile int status = 200;
    /**
     * Set by the register request, then used to verify all later proofs and as the subject key in
     * grants.
     */
    private String hostKey;
    /**
     * Payload of the latest refresh request, kept so a test can inspect what the host sent.
     */
    private JsonObject refreshed;
    /**
     * Incremented for each answer that reaches grants, so register yields version 1 and the first
     * refresh yields version 2.
     */
    private long registryVersion;

    HostAuthorityTest() throws Exception {
        authorityKeys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    @BeforeEach void start() throws IOException {
        // Port 0 lets the system pick a free loopback port, which is read back to build the
        // authority URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::answer);
        server.start();
        authority = URI.create("http://127.0.0.1:" + server.getAddress().getPort());
        data = HostDataDirectory.initialize(temporary.resolve("host"));
    }

    @AfterEach void stop() {
        server.stop(0);
    }

    @Test void registerKeepsTheVerifiedGrant() throws Exception {
        var host = new HostAuthority(data, HostSecrets.open(data), authority);
        // The e-mail has a leading space and upper case. The server strips and lower-cases it
        // before checking the proof, so registration succeeds only if the host signs that same
        // normal form.
        host.register(" Owner@Example.com", "secret".toCharArray(), "Workshop", 0);
        assertEquals("business-1", host.business());
        assertEquals(host.hostId(), host.grant().deviceId());
        assertTrue(host.grant().permissions().containsAll(DeviceGrant.KNOWN_PERMISSIONS));
        // Registration leaves a marker file named registered in the control directory.
        assertTrue(Files.exists(data.control().resolve("registered")));
    }

    @Test void refreshSendsTheSignedEndpointAndTakesTheNewRegistry() throws Exception {
        var host = new HostAuthority(data, HostSecrets.open(data), authority);
        host.register("owner@example.com", "secret".toCharArray(), "Workshop", 0);
        // The third argument turns remote access on. The server copies the payload's
        // remoteAccessEnabled into the remoteAccess section of its answer.
        host.refresh("https://192.168.1.20:18765", "ab".repeat(32), true);
        assertEquals("https://192.168.1.20:18765", refreshed.get("endpoint").getAsString());
        assertEquals(2, host.registry().version());
        // The tunnel endpoint comes from the remoteAccess section of the refresh answer.
        assertEquals(URI.create("wss://127.0.0.1/api/v1/remote-access/tunnel"), host.remoteEndpoint());
    }

    @Test void aRevokedHostLosesItsGrant() throws Exception {
        var host = new HostAuthority(data, HostSecrets.open(data), authority);
        host.register("owner@example.com", "secret".toCharArray(), "Workshop", 0);
        // From here the server answers 403, while still sending a body.
        status = 403;
        assertThrows(SecurityException.class, () -> host.refresh("https://192.168.1.20:18765", "ab".repeat(32)));
        assertThrows(SecurityException.class, host::grant);
        // A second HostAuthority over the same directory also refuses, so the revocation outlives
        // the first instance.
        assertThrows(SecurityException.class, new HostAuthority(data, HostSecrets.open(data), authority)::grant);
    }

    /** Refuses a proof that does not match the host's key with 401, as the account authority would. */
    private void answer(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath(), installation = body.get("installationId").getAsString();
        int code = status;
        JsonObject answer = new JsonObject();
        try {
            String message;
            if (path.equals(PREFIX + "register")) {
                // Register is the only request that carries the host key, so the key is remembered
                // for refresh proofs.
                hostKey = body.get("publicKey").getAsString();
                message = "soldarix-host-register-v1\n" + body.get("email").getAsString().strip().toLowerCase(Locale.ROOT)
                        + "\n" + body.get("name").getAsString() + "\n" + installation + "\n" + hostKey + "\n"
                        + body.get("expectedHostVersion").getAsInt();
            } else {
                // The refresh proof binds the method, path, host id, installation and the hex
                // SHA-256 of the payload's JSON text, so any change to the payload breaks the
                // proof.
                refreshed = body.getAsJsonObject("payload");
                message = "soldarix-host-request-v1\nPOST\n" + path + "\n" + body.get("hostId").getAsString() + "\n"
                        + installation + "\n" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(refreshed.toString().getBytes(StandardCharsets.UTF_8)));
            }
            message += "\n" + body.get("issuedAt").getAsLong() + "\n" + body.get("nonce").getAsString();
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(DeviceGrant.publicKey(hostKey));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            // A bad proof turns the code into 401, but the grants are still built and sent.
            if (!verifier.verify(Base64.getUrlDecoder().decode(body.get("proof").getAsString()))) code = 401;
            // On register, refreshed is still null, so remote access is reported as off.
            answer = grants(installation, refreshed != null && refreshed.get("remoteAccessEnabled").getAsBoolean());
        } catch (Exception failure) {
            // Any parse, lookup or crypto failure gives 500 with whatever answer was built so far,
            // which is empty if grants was never reached.
            code = 500;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    /**
     * Builds the authority's answer: a device grant for the host, a one-device registry and the
     * remote access settings. The grant and registry are wrapped as signed envelopes.
     */
    private JsonObject grants(String installation, boolean remote) throws Exception {
        long now = Instant.now().getEpochSecond();
        // The host id replaces the managed: prefix, so managed:abc becomes host:abc. An
        // installation shorter than that prefix throws and ends in a 500.
        String hostId = "host:" + installation.substring("managed:".length());
        JsonArray permissions = new JsonArray();
        // The grant carries every permission DeviceGrant knows, which the register test checks.
        DeviceGrant.KNOWN_PERMISSIONS.forEach(permissions::add);
        JsonObject grant = claims();
        grant.addProperty("installationId", installation);
        grant.addProperty("deviceId", hostId);
        grant.addProperty("deviceName", "Workshop");
        grant.addProperty("subjectPublicKey", hostKey);
        grant.addProperty("policyVersion", 1);
        grant.add("permissions", permissions);
        grant.addProperty("issuedAt", now);
        grant.addProperty("expiresAt", now + 3_600);
        JsonObject entry = new JsonObject();
        entry.addProperty("deviceId", hostId);
        entry.addProperty("status", "active");
        entry.addProperty("installationId", installation);
        entry.addProperty("publicKey", hostKey);
        entry.addProperty("version", 1);
        entry.add("permissions", permissions);
        JsonArray devices = new JsonArray();
        devices.add(entry);
        JsonObject registry = claims();
        registry.addProperty("version", ++registryVersion);
        registry.addProperty("issuedAt", now);
        registry.add("devices", devices);
        JsonObject remoteAccess = new JsonObject();
        remoteAccess.addProperty("enabled", remote);
        remoteAccess.addProperty("endpoint", "wss://127.0.0.1/api/v1/remote-access/tunnel");
        JsonObject host = new JsonObject();
        host.add("remoteAccess", remoteAccess);
        JsonObject answer = new JsonObject();
        answer.add("grant", envelope("wp-device-v1", grant));
        answer.add("registry", envelope("wp-registry-v1", registry));
        answer.add("host", host);
        return answer;
    }

    /**
     * Claims shared by grant and registry. The businessId here is what host.business() reports
     * after registration.
     */
    private static JsonObject claims() {
        JsonObject payload = new JsonObject();
        payload.addProperty("format", 1);
        payload.addProperty("issuer", "soldarix-device-authority");
        payload.addProperty("audience", "soldarix-workshop-service");
        payload.addProperty("businessId", "business-1");
        return payload;
    }

    /**
     * Builds a token made of the format, a dot, the unpadded base64url of the payload JSON, a dot,
     * and the Ed25519 signature over the first two parts read as ASCII.
     */
    private JsonObject envelope(String format, JsonObject payload) throws Exception {
        var encoder = Base64.getUrlEncoder().withoutPadding();
        String signed = format + "." + encoder.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(authorityKeys.getPrivate());
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        byte[] key = authorityKeys.getPublic().getEncoded();
        JsonObject envelope = new JsonObject();
        envelope.addProperty("token", signed + "." + encoder.encodeToString(signer.sign()));
        // keyId is the unpadded base64url SHA-256 of the public key's encoded form, sent beside
        // the key itself.
        envelope.addProperty("keyId", encoder.encodeToString(MessageDigest.getInstance("SHA-256").digest(key)));
        envelope.addProperty("publicKey", encoder.encodeToString(key));
        return envelope;
    }
}
