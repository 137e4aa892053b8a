/*
 * Checks relay WebSocket addresses and builds the messages that open a remote tunnel. endpoint()
 * accepts or rejects a relay URI. hello() takes one credential snapshot and builds a hello whose
 * proof signs the connect payload, issue time and nonce. message() builds the smaller control
 * messages.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.UUID;

public final class RemoteTunnelProtocol {
    /**
     * Path signed into the hello proof. It is separate from WEBSOCKET_PATH, which only the relay
     * URI check compares against.
     */
    public static final String PATH = "/v1/remote-tunnel";
    /** Relay path that remote endpoints must use exactly. */
    public static final String WEBSOCKET_PATH = "/api/v1/remote-access/tunnel";
    /**
     * 16 * 1024 = 16,384 bytes per chunk.
     */
    public static final int CHUNK_BYTES = 16 * 1024;
    public static final int WINDOW_CHUNKS = 8;
    public static final int HELLO_BYTES = 40 * 1024;

    /** Supplies the device credential and proof signatures for the tunnel. */
    public interface Identity {
        /**
         * The grant's token and its isCurrent check feed hello(). The envelope and signature come
         * from the other two methods of the same snapshot.
         */
        DeviceGrant grant() throws IOException;
        String envelope() throws IOException;
        String sign(String proofMessage) throws IOException;
        /** Returns the credential to use for one connection attempt. */
        default Identity snapshot() throws IOException { return this; }
    }

    private RemoteTunnelProtocol() {}

    /** Accepts TLS in production and exact loopback plaintext for local tests. */
    public static URI endpoint(URI value) {
        boolean local = "ws".equals(value.getScheme()) && "127.0.0.1".equals(value.getHost());
        // An unspecified port (-1) passes, because only 0 and values above 65,535 are rejected.
        // The raw path must match exactly, so a trailing slash or percent-encoded form fails.
        if ((!"wss".equals(value.getScheme()) && !local) || value.getHost() == null
                || value.getUserInfo() != null
                || value.getRawQuery() != null
                || value.getFragment() != null
                || !WEBSOCKET_PATH.equals(value.getRawPath())
                || value.getPort() == 0 || value.getPort() > 65_535) {
            throw new SecurityException("The remote workshop connection could not be verified.");
        }
        return value;
    }

    /**
     * Gets the grant, envelope and proof all from one snapshot, so a credential that changes
     * mid-call cannot mix values from two credentials into one hello.
     */
    public static JsonObject hello(Identity rawIdentity, String role, String hostId) throws IOException {
        Identity identity = rawIdentity.snapshot();
        DeviceGrant grant = identity.grant();
        // An expired or not-yet-valid grant stops the call before any nonce or signature is made.
        if (!grant.isCurrent(Instant.now())) throw new SecurityException("Refresh this device's access before connecting.");
        JsonObject payload = new JsonObject();
        payload.addProperty("role", role);
        payload.addProperty("hostId", hostId);
        payload.addProperty("connectionId", UUID.randomUUID().toString());
        // The hello carries issuedAt and nonce in plain form and also binds them into the proof,
        // so the receiver can rebuild the signed message.
        long issuedAt = Instant.now().getEpochSecond();
        String nonce = UUID.randomUUID().toString();
        JsonObject hello = new JsonObject();
        hello.addProperty("type", "hello");
        hello.addProperty("protocol", 1);
        hello.addProperty("grant", identity.envelope());
        hello.add("payload", payload);
        hello.addProperty("issuedAt", issuedAt);
        hello.addProperty("nonce", nonce);
        // The signature covers payload.toString() as UTF-8 bytes. Payload is not changed after
        // this point, so its serialized form matches what was signed.
        hello.addProperty("proof", identity.sign(DeviceGrant.proofMessage(
                "CONNECT", PATH, payload.toString().getBytes(StandardCharsets.UTF_8),
                grant.token(), issuedAt, nonce)));
        return hello;
    }

    /**
     * Returns a compact JSON string holding only a "type" field, e.g. {"type":"ping"} for "ping".
     */
    public static String message(String type) {
        JsonObject value = new JsonObject();
        value.addProperty("type", type);
        return value.toString();
    }
}
