// Stand-in for the account authority (a sign-in service; api.authority.example and its staging twin) that lets the host run locally.
// Plain http on 127.0.0.1; the host reaches it with -Dworkshop.authority=http://127.0.0.1:PORT.
// Run:   java -cp target/workshop-host.jar stubs/authority/AuthorityStub.java STATE-DIR [PORT, default 18900]
// State: STATE-DIR/authority-key.json (its Ed25519 signing key), accounts.json, businesses.json, hosts.json,
//        devices.json, crash-reports/<id>.json. Grants (wp-device-v1) and registries (wp-registry-v1) are signed
//        with that key; the host pins the key from its first grant, so keep the folder to keep hosts working.
// Serves (POST, JSON):
//   /api/v1/auth/host-services/owner          {email,password} -> {host: <host record> | null}
//   /api/v1/auth/host-services/register       the host's signed registration -> {grant, registry, host}
//   /api/v1/auth/host-services/refresh        signed envelope, records endpoint/certificate -> {grant, registry, host}
//   /api/v1/auth/host-services/crash-reports  signed envelope, keeps the report -> {id}
//   /api/v1/devices/enrol                     {email,password,deviceName,publicKey,permissions[,installationId]}
//                                             -> {grant, connection: <host record>}
//   /admin/revoke                             {hostId} -> {hostId, status}; the host's next refresh gets 403

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

public class AuthorityStub {
    static final String PREFIX = "/api/v1/auth/host-services/";
    static final long GRANT_SECONDS = 14 * 24 * 60 * 60;
    static Path state;
    static JsonObject accounts, businesses, hosts, devices;
    static PrivateKey signingKey;
    static String publicKey, keyId;

    /** A refusal answered with its HTTP status. */
    static final class Refused extends RuntimeException {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws Exception {
        state = Path.of(args[0]);
        Files.createDirectories(state.resolve("crash-reports"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18900;
        accounts = load("accounts.json");
        businesses = load("businesses.json");
        hosts = load("hosts.json");
        devices = load("devices.json");
        JsonObject key = load("authority-key.json");
        if (!key.has("privateKey")) {
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            key.addProperty("publicKey", encode(pair.getPublic().getEncoded()));
            key.addProperty("privateKey", encode(pair.getPrivate().getEncoded()));
            Files.writeString(state.resolve("authority-key.json"), key.toString());
        }
        signingKey = KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(key.get("privateKey").getAsString())));
        publicKey = key.get("publicKey").getAsString();
        keyId = encode(MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(publicKey)));
        // The default executor handles one request at a time, so the state needs no locking.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AuthorityStub::handle);
        server.start();
        System.out.println("Account authority stand-in on http://127.0.0.1:" + port + " (state " + state + ")");
    }

    static void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JsonObject answer;
        try {
            if (!exchange.getRequestMethod().equals("POST")) throw new Refused(405, "Use POST.");
            JsonObject body = JsonParser.parseString(new String(
                    exchange.getRequestBody().readNBytes(2_000_000), StandardCharsets.UTF_8)).getAsJsonObject();
            answer = switch (path) {
                case PREFIX + "owner" -> owner(body);
                case PREFIX + "register" -> register(body);
                case PREFIX + "refresh" -> refresh(body);
                case PREFIX + "crash-reports" -> crashReport(body);
                case "/api/v1/devices/enrol" -> enrol(body);
                case "/admin/revoke" -> revoke(body);
                default -> throw new Refused(404, "No such endpoint.");
            };
        } catch (Refused refused) {
            status = refused.status;
            answer = error(refused.getMessage());
        } catch (Exception invalid) {
            status = 400;
            answer = error("Invalid request: " + invalid);
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + status
                + (status == 200 ? "" : " " + answer.get("error").getAsString()));
        try {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
        } catch (Exception failure) {
            System.out.println("Could not answer: " + failure);
        } finally {
            exchange.close();
        }
    }

    /** The account's current host, for setup to decide whether registering replaces it. */
    static JsonObject owner(JsonObject body) throws Exception {
        JsonObject account = account(body, false);
        JsonObject answer = new JsonObject();
        JsonObject business = account == null ? null : businesses.getAsJsonObject(account.get("businessId").getAsString());
        answer.add("host", business != null && business.has("hostId") ? hostRecord(business) : null);
        return answer;
    }

    static JsonObject register(JsonObject body) throws Exception {
        String email = email(body), name = text(body, "name"), installation = text(body, "installationId");
        String key = text(body, "publicKey"), nonce = text(body, "nonce");
        int expected = body.get("expectedHostVersion").getAsInt();
        long issuedAt = body.get("issuedAt").getAsLong();
        if (name.length() > 80 || !installation.matches("managed:[a-zA-Z0-9-]{16,80}"))
            throw new Refused(400, "Invalid host name or installation.");
        fresh(issuedAt);
        if (!verify(key, "soldarix-host-register-v1\n" + email + "\n" + name + "\n" + installation + "\n" + key
                + "\n" + expected + "\n" + issuedAt + "\n" + nonce, text(body, "proof")))
            throw new Refused(401, "The registration proof does not match its key.");
        JsonObject account = account(body, true);
        String businessId = account.get("businessId").getAsString();
        JsonObject business = businesses.getAsJsonObject(businessId);
        String hostId = "host:" + installation.substring("managed:".length());
        JsonObject current = business.has("hostId") ? hosts.getAsJsonObject(business.get("hostId").getAsString()) : null;
        boolean replaces = current == null || !current.get("installationId").getAsString().equals(installation);
        // Replacing (or choosing a first) host must name the host version setup saw; 0 when there was none.
        if (replaces && expected != business.get("hostVersion").getAsInt())
            throw new Refused(409, "The account's host changed since setup checked it.");
        JsonObject host = hosts.has(hostId) ? hosts.getAsJsonObject(hostId) : new JsonObject();
        if (host.has("businessId") && !host.get("businessId").getAsString().equals(businessId))
            throw new Refused(409, "This installation is registered to another account.");
        if (replaces && current != null) current.addProperty("status", "replaced");
        host.addProperty("businessId", businessId);
        host.addProperty("name", name);
        host.addProperty("installationId", installation);
        host.addProperty("publicKey", key);
        host.addProperty("status", "active");
        host.addProperty("registeredAt", Instant.now().toString());
        hosts.add(hostId, host);
        business.addProperty("hostId", hostId);
        bump(business, "hostVersion");
        bump(business, "registryVersion");
        save();
        return hostAnswer(business, hostId, host);
    }

    static JsonObject refresh(JsonObject body) throws Exception {
        String hostId = body.get("hostId").getAsString();
        JsonObject host = signed(body, "refresh");
        JsonObject business = businesses.getAsJsonObject(host.get("businessId").getAsString());
        JsonObject payload = body.getAsJsonObject("payload");
        boolean changed = false;
        for (String field : new String[] { "endpoint", "certificateSha256", "remoteAccessEnabled" }) {
            if (!payload.get(field).equals(host.get(field))) {
                host.add(field, payload.get(field));
                changed = true;
            }
        }
        // Devices only take a changed host record with a higher version.
        if (changed) bump(business, "hostVersion");
        host.addProperty("lastRefresh", Instant.now().toString());
        save();
        return hostAnswer(business, hostId, host);
    }

    static JsonObject crashReport(JsonObject body) throws Exception {
        String hostId = body.get("hostId").getAsString();
        signed(body, "crash-reports");
        JsonObject report = body.getAsJsonObject("payload");
        String id = UUID.fromString(report.get("id").getAsString()).toString();
        JsonObject kept = new JsonObject();
        kept.addProperty("hostId", hostId);
        kept.addProperty("receivedAt", Instant.now().toString());
        kept.add("report", report);
        Files.writeString(state.resolve("crash-reports").resolve(id + ".json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(kept));
        JsonObject receipt = new JsonObject();
        receipt.addProperty("id", id);
        return receipt;
    }

    /** A desktop device of the owner's account gets its own grant and the host's published connection. */
    static JsonObject enrol(JsonObject body) throws Exception {
        JsonObject account = account(body, false);
        if (account == null) throw new Refused(401, "Unknown account. Register a host first.");
        String name = text(body, "deviceName"), key = text(body, "publicKey");
        String installation = body.has("installationId") ? text(body, "installationId") : "managed:" + UUID.randomUUID();
        DeviceGrant.publicKey(key);
        JsonArray permissions = body.getAsJsonArray("permissions");
        for (var permission : permissions) {
            if (!DeviceGrant.KNOWN_PERMISSIONS.contains(permission.getAsString()) || permission.getAsString().equals("host.serve"))
                throw new Refused(400, "Unknown or host-only permission " + permission);
        }
        if (name.length() > 80 || permissions.isEmpty() || !installation.matches("managed:[a-zA-Z0-9-]{16,80}"))
            throw new Refused(400, "Invalid device name, permissions or installation.");
        String businessId = account.get("businessId").getAsString();
        String deviceId = installation.substring("managed:".length());
        JsonObject device = new JsonObject();
        device.addProperty("businessId", businessId);
        device.addProperty("name", name);
        device.addProperty("installationId", installation);
        device.addProperty("publicKey", key);
        device.add("permissions", permissions);
        device.addProperty("status", "active");
        device.addProperty("enrolledAt", Instant.now().toString());
        if (devices.has(deviceId) && !devices.getAsJsonObject(deviceId).get("businessId").getAsString().equals(businessId))
            throw new Refused(409, "This installation is enrolled with another account.");
        devices.add(deviceId, device);
        JsonObject business = businesses.getAsJsonObject(businessId);
        bump(business, "registryVersion");
        save();
        JsonObject answer = new JsonObject();
        answer.add("grant", grant(businessId, deviceId, device));
        answer.add("connection", hostRecord(business));
        return answer;
    }

    static JsonObject revoke(JsonObject body) throws Exception {
        String hostId = text(body, "hostId");
        if (!hosts.has(hostId)) throw new Refused(404, "Unknown host.");
        JsonObject host = hosts.getAsJsonObject(hostId);
        host.addProperty("status", "revoked");
        JsonObject business = businesses.getAsJsonObject(host.get("businessId").getAsString());
        bump(business, "hostVersion");
        bump(business, "registryVersion");
        save();
        JsonObject answer = new JsonObject();
        answer.addProperty("hostId", hostId);
        answer.addProperty("status", "revoked");
        return answer;
    }

    /**
     * Checks HostAuthority.request's envelope: the account's active host, a fresh time and the
     * proof over the payload's SHA-256 made with the registered key. Anything else is 403.
     */
    static JsonObject signed(JsonObject body, String action) throws Exception {
        String hostId = body.get("hostId").getAsString(), installation = body.get("installationId").getAsString();
        long issuedAt = body.get("issuedAt").getAsLong();
        JsonObject host = hosts.getAsJsonObject(hostId);
        if (host == null || !host.get("status").getAsString().equals("active")
                || !host.get("installationId").getAsString().equals(installation))
            throw new Refused(403, "Unknown, replaced or revoked host.");
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
                body.getAsJsonObject("payload").toString().getBytes(StandardCharsets.UTF_8)));
        if (Math.abs(Instant.now().getEpochSecond() - issuedAt) > 300
                || !verify(host.get("publicKey").getAsString(), "soldarix-host-request-v1\nPOST\n" + PREFIX + action
                        + "\n" + hostId + "\n" + installation + "\n" + hash + "\n" + issuedAt + "\n"
                        + body.get("nonce").getAsString(), body.get("proof").getAsString()))
            throw new Refused(403, "The host request proof does not match.");
        return host;
    }

    static JsonObject hostAnswer(JsonObject business, String hostId, JsonObject host) throws Exception {
        JsonObject answer = new JsonObject();
        answer.add("grant", grant(host.get("businessId").getAsString(), hostId, host));
        answer.add("registry", registry(business));
        answer.add("host", hostRecord(business));
        return answer;
    }

    /**
     * The account's host as WorkshopHostConnection.parse reads it; endpoint and certificate appear
     * once the host has refreshed. version is the business's hostVersion, raised on every change.
     */
    static JsonObject hostRecord(JsonObject business) {
        JsonObject record = new JsonObject();
        record.addProperty("businessId", business.get("businessId").getAsString());
        if (!business.has("hostId")) {
            record.addProperty("available", false);
            return record;
        }
        String hostId = business.get("hostId").getAsString();
        JsonObject host = hosts.getAsJsonObject(hostId);
        record.addProperty("available", host.get("status").getAsString().equals("active") && host.has("endpoint"));
        record.addProperty("deviceId", hostId);
        record.addProperty("name", host.get("name").getAsString());
        record.addProperty("installationId", host.get("installationId").getAsString());
        record.addProperty("status", host.get("status").getAsString());
        if (host.has("endpoint")) {
            record.add("endpoint", host.get("endpoint"));
            record.add("certificateSha256", host.get("certificateSha256"));
        }
        record.addProperty("version", business.get("hostVersion").getAsInt());
        JsonObject remote = new JsonObject();
        boolean enabled = host.has("remoteAccessEnabled") && host.get("remoteAccessEnabled").getAsBoolean();
        remote.addProperty("enabled", enabled);
        if (enabled) remote.addProperty("endpoint", "wss://127.0.0.1/api/v1/remote-access/tunnel");
        record.add("remoteAccess", remote);
        return record;
    }

    /** A wp-device-v1 grant for 14 days; a host holds every known permission. */
    static JsonObject grant(String businessId, String deviceId, JsonObject holder) throws Exception {
        long now = Instant.now().getEpochSecond();
        JsonObject payload = claims();
        payload.addProperty("businessId", businessId);
        payload.addProperty("installationId", holder.get("installationId").getAsString());
        payload.addProperty("deviceId", deviceId);
        payload.addProperty("deviceName", holder.get("name").getAsString());
        payload.addProperty("subjectPublicKey", holder.get("publicKey").getAsString());
        payload.addProperty("policyVersion", 1);
        payload.add("permissions", permissions(holder));
        payload.addProperty("issuedAt", now);
        payload.addProperty("expiresAt", now + GRANT_SECONDS);
        return envelope("wp-device-v1", payload);
    }

    /** A wp-registry-v1 registry: the account's host and its enrolled devices, each with policy version 1. */
    static JsonObject registry(JsonObject business) throws Exception {
        String businessId = business.get("businessId").getAsString();
        JsonArray entries = new JsonArray();
        if (business.has("hostId")) {
            String hostId = business.get("hostId").getAsString();
            entries.add(policy(hostId, hosts.getAsJsonObject(hostId)));
        }
        for (var device : devices.entrySet()) {
            if (device.getValue().getAsJsonObject().get("businessId").getAsString().equals(businessId))
                entries.add(policy(device.getKey(), device.getValue().getAsJsonObject()));
        }
        JsonObject payload = claims();
        payload.addProperty("businessId", businessId);
        payload.addProperty("version", business.get("registryVersion").getAsLong());
        payload.addProperty("issuedAt", Instant.now().getEpochSecond());
        payload.add("devices", entries);
        return envelope("wp-registry-v1", payload);
    }

    static JsonObject policy(String deviceId, JsonObject holder) {
        JsonObject entry = new JsonObject();
        entry.addProperty("deviceId", deviceId);
        entry.addProperty("status", holder.get("status").getAsString().equals("active") ? "active" : "revoked");
        entry.addProperty("installationId", holder.get("installationId").getAsString());
        entry.addProperty("publicKey", holder.get("publicKey").getAsString());
        entry.addProperty("version", 1);
        entry.add("permissions", permissions(holder));
        return entry;
    }

    static JsonArray permissions(JsonObject holder) {
        if (holder.has("permissions")) return holder.getAsJsonArray("permissions").deepCopy();
        JsonArray all = new JsonArray();
        DeviceGrant.KNOWN_PERMISSIONS.stream().sorted().forEach(all::add);
        return all;
    }

    static JsonObject claims() {
        JsonObject payload = new JsonObject();
        payload.addProperty("format", 1);
        payload.addProperty("issuer", "soldarix-device-authority");
        payload.addProperty("audience", "soldarix-workshop-service");
        return payload;
    }

    /** {token: "<format>.<base64url payload>.<base64url Ed25519 signature>", keyId, publicKey}. */
    static JsonObject envelope(String format, JsonObject payload) throws Exception {
        String signed = format + "." + encode(payload.toString().getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        signer.update(signed.getBytes(StandardCharsets.US_ASCII));
        JsonObject envelope = new JsonObject();
        envelope.addProperty("token", signed + "." + encode(signer.sign()));
        envelope.addProperty("keyId", keyId);
        envelope.addProperty("publicKey", publicKey);
        return envelope;
    }

    /**
     * The account for body.email, or null when none exists and create is false. The first
     * registration creates it with its business; an existing account must be given its password.
     */
    static JsonObject account(JsonObject body, boolean create) throws Exception {
        String email = email(body), password = text(body, "password");
        JsonObject account = accounts.getAsJsonObject(email);
        if (account == null) {
            if (!create) return null;
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            String businessId = UUID.randomUUID().toString();
            account = new JsonObject();
            account.addProperty("salt", encode(salt));
            account.addProperty("passwordHash", hash(password, salt));
            account.addProperty("businessId", businessId);
            accounts.add(email, account);
            JsonObject business = new JsonObject();
            business.addProperty("businessId", businessId);
            business.addProperty("owner", email);
            business.addProperty("hostVersion", 0);
            business.addProperty("registryVersion", 0);
            businesses.add(businessId, business);
            return account;
        }
        if (!MessageDigest.isEqual(hash(password, Base64.getUrlDecoder().decode(account.get("salt").getAsString()))
                .getBytes(StandardCharsets.US_ASCII), account.get("passwordHash").getAsString().getBytes(StandardCharsets.US_ASCII)))
            throw new Refused(401, "Wrong email or password.");
        return account;
    }

    static String hash(String password, byte[] salt) throws Exception {
        return encode(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100_000, 256)).getEncoded());
    }

    static String email(JsonObject body) {
        return text(body, "email").strip().toLowerCase(Locale.ROOT);
    }

    static void fresh(long issuedAt) {
        if (Math.abs(Instant.now().getEpochSecond() - issuedAt) > 300) throw new Refused(401, "Check the host clock.");
    }

    static boolean verify(String key, String message, String proof) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(DeviceGrant.publicKey(key));
            verifier.update(message.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getUrlDecoder().decode(proof));
        } catch (Exception invalid) {
            return false;
        }
    }

    static void bump(JsonObject business, String counter) {
        business.addProperty(counter, business.get(counter).getAsLong() + 1);
    }

    static String text(JsonObject body, String name) {
        if (!body.has(name) || body.get(name).getAsString().isBlank()) throw new Refused(400, "Missing " + name + ".");
        return body.get(name).getAsString();
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    static JsonObject load(String name) throws Exception {
        Path file = state.resolve(name);
        return Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
    }

    static void save() throws Exception {
        var gson = new GsonBuilder().setPrettyPrinting().create();
        Files.writeString(state.resolve("accounts.json"), gson.toJson(accounts));
        Files.writeString(state.resolve("businesses.json"), gson.toJson(businesses));
        Files.writeString(state.resolve("hosts.json"), gson.toJson(hosts));
        Files.writeString(state.resolve("devices.json"), gson.toJson(devices));
    }

    static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
