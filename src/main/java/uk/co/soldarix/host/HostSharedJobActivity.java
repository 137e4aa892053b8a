/*
 * Keeps one generated plain-text "shared job activity" filing document per job in step with the
 * job records, on a background thread that first runs 2 seconds after start and then 30 seconds
 * after each pass ends. A pass pages through job uids and, for each job, builds the activity text,
 * hashes it with SHA-256, and compares it with the hash this host last wrote, which is kept in
 * host_shared_job_activity. When they differ, it rewrites the filing document row, its stored
 * original bytes and that marker inside one transaction. It skips the write when the existing
 * document or original no longer matches the last written hash. That outcome is reported through
 * the status text. Every database use holds the shared barrier's read lock, and the device grant
 * is checked again before each step. close stops the worker and then waits for any pass already
 * running.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.persistence.database.DatabaseTransactions;
import com.example.plasmaplanner.persistence.database.FilingStore;
import com.example.plasmaplanner.persistence.database.SharedJobActivity;
import com.example.plasmaplanner.security.DeviceGrant;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Keeps one authenticated workshop host's shared-activity filing originals current. */
final class HostSharedJobActivity implements AutoCloseable {
  /**
   * UNCHANGED also covers a missing job and a pass stopped by close; PRESERVED_EDIT means the
   * existing document was left untouched.
   */
  enum Result { UNCHANGED, UPDATED, PRESERVED_EDIT }

  /**
   * Number of job uids fetched per keyset page.
   */
  private static final int PAGE = 128;
  private final HostDatabase database;
  private final Supplier<DeviceGrant> access;
  private final String business;
  private final String installation;
  /**
   * Only the read lock is taken here, so a holder of the write lock blocks each step of a pass
   * until it releases it.
   */
  private final ReentrantReadWriteLock barrier;
  private final Consumer<Throwable> failures;
  /**
   * Monitor that makes scheduled and direct refresh calls run one at a time; close also uses it to
   * wait for a running pass.
   */
  private final Object running = new Object();
  private final ScheduledExecutorService worker =
      Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "host-shared-job-activity");
        thread.setDaemon(true);
        return thread;
      });
  private volatile boolean closed;
  /**
   * started is guarded by start's own lock; initialized is only read or written while holding the
   * running monitor.
   */
  private boolean started;
  private boolean initialized;
  /**
   * Suffix text for display; empty when there is nothing to report.
   */
  private volatile String status = "";

  HostSharedJobActivity(HostDatabase database, Supplier<DeviceGrant> access, String business,
      String installation, ReentrantReadWriteLock barrier, Consumer<Throwable> failures) {
    this.database = Objects.requireNonNull(database);
    this.access = Objects.requireNonNull(access);
    this.business = Objects.requireNonNull(business);
    this.installation = Objects.requireNonNull(installation);
    this.barrier = Objects.requireNonNull(barrier);
    this.failures = Objects.requireNonNull(failures);
  }

  synchronized void start() {
    if (closed || started) return;
    started = true;
    // A task that throws would stop all later runs of a fixed-delay schedule, so every failure is
    // caught inside it.
    worker.scheduleWithFixedDelay(() -> {
      try {
        // A SecurityException from the access check skips the pass and leaves status unchanged.
        refresh();
      } catch (SecurityException expired) {
        // Access no longer matches this host; the next run checks again.
      } catch (InterruptedException stopped) {
        Thread.currentThread().interrupt();
      } catch (Exception failure) {
        // Other failures, including the SQLException for an ambiguous job uid, end the whole pass
        // and are passed to the callback.
        status = " · shared activity needs retry";
        failures.accept(failure);
      }
    }, 2, 30, TimeUnit.SECONDS);
  }

  void refresh() throws Exception {
    synchronized (running) {
      if (closed) return;
      requireAccess();
      // Waiting interruptibly lets shutdownNow in close end a pass that is blocked on the barrier.
      barrier.readLock().lockInterruptibly();
      try {
        if (closed) return;
        // The marker table is created once per instance, not on every pass.
        if (!initialized) {
          try (Connection connection = database.open();
              Statement sql = connection.createStatement()) {
            sql.execute("CREATE TABLE IF NOT EXISTS host_shared_job_activity("
                + "job_uid TEXT PRIMARY KEY,"
                + "sha256 TEXT NOT NULL)");
          }
          initialized = true;
        }
      } finally {
        barrier.readLock().unlock();
      }
      // Keyset cursor: each page asks for uids after the last one seen. With 300 jobs, pages hold
      // 128, 128 and 44 uids, and a fourth, empty page ends the loop.
      String after = "";
      boolean preserved = false;
      while (!closed && !Thread.currentThread().isInterrupted()) {
        requireAccess();
        List<String> jobs = new ArrayList<>();
        barrier.readLock().lockInterruptibly();
        try {
          if (closed) return;
          // DISTINCT lists a duplicated uid once; job() then throws on it instead of picking one
          // row.
          try (Connection connection = database.open();
              PreparedStatement query = connection.prepareStatement(
                  "SELECT DISTINCT job_uid FROM jobs WHERE job_uid>? ORDER BY job_uid LIMIT "
                      + PAGE)) {
            query.setString(1, after);
            try (ResultSet rows = query.executeQuery()) {
              while (rows.next()) jobs.add(rows.getString(1));
            }
          }
        } finally {
          barrier.readLock().unlock();
        }
        if (jobs.isEmpty()) break;
        for (String job : jobs) {
          if (closed || Thread.currentThread().isInterrupted()) return;
          // The lock is taken per job rather than per page, so a writer can get the barrier
          // between jobs.
          barrier.readLock().lockInterruptibly();
          try {
            if (closed) return;
            requireAccess();
            try (Connection connection = database.open()) {
              // One preserved edit anywhere in the pass sets the flag for the final status.
              if (refresh(connection, job) == Result.PRESERVED_EDIT) preserved = true;
            }
          } finally {
            barrier.readLock().unlock();
          }
        }
        after = jobs.get(jobs.size() - 1);
      }
      // A pass stopped early keeps the previous status.
      if (closed || Thread.currentThread().isInterrupted()) return;
      status = preserved ? " · shared activity retains an edited original" : "";
    }
  }

  /**
   * The grant must match both the business and the installation, and each of the six permissions
   * is passed to grant.require.
   */
  private void requireAccess() {
    DeviceGrant grant = access.get();
    if (!business.equals(grant.businessId())
        || !installation.equals(grant.installationId())) {
      throw new SecurityException("The activity projection belongs to different host access.");
    }
    for (String permission : List.of("host.serve", "jobs.read", "deliveries.read", "filing.read",
        "filing.create", "filing.update")) {
      grant.require(permission);
    }
  }

  /**
   * A first comparison runs without a transaction so unchanged jobs cost no write locks.
   */
  private Result refresh(Connection connection, String uid) throws SQLException {
    WorkshopJob job = job(connection, uid);
    if (job == null) return Result.UNCHANGED;
    String wanted = hash(
        SharedJobActivity.text(connection, job).getBytes(StandardCharsets.UTF_8));
    if (wanted.equals(ownedHash(connection, uid))) return Result.UNCHANGED;

    // Single-element array, because the lambda cannot assign a local variable.
    Result[] result = {Result.UNCHANGED};
    DatabaseTransactions.run(connection, transaction -> {
      // The job, its text and the marker are read again after this call, so the comparison below
      // uses the state at write time and not the earlier check.
      DatabaseTransactions.lockWrites(transaction,
          List.of("filing_documents", "filing_originals"));
      if (closed || Thread.currentThread().isInterrupted()) return;
      requireAccess();
      WorkshopJob current = job(transaction, uid);
      if (current == null) return;
      byte[] bytes = SharedJobActivity.text(transaction, current)
          .getBytes(StandardCharsets.UTF_8);
      String hash = hash(bytes);
      String previous = ownedHash(transaction, uid);
      if (hash.equals(previous)) return;
      String id = SharedJobActivity.documentId(uid);
      boolean exists;
      try (PreparedStatement query = transaction.prepareStatement(
          "SELECT sha256 FROM filing_documents WHERE document_id=?")) {
        query.setString(1, id);
        try (ResultSet row = query.executeQuery()) {
          exists = row.next();
          // Writing goes ahead only when there is no marker and no document, or when the
          // document's hash equals the marker. A document with no marker, a missing document, or a
          // changed hash counts as someone else's edit.
          if (previous == null ? exists : !exists || !previous.equals(row.getString(1))) {
            result[0] = Result.PRESERVED_EDIT;
            return;
          }
        }
      }
      // exists implies previous is non-null here; the stored bytes must also hash to the marker.
      if (exists && !originalMatches(transaction, id, previous)) {
        result[0] = Result.PRESERVED_EDIT;
        return;
      }
      // A new document starts at version 1, unarchived, with an empty customer_id, in the job's
      // automatic folder.
      if (!exists) {
        String folder = folder(transaction, current);
        try (PreparedStatement insert = transaction.prepareStatement("""
            INSERT INTO filing_documents(document_id,title,filename,media_type,byte_size,sha256,created_at,
            category,notes,job_uid,customer_id,archived,version,folder_id)
            VALUES(?,?,?,'text/plain',?,?,?,?,?,?,'',0,1,?)
            """)) {
          insert.setString(1, id);
          insert.setString(2, "Shared job activity");
          insert.setString(3, "shared-job-activity.txt");
          insert.setLong(4, bytes.length);
          insert.setString(5, hash);
          insert.setString(6, Instant.now().toString());
          insert.setString(7, "Shared activity");
          insert.setString(8, "Maintained by the workshop host from shared delivery, phase and "
              + "customer-contact records. Legacy job audit logs retain earlier saved activity.");
          insert.setString(9, uid);
          insert.setString(10, folder);
          insert.executeUpdate();
        }
      } else {
        // Each rewrite bumps version and resets created_at to now.
        try (PreparedStatement update = transaction.prepareStatement(
            "UPDATE filing_documents "
                + "SET byte_size=?,sha256=?,created_at=?,version=version+1 WHERE document_id=?")) {
          update.setLong(1, bytes.length);
          update.setString(2, hash);
          update.setString(3, Instant.now().toString());
          update.setString(4, id);
          update.executeUpdate();
        }
      }
      // Upsert, so an original row left without its document is overwritten rather than rejected.
      try (PreparedStatement original = transaction.prepareStatement(
          "INSERT INTO filing_originals(document_id,content) VALUES(?,?) "
              + "ON CONFLICT(document_id) DO UPDATE SET content=excluded.content")) {
        original.setString(1, id);
        original.setBytes(2, bytes);
        original.executeUpdate();
      }
      // The marker records the hash that was written; the next pass compares against it.
      try (PreparedStatement marker = transaction.prepareStatement(
          "INSERT INTO host_shared_job_activity(job_uid,sha256) VALUES(?,?) "
              + "ON CONFLICT(job_uid) DO UPDATE SET sha256=excluded.sha256")) {
        marker.setString(1, uid);
        marker.setString(2, hash);
        marker.executeUpdate();
      }
      // Checked once more after all writes, so a grant that changed meanwhile throws from the
      // transaction body before UPDATED is recorded.
      requireAccess();
      result[0] = Result.UPDATED;
    });
    return result[0];
  }

  /**
   * Returns null for an unknown uid and throws when more than one jobs row shares it.
   */
  private static WorkshopJob job(Connection connection, String uid) throws SQLException {
    try (PreparedStatement query = connection.prepareStatement(
        "SELECT name,job_number FROM jobs WHERE job_uid=?")) {
      query.setString(1, uid);
      try (ResultSet row = query.executeQuery()) {
        if (!row.next()) return null;
        WorkshopJob job = WorkshopJob.builder(row.getString(2), row.getString(1))
            .jobUid(uid).build();
        if (row.next()) throw new SQLException(
            "The job identity is ambiguous; activity originals are retained.");
        return job;
      }
    }
  }

  /**
   * null means this host has never written a document for the job.
   */
  private static String ownedHash(Connection connection, String uid) throws SQLException {
    try (PreparedStatement query = connection.prepareStatement(
        "SELECT sha256 FROM host_shared_job_activity WHERE job_uid=?")) {
      query.setString(1, uid);
      try (ResultSet row = query.executeQuery()) {
        return row.next() ? row.getString(1) : null;
      }
    }
  }

  /**
   * An existing folder row must sit under system:jobs, belong to this job and be flagged as a
   * system folder, or the write is refused; with no row, SharedJobActivity creates the folder.
   */
  private static String folder(Connection connection, WorkshopJob job) throws SQLException {
    String id = FilingStore.jobFolderId(job.getJobUid());
    try (PreparedStatement query = connection.prepareStatement(
        "SELECT parent_id,job_uid,system_folder FROM filing_folders WHERE folder_id=?")) {
      query.setString(1, id);
      try (ResultSet row = query.executeQuery()) {
        if (row.next()) {
          if (!"system:jobs".equals(row.getString(1))
              || !job.getJobUid().equals(row.getString(2)) || row.getInt(3) == 0) {
            throw new SQLException(
                "The automatic job folder is inconsistent; existing files are retained.");
          }
          return id;
        }
      }
    }
    return SharedJobActivity.ensureFolder(connection, job);
  }

  /**
   * Streams the stored content through SHA-256 in 8 KiB chunks. A missing row or null content
   * gives false, so the document is treated as edited.
   */
  private static boolean originalMatches(
      Connection connection, String id, String expected) throws SQLException {
    try (PreparedStatement query = connection.prepareStatement(
        "SELECT content FROM filing_originals WHERE document_id=?")) {
      query.setString(1, id);
      try (ResultSet row = query.executeQuery()) {
        if (!row.next()) return false;
        try (InputStream input = row.getBinaryStream(1)) {
          if (input == null) return false;
          MessageDigest hash = digest();
          byte[] buffer = new byte[8192];
          int count;
          while ((count = input.read(buffer)) != -1) hash.update(buffer, 0, count);
          return HexFormat.of().formatHex(hash.digest()).equals(expected);
        } catch (IOException invalid) {
          throw new SQLException("The activity original could not be verified; it is retained.",
              invalid);
        }
      }
    }
  }

  /**
   * SHA-256 is required on every Java platform, so this catch does not run in practice.
   */
  private static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /**
   * Lowercase hex, 64 characters, the same form stored in the sha256 columns.
   */
  private static String hash(byte[] bytes) {
    return HexFormat.of().formatHex(digest().digest(bytes));
  }

  String status() { return status; }

  @Override
  public void close() {
    // closed is set first so a running pass stops at its next check, and shutdownNow interrupts
    // the worker.
    closed = true;
    worker.shutdownNow();
    // Empty block: it only waits until a running refresh releases the monitor.
    synchronized (running) {}
  }
}
