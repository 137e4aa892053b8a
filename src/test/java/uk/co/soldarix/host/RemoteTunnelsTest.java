/*
 * Tests HostRuntime.RemoteTunnels against a local WebSocket relay that answers every hello with
 * waiting. In the first test the relay pairs the registered tunnel. The tunnel then connects to a
 * loopback gateway socket, forwards relay bytes to it and is replaced by a fresh waiting tunnel.
 * In the second test the endpoint supplier returns null at first and again later, and a connection
 * may be open only while it returns a URI. The identity signs with an Ed25519 key made per test
 * instance and carries a grant built directly.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.gateway.RemoteTunnelConnection;
import com.example.plasmaplanner.gateway.RemoteTunnelProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteTunnelsTest {
    /**
     * Host id shared by both tests. Its text after the five-character host: prefix becomes the
     * installation id.
     */
    private static final String HOST = "host:" + UUID.randomUUID();
    private final KeyPair keys = keys();

    @Test void replacesTunnelAfterPairing() throws Exception {
        // A loopback socket on port 0 with a backlog of 5. The tunnel is given this port as the
        // place to connect after pairing.
        try (ServerSocket gateway = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()); TestRelay relay = new TestRelay();
             var tunnels = new HostRuntime.RemoteTunnels(relay::endpoint, identity(), HOST, gateway.getLocalPort())) {
            // The first hello shows the tunnel reached the relay.
            WebSocket first = relay.hellos.poll(10, TimeUnit.SECONDS);
            assertNotNull(first);
            until(() -> tunnels.waiting() != null);
            // Kept so the test can later show that a new tunnel replaced it.
            RemoteTunnelConnection registered = tunnels.waiting();
            // Pairing this connection should make the tunnel connect to the gateway.
            first.send(RemoteTunnelProtocol.message("paired"));
            gateway.setSoTimeout(10_000);
            try (Socket stream = gateway.accept()) {
                // Binary frames sent by the relay after pairing arrive unchanged on the gateway
                // socket.
                first.send(ByteBuffer.wrap(new byte[] {1, 2, 3}));
                assertArrayEquals(new byte[] {1, 2, 3}, stream.getInputStream().readNBytes(3));
                // After pairing, another hello arrives and waiting holds a different connection.
                assertNotNull(relay.hellos.poll(10, TimeUnit.SECONDS));
                until(() -> tunnels.waiting() != null);
                assertNotSame(registered, tunnels.waiting());
            }
        }
    }

    @Test void keepsNoTunnelWhileRemoteAccessIsOff() throws Exception {
        AtomicReference<URI> endpoint = new AtomicReference<>();
        try (TestRelay relay = new TestRelay();
             var tunnels = new HostRuntime.RemoteTunnels(endpoint::get, identity(), HOST, 9)) {
            // While the supplier returns null, no connection should reach the relay.
            Thread.sleep(500);
            assertTrue(relay.getConnections().isEmpty());
            endpoint.set(relay.endpoint());
            WebSocket registered = relay.hellos.poll(10, TimeUnit.SECONDS);
            assertNotNull(registered);
            until(() -> tunnels.waiting() != null);
            // Clearing the endpoint must close the registered tunnel.
            endpoint.set(null);
            until(registered::isClosed);
            // Leaves time for any reconnect attempt to show up; none may occur.
            Thread.sleep(2500);
            assertNull(tunnels.waiting());
            assertTrue(relay.getConnections().isEmpty());
            assertTrue(relay.hellos.isEmpty());
        }
    }

    private RemoteTunnelProtocol.Identity identity() {
        Instant now = Instant.now();
        // Only host.serve is granted. The installation id is managed: plus the host id after its
        // prefix.
        DeviceGrant grant = new DeviceGrant("business-1", HOST, "managed:" + HOST.substring(5), "Test host",
                Base64.getUrlEncoder().withoutPadding().encodeToString(keys.getPublic().getEncoded()), 1,
                Set.of("host.serve"), now, now.plus(Duration.ofDays(1)), "wp-device-v1.test.test");
        return new RemoteTunnelProtocol.Identity() {
            @Override public DeviceGrant grant() { return grant; }
            // Minimal envelope JSON holding only the grant's token.
            @Override public String envelope() { return "{\"token\":\"" + grant.token() + "\"}"; }
            // Signs the UTF-8 bytes of the message with the test key and returns unpadded
            // base64url.
            @Override public String sign(String message) {
                try {
                    Signature signer = Signature.getInstance("Ed25519");
                    signer.initSign(keys.getPrivate());
                    signer.update(message.getBytes(StandardCharsets.UTF_8));
                    return Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
            }
        };
    }

    private static KeyPair keys() {
        try {
            return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart (about ten seconds), then asserts so that a timeout
     * fails the test.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean());
    }

    /** Answers each hello with "waiting" and keeps the connection for the test to pair. */
    private static final class TestRelay extends WebSocketServer implements AutoCloseable {
        /**
         * Connections that sent hello, in arrival order, for tests to take and pair.
         */
        final BlockingQueue<WebSocket> hellos = new LinkedBlockingQueue<>();
        /**
         * Released in onStart, so the constructor returns once the server is listening or after
         * ten seconds.
         */
        private final CountDownLatch started = new CountDownLatch(1);

        TestRelay() throws InterruptedException {
            super(new InetSocketAddress("127.0.0.1", 0));
            start();
            started.await(10, TimeUnit.SECONDS);
        }

        URI endpoint() {
            return URI.create("ws://127.0.0.1:" + getPort() + RemoteTunnelProtocol.WEBSOCKET_PATH);
        }

        @Override public void onOpen(WebSocket connection, ClientHandshake handshake) {}
        @Override public void onClose(WebSocket connection, int code, String reason, boolean remote) {}
        @Override public void onError(WebSocket connection, Exception error) {}
        @Override public void onStart() { started.countDown(); }

        @Override public void onMessage(WebSocket connection, String message) {
            // Matches raw text, so a hello is only recognized when serialized with no space around
            // the colon.
            if (message.contains("\"type\":\"hello\"")) {
                hellos.add(connection);
                connection.send(RemoteTunnelProtocol.message("waiting"));
            }
        }

        /**
         * Stops the server, waiting up to 1000 ms.
         */
        @Override public void close() throws InterruptedException {
            stop(1000);
        }
    }
}
