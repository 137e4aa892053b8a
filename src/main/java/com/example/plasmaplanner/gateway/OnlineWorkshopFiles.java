/*
 * Stages uploaded files in owner-only temporary folders and serves byte ranges of stored originals
 * back out of the database. An upload runs as start, then chunk requests at increasing offsets,
 * then finish, and `requireUpload` afterwards hands the hash-checked file to an importer; discard
 * or expiry removes it earlier. The `uploads` map is guarded by this instance's monitor. Static
 * counters guarded by `QUOTA` cap pending uploads across every instance in the process. A manifest
 * row written to `gateway_file_uploads` at start lets a later start with the same id restage the
 * file after its staging is gone.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.persistence.database.StoredPayloadCodec;
import com.example.plasmaplanner.persistence.database.StoredSqlite;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.DosFileAttributeView;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/** Stages gateway uploads in private temporary files and reads stored originals by offset. */
public final class OnlineWorkshopFiles implements AutoCloseable {
    /** The largest supported uploaded file. */
    public static final long MAXIMUM_FILE_BYTES = 25L * 1024L * 1024L;
    /** The largest accepted transfer chunk before encoding. */
    public static final int MAXIMUM_CHUNK_BYTES = 512 * 1024;
    /**
     * One hour (3,600,000 ms), fixed when the upload is staged; chunk and finish requests do not
     * extend it.
     */
    private static final long UPLOAD_TTL_MILLIS = 60L * 60L * 1000L;
    /**
     * 512 MiB of declared upload sizes may be pending at once; at 25 MiB per file about 20
     * full-size uploads fill it before the 64-upload count does.
     */
    private static final long MAXIMUM_PENDING_BYTES = 512L * 1024L * 1024L;
    private static final int MAXIMUM_PENDING_UPLOADS = 64;
    /**
     * Routes must match exactly, so a trailing slash or query suffix is not handled.
     */
    private static final String PREFIX = "/v1/workshop/files/";
    private static final Set<String> ROUTES = Set.of(
            PREFIX + "start", PREFIX + "chunk", PREFIX + "finish", PREFIX + "discard", PREFIX + "read");
    /**
     * Guards `pendingBytes` and `pendingUploads`, which are static and therefore shared by all
     * instances, not per instance.
     */
    private static final Object QUOTA = new Object();
    private static long pendingBytes;
    private static int pendingUploads;

    /**
     * Source of connections for the manifest table and for the stored originals read back by the
     * read route.
     */
    private final GatewayAuthentication.Connections database;
    /**
     * Root staging directory; each upload gets its own owner-only subfolder beneath it, holding
     * just that one file.
     */
    private final Path directory;
    private final LongSupplier clock;
    /**
     * Keyed by upload id; only read or changed while holding this instance's monitor.
     */
    private final Map<String, Upload> uploads = new HashMap<>();
    /**
     * Volatile so the unlocked `ensureOpen` check in `handle` sees a `close` made on another
     * thread.
     */
    private volatile boolean closed;

    public OnlineWorkshopFiles(GatewayAuthentication.Connections database) throws IOException, SQLException {
        // Stages under the system temporary directory and times expiry with the wall clock.
        this(database, null, System::currentTimeMillis);
    }

    OnlineWorkshopFiles(
            GatewayAuthentication.Connections database, Path temporaryParent, LongSupplier clock) throws IOException, SQLException {
        this.database = Objects.requireNonNull(database);
        this.clock = Objects.requireNonNull(clock);
        // The root folder is made before the table so that a failed table creation below can
        // delete it again.
        directory = privateDirectory(temporaryParent);
        try (Connection connection = database.open(); Statement statement = connection.createStatement()) {
            // The manifest table is created here but rows are never deleted by this code, so an id
            // stays resumable after its staged bytes are gone.
            statement.executeUpdate("""
                    CREATE TABLE IF NOT EXISTS gateway_file_uploads (
                      upload_id TEXT PRIMARY KEY, business_id TEXT NOT NULL, installation_id TEXT NOT NULL,
                      device_id TEXT NOT NULL, filename TEXT NOT NULL, media_type TEXT NOT NULL,
                      byte_size BIGINT NOT NULL, sha256 TEXT NOT NULL, created_at BIGINT NOT NULL
                    )
                    """);
        } catch (SQLException | RuntimeException failure) {
            // Removes the still-empty root so a failed construction leaves no folder behind.
            try {
                Files.deleteIfExists(directory);
            } catch (IOException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
    }

    /** Returns whether this path is one of the file-transfer routes. */
    public static boolean handles(String path) {
        // Null-tolerant so callers can route any request path through this check.
        return path != null && ROUTES.contains(path);
    }

    /** Authorizes and executes one binary file operation. */
    public JsonObject handle(DeviceGrant grant, String path, JsonObject body) throws Exception {
        // Checks the route, grant and body before taking the lock, then dispatches. The read route
        // needs `filing.read`; every upload step needs `filing.create`.
        ensureOpen();
        if (!handles(path)) throw new IllegalArgumentException("Unsupported file-transfer route.");
        Objects.requireNonNull(grant, "A device grant is required.");
        if (body == null) throw new IllegalArgumentException("A file-transfer request is required.");
        grant.require(path.equals(PREFIX + "read") ? "filing.read" : "filing.create");
        // Start is dispatched outside the lock because it does database work between its own short
        // locked sections.
        if (path.equals(PREFIX + "start")) return start(grant, body);
        synchronized (this) {
            // Checked again because `close` may have run while this thread waited for the monitor.
            ensureOpen();
            // Expired uploads are purged before every operation, so their quota frees up even if
            // the client never returns.
            cleanup();
            return switch (path.substring(PREFIX.length())) {
                case "chunk" -> chunk(grant, body);
                case "finish" -> finish(grant, body);
                case "discard" -> discard(grant, body);
                case "read" -> read(body);
                default -> throw new IllegalArgumentException("Unsupported file-transfer route.");
            };
        }
    }

    /** Resolves only a completely uploaded file to its protected temporary path. */
    public synchronized Path requireUpload(DeviceGrant grant, String uploadId) throws Exception {
        ensureOpen();
        // Only a finished upload owned by the same business, installation and device is returned.
        Objects.requireNonNull(grant, "A device grant is required.").require("filing.create");
        cleanup();
        Upload upload = requireOwned(grant, uploadId);
        if (!upload.ready) throw new IllegalStateException("Finish uploading this file before importing it.");
        // The file is rehashed on every call, so bytes changed on disk after finish are rejected
        // before import.
        verify(upload);
        return upload.file;
    }

    private JsonObject start(DeviceGrant grant, JsonObject body) throws Exception {
        // A request carrying `uploadId` resumes an earlier manifest; without it a fresh random id
        // is issued.
        if (body.has("uploadId"))
            fields(body, "filename", "mediaType", "byteSize", "sha256", "uploadId");
        else fields(body, "filename", "mediaType", "byteSize", "sha256");
        String filename = filename(text(body, "filename", 240));
        String mediaType = mediaType(text(body, "mediaType", 120));
        String hash = hash(text(body, "sha256", 64));
        long byteSize = integer(body, "byteSize");
        // Zero is allowed, giving an empty file that needs no chunk before finish.
        if (byteSize < 0 || byteSize > MAXIMUM_FILE_BYTES)
            throw new IllegalArgumentException("Each uploaded file must be no larger than 25 MiB.");
        String id = body.has("uploadId") ? uploadId(text(body, "uploadId", 36)) : UUID.randomUUID().toString();
        if (body.has("uploadId")) {
            // Runs before the lock: the resumed request must repeat the stored filename, media
            // type, size and hash exactly, and come from the same grant identity.
            requireManifest(grant, id, filename, mediaType, byteSize, hash);
            synchronized (this) {
                ensureOpen();
                cleanup();
                // Staging still present: report the current offset so the client continues from
                // there instead of from zero.
                if (uploads.containsKey(id)) return uploadState(id, requireOwned(grant, id));
                // Staging gone, for example after expiry or a restart: quota is reserved again and
                // an empty file is restaged at offset 0.
                reserve(byteSize);
                return createStaging(grant, id, filename, mediaType, byteSize, hash);
            }
        }
        synchronized (this) {
            ensureOpen();
            cleanup();
            // Quota is reserved before the manifest insert so a full host refuses without
            // persisting a row.
            reserve(byteSize);
        }
        try {
            saveManifest(grant, id, filename, mediaType, byteSize, hash);
        } catch (Exception failure) {
            // `createStaging` releases its own reservation on failure, so only a failed insert is
            // released here.
            release(byteSize);
            throw failure;
        }
        synchronized (this) {
            // `createStaging` calls `ensureOpen` itself, so a close between the two locked
            // sections still fails and releases the reservation.
            return createStaging(grant, id, filename, mediaType, byteSize, hash);
        }
    }

    private JsonObject createStaging(
            DeviceGrant grant, String id, String filename, String mediaType, long byteSize, String hash)
            throws Exception {
        Path folder = null;
        try {
            ensureOpen();
            // A new private subfolder per upload lets two uploads share a filename without
            // colliding.
            folder = privateDirectory(directory);
            // `createFile` fails if the name exists. `filename` has already rejected separators,
            // so the file stays inside the folder.
            Path file = Files.createFile(folder.resolve(filename));
            privateAccess(file, false, false);
            Upload upload = new Upload(grant.businessId(), grant.installationId(), grant.deviceId(), file,
                    byteSize, hash, mediaType, clock.getAsLong() + UPLOAD_TTL_MILLIS);
            uploads.put(id, upload);
            return uploadState(id, upload);
        } catch (Exception failure) {
            // Undoes the partially built staging and its quota; the manifest row, if any, remains
            // for a later resume.
            if (folder != null) {
                try {
                    removeFolder(folder);
                } catch (IOException cleanup) {
                    failure.addSuppressed(cleanup);
                }
            }
            release(byteSize);
            throw failure;
        }
    }

    private static JsonObject uploadState(String id, Upload upload) {
        JsonObject result = new JsonObject();
        // The offset reported is the count of bytes accepted so far, which is where the client's
        // next chunk must start.
        result.addProperty("uploadId", id); result.addProperty("offset", upload.written);
        result.addProperty("ready", upload.ready);
        return result;
    }

    private void saveManifest(
            DeviceGrant grant, String id, String filename, String mediaType, long byteSize, String hash)
            throws SQLException {
        try (Connection connection = database.open();
             PreparedStatement statement = connection.prepareStatement("""
                     INSERT INTO gateway_file_uploads(upload_id,business_id,installation_id,device_id,\
                     filename,media_type,byte_size,sha256,created_at)
                     VALUES(?,?,?,?,?,?,?,?,?)
                     """)) {
            statement.setString(1, id); statement.setString(2, grant.businessId());
            statement.setString(3, grant.installationId()); statement.setString(4, grant.deviceId());
            statement.setString(5, filename); statement.setString(6, mediaType);
            // The manifest's `created_at` uses the injected clock, the same one that drives
            // expiry.
            statement.setLong(7, byteSize); statement.setString(8, hash); statement.setLong(9, clock.getAsLong());
            statement.executeUpdate();
        }
    }

    private void requireManifest(
            DeviceGrant grant, String id, String filename, String mediaType, long byteSize, String hash)
            throws SQLException {
        try (Connection connection = database.open();
             PreparedStatement statement = connection.prepareStatement("""
                     SELECT business_id,installation_id,device_id,filename,media_type,byte_size,sha256
                     FROM gateway_file_uploads WHERE upload_id=?
                     """)) {
            statement.setString(1, id);
            try (ResultSet row = statement.executeQuery()) {
                // An unknown id is refused rather than created, so clients cannot choose their own
                // fresh ids.
                if (!row.next())
                    throw new IllegalArgumentException("This upload identity is unknown. Begin a new file upload.");
                if (!grant.businessId().equals(row.getString(1))
                        || !grant.installationId().equals(row.getString(2))
                        || !grant.deviceId().equals(row.getString(3)))
                    throw new SecurityException("This file upload belongs to another installation.");
                // Size and hash are compared against the manifest values, both already normalized
                // (hash lowercased), so the resumed request must declare identical content.
                if (!filename.equals(row.getString(4)) || !mediaType.equals(row.getString(5))
                        || byteSize != row.getLong(6) || !hash.equals(row.getString(7)))
                    throw new IllegalArgumentException(
                            "An upload identity cannot be reused for different file bytes or metadata.");
            }
        }
    }

    private JsonObject chunk(DeviceGrant grant, JsonObject body) throws Exception {
        // Each chunk names exactly its upload, its offset and base64 data.
        fields(body, "uploadId", "offset", "data");
        Upload upload = requireOwned(grant, text(body, "uploadId", 36));
        long offset = integer(body, "offset");
        // Base64 length of the largest chunk: (524288 + 2) / 3 = 174763 groups, times 4 = 699052
        // characters.
        String encoded = text(body, "data", ((MAXIMUM_CHUNK_BYTES + 2) / 3) * 4);
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("The file chunk is not valid base64.", exception);
        }
        // For example, with a 1000-byte file, a 200-byte chunk at offset 900 is refused because
        // only 100 bytes remain.
        if (bytes.length == 0 || bytes.length > MAXIMUM_CHUNK_BYTES || offset < 0 || offset > upload.byteSize
                || bytes.length > upload.byteSize - offset)
            throw new IllegalArgumentException("The file chunk exceeds its declared file or 512 KiB limit.");
        // A retry of bytes already written is accepted only if it lies wholly inside the written
        // range and matches it. With 1024 bytes written, 512 bytes at offset 512 may pass, but 600
        // bytes would not.
        if (offset < upload.written) {
            if (bytes.length > upload.written - offset || !sameBytes(upload.file, offset, bytes))
                throw new IllegalArgumentException(
                        "A retried file chunk does not match the bytes already uploaded.");
        } else {
            // New data must start exactly at the current end; gaps and writes after finish are
            // refused.
            if (offset != upload.written || upload.ready)
                throw new IllegalArgumentException("The file chunk is not at the next upload offset.");
            try (FileChannel output = FileChannel.open(
                    upload.file, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                output.position(offset);
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) output.write(buffer);
                // Data is flushed to storage before `written` advances, so a reported offset
                // covers bytes actually on disk.
                output.force(false);
                // `written` only grows after a successful write; a failed write leaves the offset
                // unchanged for a retry.
                upload.written += bytes.length;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("offset", upload.written);
        return result;
    }

    private JsonObject finish(DeviceGrant grant, JsonObject body) throws Exception {
        fields(body, "uploadId");
        String id = text(body, "uploadId", 36);
        Upload upload = requireOwned(grant, id);
        // Finish requires every declared byte; a partial file keeps its staging so more chunks can
        // follow.
        if (upload.written != upload.byteSize) throw new IllegalStateException("The uploaded file is incomplete.");
        verify(upload);
        // The completed file is made owner-read-only before it is marked ready.
        privateAccess(upload.file, false, true);
        // Once ready, further chunks at the end offset are refused and `requireUpload` accepts it.
        upload.ready = true;
        JsonObject result = new JsonObject();
        result.addProperty("uploadId", id); result.addProperty("ready", true);
        return result;
    }

    private JsonObject discard(DeviceGrant grant, JsonObject body) throws IOException {
        fields(body, "uploadId");
        String id = uploadId(text(body, "uploadId", 36));
        // An unknown or already removed id still reports success, so discard can be repeated.
        Upload upload = uploads.get(id);
        if (upload != null) {
            // If an expired entry stayed in the map because its folder could not be removed,
            // `requireOwned` reports it as expired here.
            requireOwned(grant, id); removeFolder(upload.file.getParent()); uploads.remove(id);
            release(upload.byteSize);
        }
        JsonObject result = new JsonObject();
        result.addProperty("discarded", true);
        return result;
    }

    private JsonObject read(JsonObject body) throws Exception {
        // Reads a byte range of a stored original, identified by document id rather than upload
        // id.
        fields(body, "documentId", "offset", "maximumBytes");
        String id = text(body, "documentId", 160);
        long offset = integer(body, "offset"), maximum = integer(body, "maximumBytes");
        // Caps each response at 512 KiB of raw bytes.
        if (offset < 0 || maximum < 1 || maximum > MAXIMUM_CHUNK_BYTES)
            throw new IllegalArgumentException("Choose a nonnegative offset and a chunk no larger than 512 KiB.");
        try (Connection connection = database.open()) {
            // Both queries run in one transaction that is always rolled back, since this route
            // only reads.
            connection.setAutoCommit(false);
            try {
                String filename, mediaType, hash;
                long byteSize, storedBytes;
                try (PreparedStatement statement = connection.prepareStatement("""
                        SELECT d.filename,d.media_type,d.byte_size,d.sha256,length(o.content)
                        FROM filing_documents d JOIN filing_originals o ON o.document_id=d.document_id
                        WHERE d.document_id=?
                        """)) {
                    statement.setString(1, id);
                    try (ResultSet row = statement.executeQuery()) {
                        // A missing document and a document without an original row both give this
                        // error, because of the inner join.
                        if (!row.next()) throw new IllegalStateException(
                                "The original is not available in this database.");
                        filename = filename(row.getString(1)); mediaType = mediaType(row.getString(2));
                        byteSize = row.getLong(3); hash = hash(row.getString(4));
                        storedBytes = row.getLong(5);
                        // The stored payload may be up to 64 KiB longer than the file-size limit,
                        // while the declared size itself must stay within 25 MiB.
                        if (byteSize < 0 || byteSize > MAXIMUM_FILE_BYTES
                                || storedBytes < 0 || storedBytes > MAXIMUM_FILE_BYTES + 65536L)
                            throw new IllegalStateException("This original failed its integrity check.");
                    }
                }
                // An offset equal to the size is allowed and yields an empty chunk whose `next`
                // equals the size.
                if (offset > byteSize) throw new IllegalArgumentException("The file offset is beyond this original.");
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT substr(content,?,?) AS transfer_bytes FROM filing_originals WHERE document_id=?")) {
                    byte[] bytes;
                    // The pushback buffer is as large as the peek below, so all peeked bytes can
                    // be pushed back.
                    try (PushbackInputStream content = new PushbackInputStream(
                            new SqlFileInputStream(statement, id, storedBytes), 47)) {
                        // Peek at the leading bytes to detect a framed stored payload.
                        byte[] prefix = content.readNBytes(47);
                        content.unread(prefix);
                        // The payload is decoded only when the codec recognizes the peeked prefix
                        // and `StoredSqlite` reports the connection as compressed. Otherwise the
                        // raw stored bytes are served.
                        boolean framed = StoredSqlite.compressed(connection) && StoredPayloadCodec.framed(prefix);
                        // A framed payload must not be flagged as text and must decode to the
                        // declared size; a raw payload's stored length must equal the declared
                        // size.
                        if (framed ? StoredPayloadCodec.text(prefix)
                                || StoredPayloadCodec.decodedLength(prefix) != byteSize
                                : storedBytes != byteSize)
                            throw new IllegalStateException("This original failed its integrity check.");
                        try (InputStream selected = framed
                                ? StoredPayloadCodec.stream(content, storedBytes) : content) {
                            // The whole original is streamed and hashed on every read even though
                            // only a slice is returned. With a size of 1000, offset 900 and
                            // maximum 512, 100 bytes come back.
                            bytes = verifiedSelection(selected, byteSize, hash, offset,
                                    (int) Math.min(maximum, byteSize - offset));
                        }
                    } catch (IOException exception) {
                        throw new IllegalStateException("This original failed its integrity check.", exception);
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("data", Base64.getEncoder().encodeToString(bytes));
                    result.addProperty("offset", offset); result.addProperty("next", offset + bytes.length);
                    result.addProperty("byteSize", byteSize); result.addProperty("sha256", hash);
                    result.addProperty("filename", filename); result.addProperty("mediaType", mediaType);
                    return result;
                }
            } finally {
                // Ends the read transaction on both success and failure.
                connection.rollback();
            }
        }
    }

    private static byte[] readChunk(PreparedStatement statement, String id, long offset, int maximum)
            throws SQLException {
        // A zero-length request skips the query, since `substr` with length 0 would return an
        // empty value.
        if (maximum == 0) return new byte[0];
        // `substr` counts from 1, so byte offset 0 is position 1.
        statement.setLong(1, offset + 1); statement.setInt(2, maximum); statement.setString(3, id);
        try (ResultSet row = statement.executeQuery()) {
            if (!row.next()) throw new IllegalStateException(
                    "The original is not available in this database.");
            byte[] bytes = row.getBytes(1);
            // A short or null result means the stored content is shorter than its reported length.
            if (bytes == null || bytes.length != maximum) throw new IllegalStateException(
                    "This original failed its integrity check.");
            return bytes;
        }
    }

    private static byte[] verifiedSelection(
            InputStream content, long byteSize, String hash, long offset, int maximum) throws Exception {
        // Only the requested slice is kept; the rest of the stream passes through the digest
        // alone.
        byte[] selected = new byte[maximum];
        byte[] buffer = new byte[65536];
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long seen = 0;
        int count;
        // Asks for at most one byte more than remains, so an overlong stream is caught without
        // reading all of its excess.
        while ((count = content.read(buffer, 0, (int) Math.min(buffer.length, byteSize - seen + 1L))) != -1) {
            if (seen + count > byteSize)
                throw new IllegalStateException("This original failed its integrity check.");
            // Overlap of the requested range with this buffer. For example, offset 70000 and
            // maximum 10000 with seen 65536 and count 65536 give 70000 to 80000, copied from
            // buffer index 4464 to slice index 0.
            long start = Math.max(offset, seen), end = Math.min(offset + maximum, seen + count);
            if (start < end)
                System.arraycopy(buffer, (int) (start - seen), selected,
                        (int) (start - offset), (int) (end - start));
            // Every byte is hashed, including bytes outside the slice, so the whole original is
            // checked against its hash.
            digest.update(buffer, 0, count);
            seen += count;
        }
        // The computed hex digest is lowercase, matching the lowercase hash stored after `hash`
        // normalization.
        if (seen != byteSize || !hash.equals(HexFormat.of().formatHex(digest.digest())))
            throw new IllegalStateException("This original failed its integrity check.");
        return selected;
    }

    /**
     * Presents the stored blob as a stream by fetching it in slices of at most 512 KiB through the
     * prepared `substr` query. A 600000-byte payload takes one 524288-byte fetch, then one
     * 75712-byte fetch.
     */
    private static final class SqlFileInputStream extends InputStream {
        private final PreparedStatement query;
        private final String id;
        private final long byteSize;
        /**
         * The current fetched slice; empty until the first read.
         */
        private byte[] bytes = new byte[0];
        /**
         * Absolute number of bytes handed out so far; reaching `byteSize` means end of stream.
         */
        private long position;
        /**
         * Index of the next unread byte within `bytes`.
         */
        private int next;
        private boolean closed;

        SqlFileInputStream(PreparedStatement query, String id, long byteSize) {
            this.query = query;
            this.id = id;
            this.byteSize = byteSize;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] destination, int offset, int length) throws IOException {
            Objects.checkFromIndexSize(offset, length, destination.length);
            if (closed) throw new IOException("The original stream is closed.");
            if (length == 0) return 0;
            // End of stream is judged from the length passed in, not from the database, so the
            // query is never asked to read past it.
            if (position == byteSize) return -1;
            // A new slice is fetched only when the current one is used up, at the absolute
            // `position`.
            if (next == bytes.length) {
                try {
                    bytes = OnlineWorkshopFiles.readChunk(
                            query, id, position, (int) Math.min(MAXIMUM_CHUNK_BYTES, byteSize - position));
                    next = 0;
                } catch (SQLException | IllegalStateException exception) {
                    throw new IOException("Could not read the original storage chunk.", exception);
                }
            }
            int count = Math.min(length, bytes.length - next);
            System.arraycopy(bytes, next, destination, offset, count);
            next += count;
            position += count;
            return count;
        }

        @Override
        public void close() {
            closed = true;
            bytes = new byte[0];
        }
    }

    private Upload requireOwned(DeviceGrant grant, String id) {
        // The id's shape is checked first, so malformed ids fail as invalid rather than as
        // unknown.
        Upload upload = uploads.get(uploadId(id));
        // An expired upload is refused even if `cleanup` could not yet remove it.
        if (upload == null || upload.expiresAt <= clock.getAsLong())
            throw new IllegalStateException("The file upload expired or is unavailable. Upload it again.");
        // The business, installation and device of the grant must all match those recorded at
        // staging.
        if (!upload.business.equals(grant.businessId()) || !upload.installation.equals(grant.installationId())
                || !upload.device.equals(grant.deviceId()))
            throw new SecurityException("This file upload belongs to another installation.");
        return upload;
    }

    private static void verify(Upload upload) throws Exception {
        // Refuses a symbolic link or other non-regular file, and any size mismatch, before
        // hashing.
        if (!Files.isRegularFile(upload.file, LinkOption.NOFOLLOW_LINKS) || Files.size(upload.file) != upload.byteSize)
            throw new IllegalStateException("The uploaded file failed its integrity check.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Links are not followed, so the bytes hashed are the staged file's own.
        try (InputStream bytes = Files.newInputStream(upload.file, LinkOption.NOFOLLOW_LINKS)) {
            byte[] buffer = new byte[65536];
            long count = 0;
            int read;
            while ((read = bytes.read(buffer)) != -1) {
                count += read;
                // Stops as soon as the file grows past its declared size, without reading the
                // rest.
                if (count > upload.byteSize)
                    throw new IllegalStateException("The uploaded file failed its integrity check.");
                digest.update(buffer, 0, read);
            }
            if (count != upload.byteSize
                    || !upload.hash.equals(HexFormat.of().formatHex(digest.digest())))
                throw new IllegalStateException("The uploaded file failed its integrity check.");
        }
    }

    private static boolean sameBytes(Path file, long offset, byte[] expected) throws IOException {
        // The expected byte array doubles as the length to read back from the file.
        ByteBuffer actual = ByteBuffer.allocate(expected.length);
        try (FileChannel input = FileChannel.open(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // If the file ends before the region is filled, the read loop returns false.
            input.position(offset);
            while (actual.hasRemaining()) if (input.read(actual) < 0) return false;
        }
        // `MessageDigest.isEqual` compares the whole arrays regardless of where they first differ.
        return MessageDigest.isEqual(expected, actual.array());
    }

    /**
     * Called while holding this instance's monitor, since it changes `uploads`.
     */
    private void cleanup() {
        var iterator = uploads.entrySet().iterator();
        while (iterator.hasNext()) {
            Upload upload = iterator.next().getValue();
            // An entry whose folder cannot be removed stays in the map with its quota still
            // reserved, so a later pass tries again.
            if (upload.expiresAt <= clock.getAsLong()) try {
                removeFolder(upload.file.getParent()); iterator.remove(); release(upload.byteSize);
            } catch (IOException ignored) { }
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Set first so that concurrent requests fail at `ensureOpen` while folders are being
        // removed.
        closed = true;
        IOException closeFailure = null;
        Iterator<Upload> iterator = uploads.values().iterator();
        while (iterator.hasNext()) {
            Upload upload = iterator.next();
            // Quota is released only for folders actually removed; failures are collected and the
            // loop continues.
            try { removeFolder(upload.file.getParent()); iterator.remove(); release(upload.byteSize); }
            catch (IOException exception) {
                if (closeFailure == null) closeFailure = exception; else closeFailure.addSuppressed(exception);
            }
        }
        try {
            // Fails if a staging folder could not be emptied, since the root must be empty to
            // delete.
            Files.deleteIfExists(directory);
        } catch (IOException exception) {
            if (closeFailure == null) closeFailure = exception; else closeFailure.addSuppressed(exception);
        }
        if (closeFailure != null) throw closeFailure;
    }

    private void ensureOpen() {
        if (closed) throw new IllegalStateException("File transfer is closed.");
    }

    private static void reserve(long bytes) {
        synchronized (QUOTA) {
            // Written as `bytes > limit - pending` rather than `pending + bytes > limit`.
            if (pendingUploads >= MAXIMUM_PENDING_UPLOADS
                    || bytes > MAXIMUM_PENDING_BYTES - pendingBytes)
                throw new IllegalStateException(
                        "The host's pending file upload capacity is full. Finish or discard an upload and retry.");
            pendingUploads++;
            pendingBytes += bytes;
        }
    }

    /**
     * Must be paired with exactly one earlier `reserve` of the same byte count.
     */
    private static void release(long bytes) {
        synchronized (QUOTA) {
            pendingUploads--;
            pendingBytes -= bytes;
        }
    }

    private static Path privateDirectory(Path parent) throws IOException {
        Path folder;
        try {
            // On POSIX filesystems the folder is created owner-only from the start.
            FileAttribute<Set<PosixFilePermission>> mode = PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rwx------"));
            folder = parent == null ? Files.createTempDirectory("workshop-online-files-", mode)
                    : Files.createTempDirectory(parent, "upload-", mode);
        } catch (UnsupportedOperationException unsupported) {
            // On filesystems without POSIX attributes the folder is created with defaults and then
            // restricted by `privateAccess` below.
            folder = parent == null ? Files.createTempDirectory("workshop-online-files-")
                    : Files.createTempDirectory(parent, "upload-");
        }
        try {
            privateAccess(folder, true, false);
            return folder;
        } catch (IOException failure) {
            // A folder that could not be restricted is deleted rather than left with default
            // access.
            Files.deleteIfExists(folder);
            throw failure;
        }
    }

    private static void privateAccess(Path path, boolean folder, boolean readOnly) throws IOException {
        // Links are not followed, so the permissions land on the path itself.
        PosixFileAttributeView posix = Files.getFileAttributeView(
                path, PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        if (posix != null) {
            // Owner only: `rwx` for folders, `rw` while writing, `r` once finished.
            posix.setPermissions(PosixFilePermissions.fromString(
                    folder ? "rwx------" : (readOnly ? "r--------" : "rw-------")));
            return;
        }
        AclFileAttributeView acl = Files.getFileAttributeView(
                path, AclFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
        // Fails closed when neither POSIX nor ACL permissions can be set.
        if (acl == null) throw new IOException("Private upload file permissions are unavailable on this filesystem.");
        EnumSet<AclEntryPermission> permissions = readOnly
                ? EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS,
                        AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL,
                        AclEntryPermission.SYNCHRONIZE)
                : EnumSet.allOf(AclEntryPermission.class);
        // Replaces the whole ACL with a single allow entry for the owner, dropping any inherited
        // entries.
        acl.setAcl(List.of(AclEntry.newBuilder()
                .setType(AclEntryType.ALLOW).setPrincipal(acl.getOwner()).setPermissions(permissions).build()));
    }

    private static void removeFolder(Path folder) throws IOException {
        // A missing folder counts as already removed, so repeated cleanup does not fail.
        if (!Files.exists(folder, LinkOption.NOFOLLOW_LINKS)) return;
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                DosFileAttributeView dos = Files.getFileAttributeView(
                        file, DosFileAttributeView.class, LinkOption.NOFOLLOW_LINKS);
                // A finished file may carry the DOS read-only flag, which is cleared before
                // deletion.
                if (dos != null && dos.readAttributes().isReadOnly()) dos.setReadOnly(false);
                Files.deleteIfExists(file);
            }
        }
        Files.deleteIfExists(folder);
    }

    private static void fields(JsonObject body, String... names) {
        // The keys must equal the named set exactly: a missing or extra field is refused.
        if (!body.keySet().equals(Set.of(names))) throw new IllegalArgumentException(
                "The file-transfer request has invalid fields.");
    }

    private static String text(JsonObject body, String name, int maximum) {
        JsonElement value = body.get(name);
        // Rejects non-strings, blank strings and strings longer than `maximum` characters.
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank() || value.getAsString().length() > maximum)
            throw new IllegalArgumentException("The file-transfer " + name + " is invalid.");
        return value.getAsString();
    }

    private static long integer(JsonObject body, String name) {
        JsonElement value = body.get(name);
        try {
            // `longValueExact` refuses fractions such as 1.5 and values outside the long range;
            // 2.0 is accepted as 2.
            if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber())
                return value.getAsBigDecimal().longValueExact();
        } catch (ArithmeticException | NumberFormatException ignored) { }
        throw new IllegalArgumentException("The file-transfer " + name + " must be a whole number.");
    }

    private static String uploadId(String value) {
        // Accepts only lowercase hyphenated UUID text, which is what
        // `UUID.randomUUID().toString()` produces.
        if (value == null || !value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"))
            throw new IllegalArgumentException("The file upload identity is invalid.");
        return value;
    }

    private static String hash(String value) {
        if (value == null || !value.matches("[a-fA-F0-9]{64}"))
            throw new IllegalArgumentException("The file SHA-256 is invalid.");
        // Either case is accepted but lowercase is returned, so it compares equal to computed
        // digests and stored manifests.
        return value.toLowerCase(Locale.ROOT);
    }

    private static String mediaType(String value) {
        // Printable ASCII only, with no leading or trailing space.
        if (value == null || value.isBlank() || value.length() > 120 || !value.equals(value.trim())
                || value.chars().anyMatch(character -> character < 0x20 || character > 0x7e))
            throw new IllegalArgumentException("The file media type is invalid.");
        return value;
    }

    private static String filename(String value) {
        // Refuses control characters, DEL, path and wildcard characters, a trailing dot, and
        // device names checked before the first dot: `con.txt` yields CON and is refused, while
        // `console.txt` is not.
        if (value == null || value.isBlank() || value.length() > 240 || !value.equals(value.trim())
                || value.endsWith(".") || value.chars().anyMatch(character -> character < 0x20
                || character == 0x7f || "/\\:*?\"<>|".indexOf(character) >= 0)
                || value.split("\\.", 2)[0].toUpperCase(Locale.ROOT)
                        .matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]"))
            throw new IllegalArgumentException("A file requires a safe filename without a directory path.");
        return value;
    }

    /**
     * In-memory staging state for one upload, owned by one business, installation and device.
     */
    private static final class Upload {
        final String business;
        final String installation;
        final String device;
        final Path file;
        final long byteSize;
        final String hash;
        final String mediaType;
        final long expiresAt;
        /**
         * Bytes accepted so far; always the offset where the next new chunk must start.
         */
        long written;
        /**
         * Set only by finish after the hash check passes.
         */
        boolean ready;

        Upload(String business, String installation, String device, Path file, long byteSize, String hash,
                String mediaType, long expiresAt) {
            this.business = business;
            this.installation = installation;
            this.device = device;
            this.file = file;
            this.byteSize = byteSize;
            this.hash = hash;
            this.mediaType = mediaType;
            this.expiresAt = expiresAt;
        }
    }
}
