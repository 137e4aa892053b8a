/*
 * Keeps the host's Ed25519 signing identity and its authority-issued grant and device registry in
 * one JSON state object, which is persisted to the secret store. It talks to the account authority
 * over signed HTTP POSTs. The constructor loads or creates that state. register and refresh build
 * signed bodies, post them, and pass the responses to accept, which verifies them through
 * loadGrants before swapping in the new state and saving it. Reads and writes of state happen
 * under the instance lock, either in synchronized methods or in private helpers they call.
 * tunnelIdentity exposes the same per-call checks to the gateway client.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.gateway.RemoteTunnelProtocol;
import com.example.plasmaplanner.gateway.WorkshopGatewayClient;
import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.security.DeviceRegistry;
import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host account state kept in the secret store: the host's Ed25519 identity and the
 * grant and device registry issued by the account authority.
 */
final class HostAuthority {
  static final URI PRODUCTION = URI.create("https://api.account-service.example");
  private static final String PREFIX = "/api/v1/auth/host-services/";
  /**
   * Default body-read deadline and also its upper bound; the constructor rejects any longer value.
   */
  private static final Duration BODY_TIMEOUT = Duration.ofSeconds(20);
  /**
   * One daemon timer thread, shared by all instances, runs the body-read deadlines that post
   * schedules; a pending deadline never keeps the JVM alive.
   */
  private static final ScheduledThreadPoolExecutor BODY_DEADLINES = new ScheduledThreadPoolExecutor(1,
      runnable -> {
        Thread thread = new Thread(runnable, "host-account-response-deadline");
        thread.setDaemon(true);
        return thread;
      });

  private final HostDataDirectory data;
  private final SecretStore vault;
  private final URI authority;
  private final Duration bodyTimeout;
  /**
   * Redirects are never followed, so a 3xx reply reaches post as a non-200 status and becomes an
   * IOException.
   */
  private final HttpClient http = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(10))
      .followRedirects(HttpClient.Redirect.NEVER).build();
  /**
   * The persisted JSON holds authorityUrl and the key pair, and after a successful accept also
   * authorityKey, grant, registry, host, businessId and lastVerified; a revoked flag marks a
   * refused request. accept replaces it wholesale, while request changes it in place on refusal.
   */
  private JsonObject state;
  /**
   * Volatile so the parsed grant and registry, which loadGrants assigns together, are visible
   * across threads; null means there is no usable authorisation.
   */
  private volatile DeviceGrant grant;
  private volatile DeviceRegistry registry;

  static {
    // Cancelled deadlines leave the queue at once, since post cancels its deadline after almost
    // every normal read.
    BODY_DEADLINES.setRemoveOnCancelPolicy(true);
  }

  @SuppressWarnings("serial")
  static final class HostAlreadySelectedException extends IOException {
    HostAlreadySelectedException() {
      super("The account host changed or registration needs review. No host was replaced by this attempt. "
          + "Run setup again to check the current host before confirming a replacement.");
    }
  }

  /**
   * Uses the environment's configured authority and the default twenty-second body deadline.
   */
  HostAuthority(HostDataDirectory data, SecretStore vault) throws Exception {
    this(data, vault, HostEnvironment.authority());
  }

  HostAuthority(HostDataDirectory data, SecretStore vault, URI authority)
      throws Exception {
    this(data, vault, authority, BODY_TIMEOUT);
  }

  HostAuthority(HostDataDirectory data, SecretStore vault, URI authority, Duration bodyTimeout)
      throws Exception {
    // Accepts 1 ms to 20 s inclusive; for example 20 s passes, while 20.001 s and 0.5 ms are
    // rejected.
    if (bodyTimeout == null
        || bodyTimeout.compareTo(Duration.ofMillis(1)) < 0
        || bodyTimeout.compareTo(BODY_TIMEOUT) > 0) {
      throw new IllegalArgumentException("Account response deadline must be between one millisecond and twenty seconds.");
    }
    this.data = data;
    this.vault = vault;
    this.authority = authority;
    this.bodyTimeout = bodyTimeout;
    if (!authority.equals(HostEnvironment.authority())
        && (!"http".equals(authority.getScheme()) || !"127.0.0.1".equals(authority.getHost()))) {
      throw new SecurityException("Unsupported account authority.");
    }
    // Saved state is bound to the authority it was created for, and a mismatch aborts rather than
    // reusing its keys or grants with another authority.
    Optional<byte[]> saved = vault.read("host-authority");
    if (saved.isPresent()) {
      state = JsonParser.parseString(new String(
          saved.get(), StandardCharsets.UTF_8)).getAsJsonObject();
      if (!authority.toString().equals(state.get("authorityUrl").getAsString())) {
        throw new SecurityException("Account authority changed.");
      }
      // A revoked flag skips loading, so grant() keeps failing. A grant that fails verification
      // leaves the host constructed but unauthorised, so a later call can still renew it.
      if (state.has("grant") && !state.has("revoked")) {
        try {
          loadGrants(state);
        } catch (SecurityException expired) {
          grant = null;
          registry = null;
        }
      }
    } else {
      // On first run a fresh key pair is created and saved at once, so every later registration
      // sends the same public key. Keys are stored as unpadded URL-safe Base64, the form that sign
      // decodes.
      KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
      state = new JsonObject();
      state.addProperty("authorityUrl", authority.toString());
      state.addProperty("publicKey", encode(keys.getPublic().getEncoded()));
      state.addProperty("privateKey", encode(keys.getPrivate().getEncoded()));
      save();
    }
  }

  /**
   * Posts the credentials with a proof signed by the host key and installs the returned grant
   * through accept. The registered marker file is written only after accept succeeds, and the
   * caller's password array is zeroed on every path, failures included.
   */
  synchronized void register(String email, char[] password, String name,
      int expectedVersion) throws Exception {
    String installation = installation();
    long now = Instant.now().getEpochSecond();
    String nonce = nonce();
    JsonObject body = new JsonObject();
    body.addProperty("email", email);
    body.addProperty("password", new String(password));
    body.addProperty("name", name);
    body.addProperty("installationId", installation);
    body.addProperty("publicKey", state.get("publicKey").getAsString());
    body.addProperty("expectedHostVersion", expectedVersion);
    body.addProperty("issuedAt", now);
    body.addProperty("nonce", nonce);
    // The proof joins the fields with newlines under a fixed label. The email is trimmed and
    // lower-cased here, while the body carries it unchanged. Any change to field order or
    // formatting changes the signature.
    String message = "soldarix-host-register-v1\n" + email.strip().toLowerCase(Locale.ROOT)
        + "\n" + name + "\n" + installation + "\n" + state.get("publicKey").getAsString()
        + "\n" + expectedVersion + "\n" + now + "\n" + nonce;
    body.addProperty("proof", sign(message));
    try {
      accept(post(PREFIX + "register", body));
      Files.writeString(data.control().resolve("registered"), Instant.now().toString());
    } finally {
      body.remove("password");
      Arrays.fill(password, '\0');
    }
  }

  synchronized void refresh(String endpoint, String pin) throws Exception {
    refresh(endpoint, pin, false);
  }

  /**
   * Requires a registered, unrevoked host, then reports the endpoint, certificate pin, versions
   * and remote-access flag in a signed request and installs the renewed grant.
   */
  synchronized void refresh(String endpoint, String pin, boolean remoteAccess) throws Exception {
    if (!state.has("businessId") || state.has("revoked")) {
      throw new SecurityException("Register this host with the owner account before starting it.");
    }
    JsonObject payload = new JsonObject();
    payload.addProperty("endpoint", endpoint);
    payload.addProperty("certificateSha256", pin);
    payload.addProperty("hostVersion", HostVersion.VERSION);
    payload.addProperty("protocolVersion", HostVersion.PROTOCOL);
    payload.addProperty("remoteAccessEnabled", remoteAccess);
    accept(request("refresh", payload));
  }

  /**
   * Wraps any payload in a signed envelope. The proof covers the method, path, host and
   * installation ids, a SHA-256 hex digest of payload.toString(), the time and a nonce, and the
   * body embeds that same payload object.
   */
  synchronized JsonObject request(String action, JsonObject payload) throws Exception {
    String path = PREFIX + action;
    long now = Instant.now().getEpochSecond();
    String nonce = nonce();
    JsonObject body = new JsonObject();
    body.addProperty("hostId", hostId());
    body.addProperty("installationId", installation());
    body.addProperty("issuedAt", now);
    body.addProperty("nonce", nonce);
    body.add("payload", payload);
    String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(
        payload.toString().getBytes(StandardCharsets.UTF_8)));
    body.addProperty("proof", sign("soldarix-host-request-v1\nPOST\n" + path + "\n"
        + hostId() + "\n" + installation() + "\n" + hash + "\n" + now + "\n" + nonce));
    // post reports 401 or 403 as a SecurityException. That marks the host revoked, drops the grant
    // and registry, and saves the state before rethrowing. Recovery then needs register, because
    // refresh and the constructor both skip a revoked host.
    try {
      return post(path, body);
    } catch (SecurityException denied) {
      state.addProperty("revoked", true);
      grant = null;
      registry = null;
      save();
      throw denied;
    }
  }

  /**
   * Maps status codes to exceptions: 401 or 403 to SecurityException, 409 to
   * HostAlreadySelectedException, and any other non-200 to IOException. Only a 200 body is read,
   * and that read runs under its own deadline.
   */
  private JsonObject post(String path, JsonObject body) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(authority.resolve(path))
        .timeout(Duration.ofSeconds(20))
        .header("Content-Type", "application/json")
        .header("User-Agent", "SoldaRixHost/" + HostVersion.VERSION)
        .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
    HttpResponse<InputStream> response = http.send(request,
        HttpResponse.BodyHandlers.ofInputStream());
    // try-with-resources closes the stream on every path, including the error statuses.
    try (InputStream input = response.body()) {
      if (response.statusCode() == 401 || response.statusCode() == 403) {
        throw new SecurityException(
            "Host authorisation was refused. Review the owner account and host registration.");
      }
      if (response.statusCode() == 409) {
        throw new HostAlreadySelectedException();
      }
      if (response.statusCode() != 200) {
        throw new IOException("The account service is unavailable (HTTP "
            + response.statusCode() + ").");
      }
      // The deadline task closes the stream from the timer thread, which ends a blocked read. The
      // flag lets the reader tell that close apart from a genuine network error.
      AtomicBoolean expired = new AtomicBoolean();
      ScheduledFuture<?> deadline = BODY_DEADLINES.schedule(() -> {
        expired.set(true);
        try {
          input.close();
        } catch (IOException closed) {
          // Ignored; the expired flag already reports the timeout to the reader.
        }
      }, bodyTimeout.toMillis(), TimeUnit.MILLISECONDS);
      try {
        // Reads one byte past the limit to detect an oversize body without reading all of it:
        // 2,100,001 bytes read means too large, while 2,100,000 or fewer is accepted.
        byte[] bytes = input.readNBytes(2_100_001);
        // Checked before parsing because a close during the read can end it early with a short
        // buffer.
        if (expired.get()) {
          throw new IOException("The account service stopped responding in time.");
        }
        if (bytes.length > 2_100_000) {
          throw new IOException("Account response is too large.");
        }
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
      } catch (IOException unavailable) {
        if (expired.get()) {
          throw new IOException("The account service stopped responding in time.", unavailable);
        }
        throw unavailable;
      } finally {
        // Cancels without interrupting; if the deadline already fired, this has no effect.
        deadline.cancel(false);
      }
    }
  }

  /**
   * Builds the new state on a deep copy, so a verification failure leaves both state and the saved
   * copy untouched. The authority key is pinned on first use, and once stored, a response under a
   * different key is refused.
   */
  private void accept(JsonObject response) throws Exception {
    JsonObject next = state.deepCopy();
    JsonObject envelope = response.getAsJsonObject("grant");
    String authorityKey = envelope.get("publicKey").getAsString();
    if (next.has("authorityKey")
        && !next.get("authorityKey").getAsString().equals(authorityKey)) {
      throw new SecurityException("The account signing key changed. Contact support.");
    }
    next.addProperty("authorityKey", authorityKey);
    next.add("grant", envelope);
    next.add("registry", response.get("registry"));
    next.remove("revoked");
    if (response.has("host")) {
      next.add("host", response.get("host").deepCopy());
    } else {
      next.remove("host");
    }
    // These are restored if a SecurityException comes from loadGrants or from replaceWith; the
    // latter runs after loadGrants has already replaced both fields.
    DeviceRegistry previousRegistry = registry;
    DeviceGrant previousGrant = grant;
    try {
      loadGrants(next);
      if (previousRegistry != null) {
        previousRegistry.replaceWith(registry);
      }
    } catch (SecurityException invalid) {
      registry = previousRegistry;
      grant = previousGrant;
      throw invalid;
    }
    // businessId comes from the verified grant, and lastVerified records this check for the
    // clock-skew test.
    next.addProperty("businessId", grant.businessId());
    next.addProperty("lastVerified", Instant.now().getEpochSecond());
    state = next;
    save();
  }

  /**
   * Checks a candidate state in order: clock skew, then the grant under the stored authority key
   * (bound to any known business and to this installation), then a match with this host's id and
   * public key, then the host.serve permission, then the registry under the same key. The fields
   * are assigned only after every check passes.
   */
  private void loadGrants(JsonObject next) {
    Instant now = Instant.now();
    // Fails if the clock is more than 300 seconds behind the last verification. For example, with
    // lastVerified 1,000,000 a time of 999,600 gives 999,900, which is below it and throws, while
    // 999,700 passes.
    if (next.has("lastVerified")
        && now.getEpochSecond() + 300 < next.get("lastVerified").getAsLong()) {
      throw new SecurityException("Correct the host clock before starting it.");
    }
    String key = next.get("authorityKey").getAsString();
    DeviceGrant g = DeviceGrant.verify(next.get("grant").toString(), key,
        next.has("businessId") ? next.get("businessId").getAsString() : null, installation(),
        now);
    if (!g.deviceId().equals(hostId())
        || !g.subjectPublicKey().equals(next.get("publicKey").getAsString())) {
      throw new SecurityException("Wrong host identity.");
    }
    g.require("host.serve");
    DeviceRegistry r = DeviceRegistry.verify(next.get("registry").toString(), key,
        g.businessId(), now);
    r.require(g, now);
    grant = g;
    registry = r;
  }

  /**
   * Each call re-checks the revocation flag, expiry at the current time and the same 300-second
   * clock rule, so a grant that lapses while the host is running starts failing on its own.
   */
  synchronized DeviceGrant grant() {
    if (grant == null || state.has("revoked") || !grant.isCurrent(Instant.now())) {
      throw new SecurityException(
          "Host authorisation needs an internet connection to renew.");
    }
    if (state.has("lastVerified")
        && Instant.now().getEpochSecond() + 300 < state.get("lastVerified").getAsLong()) {
      throw new SecurityException("Correct the host clock.");
    }
    return grant;
  }

  synchronized DeviceRegistry registry() {
    // Called only for its checks, so the registry is returned only while the grant is usable.
    grant();
    return registry;
  }

  synchronized String authorityKey() {
    return state.get("authorityKey").getAsString();
  }

  synchronized String business() {
    if (!state.has("businessId")) {
      throw new SecurityException("Register the host first.");
    }
    return state.get("businessId").getAsString();
  }

  synchronized URI remoteEndpoint() {
    if (!state.has("host")) {
      return null;
    }
    JsonObject host = state.getAsJsonObject("host");
    if (!host.has("remoteAccess")) {
      return null;
    }
    JsonObject remote = host.getAsJsonObject("remoteAccess");
    if (!remote.has("enabled") || !remote.get("enabled").getAsBoolean()) {
      return null;
    }
    URI uri = RemoteTunnelProtocol
        .endpoint(URI.create(remote.get("endpoint").getAsString()));
    if (!uri.toString().equals(
        "wss://" + authority.getHost() + "/api/v1/remote-access/tunnel")) {
      throw new SecurityException(
          "The remote service does not belong to this host's account authority.");
    }
    return uri;
  }

  /**
   * Adapter for the gateway client. Every method re-runs grant(), so a revoked or expired grant
   * also stops envelope reads and signing.
   */
  WorkshopGatewayClient.Identity tunnelIdentity() {
    return new WorkshopGatewayClient.Identity() {
      @Override public DeviceGrant grant() {
        return HostAuthority.this.grant();
      }

      @Override public String envelope() {
        synchronized (HostAuthority.this) {
          grant();
          return state.get("grant").toString();
        }
      }

      // Captures the grant and its envelope under one lock so the two match. Signing still goes
      // through the live identity and keeps its per-call checks.
      @Override public RemoteTunnelProtocol.Identity snapshot() {
        synchronized (HostAuthority.this) {
          DeviceGrant current = grant();
          String envelope = state.get("grant").toString();
          WorkshopGatewayClient.Identity live = this;
          return new RemoteTunnelProtocol.Identity() {
            @Override public DeviceGrant grant() {
              return current;
            }

            @Override public String envelope() {
              return envelope;
            }

            @Override public String sign(String value) throws IOException {
              return live.sign(value);
            }
          };
        }
      }

      // SecurityException passes through unchanged, so callers still see authorisation failures;
      // other failures, such as key decoding, become IOException.
      @Override public String sign(String value) throws IOException {
        try {
          synchronized (HostAuthority.this) {
            grant();
            return HostAuthority.this.sign(value);
          }
        } catch (SecurityException denied) {
          throw denied;
        } catch (Exception failure) {
          throw new IOException("Host identity could not be used.", failure);
        }
      }
    };
  }

  /**
   * Both ids come from the data directory's host id with fixed prefixes; loadGrants compares the
   * grant's device id with hostId.
   */
  String installation() {
    return "managed:" + data.hostId();
  }

  String hostId() {
    return "host:" + data.hostId();
  }

  /**
   * Rebuilds the private key from its stored PKCS#8 bytes on each call and returns the signature
   * in the same unpadded URL-safe Base64.
   */
  private String sign(String message) throws Exception {
    PrivateKey key = KeyFactory.getInstance("Ed25519").generatePrivate(
        new PKCS8EncodedKeySpec(Base64.getUrlDecoder()
            .decode(state.get("privateKey").getAsString())));
    Signature signer = Signature.getInstance("Ed25519");
    signer.initSign(key);
    signer.update(message.getBytes(StandardCharsets.UTF_8));
    return encode(signer.sign());
  }

  /**
   * Writes the whole state each time, so callers update or replace state first and then save.
   */
  private void save() throws IOException {
    vault.write("host-authority", state.toString().getBytes(StandardCharsets.UTF_8));
  }

  /**
   * 32 random bytes, which encode to 43 characters.
   */
  private static String nonce() {
    byte[] n = new byte[32];
    new SecureRandom().nextBytes(n);
    return encode(n);
  }

  private static String encode(byte[] value) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
  }

}
