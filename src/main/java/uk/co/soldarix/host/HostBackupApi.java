/*
 * Dispatches gateway data requests. Paths outside /v1/backups/ go to the wrapped sync handler
 * while holding the shared lock's read side, and backup paths are handled here after a permission
 * check. Creating a backup records a task under a random id and queues the archive build on a
 * single worker, which is handed the write side of the same lock. Clients then poll status,
 * download the archive in chunks and discard it. The worker also runs automatic backups and
 * retention pruning, which spares archives held by finished tasks, and maintenance failures
 * surface through status().
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.gateway.WorkshopGatewayServer;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Runs backups on a single worker and serves finished archives in chunks; other requests go
 * to the sync handler under the read lock.
 */
final class HostBackupApi implements WorkshopGatewayServer.DataHandler, AutoCloseable {
  /**
   * Chunk size used when a create request names none, and also the smallest accepted; the maximum
   * is advertised in the capabilities reply.
   */
  static final int LEGACY_CHUNK_BYTES = 512 * 1024;
  static final int MAX_CHUNK_BYTES = 4 * 1024 * 1024;
  private final HostDataDirectory data;
  private final ReentrantReadWriteLock barrier;
  private final WorkshopGatewayServer.DataHandler sync;
  /**
   * One thread runs archive creation, automatic backups and pruning one at a time, so pruning
   * never overlaps a build.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor(
      runnable -> new Thread(runnable, "host-backups"));
  /**
   * Open tasks by id. An entry stays until it is discarded or its failure is reported, and create
   * refuses a new task once 16 exist.
   */
  private final Map<String, Task> tasks = new ConcurrentHashMap<>();
  private volatile Future<?> maintenance;
  private final Clock clock;
  /**
   * Earliest start of the next automatic run; set by createSystemBackup and pushed forward by a
   * failed run.
   */
  private Instant nextAttempt = Instant.EPOCH;
  private volatile boolean automaticBackupFailed;
  private volatile boolean retentionFailed;
  /**
   * installation ties the task to the device that created it, and chunkBytes fixes its download
   * chunk size.
   */
  private record Task(String installation, int chunkBytes,
      CompletableFuture<Path> result) {}

  HostBackupApi(HostDataDirectory data, ReentrantReadWriteLock barrier,
      WorkshopGatewayServer.DataHandler sync) {
    this(data, barrier, sync, Clock.systemUTC());
  }

  HostBackupApi(HostDataDirectory data, ReentrantReadWriteLock barrier,
      WorkshopGatewayServer.DataHandler sync, Clock clock) {
    this.data = data;
    this.barrier = barrier;
    this.sync = sync;
    this.clock = clock;
  }

  @Override public JsonObject handle(DeviceGrant grant, String method, String path,
      byte[] body) throws Exception {
    // Each non-backup request holds the read lock for its whole duration; lockInterruptibly lets a
    // waiting request be interrupted while a backup holds the write lock.
    if (!path.startsWith("/v1/backups/")) {
      barrier.readLock().lockInterruptibly();
      try {
        JsonObject response = sync.handle(grant, method, path, body);
        if (path.equals("/v1/capabilities")) {
          response.addProperty("backupChunkBytes", MAX_CHUNK_BYTES);
        }
        return response;
      } finally {
        barrier.readLock().unlock();
      }
    }
    // Backup actions need create, export and every known .read permission, and the body must be a
    // JSON object.
    requireBackup(grant);
    JsonObject request = JsonParser.parseString(
        new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    if (path.equals("/v1/backups/create")) {
      // Counts tasks of every installation, including finished ones not yet discarded.
      if (tasks.size() >= 16) {
        throw new IllegalArgumentException("Finish or discard an earlier backup first.");
      }
      // Parsed through BigDecimal so a fractional or out-of-range value throws instead of
      // truncating. For example, 1048576 passes, 1048576.5 and 3e9 throw, and 262144 fails the
      // range check.
      int chunkBytes = request.has("chunkBytes")
          ? request.get("chunkBytes").getAsBigDecimal().intValueExact()
          : LEGACY_CHUNK_BYTES;
      if (chunkBytes < LEGACY_CHUNK_BYTES || chunkBytes > MAX_CHUNK_BYTES) {
        throw new IllegalArgumentException("Unsupported backup chunk size.");
      }
      String id = UUID.randomUUID().toString();
      CompletableFuture<Path> result = new CompletableFuture<>();
      // The task is registered before the build is queued, so an immediate status poll finds it.
      tasks.put(id, new Task(grant.installationId(), chunkBytes, result));
      worker.submit(() -> {
        try {
          result.complete(create());
          // Pruning runs after the result completes, so the new archive already counts as in use.
          pruneCompletedBackups();
        } catch (Exception failure) {
          result.completeExceptionally(failure);
        }
      });
      JsonObject response = new JsonObject();
      response.addProperty("id", id);
      response.addProperty("chunkBytes", chunkBytes);
      return response;
    }
    // Tasks are visible only to the installation that created them; another installation gets the
    // same error as for a missing id.
    String id = request.get("id").getAsString();
    Task task = tasks.get(id);
    if (task == null || !task.installation.equals(grant.installationId())) {
      throw new SecurityException("Unknown backup.");
    }
    if (path.equals("/v1/backups/discard")) {
      tasks.remove(id);
      // The discarded archive is no longer in use, so pruning is queued to let retention remove
      // it; pending or failed tasks hold no file.
      if (task.result.isDone() && !task.result.isCompletedExceptionally()) {
        worker.submit(this::pruneCompletedBackups);
      }
      return new JsonObject();
    }
    JsonObject response = new JsonObject();
    if (!task.result.isDone()) {
      response.addProperty("ready", false);
      return response;
    }
    // A failed task is removed on its first report, so later polls see Unknown backup.
    if (task.result.isCompletedExceptionally()) {
      tasks.remove(id);
      throw new IOException("The backup failed; workshop data has not changed.");
    }
    Path archive = task.result.get();
    long size = Files.size(archive);
    response.addProperty("ready", true);
    response.addProperty("size", size);
    response.addProperty("name", archive.getFileName().toString());
    if (path.equals("/v1/backups/chunk")) {
      long offset = request.get("offset").getAsLong();
      // An offset equal to size returns empty data. For example, size 1,000,000 with 524,288-byte
      // chunks yields 524,288 bytes at offset 0, 475,712 bytes at offset 524,288, and none at
      // 1,000,000.
      if (offset < 0 || offset > size) {
        throw new IllegalArgumentException("Invalid backup offset.");
      }
      // NOFOLLOW_LINKS refuses to open the archive if its path is a symbolic link.
      try (FileChannel file = FileChannel.open(archive, StandardOpenOption.READ,
          LinkOption.NOFOLLOW_LINKS)) {
        file.position(offset);
        // The buffer is capped at the remaining bytes, and the cast is bounded by chunkBytes.
        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(task.chunkBytes, size - offset));
        while (buffer.hasRemaining() && file.read(buffer) != -1) {
          // Loop until the requested bounded range is full or the archive ends.
        }
        // Only the bytes actually read are encoded, in case the file ends early.
        response.addProperty("data", Base64.getEncoder().encodeToString(
            Arrays.copyOf(buffer.array(), buffer.position())));
      }
    } else if (!path.equals("/v1/backups/status")) {
      throw new IllegalArgumentException("Unknown backup action.");
    }
    return response;
  }

  static void requireBackup(DeviceGrant grant) {
    grant.require("backup.create");
    grant.require("backup.export");
    for (String permission : DeviceGrant.KNOWN_PERMISSIONS) {
      if (permission.endsWith(".read")) {
        grant.require(permission);
      }
    }
  }

  private Path create() throws Exception {
    return new HostBackupStore(data).createConsistent(barrier.writeLock());
  }

  /**
   * Returns the existing run if it is still in progress or if the 30-minute wait has not passed.
   * Otherwise a new run builds an archive, renames it with an auto- prefix, stamps the last-backup
   * file, and prunes while sparing that file and the archives of finished tasks.
   */
  synchronized Future<?> createSystemBackup() {
    if (maintenance != null
        && (!maintenance.isDone() || clock.instant().isBefore(nextAttempt))) {
      return maintenance;
    }
    // Set before submission, so calls in the next 30 minutes return this run even after it
    // finishes.
    nextAttempt = clock.instant().plus(Duration.ofMinutes(30));
    maintenance = worker.submit(() -> {
      try {
        Path backup = create();
        Path automatic = backup.resolveSibling("auto-" + backup.getFileName());
        Files.move(backup, automatic);
        Files.writeString(data.control().resolve("last-backup"),
            clock.instant().toString());
        Set<Path> inUse = inUseBackups();
        inUse.add(automatic);
        new HostBackupStore(data).pruneBackups(inUse);
        retentionFailed = false;
        automaticBackupFailed = false;
      } catch (Exception failure) {
        // A failure sets the flag that status() reports and restarts the 30-minute wait from the
        // failure time; only the exception's class name is logged.
        automaticBackupFailed = true;
        nextAttempt = clock.instant().plus(Duration.ofMinutes(30));
        System.err.println("Automatic backup failed ("
            + failure.getClass().getSimpleName() + "); retrying in 30 minutes.");
      }
    });
    return maintenance;
  }

  /**
   * Collects the archive paths of successfully finished tasks, since pending and failed tasks have
   * no file yet.
   */
  private Set<Path> inUseBackups() {
    HashSet<Path> paths = new HashSet<>();
    for (Task task : tasks.values()) {
      if (task.result.isDone() && !task.result.isCompletedExceptionally()) {
        Path path = task.result.getNow(null);
        if (path != null) {
          paths.add(path);
        }
      }
    }
    return paths;
  }

  /**
   * Failures are logged and flagged rather than thrown, because this runs on the worker after a
   * build or discard.
   */
  private void pruneCompletedBackups() {
    try {
      new HostBackupStore(data).pruneBackups(inUseBackups());
      retentionFailed = false;
    } catch (Exception failure) {
      retentionFailed = true;
      System.err.println("Backup retention failed ("
          + failure.getClass().getSimpleName() + "); existing downloads are retained.");
    }
  }

  /**
   * Empty when healthy; otherwise a suffix for a status line.
   */
  String status() {
    return automaticBackupFailed || retentionFailed
        ? " · backup maintenance needs attention (check settings, free disk space and service logs)"
        : "";
  }

  /**
   * Lets queued work finish for up to 30 seconds before interrupting it. The sync handler is then
   * closed if it is closeable, even after an interrupted wait.
   */
  @Override public void close() {
    worker.shutdown();
    try {
      if (!worker.awaitTermination(30, TimeUnit.SECONDS)) {
        worker.shutdownNow();
      }
    } catch (InterruptedException e) {
      worker.shutdownNow();
      Thread.currentThread().interrupt();
    }
    if (sync instanceof AutoCloseable owned) {
      try {
        owned.close();
      } catch (Exception e) {
        // Ignored; the backup worker has already been shut down.
      }
    }
  }
}
