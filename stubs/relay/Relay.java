// Stand-in for the account service's remote-access relay (wss://<authority host>/api/v1/remote-access/tunnel): it pairs
// a device's tunnel with the waiting tunnel of its host and passes binary records and "ack" messages between them.
// Run (as root for port 443, after the authority stand-in has made its key):
//   java -cp target/workshop-host.jar:$(cat target/test-classpath.txt) stubs/relay/Relay.java STATE-DIR
//        --authority AUTHORITY-STATE-DIR [--port 443] [--trust TRUST.p12]
// Each hello must carry a grant signed with AUTHORITY-STATE-DIR/authority-key.json and a proof made with the grant's
// key. Role "host" must be the host's own grant for that hostId; role "client" a device of the same business, paired
// with the host's waiting tunnel (host_offline when none waits). Anything invalid is answered access_denied.

import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.gateway.RemoteTunnelProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Relay extends WebSocketServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    private final String authorityKey;
    /** The registered, unpaired host tunnel of each hostId. */
    private final Map<String, WebSocket> waiting = new HashMap<>();

    /** One checked tunnel: its grant and hostId, and its peer once paired. */
    static final class Tunnel {
        final DeviceGrant grant;
        final String hostId;
        volatile WebSocket peer;
        Tunnel(DeviceGrant grant, String hostId) { this.grant = grant; this.hostId = hostId; }
    }

    Relay(int port, String authorityKey) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.authorityKey = authorityKey;
    }

    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[0]), authority = null, trust = null;
        int port = 443;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--authority" -> authority = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--trust" -> trust = Path.of(args[++i]);
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (authority == null) throw new IllegalArgumentException("--authority is required");
        String key = JsonParser.parseString(Files.readString(authority.resolve("authority-key.json")))
                .getAsJsonObject().get("publicKey").getAsString();
        Files.createDirectories(state);
        SSLContext tls = tls(state, "127.0.0.1", trust, "workshop-relay").context();
        Relay relay = new Relay(port, key);
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        // A restart must not wait for the previous run's closed tunnels to leave TIME_WAIT.
        relay.setReuseAddr(true);
        relay.start();
    }

    @Override public void onStart() {
        System.out.println("Relay on wss://127.0.0.1:" + getPort() + RemoteTunnelProtocol.WEBSOCKET_PATH);
    }

    @Override public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (!RemoteTunnelProtocol.WEBSOCKET_PATH.equals(handshake.getResourceDescriptor())) connection.close();
    }

    @Override public void onMessage(WebSocket connection, String message) {
        Tunnel tunnel = connection.getAttachment();
        if (tunnel == null) hello(connection, message);
        else if (tunnel.peer != null) tunnel.peer.send(message);
    }

    @Override public void onMessage(WebSocket connection, ByteBuffer message) {
        Tunnel tunnel = connection.getAttachment();
        if (tunnel != null && tunnel.peer != null) tunnel.peer.send(message);
        else connection.close();
    }

    @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        Tunnel tunnel = connection.getAttachment();
        if (tunnel == null) return;
        synchronized (waiting) {
            waiting.remove(tunnel.hostId, connection);
        }
        if (tunnel.peer != null) tunnel.peer.close();
    }

    @Override public void onError(WebSocket connection, Exception error) {
        System.out.println("Relay connection failed: " + error);
    }

    /** Checks a hello as RemoteTunnelProtocol.hello builds it, then registers a host or pairs a client. */
    private void hello(WebSocket connection, String message) {
        try {
            JsonObject hello = JsonParser.parseString(message).getAsJsonObject();
            JsonObject payload = hello.getAsJsonObject("payload");
            Instant now = Instant.now();
            DeviceGrant grant = DeviceGrant.verify(hello.get("grant").getAsString(), authorityKey, null, null, now);
            if (!"hello".equals(hello.get("type").getAsString()) || hello.get("protocol").getAsInt() != 1
                    || !grant.verifyRequest("CONNECT", RemoteTunnelProtocol.PATH, payload.toString().getBytes(StandardCharsets.UTF_8),
                            hello.get("issuedAt").getAsLong(), hello.get("nonce").getAsString(), hello.get("proof").getAsString(), now)) {
                throw new SecurityException("the hello proof does not match its grant");
            }
            String role = payload.get("role").getAsString(), hostId = payload.get("hostId").getAsString();
            Tunnel tunnel = new Tunnel(grant, hostId);
            synchronized (waiting) {
                if (role.equals("host")) {
                    if (!hostId.startsWith("host:") || !hostId.equals(grant.deviceId()) || !grant.permits("host.serve", now)) {
                        throw new SecurityException("the grant is not " + hostId + "'s own");
                    }
                    connection.setAttachment(tunnel);
                    waiting.put(hostId, connection);
                    connection.send(RemoteTunnelProtocol.message("waiting"));
                    System.out.println("Host " + hostId + " waiting");
                    return;
                }
                if (!role.equals("client")) throw new SecurityException("unknown role " + role);
                WebSocket host = waiting.get(hostId);
                if (host == null) {
                    connection.send(RemoteTunnelProtocol.message("host_offline"));
                    connection.close();
                    System.out.println("Device " + grant.deviceId() + ": host " + hostId + " offline");
                    return;
                }
                Tunnel hostTunnel = host.getAttachment();
                if (!hostTunnel.grant.businessId().equals(grant.businessId())) {
                    throw new SecurityException("the device belongs to another business");
                }
                waiting.remove(hostId);
                tunnel.peer = host;
                hostTunnel.peer = connection;
                connection.setAttachment(tunnel);
                host.send(RemoteTunnelProtocol.message("paired"));
                connection.send(RemoteTunnelProtocol.message("paired"));
                System.out.println("Device " + grant.deviceId() + " paired with host " + hostId);
            }
        } catch (RuntimeException denied) {
            connection.send(RemoteTunnelProtocol.message("access_denied"));
            connection.close();
            System.out.println("Access denied: " + denied.getMessage());
        }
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
