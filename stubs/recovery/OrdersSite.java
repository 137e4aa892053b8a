// Stand-in for the recovery orders site (www.orders-portal.example and its staging twin): serves
// STATE-DIR/orders/<host uuid>.json at /_recovery-orders/<host uuid>.json as application/json, 404 when absent.
// Run:   java -cp target/workshop-host.jar stubs/recovery/OrdersSite.java STATE-DIR [--port 18444] [--trust TRUST.p12]
// Order: java -cp target/workshop-host.jar stubs/recovery/OrdersSite.java STATE-DIR --order HOST-UUID BUSINESS-ID
//            DEVICE-ID managed:INSTALLATION-UUID RECEIVER-SHA256 [EXPIRES-IN-SECONDS]
//        writes STATE-DIR/orders/HOST-UUID.json asking for slot "laptop" and delivery to
//        https://100.64.0.10:18790/recovery/<uuid>. An existing order's id and delivery are kept, since the host
//        refuses another destination while a delivery is open. A negative EXPIRES-IN-SECONDS writes an expired order.

import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Base64;
import java.util.Optional;
import java.util.UUID;

public class OrdersSite {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[0]), orders = state.resolve("orders"), trust = null;
        Files.createDirectories(orders);
        if (args.length > 1 && args[1].equals("--order")) {
            writeOrder(orders.resolve(UUID.fromString(args[2]) + ".json"), args);
            return;
        }
        int port = 18444;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--trust" -> trust = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        SSLContext tls = tls(state, "127.0.0.1", trust, "workshop-orders").context();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/_recovery-orders/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/_recovery-orders/".length());
            Path file = orders.resolve(name);
            boolean found = name.matches("[0-9a-f-]{36}\\.json") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        System.out.println("Orders site on https://127.0.0.1:" + port + " serving " + orders);
    }

    // One order for slot "laptop"; approvedSource and other variants are added by hand (see the README).
    static void writeOrder(Path file, String[] args) throws Exception {
        JsonObject previous = Files.exists(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : null;
        long now = Instant.now().getEpochSecond();
        JsonObject order = new JsonObject();
        order.addProperty("format", 1);
        order.addProperty("id", previous != null ? previous.get("id").getAsString() : UUID.randomUUID().toString());
        order.addProperty("businessId", args[3]);
        order.addProperty("hostId", "host:" + args[2]);
        order.addProperty("issuedAt", now - 60);
        order.addProperty("expiresAt", now + (args.length > 7 ? Long.parseLong(args[7]) : 86_400));
        JsonObject delivery = new JsonObject();
        delivery.addProperty("baseUrl", "https://100.64.0.10:18790/recovery/" + UUID.randomUUID());
        delivery.addProperty("certificateSha256", args[6]);
        order.add("delivery", previous != null ? previous.get("delivery") : delivery);
        JsonObject request = new JsonObject();
        request.addProperty("slot", "laptop");
        request.addProperty("deviceId", args[4]);
        request.addProperty("installationId", args[5]);
        JsonArray requests = new JsonArray();
        requests.add(request);
        order.add("requests", requests);
        Files.writeString(file, order.toString());
        System.out.println("Order " + order.get("id").getAsString() + " written to " + file);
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
}
