// Example desktop device: enrols at the account authority with its own Ed25519 key, then signs workshop
// requests through WorkshopGatewayClient and downloads verified host backups with WorkshopBackupClient.
// Run:  java -cp target/workshop-host.jar examples/WorkshopDeviceExample.java MODE ARGS...
//   enrol <state-dir> <authority-url> <email> <password> [permissions...]   (default: every device permission)
//   request <state-dir> <path> <json-body>                                  prints the JSON answer
//   backup <state-dir> <folder>                                             prints the verified archive's path
//   recover <state-dir> <saved-data-root>                                   uploads this device's recovery archive
// State: <state-dir>/device.json holds the key pair, the grant envelope and the host connection.

import com.example.plasmaplanner.backup.WorkshopBackupClient;
import com.example.plasmaplanner.gateway.WorkshopGatewayClient;
import com.example.plasmaplanner.gateway.WorkshopHostConnection;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;

public class WorkshopDeviceExample {
    public static void main(String[] args) {
        try {
            Path state = Path.of(args[1]);
            switch (args[0]) {
                case "enrol" -> enrol(state, URI.create(args[2]), args[3], args[4], Arrays.copyOfRange(args, 5, args.length));
                case "request" -> System.out.println(
                        client(state).request(args[2], JsonParser.parseString(args[3]).getAsJsonObject()));
                case "backup" -> System.out.println(WorkshopBackupClient.download(client(state), Path.of(args[2])));
                case "recover" -> recover(state, Path.of(args[2]));
                default -> throw new IllegalArgumentException("Unknown mode: " + args[0]);
            }
        } catch (Exception failure) {
            System.err.println(failure + (failure.getCause() == null ? "" : " (" + failure.getCause() + ")"));
            System.exit(1);
        }
    }

    static void enrol(Path state, URI authority, String email, String password, String[] permissions) throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("deviceName", "Example device");
        body.addProperty("publicKey", encode(keys.getPublic().getEncoded()));
        JsonArray wanted = new JsonArray();
        if (permissions.length > 0) Arrays.stream(permissions).forEach(wanted::add);
        else DeviceGrant.KNOWN_PERMISSIONS.stream().filter(p -> !p.equals("host.serve")).sorted().forEach(wanted::add);
        body.add("permissions", wanted);
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(authority.resolve("/api/v1/devices/enrol"))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IllegalStateException("Enrolment refused: " + response.body());
        JsonObject answer = JsonParser.parseString(response.body()).getAsJsonObject();
        JsonObject saved = new JsonObject();
        saved.addProperty("privateKey", encode(keys.getPrivate().getEncoded()));
        saved.add("grant", answer.get("grant"));
        saved.add("connection", answer.get("connection"));
        Files.createDirectories(state);
        Files.writeString(state.resolve("device.json"), saved.toString());
        System.out.println("Enrolled; host connection: " + answer.get("connection"));
    }

    /** The saved connection and an Identity over the saved grant and key. */
    static WorkshopGatewayClient client(Path state) throws Exception {
        JsonObject saved = JsonParser.parseString(Files.readString(state.resolve("device.json"))).getAsJsonObject();
        WorkshopGatewayClient.Identity identity = identity(saved);
        return new WorkshopGatewayClient(identity,
                WorkshopHostConnection.parse(saved.getAsJsonObject("connection"), identity.grant().businessId()));
    }

    static WorkshopGatewayClient.Identity identity(JsonObject saved) throws Exception {
        String envelope = saved.get("grant").toString();
        // The example trusts the authority key its enrolment answer carried.
        DeviceGrant grant = DeviceGrant.verify(envelope, saved.getAsJsonObject("grant").get("publicKey").getAsString(),
                null, null, Instant.now());
        var key = KeyFactory.getInstance("Ed25519").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getUrlDecoder().decode(saved.get("privateKey").getAsString())));
        return new WorkshopGatewayClient.Identity() {
            @Override public DeviceGrant grant() { return grant; }
            @Override public String envelope() { return envelope; }
            @Override public String sign(String payload) {
                try {
                    Signature signer = Signature.getInstance("Ed25519");
                    signer.initSign(key);
                    signer.update(payload.getBytes(StandardCharsets.UTF_8));
                    return encode(signer.sign());
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }
        };
    }

    /**
     * recover <state-dir> <saved-data-root>: answers the host's client recovery request for this device. It polls,
     * builds the archive with ClientRecoveryArchive.create from the saved workspaces under the root
     * (devices/<installation>/<scope>/workshop) and uploads it with begin, chunk and finish. WorkshopGatewayClient
     * does not send these routes, so each request is signed here as WorkshopGatewayServer checks it.
     */
    static void recover(Path state, Path root) throws Exception {
        JsonObject saved = JsonParser.parseString(Files.readString(state.resolve("device.json"))).getAsJsonObject();
        WorkshopGatewayClient.Identity identity = identity(saved);
        DeviceGrant grant = identity.grant();
        WorkshopHostConnection host = WorkshopHostConnection.parse(saved.getAsJsonObject("connection"), grant.businessId());
        HttpClient http = HttpClient.newBuilder()
                .sslContext(com.example.plasmaplanner.gateway.GatewayTls.pinnedClient(host.fingerprint())).build();
        interface Call { JsonObject send(String action, JsonObject payload) throws Exception; }
        Call call = (action, payload) -> {
            String path = "/v1/client-recovery/" + action;
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8), random = new byte[24];
            new java.security.SecureRandom().nextBytes(random);
            String nonce = encode(random);
            long now = Instant.now().getEpochSecond();
            String proof = identity.sign(DeviceGrant.proofMessage("POST", path, body, grant.token(), now, nonce));
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(host.endpoint().resolve(path))
                    .header("Content-Type", "application/json")
                    .header("X-Workshop-Grant", identity.envelope())
                    .header("X-Workshop-Time", Long.toString(now))
                    .header("X-Workshop-Nonce", nonce)
                    .header("X-Workshop-Proof", proof)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IllegalStateException(path + " refused (HTTP " + response.statusCode() + "): " + response.body());
            }
            return JsonParser.parseString(response.body()).getAsJsonObject();
        };
        JsonObject poll = call.send("poll", new JsonObject());
        if (!poll.get("available").getAsBoolean()) {
            System.out.println("The host has no recovery request for this device.");
            return;
        }
        JsonObject request = poll.getAsJsonObject("request");
        String id = request.get("id").getAsString();
        Path archive = com.example.plasmaplanner.backup.ClientRecoveryArchive.create(
                root, state.resolve("recovery").resolve(id + ".zip"), request);
        JsonObject begin = new JsonObject();
        begin.addProperty("id", id);
        begin.addProperty("bytes", Files.size(archive));
        begin.addProperty("sha256", com.example.plasmaplanner.backup.ClientRecoveryArchive.sha256(archive));
        // An interrupted upload resumes from the bytes the host already holds.
        long offset = call.send("begin", begin).get("receivedBytes").getAsLong();
        try (var input = Files.newInputStream(archive)) {
            input.skipNBytes(offset);
            for (byte[] chunk; (chunk = input.readNBytes(4 * 1024 * 1024)).length > 0; offset += chunk.length) {
                JsonObject part = new JsonObject();
                part.addProperty("id", id);
                part.addProperty("offset", offset);
                part.addProperty("data", Base64.getEncoder().encodeToString(chunk));
                call.send("chunk", part);
            }
        }
        JsonObject finish = new JsonObject();
        finish.addProperty("id", id);
        System.out.println("Recovery " + id + " uploaded (" + offset + " bytes); host state: "
                + call.send("finish", finish).get("state").getAsString());
    }

    static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
