/*
 * Holds a validated description of a workshop host: business, device, HTTPS LAN endpoint,
 * certificate fingerprint, version and an optional relay endpoint. parse() builds it from JSON and
 * reports every malformed input as one SecurityException. requireSuccessorOf() decides whether a
 * newly parsed record may replace a saved one.
 */
package com.example.plasmaplanner.gateway;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Locale;

public record WorkshopHostConnection(String businessId, String deviceId, URI endpoint,
                                     String fingerprint, int version, URI remoteEndpoint) {
    /**
     * Builds a record with no relay endpoint.
     */
    public WorkshopHostConnection(String businessId, String deviceId, URI endpoint,
                                  String fingerprint, int version) {
        this(businessId, deviceId, endpoint, fingerprint, version, null);
    }

    /**
     * Copies every field except remoteEndpoint, which becomes null.
     */
    public WorkshopHostConnection withoutRemoteAccess() {
        return new WorkshopHostConnection(businessId, deviceId, endpoint, fingerprint, version);
    }

    /** Records without remote access settings have no relay. */
    public static WorkshopHostConnection parse(JsonObject value, String expectedBusinessId) {
        // Missing fields, wrong JSON types, bad URIs and failed checks all throw
        // RuntimeExceptions. The catch below rewraps them into one SecurityException.
        try {
            // A missing flag is treated as available.
            if (value.has("available") && !value.get("available").getAsBoolean()) {
                throw new SecurityException("The selected host has not connected to the workshop LAN yet.");
            }
            String identifier = value.get("businessId").getAsString();
            String parsedDeviceId = value.get("deviceId").getAsString();
            URI address = URI.create(value.get("endpoint").getAsString());
            String fingerprint = value.get("certificateSha256").getAsString();
            // intValueExact rejects fractions and values outside int, e.g. 2.5 throws
            // ArithmeticException.
            int parsedVersion = value.get("version").getAsBigDecimal().intValueExact();
            // The LAN endpoint must be https with a host, an empty or "/" path, no user info,
            // query or fragment, and at most 300 characters. The fingerprint must be exactly 64
            // hex digits.
            if (!identifier.equals(expectedBusinessId) || parsedDeviceId.isBlank()
                    || parsedDeviceId.length() > 100 || parsedVersion < 1
                    || !fingerprint.matches("[a-fA-F0-9]{64}") || address.toString().length() > 300
                    || !"https".equals(address.getScheme()) || address.getHost() == null
                    || address.getUserInfo() != null || address.getRawQuery() != null
                    || address.getFragment() != null || address.getPort() == 0
                    || address.getPort() > 65_535
                    || (!address.getRawPath().isEmpty() && !address.getRawPath().equals("/"))) {
                // Thrown without text, then caught and rewrapped below with the user-facing
                // message.
                throw new SecurityException();
            }
            URI parsedRemote = null;
            if (value.has("remoteAccess")) {
                JsonObject remote = value.getAsJsonObject("remoteAccess");
                // The relay address is parsed and checked only when enabled is explicitly true;
                // otherwise remoteEndpoint stays null.
                if (remote.has("enabled") && remote.get("enabled").getAsBoolean()) {
                    parsedRemote = RemoteTunnelProtocol.endpoint(URI.create(remote.get("endpoint").getAsString()));
                }
            }
            // Lowercasing the fingerprint makes an upper-case and a lower-case hex value from the
            // host produce equal records.
            return new WorkshopHostConnection(identifier, parsedDeviceId, address,
                    fingerprint.toLowerCase(Locale.ROOT), parsedVersion, parsedRemote);
        } catch (RuntimeException invalid) {
            throw new SecurityException("The workshop host details could not be verified. Ask the owner to check its connection settings.", invalid);
        }
    }

    /** Rejects another business, a lower version, or same-version conflicting data. */
    public void requireSuccessorOf(WorkshopHostConnection current) {
        // A higher version is accepted. An equal version passes only when every component,
        // including remoteEndpoint, is equal. E.g. saved version 3: a version 3 record with a
        // changed endpoint is rejected, while version 4 is accepted.
        if (!businessId.equals(current.businessId) || version < current.version
                || (version == current.version && !equals(current))) {
            throw new SecurityException("An older or changed workshop host configuration cannot replace the saved connection.");
        }
    }
}
