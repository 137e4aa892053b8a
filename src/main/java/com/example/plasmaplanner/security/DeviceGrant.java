/*
 * Represents and checks a signed grant that gives one managed installation a set of permissions
 * for a bounded time. verify checks the envelope and the Ed25519 signature against a trusted
 * authority key, then validates the payload fields, time window and permissions before building
 * the record. The record's subject key then checks per-request proofs whose message proofMessage
 * builds. Permission ids come from a bundled catalogue read once when the class initialises.
 */
package com.example.plasmaplanner.security;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

/** Stateless organisation grant for one managed installation. */
public record DeviceGrant(
    String businessId,
    String deviceId,
    String installationId,
    String deviceName,
    String subjectPublicKey,
    int policyVersion,
    Set<String> permissions,
    Instant issuedAt,
    Instant expiresAt,
    String token) {
  private static final String grantPrefix = "wp-device-v1";
  /**
   * Five minutes of tolerated clock difference, applied to the issue time and to request
   * timestamps.
   */
  private static final int maximumClockSkewSeconds = 5 * 60;
  /**
   * Fourteen days, 1,209,600 seconds, the longest allowed span from issue to expiry.
   */
  private static final int maximumLifetimeSeconds = 14 * 24 * 60 * 60;
  /**
   * Loaded during class initialisation from the bundled catalogue, so a missing or malformed
   * catalogue makes the class fail to initialise.
   */
  public static final Set<String> KNOWN_PERMISSIONS = Set.copyOf(permissionIds());

  /**
   * Stores an unmodifiable copy, so later changes to the caller's set do not reach the grant;
   * Set.copyOf rejects a null set or null elements.
   */
  public DeviceGrant {
    permissions = Set.copyOf(permissions);
  }

  /**
   * The window runs from issuedAt minus five minutes, inclusive, to expiresAt, exclusive: with
   * issuedAt 1000 and expiresAt 2000 in epoch seconds, 700 and 1999 are current while 699 and 2000
   * are not.
   */
  public boolean isCurrent(Instant time) {
    return !time.isBefore(issuedAt.minusSeconds(maximumClockSkewSeconds))
        && time.isBefore(expiresAt);
  }

  public boolean permits(String permission, Instant time) {
    return isCurrent(time) && permissions.contains(permission);
  }

  public void require(String permission) {
    if (!permits(permission, Instant.now())) {
      throw new SecurityException("This device does not have current permission for that action.");
    }
  }

  /**
   * A null expected business or installation id skips that comparison; every other check always
   * runs, and any failure is thrown as SecurityException.
   */
  public static DeviceGrant verify(
      String envelopeJson,
      String trustedAuthorityKey,
      String expectedBusinessId,
      String expectedInstallationId,
      Instant time) {
    if (envelopeJson == null
        || envelopeJson.length() > 32_768
        || trustedAuthorityKey == null
        || trustedAuthorityKey.length() > 160) throw invalid();
    try {
      JsonObject envelope = JsonParser.parseString(envelopeJson).getAsJsonObject();
      String token = text(envelope, "token", 24_000);
      String[] parts = token.split("\\.", -1);
      if (parts.length != 3 || !parts[0].equals(grantPrefix)) throw invalid();
      PublicKey authority = publicKey(trustedAuthorityKey);
      String keyId =
          encode(MessageDigest.getInstance("SHA-256").digest(authority.getEncoded()));
      if (!keyId.equals(text(envelope, "keyId", 100))
          || !trustedAuthorityKey.equals(text(envelope, "publicKey", 160))
          || !verifySignature(authority, parts[0] + "." + parts[1], parts[2]))
        throw invalid();
      JsonObject payload =
          JsonParser.parseString(new String(decode(parts[1]), StandardCharsets.UTF_8))
              .getAsJsonObject();
      if (integer(payload, "format") != 1
          || !"soldarix-device-authority".equals(text(payload, "issuer", 60))
          || !"soldarix-workshop-service".equals(text(payload, "audience", 60)))
        throw invalid();
      String businessId = text(payload, "businessId", 100);
      String installationId = text(payload, "installationId", 100);
      String deviceId = text(payload, "deviceId", 100);
      if ((expectedBusinessId != null && !expectedBusinessId.equals(businessId))
          || (expectedInstallationId != null && !expectedInstallationId.equals(installationId)))
        throw invalid();
      if (!installationId.matches("managed:[a-zA-Z0-9-]{16,80}")) throw invalid();
      // toIntExact rejects a policy version beyond the int range, and the exception is wrapped
      // below.
      int policyVersion = Math.toIntExact(integer(payload, "policyVersion"));
      if (policyVersion < 1) throw invalid();
      long issuedSeconds = integer(payload, "issuedAt");
      long expirySeconds = integer(payload, "expiresAt");
      long now = time.getEpochSecond();
      // With now at 10,000, an issuedAt of 10,300 passes and 10,301 fails; expiry must come after
      // issue, no more than 1,209,600 seconds later, and still after now.
      if (issuedSeconds < 0
          || issuedSeconds > now + maximumClockSkewSeconds
          || expirySeconds <= issuedSeconds
          || expirySeconds > issuedSeconds + maximumLifetimeSeconds
          || now >= expirySeconds) throw invalid();
      String subject = text(payload, "subjectPublicKey", 160);
      // Parsed only to reject a malformed subject key before the grant is built; verifyRequest
      // parses it again.
      publicKey(subject);
      JsonArray permissionArray = payload.getAsJsonArray("permissions");
      // Limiting the array to the catalogue size bounds the loop; duplicates count toward that
      // size but collapse in the set.
      if (permissionArray == null || permissionArray.size() > KNOWN_PERMISSIONS.size())
        throw invalid();
      Set<String> permissions = new HashSet<>();
      for (JsonElement element : permissionArray) {
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
          throw invalid();
        String permission = element.getAsString();
        if (!KNOWN_PERMISSIONS.contains(permission)) throw invalid();
        permissions.add(permission);
      }
      // A hosting grant is only accepted together with every known permission.
      if (permissions.contains("host.serve")
          && !permissions.containsAll(KNOWN_PERMISSIONS)) throw invalid();
      // deviceName is read while the record is built, so a missing or blank name still rejects the
      // whole grant.
      return new DeviceGrant(
          businessId,
          deviceId,
          installationId,
          text(payload, "deviceName", 80),
          subject,
          policyVersion,
          permissions,
          Instant.ofEpochSecond(issuedSeconds),
          Instant.ofEpochSecond(expirySeconds),
          token);
    } catch (SecurityException failure) {
      // SecurityExceptions pass through unchanged; other failures are wrapped below under the same
      // message.
      throw failure;
    } catch (Exception failure) {
      throw new SecurityException("Device authorisation is invalid or expired.", failure);
    }
  }

  /**
   * Joins a fixed label, the method, the path, the base64url SHA-256 of the body, the same hash of
   * the token, the timestamp and the nonce with newlines, so signer and verifier must build it
   * identically; the checked exception can only come from SHA-256 being unavailable.
   */
  public static String proofMessage(
      String method, String path, byte[] body, String token, long timestamp, String nonce) {
    try {
      String bodyHash = encode(MessageDigest.getInstance("SHA-256").digest(body));
      String tokenHash =
          encode(MessageDigest.getInstance("SHA-256")
              .digest(token.getBytes(StandardCharsets.US_ASCII)));
      return "soldarix-data-request-v1\n" + method + "\n" + path + "\n" + bodyHash + "\n"
          + tokenHash + "\n" + timestamp + "\n" + nonce;
    } catch (GeneralSecurityException failure) {
      throw new IllegalStateException(failure);
    }
  }

  public boolean verifyRequest(
      String method,
      String path,
      byte[] body,
      long timestamp,
      String nonce,
      String proof,
      Instant time) {
    // Returns false instead of throwing: the grant must be current, the nonce must be 24 to 100
    // base64url characters, and the proof at most 160 characters.
    if (!isCurrent(time) || nonce == null || !nonce.matches("[A-Za-z0-9_-]{24,100}")
        || proof == null
        || proof.length() > 160) return false;
    try {
      // The request timestamp must lie within five minutes either side of time, bounds included.
      if (timestamp < time.getEpochSecond() - maximumClockSkewSeconds
          || timestamp > time.getEpochSecond() + maximumClockSkewSeconds) return false;
      return verifySignature(
          publicKey(subjectPublicKey), proofMessage(method, path, body, token, timestamp, nonce),
          proof);
    } catch (GeneralSecurityException | IllegalArgumentException failure) {
      // IllegalArgumentException covers a proof or subject key that is not valid base64url.
      return false;
    }
  }

  /**
   * Expects base64url of an X.509-encoded Ed25519 public key, at most 160 characters.
   */
  public static PublicKey publicKey(String encoded) throws GeneralSecurityException {
    if (encoded == null || encoded.length() > 160) throw new InvalidKeyException("Invalid device key");
    return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(decode(encoded)));
  }

  private static boolean verifySignature(PublicKey key, String message, String signature)
      throws GeneralSecurityException {
    Signature verifier = Signature.getInstance("Ed25519");
    verifier.initVerify(key);
    verifier.update(message.getBytes(StandardCharsets.UTF_8));
    return verifier.verify(decode(signature));
  }

  private static String text(JsonObject object, String name, int maximum) {
    JsonElement element = object.get(name);
    if (element == null
        || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isString()) throw invalid();
    String value = element.getAsString();
    if (value.isBlank() || value.length() > maximum) throw invalid();
    return value;
  }

  private static long integer(JsonObject object, String name) {
    JsonElement element = object.get(name);
    if (element == null
        || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isNumber()) throw invalid();
    return element.getAsBigDecimal().longValueExact();
  }

  private static byte[] decode(String value) {
    return Base64.getUrlDecoder().decode(value);
  }

  private static String encode(byte[] value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

  private static SecurityException invalid() {
    return new SecurityException("Device authorisation is invalid or expired.");
  }

  /**
   * A missing resource, a missing areas object, or an area whose value is not an array of strings
   * becomes IllegalStateException.
   */
  private static Set<String> permissionIds() {
    InputStream stream =
        DeviceGrant.class.getResourceAsStream(
            "/com/example/plasmaplanner/security/device-permissions.json");
    if (stream == null) throw new IllegalStateException("Missing permission catalogue");
    try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
      Set<String> result = new HashSet<>();
      // Each permission id is "<area>.<action>".
      JsonParser.parseReader(reader)
          .getAsJsonObject()
          .getAsJsonObject("areas")
          .entrySet()
          .forEach(
              entry ->
                  entry
                      .getValue()
                      .getAsJsonArray()
                      .forEach(action -> result.add(entry.getKey() + "." + action.getAsString())));
      return result;
    } catch (Exception failure) {
      throw new IllegalStateException("Invalid permission catalogue", failure);
    }
  }
}
