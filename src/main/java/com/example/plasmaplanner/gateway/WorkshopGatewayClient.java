/*
 * Sends signed JSON POST requests to one workshop host and returns the parsed JSON object,
 * choosing between a direct local HTTPS client and a per-request remote proxy tunnel. request
 * freezes the payload, sets one overall deadline and lets whenAvailable repeat requestOnce while
 * the server answers busy. Each attempt checks the path and grant, signs headers, opens a route
 * through open, checks the status, and reads the body through ResponseStream and a byte-bounded
 * reader while scheduled tasks enforce idle and total limits. Mutations on /v1/workshop that fail
 * after they might have reached the server surface as OutcomeUnknown. The deadline scheduler and
 * the route hints are static, so every client instance shares them.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.net.ssl.SSLHandshakeException;

public final class WorkshopGatewayClient {
    /**
     * Reported to the connected callback after each successful request, and used to tell
     * REMOTE_HINTS which route worked: LOCAL for the direct client, REMOTE for a send through a
     * RemoteGatewayProxy.
     */
    public enum ConnectionMode { LOCAL, REMOTE }

    /** The request may have been applied by the server; its result is unknown. */
    public static final class OutcomeUnknown extends IOException {
        /**
         * Taken from the "requestId" member of a /v1/workshop payload, so a caller can ask for
         * that change's receipt before sending it again.
         */
        private final String requestId;
        OutcomeUnknown(String requestId, Throwable cause) {
            super("The server may have saved this change. Reconnect to check its result before trying again.", cause);
            this.requestId = requestId;
        }
        public String requestId() { return requestId; }
    }
    /** Bounded HTTP failure with the printable status and stable gateway code only. */
    public static final class HttpFailure extends IOException {
        private final int statusCode;
        private final String code;
        /**
         * Already clamped to 1..5 by checkResponseStatus; whenAvailable reads it directly because
         * it has no accessor.
         */
        private final int retryAfterSeconds;
        /**
         * Used for any failing status with no gateway code; the empty code means whenAvailable
         * never retries it.
         */
        public HttpFailure(int statusCode) {
            this(statusCode, "", 5);
        }
        HttpFailure(int statusCode, String code, int retryAfterSeconds) {
            // Only a 503 carrying the workshop_busy code gets the busy message; every other status
            // gets the generic text with its number.
            super(statusCode == 503 && code.equals("workshop_busy")
                    ? "The workshop server is busy. Try again in a moment."
                    : "The workshop server could not complete this request (HTTP " + statusCode + ").");
            this.statusCode = statusCode;
            this.code = code;
            this.retryAfterSeconds = retryAfterSeconds;
        }
        public int statusCode() { return statusCode; }
        public String code() { return code; }
    }
    /**
     * requestOnce calls snapshot() from the parent interface and takes grant, envelope and proof
     * from that one snapshot, so all headers of a request agree; recordConnection calls grant() on
     * the live identity to compare.
     */
    public interface Identity extends RemoteTunnelProtocol.Identity {
        @Override
        DeviceGrant grant() throws IOException;
        @Override
        String envelope() throws IOException;
        @Override
        String sign(String proofMessage) throws IOException;
    }
    /**
     * headers bounds the wait for response headers, idle the longest gap between body reads, total
     * the whole body read, and maximumBytes the body size.
     */
    record ResponsePolicy(Duration headers, Duration idle, Duration total, int maximumBytes) {
        ResponsePolicy(Duration headers, Duration idle, int maximumBytes) {
            // The shorter form derives total from idle, e.g. an idle of 30s gives a total of 120s.
            this(headers, idle, idle.multipliedBy(4), maximumBytes);
        }
        ResponsePolicy(Duration headers, Duration idle, Duration total, int maximumBytes) {
            // Null, zero and negative durations and byte limits below 1 are rejected so every
            // timer and cap has a real bound.
            if (headers == null || headers.isNegative() || headers.isZero()
                    || idle == null || idle.isNegative() || idle.isZero()
                    || total == null || total.isNegative() || total.isZero()
                    || maximumBytes < 1) throw new IllegalArgumentException(
                            "Workshop response limits must be positive.");
            this.headers = headers;
            this.idle = idle;
            this.total = total;
            this.maximumBytes = maximumBytes;
        }
    }
    /**
     * Defaults: 30s for headers, 30s idle, 120s total and at most 64 MiB of body.
     */
    private static final ResponsePolicy DIRECT_POLICY = new ResponsePolicy(
            Duration.ofSeconds(30), Duration.ofSeconds(30), Duration.ofSeconds(120), 64 * 1024 * 1024);

    private final Identity identity;
    private final WorkshopHostConnection host;
    private final HttpClient http;
    private final GatewayHttpClients.Entry clients;
    private final Consumer<ConnectionMode> connected;
    /**
     * Base policy from which responsePolicy derives the tighter per-path limits.
     */
    private final ResponsePolicy directPolicy;

    /**
     * Replies from these paths are checked field by field in validateDirectResponse, and a 403 on
     * them reads the error body instead of failing straight away.
     */
    private static final Set<String> DIRECT_PATHS = Set.of(
            "/v1/workshop", "/v1/workshop/receipt",
            "/v1/workshop/files/start", "/v1/workshop/files/chunk",
            "/v1/workshop/files/finish", "/v1/workshop/files/discard",
            "/v1/workshop/files/read");

    /**
     * Shared by every client instance; it is told the route of each success and of each fall back
     * to local, and open asks it whether to try remote first.
     */
    private static final RemoteRouteHints REMOTE_HINTS = new RemoteRouteHints();
    /**
     * One daemon thread runs every idle and total deadline task for all instances, and being a
     * daemon it does not hold the JVM open.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
            new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "workshop-response-deadline");
                thread.setDaemon(true);
                return thread;
            });
    static {
        // Cancelled idle observers leave the queue at once instead of waiting out their delay, so
        // frequent rescheduling does not grow the queue.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    public WorkshopGatewayClient(
            Identity identity, WorkshopHostConnection host) throws Exception {
        // Callers that do not care about the route get a callback that does nothing.
        this(identity, host, mode -> { });
    }

    public WorkshopGatewayClient(
            Identity identity, WorkshopHostConnection host,
            Consumer<ConnectionMode> connected) throws Exception {
        this(identity, host, connected, DIRECT_POLICY);
    }

    WorkshopGatewayClient(
            Identity identity, WorkshopHostConnection host,
            Consumer<ConnectionMode> connected, ResponsePolicy directPolicy) throws Exception {
        this.identity = identity;
        this.host = host;
        this.connected = connected;
        this.directPolicy = Objects.requireNonNull(directPolicy);
        // Clients pinned to the host's certificate fingerprint.
        this.clients = GatewayHttpClients.pinned(host.fingerprint());
        // The local client of the pinned pair; remote sends go through clients.remote instead.
        this.http = clients.local;
    }
    /**
     * Keeps the response together with its route and, for a remote send, the proxy carrying it;
     * closing it ends the tunnel, and requestOnce closes it only after the body has been read.
     */
    private static final class Exchange implements AutoCloseable {
        private final HttpResponse<InputStream> response;
        private final ConnectionMode mode;
        private final RemoteGatewayProxy proxy;
        Exchange(HttpResponse<InputStream> response, ConnectionMode mode, RemoteGatewayProxy proxy) {
            this.response = response; this.mode = mode; this.proxy = proxy;
        }
        @Override public void close() { if (proxy != null) proxy.close(); }
    }
    /**
     * beforeTunnel is true when the proxy never came up; open then tries the local route, and
     * definitelyUnsubmitted counts the request as never sent.
     */
    private static final class RemoteFailure extends IOException {
        final boolean beforeTunnel;
        RemoteFailure(IOException error, boolean beforeTunnel) {
            super(error.getMessage(), error);
            this.beforeTunnel = beforeTunnel;
        }
    }
    /**
     * Marks a request known not to have left this process: its deadline passed before sending, or
     * the local connection failed with no remote endpoint to try.
     */
    private static final class NotSubmitted extends IOException {
        NotSubmitted(Throwable cause) {
            super("The workshop server could not be reached. Connect before continuing.", cause);
        }
    }
    /**
     * Serves as both the body subscriber and the InputStream handed back as the body; getBody
     * completes at once, so send returns after the headers and bytes are pulled lazily by read.
     * Demand is one list at a time, requested only after the previous list has been used up.
     */
    private static final class ResponseStream extends InputStream
            implements HttpResponse.BodySubscriber<InputStream> {
        /**
         * Compared by identity; onNext never queues an empty list, so only onComplete and close
         * place this marker.
         */
        private static final List<ByteBuffer> END = List.of();
        /**
         * Two slots hold one delivered list plus the END marker from onComplete or close.
         */
        private final BlockingQueue<List<ByteBuffer>> buffers = new ArrayBlockingQueue<>(2);
        private volatile Flow.Subscription subscription;
        private volatile IOException failure;
        private volatile boolean closed;
        /**
         * pending, current, demandNext and ended are touched only by the reading thread, so they
         * are not volatile.
         */
        private Iterator<ByteBuffer> pending = List.<ByteBuffer>of().iterator();
        private ByteBuffer current;
        private boolean demandNext;
        private boolean ended;

        @Override public CompletionStage<InputStream> getBody() {
            return CompletableFuture.completedFuture(this);
        }
        @Override public synchronized void onSubscribe(Flow.Subscription next) {
            // A second subscription, or one arriving after close, is cancelled at once.
            if (subscription != null || closed) { next.cancel(); return; }
            subscription = next;
            next.request(1);
        }
        @Override public void onNext(List<ByteBuffer> next) {
            if (closed) return;
            // An empty list carries no bytes and the reader will not ask again, so more data is
            // requested here.
            if (next.isEmpty()) { subscription.request(1); return; }
            // A full queue means more lists came than were requested; that ends the stream with a
            // failure instead of blocking the HTTP client's thread.
            if (!buffers.offer(List.copyOf(next))) onError(
                    new IOException("The workshop response exceeded its bounded buffer."));
        }
        @Override public void onError(Throwable error) {
            // close pushes END, which wakes a reader blocked in take so it sees this failure.
            failure = new IOException("The workshop response was interrupted.", error);
            close();
        }
        @Override public void onComplete() { if (!closed) buffers.offer(END); }
        @Override public int read() throws IOException {
            if (!availableBuffer()) return -1;
            // Masking turns the signed byte into 0..255, e.g. byte -1 returns 255, leaving -1 free
            // to mean end of stream.
            return current.get() & 0xff;
        }
        @Override public int read(byte[] bytes, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, bytes.length);
            if (length == 0) return 0;
            if (!availableBuffer()) return -1;
            int count = Math.min(length, current.remaining());
            current.get(bytes, offset, count);
            return count;
        }
        /**
         * Each loop checks, in order: interruption, a recorded failure, close, clean end, bytes
         * left in current, the next buffer of the held list, and only then sends demand and blocks
         * for another list.
         */
        private boolean availableBuffer() throws IOException {
            while (true) {
                if (Thread.currentThread().isInterrupted()) throw interrupted(null);
                if (failure != null) throw failure;
                if (closed) throw new IOException("The workshop response was closed.");
                if (ended) return false;
                if (current != null && current.hasRemaining()) return true;
                if (pending.hasNext()) { current = pending.next(); continue; }
                // Demand goes out only once the previous list is fully consumed, which keeps at
                // most one list in flight and the two-slot queue from overflowing.
                if (demandNext) { demandNext = false; subscription.request(1); }
                List<ByteBuffer> next;
                try { next = buffers.take(); }
                catch (InterruptedException cancelled) {
                    // The interrupt flag is restored and the stream closed so the subscription is
                    // cancelled and requestOnce can tell the wait was cancelled.
                    Thread.currentThread().interrupt();
                    close();
                    throw interrupted(cancelled);
                }
                // END also arrives from close or onError, so those causes are reported before
                // treating it as a clean end of body.
                if (next == END) {
                    if (failure != null) throw failure;
                    if (closed) throw new IOException("The workshop response was closed.");
                    ended = true;
                    return false;
                }
                pending = next.iterator();
                demandNext = true;
            }
        }
        private static InterruptedIOException interrupted(Throwable cause) {
            InterruptedIOException error = new InterruptedIOException(
                    "The workshop response wait was cancelled.");
            if (cause != null) error.initCause(cause);
            return error;
        }
        @Override public void close() {
            // Also called by the deadline task on the DEADLINES thread, which makes a blocked read
            // throw.
            closed = true;
            Flow.Subscription active = subscription;
            if (active != null) active.cancel();
            // Clearing first frees room so END can be queued and any blocked take returns.
            buffers.clear();
            buffers.offer(END);
        }
    }
    /**
     * True only if the later grant is still current and matches the earlier one on business,
     * device, installation, public key, policy version and permissions; the token is not among the
     * compared fields.
     */
    private static boolean sameAccess(DeviceGrant before, DeviceGrant after) {
        return after.isCurrent(Instant.now())
                && before.businessId().equals(after.businessId())
                && before.deviceId().equals(after.deviceId())
                && before.installationId().equals(after.installationId())
                && before.subjectPublicKey().equals(after.subjectPublicKey())
                && before.policyVersion() == after.policyVersion()
                && before.permissions().equals(after.permissions());
    }

    @FunctionalInterface interface Attempt { JsonObject run() throws IOException, InterruptedException; }
    @FunctionalInterface interface Pause { void waitSeconds(int seconds) throws InterruptedException; }

    /**
     * Repeats only an HttpFailure with status 503 and code workshop_busy, at most 6 more times (7
     * attempts), pausing its Retry-After seconds held to 1..5; every other exception, and the
     * seventh busy reply, is thrown.
     */
    static JsonObject whenAvailable(Attempt attempt, Pause pause) throws IOException, InterruptedException {
        int retries = 0;
        while (true) {
            try { return attempt.run(); }
            catch (HttpFailure busy) {
                if (busy.statusCode() != 503 || !busy.code().equals("workshop_busy") || retries >= 6)
                    throw busy;
                pause.waitSeconds(Math.max(1, Math.min(5, busy.retryAfterSeconds)));
                retries++;
            }
        }
    }

    public JsonObject request(String path, JsonObject payload)
            throws IOException, InterruptedException {
        // Snapshot once so every request in a bounded busy retry signs the same logical body.
        JsonObject frozen = payload == null ? null : payload.deepCopy();
        // The overall deadline spans header wait, total body time and 30s spare; with the defaults
        // that is 30 + 120 + 30 = 180s, and for /v1/capabilities 30 + 10 + 30 = 70s.
        ResponsePolicy policy = responsePolicy(path);
        long deadline = System.nanoTime()
                + policy.headers().plus(policy.total()).plusSeconds(30).toNanos();
        return whenAvailable(() -> requestOnce(path, frozen, deadline),
                seconds -> {
                    long remaining = deadline - System.nanoTime();
                    if (remaining > 0) {
                        TimeUnit.NANOSECONDS.sleep(Math.min(remaining,
                                TimeUnit.SECONDS.toNanos(seconds)));
                    }
                });
    }

    /**
     * Keeps the header limit and lowers the others per path: /v1/capabilities to at most 10s idle,
     * 10s total and 64 KiB; file and backup paths to at most 30s idle, 60s total and 8 MiB. A base
     * policy already stricter is kept.
     */
    private ResponsePolicy responsePolicy(String path) {
        if (path.equals("/v1/capabilities")) {
            return new ResponsePolicy(directPolicy.headers(),
                    shorter(directPolicy.idle(), Duration.ofSeconds(10)),
                    shorter(directPolicy.total(), Duration.ofSeconds(10)),
                    Math.min(directPolicy.maximumBytes(), 64 * 1024));
        }
        // Workshop file and backup transfers get shorter time limits and a smaller byte limit.
        if (path.startsWith("/v1/workshop/files/")
                || path.startsWith("/v1/backups/")) {
            return new ResponsePolicy(directPolicy.headers(),
                    shorter(directPolicy.idle(), Duration.ofSeconds(30)),
                    shorter(directPolicy.total(), Duration.ofSeconds(60)),
                    Math.min(directPolicy.maximumBytes(), 8 * 1024 * 1024));
        }
        return directPolicy;
    }
    private static Duration shorter(Duration first, Duration second) {
        // On a tie the second value is returned; both are equal then.
        return first.compareTo(second) < 0 ? first : second;
    }
    private JsonObject requestOnce(String path, JsonObject payload, long requestDeadline)
            throws IOException, InterruptedException {
        // Only the direct paths and five capability and backup paths are allowed; any other path
        // throws before any network use, and whenAvailable does not retry that exception.
        if (!DIRECT_PATHS.contains(path) && !Set.of(
                "/v1/capabilities",
                "/v1/backups/create", "/v1/backups/status",
                "/v1/backups/chunk", "/v1/backups/discard").contains(path))
            throw new IllegalArgumentException("Unknown online workshop action.");
        // An expired deadline here means nothing was sent, so NotSubmitted keeps a mutation from
        // being reported as OutcomeUnknown.
        long remaining = requestDeadline - System.nanoTime();
        if (remaining <= 0) throw new NotSubmitted(new HttpTimeoutException(
                "The workshop request reached its time limit before submission."));
        ResponsePolicy policy = responsePolicy(path);
        String method = "POST";
        if (payload == null) throw new IllegalArgumentException(
                "A workshop request body is required.");
        RemoteTunnelProtocol.Identity requestIdentity = identity.snapshot();
        DeviceGrant grant = requestIdentity.grant();
        // Thrown before the try block, so a foreign or expired grant is never wrapped as
        // OutcomeUnknown.
        if (!grant.businessId().equals(host.businessId()) || !grant.isCurrent(Instant.now())) {
            throw new SecurityException(
                    "The workshop connection does not belong to this device's current business.");
        }
        byte[] bytes = payload == null ? new byte[0]
                : payload.toString().getBytes(StandardCharsets.UTF_8);
        // Bodies above 48 MiB are refused before signing or sending.
        if (bytes.length > 48 * 1024 * 1024) {
            throw new IOException("This request exceeds the workshop server's size limit.");
        }
        boolean direct = DIRECT_PATHS.contains(path);
        // A requestId on /v1/workshop marks the call as a mutation: it changes 403 handling,
        // requires committed true in the reply, and turns uncertain failures into OutcomeUnknown.
        String requestId = path.equals("/v1/workshop") && payload.has("requestId")
                ? payload.get("requestId").getAsString() : null;
        byte[] random = new byte[24];
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
        new SecureRandom().nextBytes(random);
        String nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        long now = Instant.now().getEpochSecond();
        // The header timeout is the shorter of the policy's header limit and the time left, but at
        // least 1ns, because HttpRequest rejects a zero or negative timeout.
        HttpRequest.Builder builder = HttpRequest.newBuilder(host.endpoint().resolve(path))
                .timeout(Duration.ofNanos(Math.max(1, Math.min(
                        policy.headers().toNanos(),
                        requestDeadline - System.nanoTime()))))
                .header("Accept", "application/json")
                .header("X-Workshop-Grant", requestIdentity.envelope())
                .header("X-Workshop-Time", Long.toString(now))
                .header("X-Workshop-Nonce", nonce)
                .header("X-Workshop-Proof", requestIdentity.sign(DeviceGrant.proofMessage(
                        method, path, bytes, grant.token(), now, nonce)));
        builder.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
        // Set once the status check passes; a SecurityException after that comes from a reply the
        // server already accepted.
        boolean acceptedResponse = false;
        try {
            try (Exchange exchange = open(builder.build())) {
                HttpResponse<InputStream> response = exchange.response;
                AtomicReference<ScheduledFuture<?>> deadline = new AtomicReference<>();
                AtomicBoolean expired = new AtomicBoolean();
                InputStream responseBody = response.body();
                // Closing the body makes a blocked read throw; the flag lets the reply be rejected
                // even if parsing finished as the timer fired.
                Runnable expire = () -> { expired.set(true); try { responseBody.close(); } catch (IOException ignored) { } };
                // The total timer fires at the policy total or the overall deadline, whichever is
                // sooner, and never with a negative delay.
                ScheduledFuture<?> totalDeadline = DEADLINES.schedule(expire,
                        Math.max(0, Math.min(policy.total().toNanos(),
                                requestDeadline - System.nanoTime())),
                        TimeUnit.NANOSECONDS);
                // A one-slot array lets the lambda update the time; progress runs only on the
                // reading thread, and 0 means no observer has been scheduled yet.
                long[] lastProgress = new long[1];
                // Rescheduling happens at most every min(10s, idle/2): with a 30s idle that is
                // 10s, with a 10s idle 5s.
                Runnable progress = () -> {
                    long tick = System.nanoTime();
                    // Progress detection does not need scheduler churn for every
                    // byte; waking at least twice per idle interval preserves the
                    // stall bound.
                    if (lastProgress[0] != 0L && tick - lastProgress[0]
                            < Math.min(TimeUnit.SECONDS.toNanos(10),
                            policy.idle().toNanos() / 2)) return;
                    lastProgress[0] = tick;
                    // Cancel the superseded observer before publishing its replacement, so
                    // an arbitrarily long response cannot accumulate many idle tasks.
                    ScheduledFuture<?> earlier = deadline.get();
                    if (earlier != null) earlier.cancel(false);
                    deadline.set(DEADLINES.schedule(
                            expire, policy.idle().toNanos(), TimeUnit.NANOSECONDS));
                };
                // Arms the first idle observer before the status body or the reply is read.
                progress.run();
                try (InputStream input = responseBody) {
                    // A missing Retry-After header is read as 5 seconds.
                    checkResponseStatus(response.statusCode(), input,
                            response.headers().firstValue("Retry-After").orElse("5"), direct,
                            requestId != null);
                    acceptedResponse = true;
                    JsonObject result = readResponse(
                            input, policy.maximumBytes(), progress);
                    if (expired.get()) throw new IOException(
                            "The workshop server stopped sending its response in time.");
                    // Runs only after the full body was read in time, so a partial or late reply
                    // is never checked as complete.
                    if (direct) validateDirectResponse(path, result, requestId != null);
                    // Runs last, so the route hint and callback reflect only replies that passed
                    // every check.
                    recordConnection(grant, exchange.mode);
                    return result;
                } finally {
                    // Both timers are cancelled on success and failure alike, so no task of a
                    // finished request is left in the shared scheduler.
                    ScheduledFuture<?> previous = deadline.get();
                    if (previous != null) previous.cancel(false);
                    totalDeadline.cancel(false);
                }
            }
        } catch (InterruptedException interrupted) {
            // A cancelled mutation carries OutcomeUnknown as a suppressed exception so the caller
            // still learns its requestId.
            if (requestId != null) interrupted.addSuppressed(new OutcomeUnknown(requestId, null));
            throw interrupted;
        } catch (IOException failure) {
            // An IOException thrown while the thread is interrupted is reported as cancellation,
            // and the interrupt flag stays set.
            if (Thread.currentThread().isInterrupted()) {
                InterruptedException cancelled = new InterruptedException(
                        "The workshop response wait was cancelled.");
                cancelled.initCause(failure);
                if (requestId != null) cancelled.addSuppressed(
                        new OutcomeUnknown(requestId, failure));
                throw cancelled;
            }
            // For a mutation, any failure that may have reached the server becomes OutcomeUnknown;
            // other requests rethrow the failure unchanged.
            if (requestId != null && !definitelyUnsubmitted(failure)) {
                throw new OutcomeUnknown(requestId, failure);
            }
            throw failure;
        } catch (SecurityException denied) {
            // Only a denial after the response was accepted, such as recordConnection's access
            // check, makes a mutation's outcome unknown; earlier denials pass through.
            if (requestId != null && acceptedResponse)
                throw new OutcomeUnknown(requestId, denied);
            throw denied;
        }
    }

    /**
     * True for NotSubmitted, a RemoteFailure before the tunnel, or an HttpFailure with a 4xx
     * status or busy 503 whose code is not workshop_outcome_unknown. E.g. 409 with no code is
     * true, 500 is false, and a mutation's 403 rewritten to workshop_outcome_unknown is false.
     */
    private static boolean definitelyUnsubmitted(IOException failure) {
        return failure instanceof NotSubmitted
                || failure instanceof RemoteFailure remote && remote.beforeTunnel
                || failure instanceof HttpFailure http && (!http.code().equals("workshop_outcome_unknown")
                && ((http.statusCode() >= 400 && http.statusCode() < 500)
                || (http.statusCode() == 503 && http.code().equals("workshop_busy"))));
    }

    private static void validateDirectResponse(String path, JsonObject result, boolean mutation)
            throws IOException {
        boolean valid;
        // A mutation reply must hold exactly result and committed with committed a JSON true; a
        // read must hold only result.
        if (path.equals("/v1/workshop")) {
            valid = mutation
                    ? result.keySet().equals(Set.of("result", "committed"))
                        && result.get("committed").isJsonPrimitive()
                        && result.getAsJsonPrimitive("committed").isBoolean()
                        && result.get("committed").getAsBoolean()
                    : result.keySet().equals(Set.of("result"));
        } else if (path.equals("/v1/workshop/receipt")) {
            // A known receipt carries known and result; an unknown one carries only known.
            valid = result.has("known") && result.get("known").isJsonPrimitive()
                    && result.getAsJsonPrimitive("known").isBoolean()
                    && (result.get("known").getAsBoolean()
                        ? result.keySet().equals(Set.of("known", "result"))
                        : result.keySet().equals(Set.of("known")));
        } else {
            valid = switch (path) {
                // Key sets must match exactly, so a missing or extra member fails before the
                // helpers run, and the helpers may call get without a null check.
                case "/v1/workshop/files/start" -> result.keySet().equals(Set.of(
                            "uploadId", "offset", "ready"))
                        && validUploadId(result)
                        && nonnegativeInteger(result, "offset")
                        && booleanFlag(result, "ready");
                case "/v1/workshop/files/chunk" -> result.keySet().equals(Set.of("offset"))
                        && nonnegativeInteger(result, "offset");
                case "/v1/workshop/files/finish" -> result.keySet().equals(Set.of(
                            "uploadId", "ready"))
                        && validUploadId(result)
                        && trueFlag(result, "ready");
                case "/v1/workshop/files/discard" -> result.keySet().equals(Set.of(
                            "discarded"))
                        && trueFlag(result, "discarded");
                // Only the three numeric members are type-checked; data, sha256, filename and
                // mediaType are only required to be present.
                case "/v1/workshop/files/read" -> result.keySet().equals(Set.of(
                            "data", "offset", "next", "byteSize",
                            "sha256", "filename", "mediaType"))
                        && nonnegativeInteger(result, "offset")
                        && nonnegativeInteger(result, "next")
                        && nonnegativeInteger(result, "byteSize");
                default -> false;
            };
        }
        // Any mismatch throws an IOException, which requestOnce turns into OutcomeUnknown for a
        // mutation.
        if (!valid) throw new IOException(
                "The workshop server returned an incomplete result. Reconnect before continuing.");
    }

    private static boolean validUploadId(JsonObject result) {
        // Accepts only lowercase hex in 8-4-4-4-12 groups; uppercase letters fail.
        return result.get("uploadId").isJsonPrimitive()
                && result.getAsJsonPrimitive("uploadId").isString()
                && result.get("uploadId").getAsString().matches(
                        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-"
                                + "[a-f0-9]{4}-[a-f0-9]{12}");
    }

    private static boolean trueFlag(JsonObject result, String field) {
        return result.get(field).isJsonPrimitive()
                && result.getAsJsonPrimitive(field).isBoolean()
                && result.get(field).getAsBoolean();
    }

    private static boolean booleanFlag(JsonObject result, String field) {
        return result.get(field).isJsonPrimitive()
                && result.getAsJsonPrimitive(field).isBoolean();
    }

    /**
     * longValueExact throws for a nonzero fraction or a value beyond long, so 3.5 and 1e30 give
     * false while 3.0 gives true.
     */
    private static boolean nonnegativeInteger(JsonObject result, String field) {
        try {
            return result.get(field).isJsonPrimitive()
                    && result.getAsJsonPrimitive(field).isNumber()
                    && result.get(field).getAsBigDecimal().longValueExact() >= 0L;
        } catch (ArithmeticException invalid) {
            return false;
        }
    }
    private void recordConnection(DeviceGrant grant, ConnectionMode mode) throws IOException {
        // Reads the live grant instead of the request's snapshot, so a permission change during
        // the transfer rejects the reply.
        if (!sameAccess(grant, identity.grant())) throw new SecurityException(
                "Device permissions changed while receiving workshop data. Refresh before continuing.");
        if (mode == ConnectionMode.REMOTE) REMOTE_HINTS.remote(host);
        else REMOTE_HINTS.local(host);
        // The callback runs on the calling thread after the route hint is stored.
        connected.accept(mode);
    }
    /**
     * With a remote endpoint and a remote hint, the tunnel is tried first; if it never came up,
     * the local route is tried, and if that cannot connect either, the remote failure is thrown. A
     * remote failure after the tunnel is up is not retried locally.
     */
    private Exchange open(HttpRequest request) throws IOException, InterruptedException {
        if (host.remoteEndpoint() != null && REMOTE_HINTS.preferRemote(host)) {
            try { return remote(request); }
            catch (RemoteFailure failure) {
                if (!failure.beforeTunnel) throw failure;
                // The tunnel never came up; fall back to the local route.
                REMOTE_HINTS.local(host);
                try { return local(request); }
                catch (HttpConnectTimeoutException | ConnectException | SSLHandshakeException ignored) {
                    throw failure;
                }
            }
        }
        // Only connect timeouts, refused connections and handshake failures count as the request
        // not reaching the host; they move on to the remote route when one is configured, else
        // NotSubmitted.
        REMOTE_HINTS.local(host);
        try { return local(request); }
        catch (HttpConnectTimeoutException | ConnectException | SSLHandshakeException failure) {
            if (host.remoteEndpoint() != null) return remote(request);
            throw new NotSubmitted(failure);
        }
    }
    private Exchange local(HttpRequest request) throws IOException, InterruptedException {
        try {
            return new Exchange(http.send(request, ignored -> new ResponseStream()), ConnectionMode.LOCAL, null);
        } catch (HttpConnectTimeoutException failure) {
            throw failure;
        } catch (HttpTimeoutException failure) {
            throw new IOException("The workshop server did not respond in time.", failure);
        }
    }
    private Exchange remote(HttpRequest request) throws IOException, InterruptedException {
        // Each remote send gets its own proxy; on success the Exchange owns it until the body is
        // read.
        RemoteGatewayProxy proxy = new RemoteGatewayProxy(host, identity);
        HttpRequest routed = null;
        try {
            // The routed request is released in finally whether or not the send succeeded.
            routed = clients.route(request, proxy.address());
            return new Exchange(clients.remote.send(routed, ignored -> new ResponseStream()),
                    ConnectionMode.REMOTE, proxy);
        } catch (Exception failure) {
            // The proxy's failure and whether its tunnel was up are read before close, which could
            // change them.
            IOException detail = proxy.failure();
            boolean beforeTunnel = !proxy.established();
            proxy.close();
            if (failure instanceof InterruptedException interrupted) throw interrupted;
            // Security failures are passed on unchanged, never wrapped as connectivity failures.
            if (failure instanceof SecurityException denied) throw denied;
            throw new RemoteFailure(new IOException(
                    "The workshop server is unavailable remotely. Connect before continuing.",
                    detail != null ? detail : failure), beforeTunnel);
        } finally {
            if (routed != null) clients.release(routed);
        }
    }
    /**
     * Package entry point that treats the reply as a non-direct, non-mutation request.
     */
    static void checkResponseStatus(int statusCode, InputStream body, String retryAfter)
            throws IOException {
        checkResponseStatus(statusCode, body, retryAfter, false, false);
    }
    private static void checkResponseStatus(
            int statusCode, InputStream body, String retryAfter,
            boolean direct, boolean mutation) throws IOException {
        // A 200, or a 403 on a non-direct path, is settled without reading the body.
        if (statusCode == 200 || (statusCode == 403 && !direct)) {
            checkResponseStatus(statusCode);
            return;
        }
        String code = "";
        try {
            // Reads at most 16 KiB of error body and keeps only codes from the fixed list;
            // unreadable bodies and unknown codes leave the code empty.
            JsonObject error = readResponse(body, 16 * 1024);
            if (error.has("code") && error.get("code").isJsonPrimitive()) {
                String value = error.get("code").getAsString();
                if (Set.of("workshop_busy", "workshop_data_unavailable",
                        "workshop_request_failed", "workshop_outcome_unknown",
                        "device_access_denied").contains(value)) code = value;
            }
        } catch (IOException | RuntimeException ignored) { }
        if (statusCode == 403 && !code.equals("workshop_outcome_unknown")) {
            // A 403 on a read, or one marked device_access_denied, becomes a SecurityException;
            // any other 403 on a mutation is treated as an unknown outcome.
            if (!mutation || code.equals("device_access_denied")) {
                checkResponseStatus(statusCode);
                return;
            }
            code = "workshop_outcome_unknown";
        }
        int seconds = 5;
        try {
            // Retry-After is held to 1..5 seconds, e.g. "120" gives 5 and "0" gives 1; non-numeric
            // values such as an HTTP date keep 5.
            seconds = Math.max(1, Math.min(5, Integer.parseInt(retryAfter)));
        } catch (NumberFormatException ignored) { }
        throw new HttpFailure(statusCode, code, seconds);
    }
    static void checkResponseStatus(int statusCode) throws IOException {
        if (statusCode == 403) throw new SecurityException(
                "This PC's workshop access needs to be refreshed. Connect and sign in again.");
        // Any status other than 200 and 403 becomes an HttpFailure with no code and a 5-second
        // wait.
        if (statusCode != 200) throw new HttpFailure(statusCode);
    }
    static JsonObject readResponse(InputStream input, int maximumBytes) throws IOException {
        return readResponse(input, maximumBytes, () -> { });
    }
    /**
     * Counts bytes through a wrapping stream and asks the source for at most one byte past the
     * limit, so a body of maximumBytes + 1 fails after one extra byte: with 16384, remaining
     * reaches -1 and the read throws. A limit of 0 rejects any byte, and every successful read
     * runs progress.
     */
    static JsonObject readResponse(InputStream input, int maximumBytes, Runnable progress)
            throws IOException {
        if (maximumBytes < 0) throw new IllegalArgumentException(
                "Response limit must not be negative.");
        FilterInputStream bounded = new FilterInputStream(input) {
            private long remaining = maximumBytes;
            @Override public int read() throws IOException {
                int value = in.read();
                if (value >= 0) { progress.run(); if (--remaining < 0) throw oversized(); }
                return value;
            }
            @Override public int read(byte[] data, int offset, int length) throws IOException {
                int count = in.read(data, offset,
                        (int) Math.min(length, remaining + 1));
                if (count > 0) {
                    progress.run();
                    remaining -= count;
                    if (remaining < 0) throw oversized();
                }
                return count;
            }
            private IOException oversized() {
                return new IOException("The workshop response is too large.");
            }
        };
        try {
            // getAsJsonObject throws IllegalStateException for a top-level array or primitive,
            // which is reported as unreadable.
            return JsonParser.parseReader(new InputStreamReader(bounded, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException malformed) {
            // Gson wraps reader failures, so the cause is rethrown to keep size, close and
            // interrupt errors as their own IOException types for requestOnce.
            if (malformed.getCause() instanceof IOException readFailure) throw readFailure;
            throw new IOException("The workshop server returned an unreadable response. Reconnect before continuing.", malformed);
        }
    }
}
