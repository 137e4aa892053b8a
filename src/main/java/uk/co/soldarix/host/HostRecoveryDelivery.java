/*
 * Keeps one recovery delivery job on disk and pushes its archives to the receiver named in an
 * order, pinned by a certificate fingerprint. configure stores or updates the job. The constructor
 * reloads it and starts two daemon schedulers: one runs deliver through tick, the other posts
 * status reports. deliver first builds, verifies and uploads a consistent host backup under the
 * "dell" slot. It then uploads each client export that has finished, recording each slot in the
 * job's "delivered" map and saving after every change. The job object is guarded by the instance
 * monitor, and the workers act on deep copies of it.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.backup.ClientRecoveryArchive;
import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/** Sends the host backup and selected client recovery archives to a pinned receiver over Tailscale. */
final class HostRecoveryDelivery implements AutoCloseable {
    private final HostDataDirectory data;
    private final ReentrantReadWriteLock barrier;
    private final HostClientRecoveryApi recovery;
    private final Supplier<DeviceGrant> hostGrant;
    /**
     * Path of the persisted job JSON, rewritten through HostSettingsFile on every save.
     */
    private final Path state;
    /**
     * A single daemon thread, so two deliveries never run at once and the thread does not keep the
     * JVM alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "recovery-copy-delivery");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Kept apart from the delivery worker so a long upload does not hold back status reports.
     */
    private final ScheduledExecutorService progressWorker = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "recovery-progress");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The current job, or null when there is none; it is read and changed only while holding this
     * object's monitor.
     */
    private JsonObject job;
    /**
     * Built on the first report and then reused, so it keeps the certificate pin of the job it was
     * first built for.
     */
    private HttpClient progressHttp;

    HostRecoveryDelivery(HostDataDirectory data, ReentrantReadWriteLock barrier, HostClientRecoveryApi recovery,
            Supplier<DeviceGrant> hostGrant) throws IOException {
        this.data = data;
        this.barrier = barrier;
        this.recovery = recovery;
        this.hostGrant = hostGrant;
        state = data.control().resolve("client-recovery-delivery.json");
        // Loads only a regular file of at most 64 KiB that is not a symlink; otherwise the
        // instance starts with no job.
        if (Files.isRegularFile(state, LinkOption.NOFOLLOW_LINKS) && Files.size(state) <= 65_536) {
            job = JsonParser.parseString(Files.readString(state)).getAsJsonObject();
        }
        // The first attempt runs after 5 seconds, then 30 seconds after each run ends; progress
        // follows the same pattern starting at 10 seconds.
        worker.scheduleWithFixedDelay(this::tick, 5, 30, TimeUnit.SECONDS);
        progressWorker.scheduleWithFixedDelay(this::reportProgress, 10, 30, TimeUnit.SECONDS);
    }

    static URI validate(JsonObject delivery) {
        URI uri = URI.create(delivery.get("baseUrl").getAsString());
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || uri.getPort() != 18_790 || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null || host == null || !host.matches(
                "100\\.(?:6[4-9]|[7-9][0-9]|1[01][0-9]|12[0-7])\\.[0-9]{1,3}\\.[0-9]{1,3}")
                || Arrays.stream(host.split("\\.")).anyMatch(part -> Integer.parseInt(part) > 255)
                || !uri.getPath().matches("/recovery/[0-9a-f-]{36}")
                || !delivery.get("certificateSha256").getAsString().matches("[0-9a-f]{64}")) {
            throw new SecurityException("Recovery delivery requires a pinned HTTPS receiver on Tailscale port 18790.");
        }
        // The 36-character id is also checked by ClientRecoveryArchive.uuid; its return value is
        // not used.
        ClientRecoveryArchive.uuid(uri.getPath().substring("/recovery/".length()));
        return uri;
    }

    /**
     * Expects an order shaped like the result of HostRecoveryOrders.apply. With no job yet, it
     * stores a copy of the order plus an empty "delivered" map. With a job, the id, delivery
     * target, businessId and hostId must be equal as JSON, or it throws.
     */
    synchronized void configure(JsonObject order) throws IOException {
        validate(order.getAsJsonObject("delivery"));
        if (this.job != null && (!this.job.get("id").equals(order.get("id"))
                || !this.job.get("delivery").equals(order.get("delivery"))
                || !this.job.get("businessId").equals(order.get("businessId"))
                || !this.job.get("hostId").equals(order.get("hostId")))) {
            throw new IOException("Keep and finish the current recovery delivery before changing its destination.");
        } else if (this.job != null) {
            JsonObject before = this.job.getAsJsonObject("exports");
            JsonObject after = order.getAsJsonObject("exports");
            // The set of slot names must match exactly, so a repeated poll can neither add a slot
            // nor drop one.
            if (!before.keySet().equals(after.keySet())) {
                throw new IOException("Recovery slots cannot change.");
            }
            for (Map.Entry<String, JsonElement> item : before.entrySet()) {
                // Because && binds tighter than ||, a slot passes if its export id is unchanged.
                // It also passes if it is not yet delivered and recovery.replacesUnstarted accepts
                // the swap from the old id to the new one.
                if (item.getValue().equals(after.get(item.getKey())) || !this.job.getAsJsonObject("delivered")
                        .has(item.getKey()) && recovery.replacesUnstarted(this.job.get("businessId").getAsString(),
                                item.getValue().getAsString(), after.get(item.getKey()).getAsString())) {
                    continue;
                }
                throw new IOException("A received recovery cannot be replaced.");
            }
            // Only exports and expiresAt come from the new order, so "delivered" and "hostBackup"
            // survive a re-poll.
            this.job.add("exports", after.deepCopy());
            this.job.add("expiresAt", order.get("expiresAt"));
            save();
            return;
        }
        this.job = order.deepCopy();
        this.job.add("delivered", new JsonObject());
        save();
    }

    /**
     * Callers that already hold the monitor can call this because Java monitors are reentrant.
     */
    private synchronized void save() throws IOException {
        HostSettingsFile.write(state, job.toString());
    }

    /**
     * A task that throws stops the scheduler from repeating it, so every failure is caught here
     * and only its class name is logged.
     */
    private void tick() {
        try {
            deliver();
        } catch (InterruptedException interrupted) {
            // Keeps the interrupt flag set so the executor sees it after shutdownNow.
            Thread.currentThread().interrupt();
        } catch (Exception unavailable) {
            System.err.println("Recovery delivery waiting (" + unavailable.getClass().getSimpleName() + ").");
        }
    }

    void reportProgress() {
        try {
            JsonObject active;
            synchronized (this) {
                if (job == null) {
                    return;
                }
                active = job.deepCopy();
            }
            // No report is sent once the job's expiresAt, in epoch seconds, has passed.
            if (Instant.now().getEpochSecond() >= active.get("expiresAt").getAsLong()) {
                return;
            }
            DeviceGrant access = hostGrant.get();
            access.require("host.serve");
            // A grant for a different business raises a SecurityException, which the catch below
            // swallows.
            if (!access.businessId().equals(active.get("businessId").getAsString())) {
                throw new SecurityException("Recovery workshop changed.");
            }
            URI base = validate(active.getAsJsonObject("delivery"));
            JsonObject report = new JsonObject();
            report.addProperty("format", 1);
            report.add("orderId", active.get("id"));
            report.add("businessId", active.get("businessId"));
            report.addProperty("generatedAt", Instant.now().toString());
            JsonObject sources = new JsonObject();
            JsonObject dell = new JsonObject();
            // The host backup shows "delivered" only once markDelivered has recorded it; each
            // export's state comes from recovery.deliveryStatus.
            dell.addProperty("state", active.getAsJsonObject("delivered").has("dell")
                    ? "delivered" : "preparing_or_delivering");
            sources.add("dell", dell);
            for (Map.Entry<String, JsonElement> entry : active.getAsJsonObject("exports").entrySet()) {
                sources.add(entry.getKey(),
                        recovery.deliveryStatus(access.businessId(), entry.getValue().getAsString()));
            }
            report.add("sources", sources);
            // When an approved source import receipt exists, seven of its fields are copied as a
            // cutover summary; missing fields become JSON null.
            if (Files.isRegularFile(HostApprovedSourceImport.receipt(data), LinkOption.NOFOLLOW_LINKS)) {
                JsonObject installed = JsonParser.parseString(
                        Files.readString(HostApprovedSourceImport.receipt(data))).getAsJsonObject();
                JsonObject summary = new JsonObject();
                for (String key : List.of("id", "state", "sourceArchiveSha256", "sourceDatabaseSha256",
                        "jobs", "documents", "appliedAt")) {
                    summary.add(key, installed.get(key));
                }
                report.add("cutover", summary);
            }
            if (progressHttp == null) {
                progressHttp = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(5))
                        .followRedirects(HttpClient.Redirect.NEVER)
                        .sslContext(GatewayTls.pinnedClient(active.getAsJsonObject("delivery").get("certificateSha256")
                                .getAsString())).build();
            }
            sendProgress(progressHttp, base, report, () -> hostGrant.get().require("host.serve"));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
            // Progress reports are best effort; the next run tries again.
        }
    }

    /**
     * The UTF-8 body is capped at 32 KiB. The access check runs after the size check and just
     * before the POST to base plus "/status", and only a 200 reply counts as acknowledged.
     */
    static void sendProgress(HttpClient http, URI base, JsonObject report, Runnable requireAccess) throws Exception {
        String body = report.toString();
        if (body.getBytes(StandardCharsets.UTF_8).length > 32_768) {
            throw new IOException("Recovery progress is too large.");
        }
        requireAccess.run();
        HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(base + "/status"))
                .timeout(Duration.ofSeconds(20)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
        if (response.statusCode() != 200) {
            throw new IOException("Recovery progress was not acknowledged.");
        }
    }

    /**
     * Does the same snapshot, expiry and grant checks as reportProgress, but failures reach tick,
     * which logs them. Each run builds a fresh pinned client with redirects turned off.
     */
    void deliver() throws Exception {
        JsonObject active;
        synchronized (this) {
            if (job == null) {
                return;
            }
            active = job.deepCopy();
        }
        if (Instant.now().getEpochSecond() >= active.get("expiresAt").getAsLong()) {
            return;
        }
        DeviceGrant access = hostGrant.get();
        access.require("host.serve");
        if (!access.businessId().equals(active.get("businessId").getAsString())) {
            throw new SecurityException("Recovery workshop access changed.");
        }
        // Nothing more to do once the host backup and every export slot appear in "delivered".
        if (active.getAsJsonObject("delivered").has("dell") && active.getAsJsonObject("exports").keySet().stream()
                .allMatch(slot -> active.getAsJsonObject("delivered").has(slot))) {
            return;
        }
        URI base = validate(active.getAsJsonObject("delivery"));
        HttpClient http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .sslContext(GatewayTls.pinnedClient(active.getAsJsonObject("delivery").get("certificateSha256")
                        .getAsString())).build();
        if (!active.getAsJsonObject("delivered").has("dell")) {
            // Create this only once and persist its name so a later attempt
            // resumes the same archive instead of rebuilding.
            Path backup;
            synchronized (this) {
                // A stored name is resolved under the backups directory; with no name yet, a new
                // backup is created.
                backup = job.has("hostBackup") ? data.backups().resolve(job.get("hostBackup").getAsString()) : null;
            }
            if (backup == null) {
                // Passes the write lock of the barrier it shares with other host components.
                backup = new HostBackupStore(data).createConsistent(barrier.writeLock());
                synchronized (this) {
                    // The name is saved right away, so a failed upload or a restart resumes the
                    // same file.
                    job.addProperty("hostBackup", backup.getFileName().toString());
                    save();
                }
            }
            // Rejects a stored name that leads outside the backups directory, such as "../x" whose
            // normalized parent differs, and rejects symlinks.
            if (!backup.normalize().getParent().equals(data.backups()) || Files.isSymbolicLink(backup)) {
                throw new IOException("Invalid recovery backup path.");
            }
            HostBackupStore.verify(backup);
            send(http, base, "dell", "host", backup,
                    () -> hostGrant.get().require("host.serve"));
            // The slot is recorded before the delete, so the backup is removed only after the
            // receiver confirmed it. If the delete never happens, later runs still skip the slot.
            markDelivered("dell");
            Files.deleteIfExists(backup);
        }
        for (Map.Entry<String, JsonElement> entry : active.getAsJsonObject("exports").entrySet()) {
            String slot = entry.getKey();
            synchronized (this) {
                // Checked against the live job under the monitor rather than against the snapshot.
                if (job.getAsJsonObject("delivered").has(slot)) {
                    continue;
                }
            }
            Path archive = recovery.completedArchive(entry.getValue().getAsString());
            // Null means the export has not finished yet; the slot is tried again on a later tick.
            if (archive == null) {
                continue;
            }
            send(http, base, slot, "client", archive,
                    () -> hostGrant.get().require("host.serve"));
            // Recorded locally first, then reported to recovery together with the archive hash,
            // which is computed again here.
            markDelivered(slot);
            recovery.delivered(entry.getValue().getAsString(), ClientRecoveryArchive.sha256(archive));
        }
    }

    /**
     * Stores the delivery time as an ISO-8601 instant and saves the job immediately.
     */
    private synchronized void markDelivered(String slot) throws IOException {
        job.getAsJsonObject("delivered").addProperty(slot, Instant.now().toString());
        save();
    }

    private static JsonObject reply(HttpResponse<String> response) throws IOException {
        // Needs status 200 and a body of at most 16,384 characters; a body that is not a JSON
        // object makes parsing throw.
        if (response.statusCode() != 200 || response.body().length() > 16_384) {
            throw new IOException("Recovery receiver did not acknowledge the transfer.");
        }
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Asks the receiver for its state with a GET. If the copy is complete, the hashes must match
     * and nothing is uploaded; otherwise upload resumes at the reported offset. For example, with
     * a 10 MiB file and a reported offset of 4 MiB, it POSTs 4–8 MiB and then 8–10 MiB. After each
     * chunk the receiver must report the new offset. Access is checked again before each chunk, so
     * a revoked grant stops a transfer partway through.
     */
    static void send(HttpClient http, URI base, String slot, String kind, Path archive, Runnable requireAccess)
            throws Exception {
        requireAccess.run();
        // A lowercase letter followed by up to 31 of [a-z0-9-], so the slot is always one path
        // segment.
        if (!slot.matches("[a-z][a-z0-9-]{0,31}")) {
            throw new SecurityException("Invalid recovery delivery slot.");
        }
        URI target = URI.create(base + "/" + slot);
        long size = Files.size(archive);
        // The hash covers the whole file; it goes with every chunk and is compared at the end.
        String sha = ClientRecoveryArchive.sha256(archive);
        JsonObject status = reply(http.send(HttpRequest.newBuilder(target)
                .timeout(Duration.ofMinutes(2)).GET().build(), HttpResponse.BodyHandlers.ofString()));
        if (status.has("complete") && status.get("complete").getAsBoolean()) {
            if (!sha.equals(status.get("sha256").getAsString())) {
                throw new IOException("Receiver already has a different recovery copy.");
            }
            return;
        }
        long offset = status.get("offset").getAsLong();
        // An offset past the end of the file cannot come from a partial copy of this archive.
        if (offset < 0 || offset > size) {
            throw new IOException("Invalid recovery receiver offset.");
        }
        try (FileChannel channel = FileChannel.open(archive, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            channel.position(offset);
            ByteBuffer buffer = ByteBuffer.allocate(4 * 1024 * 1024);
            while (offset < size) {
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException();
                }
                requireAccess.run();
                buffer.clear();
                // Reads at most what is left, e.g. only 1,000 bytes when size minus offset is
                // 1,000.
                buffer.limit((int) Math.min(buffer.capacity(), size - offset));
                // A single read may return fewer bytes than asked, so this keeps reading until the
                // buffer is full or the file ends.
                while (buffer.hasRemaining() && channel.read(buffer) != -1) {
                    // Read the expected chunk.
                }
                // Zero bytes while offset is still below size means the file shrank. A short chunk
                // is still sent, and the next pass reaches this check.
                if (buffer.position() == 0) {
                    throw new EOFException("Recovery archive changed during delivery.");
                }
                // Copies only the filled part, because the buffer is reused for the next chunk.
                byte[] bytes = Arrays.copyOf(buffer.array(), buffer.position());
                status = reply(http.send(HttpRequest.newBuilder(target)
                        .timeout(Duration.ofMinutes(5))
                        .header("Content-Type", "application/octet-stream")
                        .header("X-Recovery-Offset", Long.toString(offset))
                        .header("X-Recovery-Bytes", Long.toString(size))
                        .header("X-Recovery-Sha256", sha)
                        .header("X-Recovery-Kind", kind)
                        .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build(),
                        HttpResponse.BodyHandlers.ofString()));
                offset += bytes.length;
                if (status.get("offset").getAsLong() != offset) {
                    throw new IOException("Recovery receiver acknowledged a different offset.");
                }
            }
        }
        // Also runs when the loop sent nothing because the GET reported an offset equal to size
        // without completion; that case fails here.
        if (!status.get("complete").getAsBoolean() || !sha.equals(status.get("sha256").getAsString())) {
            throw new IOException("Recovery receiver did not verify the complete copy.");
        }
    }

    @Override
    public void close() {
        // Interrupts running tasks; send checks the interrupt flag before each chunk.
        worker.shutdownNow();
        progressWorker.shutdownNow();
    }
}
