/*
 * Checks a JSON envelope holding a three-part dot-separated token, a key id and a public key
 * against one trusted authority key, and returns the token with its decoded payload. The caller
 * chooses the required first token part and the size limit. The payload is decoded only after the
 * Ed25519 signature over the first two parts verifies, and it must then have format 1 and fixed
 * issuer and audience values. Each rejection is thrown as SecurityException.
 */
package com.example.plasmaplanner.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Small JDK-only Ed25519 authority verifier for compact signed tokens.
 *
 * <p>This verifier validates and decodes the signed compact form for its
 * declared token purpose.
 */
public final class DeviceAuthority {
  /** Token and payload accepted after the signed compact form has been verified. */
  public record Verified(String token, JsonObject payload) {}

  private DeviceAuthority() {}

  /**
   * @param expectedTokenPrefix the token-purpose prefix the first token segment must equal
   */
  public static Verified verify(
      String envelopeJson,
      String trustedAuthorityKey,
      String expectedTokenPrefix,
      int maximumTokenCharacters) {
    if (envelopeJson == null
        || envelopeJson.length() > maximumTokenCharacters
        || trustedAuthorityKey == null
        || trustedAuthorityKey.length() > 160) {
      throw invalid();
    }
    try {
      JsonObject envelope = JsonParser.parseString(envelopeJson).getAsJsonObject();
      String token = text(envelope, "token", maximumTokenCharacters);
      // The -1 limit keeps trailing empty parts, so "a.b." yields three parts with an empty
      // signature instead of two.
      String[] parts = token.split("\\.", -1);
      if (parts.length != 3 || !expectedTokenPrefix.equals(parts[0])) throw invalid();
      PublicKey authority = DeviceGrant.publicKey(trustedAuthorityKey);
      // The key id is the unpadded base64url SHA-256 of the key's X.509 encoding, and the envelope
      // must state both that id and the exact trusted key string.
      String keyId = Base64.getUrlEncoder().withoutPadding()
          .encodeToString(MessageDigest.getInstance("SHA-256").digest(authority.getEncoded()));
      if (!keyId.equals(text(envelope, "keyId", 100))
          || !trustedAuthorityKey.equals(text(envelope, "publicKey", 160))) {
        throw invalid();
      }
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(authority);
      verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
      if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) throw invalid();
      JsonObject payload = JsonParser.parseString(new String(
              Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
          .getAsJsonObject();
      if (integer(payload, "format") != 1
          || !"soldarix-device-authority".equals(text(payload, "issuer", 60))
          || !"soldarix-workshop-service".equals(text(payload, "audience", 60))) {
        throw invalid();
      }
      return new Verified(token, payload);
    } catch (SecurityException failure) {
      // SecurityExceptions pass through unwrapped; any other failure, such as bad base64 or JSON,
      // becomes the same generic message with the cause attached.
      throw failure;
    } catch (Exception failure) {
      throw new SecurityException("Device authorisation is invalid.", failure);
    }
  }

  /**
   * Rejects a field that is missing, not a JSON string, blank or longer than the limit.
   */
  static String text(JsonObject object, String name, int maximumCharacters) {
    JsonElement element = object.get(name);
    if (element == null || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isString()) throw invalid();
    String value = element.getAsString();
    if (value.isBlank() || value.length() > maximumCharacters) throw invalid();
    return value;
  }

  static long integer(JsonObject object, String name) {
    JsonElement element = object.get(name);
    if (element == null || !element.isJsonPrimitive()
        || !element.getAsJsonPrimitive().isNumber()) throw invalid();
    // longValueExact throws ArithmeticException for a fraction such as 1.5 or for a value outside
    // the long range.
    return element.getAsBigDecimal().longValueExact();
  }

  private static SecurityException invalid() {
    return new SecurityException("Device authorisation is invalid.");
  }
}
