/*
 * Turns a signed device register into access policies for each device installation, and checks
 * device grants against them. verify checks the envelope through DeviceAuthority, validates every
 * device entry and builds an unmodifiable map keyed by device id and installation id. require
 * matches a DeviceGrant field by field against the policy it finds. replaceWith decides whether a
 * newly verified register may take over from this one. Each failure surfaces as a
 * SecurityException.
 */
package com.example.plasmaplanner.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public record DeviceRegistry(String businessId, long version, Instant issuedAt,
                             Map<String, Policy> policies, String signedEnvelope) {
    public record Policy(String installation, String publicKey, int version, String status,
                         Set<String> permissions) {
        public Policy {
            permissions = Set.copyOf(permissions);
        }
    }

    public DeviceRegistry {
        policies = Map.copyOf(policies);
    }

    public static DeviceRegistry verify(String envelope, String authPublicKey, String expectedBusinessId,
                                        Instant now) {
        try {
            // The envelope is checked before any payload field is read; the purpose string and the
            // size cap are passed through unchanged.
            var signed = DeviceAuthority.verify(envelope, authPublicKey, "wp-registry-v1", 2_000_000);
            JsonObject payload = signed.payload();
            String business = DeviceAuthority.text(payload, "businessId", 100);
            if (!business.equals(expectedBusinessId)) throw new SecurityException("Wrong workshop.");
            long version = DeviceAuthority.integer(payload, "version");
            long issuedAt = DeviceAuthority.integer(payload, "issuedAt");
            // issuedAt may run at most 300 seconds ahead of now, to allow for clock differences:
            // with now at 1000, an issuedAt of 1300 passes and 1301 fails.
            if (version < 0 || issuedAt < 0 || issuedAt > now.getEpochSecond() + 300) {
                throw new SecurityException("Invalid device register.");
            }
            JsonArray devices = payload.getAsJsonArray("devices");
            // A missing devices array, or one with more than 1,000 entries, rejects the whole
            // register.
            if (devices == null || devices.size() > 1_000) throw new SecurityException("Invalid device register.");
            Map<String, Policy> policies = new HashMap<>();
            for (JsonElement item : devices) {
                JsonObject entry = item.getAsJsonObject();
                String deviceId = DeviceAuthority.text(entry, "deviceId", 100);
                String status = DeviceAuthority.text(entry, "status", 20);
                if (!Set.of("active", "pending", "revoked").contains(status))
                    throw new SecurityException("Invalid device state.");
                // An absent or JSON-null installation or key becomes "", so pending and revoked
                // entries may leave them out.
                String installation = nullableText(entry, "installationId");
                String publicKey = nullableText(entry, "publicKey");
                // Only active entries must carry a managed installation id (16 to 80 letters,
                // digits or hyphens after "managed:") and a key that DeviceGrant.publicKey
                // accepts.
                if (status.equals("active")) {
                    if (!installation.matches("managed:[a-zA-Z0-9-]{16,80}"))
                        throw new SecurityException("Invalid device binding.");
                    DeviceGrant.publicKey(publicKey);
                }
                // toIntExact throws ArithmeticException for versions beyond int range, and the
                // generic catch turns that into "Invalid device register.".
                int policyVersion = Math.toIntExact(DeviceAuthority.integer(entry, "version"));
                if (policyVersion < 1) throw new SecurityException("Invalid policy version.");
                Set<String> permissions = new HashSet<>();
                for (JsonElement permission : entry.getAsJsonArray("permissions")) {
                    String value = permission.getAsString();
                    if (!DeviceGrant.KNOWN_PERMISSIONS.contains(value))
                        throw new SecurityException("Unknown permission.");
                    permissions.add(value);
                }
                // The key is "deviceId/installation", so device "d1" with no installation gives
                // "d1/". Repeating the same pair anywhere in the list rejects the register rather
                // than letting the later entry win.
                String policyKey = deviceId + "/" + installation;
                if (policies.put(policyKey, new Policy(installation, publicKey, policyVersion, status, permissions)) != null) {
                    throw new SecurityException("Duplicate device policy.");
                }
            }
            return new DeviceRegistry(business, version, Instant.ofEpochSecond(issuedAt), policies, envelope);
        } catch (SecurityException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new SecurityException("Invalid device register.", exception);
        }
    }

    public void require(DeviceGrant grant, Instant now) {
        Policy policy = policies.get(grant.deviceId() + "/" + grant.installationId());
        // Fall back to a policy keyed by the device id alone.
        if (policy == null) policy = policies.get(grant.deviceId());
        // The grant must match exactly: same business, current at now, an active policy, and the
        // same policy version, installation, public key and permission set. A grant holding fewer
        // permissions than the policy also fails.
        if (businessId.equals(grant.businessId()) && grant.isCurrent(now)
                && policy != null
                && policy.status().equals("active")
                && policy.version() == grant.policyVersion()
                && policy.installation().equals(grant.installationId())
                && policy.publicKey().equals(grant.subjectPublicKey())
                && policy.permissions().equals(grant.permissions())) return;
        throw new SecurityException("Device access changed. Reconnect to refresh this PC's permissions.");
    }

    /**
     * next is returned as it is, not merged, and only if it has the same business, a version that
     * is not lower and an issuedAt that is not earlier. At the same version its policies must be
     * equal: from version 5, a next version 5 with one changed permission fails, while version 6
     * passes.
     */
    public DeviceRegistry replaceWith(DeviceRegistry next) {
        if (!businessId.equals(next.businessId) || next.version < version || next.issuedAt.isBefore(issuedAt)) {
            throw new SecurityException("An older device register cannot replace the current permissions.");
        }
        if (next.version == version && !policies.equals(next.policies)) {
            throw new SecurityException("Device register version mismatch.");
        }
        return next;
    }

    /**
     * Gives "" for absent or null fields, and otherwise DeviceAuthority.text with a 160-character
     * limit.
     */
    private static String nullableText(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : DeviceAuthority.text(object, field, 160);
    }
}
