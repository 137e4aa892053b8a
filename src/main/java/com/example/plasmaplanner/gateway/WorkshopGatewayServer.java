/*
 * Runs the HTTPS gateway that turns authenticated device requests into calls on a DataHandler.
 * handle() takes each request through a fixed order: reject retired and unknown routes, check the
 * host grant and proof headers, inspect the grant, then take an admission permit. After that it
 * reads a bounded body, fully authenticates, takes a read or write lock and runs the handler. Host
 * and device access are checked again before the reply. Each exchange has a scheduled deadline
 * that closes it; a longer deadline replaces it once authentication succeeds. Failures become JSON
 * bodies with a code and message, sent with status 400, 403, 409, 413, 426, 500 or 503.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.notifications.JobUpdateStore;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class WorkshopGatewayServer implements AutoCloseable {
    private final HttpsServer server;
    private final Duration requestDeadline;
    private final Duration authenticatedDeadline;
    private final ExecutorService workers;
    /**
     * One daemon thread runs every exchange-closing deadline, so a pending deadline never keeps
     * the JVM alive.
     */
    private final ScheduledExecutorService deadlines = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "workshop-gateway-deadlines");
        thread.setDaemon(true);
        return thread;
    });
    /** Maximum number of data requests handled at the same time. */
    static final int DATA_CONCURRENCY = 4;
    /**
     * Fair permits, so waiting data requests are admitted in arrival order.
     */
    private final Semaphore dataRequest = new Semaphore(DATA_CONCURRENCY, true);
    /**
     * Capability probes draw from their own two permits, so a connection check is not starved
     * while all four data permits are held.
     */
    private final Semaphore connectionChecks = new Semaphore(2, true);
    // Read-only workshop operations share the read lock; all others take the
    // write lock so they run alone.
    private final ReentrantReadWriteLock operations = new ReentrantReadWriteLock(true);
    private final GatewayAuthentication authentication;
    private final Supplier<DeviceGrant> hostGrant;
    private final DataHandler data;
    private final BiConsumer<String, Throwable> report;
    /**
     * Shared stateless Gson adapter used by writeJson for every response.
     */
    private static final TypeAdapter<JsonElement> JSON = new Gson().getAdapter(JsonElement.class);
    /**
     * 48 * 1024 * 1024 = 50,331,648 bytes.
     */
    private static final int MAX_BODY = 48 * 1024 * 1024;

    /**
     * The handler's result is sent as the 200 body. For /v1/workshop, a boolean "committed" set to
     * true changes how a later access failure is reported.
     */
    @FunctionalInterface
    public interface DataHandler {
        /**
         * Receives the grant returned by authentication and the exact body bytes that were
         * authenticated.
         */
        JsonObject handle(DeviceGrant grant, String method, String path, byte[] body) throws Exception;
    }

    public WorkshopGatewayServer(InetSocketAddress address, SSLContext tls,
                                 GatewayAuthentication authentication,
                                 Supplier<DeviceGrant> hostGrant, DataHandler data) throws IOException {
        // The default logger records only the kind and the exception's class name, not its message
        // or stack trace.
        this(address, tls, authentication, hostGrant, data, (kind, error) ->
                System.getLogger(WorkshopGatewayServer.class.getName()).log(System.Logger.Level.WARNING,
                        kind + " (" + error.getClass().getSimpleName() + ")"));
    }

    public WorkshopGatewayServer(InetSocketAddress address, SSLContext tls,
                                 GatewayAuthentication authentication,
                                 Supplier<DeviceGrant> hostGrant, DataHandler data,
                                 BiConsumer<String, Throwable> logger) throws IOException {
        // Defaults are 60 seconds before authentication and 15 minutes after it.
        this(address, tls, authentication, hostGrant, data, logger,
                Duration.ofSeconds(60), Duration.ofMinutes(15));
    }

    WorkshopGatewayServer(InetSocketAddress address, SSLContext tls,
                          GatewayAuthentication authentication,
                          Supplier<DeviceGrant> hostGrant, DataHandler data,
                          BiConsumer<String, Throwable> logger,
                          Duration requestDeadline, Duration authenticatedDeadline) throws IOException {
        // Zero or negative deadlines are refused because they would schedule an exchange close at
        // once.
        if (requestDeadline.isNegative() || requestDeadline.isZero()
                || authenticatedDeadline.isNegative() || authenticatedDeadline.isZero()) {
            throw new IllegalArgumentException("Gateway deadlines must be positive.");
        }
        this.requestDeadline = requestDeadline;
        this.authenticatedDeadline = authenticatedDeadline;
        this.authentication = authentication; this.hostGrant = hostGrant; this.data = data;
        // Only the logger is null-checked here; the other collaborators are used as given.
        this.report = Objects.requireNonNull(logger);
        // A backlog of 32 pending TCP connections.
        server = HttpsServer.create(address, 32);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override public void configure(HttpsParameters parameters) {
                // Starts from the context's default parameters and narrows the protocol list to
                // TLS 1.3 and 1.2.
                SSLParameters defaults = tls.getDefaultSSLParameters();
                defaults.setProtocols(new String[]{"TLSv1.3", "TLSv1.2"});
                parameters.setSSLParameters(defaults);
            }
        });
        // Eight fixed workers and 32 queued exchanges. When the queue is full, the exchange runs
        // on a thread of its own instead of it being dropped or stalling the server's dispatcher.
        workers = new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(32), r -> {
                    // Daemon worker threads do not block JVM exit.
                    Thread thread = new Thread(r, "workshop-gateway");
                    thread.setDaemon(true);
                    return thread;
                }, (exchange, pool) -> {
                    // After shutdown, a rejected exchange is dropped instead of getting a thread.
                    if (!pool.isShutdown()) pool.getThreadFactory().newThread(exchange).start();
                });
        server.setExecutor(workers);
        // One root context sends every path to handle(), which does all routing itself.
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    /**
     * Reports the bound port, which differs from the requested one when the address asked for port
     * 0.
     */
    public int port() { return server.getAddress().getPort(); }

    /**
     * Any exception thrown after the try begins is turned into a JSON error reply. The finally
     * block always releases the permit, cancels the deadline and closes the exchange.
     */
    private void handle(HttpExchange exchange) throws IOException {
        // This first deadline bounds the unauthenticated phase, including slow headers or a slowly
        // sent body.
        ScheduledFuture<?> deadline = deadlines.schedule(
                exchange::close, requestDeadline.toMillis(), TimeUnit.MILLISECONDS);
        boolean admitted = false;
        boolean mutationCompleted = false;
        // Defaults to the data semaphore so finally has a target. It is released only when
        // admitted is true.
        Semaphore admission = dataRequest;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getRawPath(), method = exchange.getRequestMethod();
            // Retired offline-sync routes get 426 before any authentication or body read.
            if (Set.of("/v1/changes", "/v1/review", "/v1/comparison",
                    "/v1/job-updates", "/v1/restore").contains(path)
                    || path.equals("/v1/snapshot") || path.startsWith("/v1/snapshot/")) {
                send(exchange, 426, message("online_only_upgrade_required",
                        "This workshop now requires the online-only desktop update. Old offline edits cannot be sent to this server."));
                return;
            }
            // Any query string yields 404, even on a listed path.
            if (uri.getRawQuery() != null || !Set.of(
                    "/v1/capabilities", "/v1/workshop", "/v1/workshop/receipt",
                    "/v1/workshop/files/start", "/v1/workshop/files/chunk",
                    "/v1/workshop/files/finish", "/v1/workshop/files/discard",
                    "/v1/workshop/files/read",
                    "/v1/backups/create", "/v1/backups/status", "/v1/backups/chunk",
                    "/v1/backups/discard",
                    "/v1/client-recovery/create", "/v1/client-recovery/poll",
                    "/v1/client-recovery/list", "/v1/client-recovery/begin",
                    "/v1/client-recovery/chunk", "/v1/client-recovery/finish",
                    "/v1/client-recovery/download").contains(path)) {
                send(exchange, 404, message("not_found",
                        "No online workshop route exists for this request."));
                return;
            }
            if (!method.equals("POST")) {
                send(exchange, 405, message("method_not_allowed",
                        "Online workshop actions require POST."));
                return;
            }

            // Check the host's own access before reading the request.
            authentication.requireHost(hostGrant.get());
            // Each proof header must appear exactly once, be non-blank and stay within its length
            // limit. Otherwise header() throws SecurityException, which becomes a 403.
            String grant = header(exchange, "X-Workshop-Grant", 32_768);
            String nonce = header(exchange, "X-Workshop-Nonce", 100);
            String proof = header(exchange, "X-Workshop-Proof", 160);
            // A non-numeric time throws NumberFormatException, an IllegalArgumentException, which
            // yields 400.
            long timestamp = Long.parseLong(header(exchange, "X-Workshop-Time", 20));

            // Reject an unauthenticated or revoked grant before reading any
            // potentially large client-supplied body.
            authentication.inspect(grant, Instant.now());
            boolean connectionProbe = path.equals("/v1/capabilities");
            // Probes may send at most 4,096 bytes; every other route is limited to MAX_BODY.
            int maxBody = connectionProbe ? 4_096 : MAX_BODY;
            admission = connectionProbe ? connectionChecks : dataRequest;
            // Waits up to 500 ms for a permit before answering busy.
            admitted = admission.tryAcquire(500, TimeUnit.MILLISECONDS);
            if (!admitted) {
                // Drains up to maxBody + 1 bytes before replying. A larger body makes discardBody
                // throw IOException, which reaches the generic 500 branch.
                discardBody(exchange.getRequestBody(), maxBody);
                busy(exchange);
                return;
            }

            // Reading one byte past the limit tells an exact-limit body from an oversized one. For
            // a probe, 4,097 bytes read means too large.
            byte[] body = exchange.getRequestBody().readNBytes(maxBody + 1);
            if (body.length > maxBody) {
                send(exchange, 413, message("too_large",
                        "This request exceeds the server limit. Use the bounded file transfer operation for documents."));
                return;
            }

            // Proof verification covers this exact body array, and the same array is later passed
            // to the handler.
            DeviceGrant device = authentication.authenticate(grant, method, path, body,
                    timestamp, nonce, proof, Instant.now());
            // Replaces the 60-second style limit with the longer authenticated one, counted from
            // this moment.
            deadline.cancel(false);
            deadline = deadlines.schedule(exchange::close, authenticatedDeadline.toMillis(),
                    TimeUnit.MILLISECONDS);
            JsonObject result;
            // Probes skip the operations lock, so they are not held up by a running write.
            if (connectionProbe) {
                result = data.handle(device, method, path, body);
            } else {
                Lock lock = readOnly(path, body)
                        ? operations.readLock() : operations.writeLock();
                // Waits up to 5 seconds for the lock, then answers 503 busy instead of queueing
                // further.
                if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                    busy(exchange);
                    return;
                }
                try { result = data.handle(device, method, path, body); }
                finally { lock.unlock(); }
            }
            // Set only after the handler has returned a committed true for /v1/workshop. A
            // SecurityException from the rechecks below is then reported as an unknown outcome
            // rather than a denial.
            mutationCompleted = path.equals("/v1/workshop") && result.has("committed")
                    && result.get("committed").getAsBoolean();
            // Access is checked again after the handler, since the host or device grant may have
            // been revoked while it ran.
            authentication.requireHost(hostGrant.get());
            authentication.requireDevice(device);
            send(exchange, 200, result);
        } catch (SecurityException denied) {
            // mutationCompleted can be true only when the failure came from the post-handler
            // rechecks.
            send(exchange, 403, message(
                    mutationCompleted ? "workshop_outcome_unknown" : "device_access_denied",
                    mutationCompleted
                            ? "The server completed the request but workshop access changed before confirmation. Refresh access and check the original request receipt."
                            : "This PC's workshop access needs to be refreshed."));
        } catch (IllegalArgumentException invalid) {
            // Covers invalid arguments from authentication or the handler, including a malformed
            // time header.
            send(exchange, 400, message("invalid_request", "The workshop request is invalid."));
        } catch (JobUpdateStore.MissingJob stale) {
            send(exchange, 409, message("job_not_available",
                    "This job is no longer available on the server. Reload the latest workshop values before submitting the message."));
        } catch (OnlineWorkshopService.Conflict stale) {
            send(exchange, 409, message("workshop_changed", stale.getMessage()));
        } catch (SQLException failure) {
            // Data-store failures are logged and reported as 503 so the client checks the
            // request's outcome before retrying.
            report.accept("gateway_failure", failure);
            send(exchange, 503, message("workshop_data_unavailable",
                    "The server could not confirm this request. Reconnect and check the original request before trying again."));
        } catch (Exception unexpected) {
            // Every other failure, including a request body too large to drain, is logged and
            // answered with 500.
            report.accept("gateway_failure", unexpected);
            send(exchange, 500, message("workshop_request_failed",
                    "The server could not confirm this action. Reconnect and check its original request before trying again."));
        } finally {
            // The permit is released only when it was acquired, so a busy rejection does not add
            // an extra permit.
            if (admitted) admission.release();
            deadline.cancel(false);
            exchange.close();
        }
    }

    private static void busy(HttpExchange exchange) throws IOException {
        // Tells the client to retry after one second.
        exchange.getResponseHeaders().set("Retry-After", "1");
        send(exchange, 503, message("workshop_busy",
                "The workshop server is busy. Retry this request in a moment."));
    }

    /**
     * Uses the read lock for four fixed read routes. /v1/workshop uses it only when the body names
     * an operation, has no requestId field, and that operation is not a write. {"operation":"x"}
     * where x is not a write gets the read lock; adding "requestId" switches it to the write lock.
     * A body that is not a JSON object makes the reader throw, which ends in the 500 reply.
     */
    private static boolean readOnly(String path, byte[] body) throws IOException {
        if (Set.of("/v1/workshop/receipt", "/v1/workshop/files/read",
                "/v1/backups/status", "/v1/backups/chunk").contains(path)) return true;
        if (!path.equals("/v1/workshop")) return false;
        String operation = null;
        boolean hasRequestId = false;
        try (JsonReader reader = new JsonReader(new InputStreamReader(
                new ByteArrayInputStream(body), StandardCharsets.UTF_8))) {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("operation")) {
                    // If "operation" repeats, the last value read wins.
                    operation = reader.nextString();
                } else {
                    if (name.equals("requestId")) hasRequestId = true;
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
        return operation != null && !hasRequestId && !OnlineWorkshopProtocol.isWrite(operation);
    }

    /**
     * Returns the single value of the named header. A missing, repeated, blank or overlong value
     * throws SecurityException.
     */
    private static String header(HttpExchange exchange, String name, int maximum) {
        List<String> values = exchange.getRequestHeaders().get(name);
        if (values == null || values.size() != 1 || values.get(0).isBlank()
                || values.get(0).length() > maximum) {
            throw new SecurityException("Missing device proof.");
        }
        return values.get(0);
    }

    /**
     * Reads and drops at most maximum + 1 bytes, returning at end of stream. Any stream longer
     * than the limit throws.
     */
    private static void discardBody(InputStream input, int maximum) throws IOException {
        byte[] buffer = new byte[8_192];
        int remaining = maximum + 1;
        while (remaining > 0) {
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) return;
            remaining -= read;
        }
        throw new IOException("Request body exceeds the gateway limit.");
    }

    /**
     * Error body shape shared by every non-200 reply: {"code": ..., "message": ...}.
     */
    private static JsonObject message(String code, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("code", code);
        object.addProperty("message", text);
        return object;
    }

    private static void send(HttpExchange exchange, int status, JsonObject value) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        // A length of 0 makes the response chunked, so the JSON size need not be known in advance.
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream output = exchange.getResponseBody()) {
            writeJson(output, value);
        }
    }

    /**
     * The flush pushes the buffered text to the stream. Closing the stream is left to the caller,
     * as send() does with try-with-resources.
     */
    static void writeJson(OutputStream output, JsonObject value) throws IOException {
        BufferedWriter buffered = new BufferedWriter(
                new OutputStreamWriter(output, StandardCharsets.UTF_8));
        JsonWriter writer = new JsonWriter(buffered);
        JSON.write(writer, value);
        writer.flush();
    }

    /**
     * Stops accepting and waits up to one second for open exchanges. Then it interrupts workers
     * and discards pending deadlines.
     */
    @Override public void close() {
        server.stop(1);
        workers.shutdownNow();
        deadlines.shutdownNow();
    }
}
