// Stand-in for the owner's recovery receiver on Tailscale: a pinned HTTPS endpoint that takes the host's resumable
// uploads (GET and POST /recovery/<uuid>/<slot>) and progress reports (POST /recovery/<uuid>/status).
// Run: java -cp target/workshop-host.jar stubs/recovery/Receiver.java STATE-DIR [--address 100.64.0.10] [--port 18790]
// It prints the certificate SHA-256 that orders pin. A completed copy must match its X-Recovery-Sha256; it is kept as
// STATE-DIR/<uuid>/<slot>.zip and verified as a host backup (kind "host") or a client recovery archive (kind "client").
// The latest progress report is kept as STATE-DIR/<uuid>/status.json.

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.backup.WorkshopBackupArchive;
import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Optional;

/**
 * main serves HTTPS with the certificate from tls() and passes each /recovery/ request to handle,
 * which answers any exception with 409 and an empty JSON object. handle answers 404 to paths other
 * than /recovery/<36-character id>/<slot>, stores a status POST as it is, and otherwise replies
 * with the slot's progress. A POST chunk is appended to <slot>.partial only when X-Recovery-Offset
 * equals the bytes already held, the slot has no finished copy, and X-Recovery-Bytes is not
 * exceeded. At that total the checksum is compared and the file is renamed to .zip; a failed
 * archive check is only logged.
 */
public class Receiver {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[0]);
        String address = "100.64.0.10";
        int port = 18790;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--address" -> address = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        Files.createDirectories(state);
        GatewayTls.Host keys = tls(state, address, null, "workshop-receiver");
        SSLContext tls = keys.context();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/recovery/", exchange -> {
            try {
                handle(state, exchange);
            } catch (Exception failure) {
                System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " refused: " + failure.getMessage());
                reply(exchange, 409, new JsonObject());
            }
        });
        server.start();
        System.out.println("Receiver on https://" + address + ":" + port + "/recovery/<uuid>");
        System.out.println("Receiver certificate SHA-256: " + keys.certificateSha256());
    }

    static void handle(Path state, HttpExchange exchange) throws Exception {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 4 || !parts[2].matches("[0-9a-f-]{36}") || !parts[3].matches("[a-z][a-z0-9-]{0,31}")) {
            reply(exchange, 404, new JsonObject());
            return;
        }
        Path folder = Files.createDirectories(state.resolve(parts[2]));
        String slot = parts[3];
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestMethod().equals("POST") && slot.equals("status")) {
            Files.write(folder.resolve("status.json"), body);
            System.out.println("Progress report: " + new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, new JsonObject());
            return;
        }
        Path copy = folder.resolve(slot + ".zip"), partial = folder.resolve(slot + ".partial");
        long received = Files.exists(partial) ? Files.size(partial) : 0;
        JsonObject status = new JsonObject();
        if (exchange.getRequestMethod().equals("POST")) {
            long offset = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Recovery-Offset"));
            long bytes = Long.parseLong(exchange.getRequestHeaders().getFirst("X-Recovery-Bytes"));
            String sha = exchange.getRequestHeaders().getFirst("X-Recovery-Sha256");
            String kind = exchange.getRequestHeaders().getFirst("X-Recovery-Kind");
            if (Files.exists(copy) || offset != received || received + body.length > bytes) {
                throw new IOException("unexpected chunk at offset " + offset + " (have " + received + " of " + bytes + ")");
            }
            Files.write(partial, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            received += body.length;
            System.out.println("POST " + slot + " (" + kind + "): " + received + " of " + bytes + " bytes");
            if (received == bytes) {
                if (!ClientRecoveryArchive.sha256(partial).equals(sha)) {
                    Files.delete(partial);
                    throw new IOException("checksum mismatch, partial copy discarded");
                }
                Files.move(partial, copy);
                System.out.println("Slot " + slot + " complete, SHA-256 " + sha + ", kept as " + copy);
                String check = kind.equals("host") ? "WorkshopBackupArchive.verify" : "ClientRecoveryArchive.verify";
                try {
                    if (kind.equals("host")) WorkshopBackupArchive.verify(copy); else ClientRecoveryArchive.verify(copy);
                    System.out.println("Slot " + slot + " passed " + check);
                } catch (IOException invalid) {
                    System.out.println("Slot " + slot + " failed " + check + ": " + invalid.getMessage());
                }
            }
        }
        if (Files.exists(copy)) {
            status.addProperty("complete", true);
            status.addProperty("sha256", ClientRecoveryArchive.sha256(copy));
            status.addProperty("offset", Files.size(copy));
        } else {
            status.addProperty("complete", false);
            status.addProperty("offset", received);
        }
        status.addProperty("receivedBytes", status.get("offset").getAsLong());
        reply(exchange, 200, status);
    }

    // Its key and self-signed certificate for the address are made by the project's GatewayTls.host on first start
    // and kept in STATE/tls.json; with a trust store, the certificate is added to it under ALIAS.
    static GatewayTls.Host tls(Path state, String address, Path trust, String alias) throws Exception {
        Path file = state.resolve("tls.json");
        GatewayTls.Host tls = GatewayTls.host(new SecretStore() {
            @Override public Optional<byte[]> read(String name) throws IOException {
                return Files.exists(file) ? Optional.of(Files.readAllBytes(file)) : Optional.empty();
            }
            @Override public void write(String name, byte[] value) throws IOException { Files.write(file, value); }
            @Override public void delete(String name) throws IOException { Files.deleteIfExists(file); }
        }, "stand-in", alias, address);
        if (trust != null) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            if (Files.exists(trust)) try (InputStream input = Files.newInputStream(trust)) { trusted.load(input, PASSWORD); }
            else trusted.load(null, null);
            trusted.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(tls.certificate()))));
            try (OutputStream output = Files.newOutputStream(trust)) { trusted.store(output, PASSWORD); }
        }
        return tls;
    }

    static void reply(HttpExchange exchange, int status, JsonObject value) throws IOException {
        byte[] body = value.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
