/*
 * Downloads a backup archive from the host over the gateway and keeps it only if it passes
 * verification. It agrees on a chunk size from the host's capabilities and the create response,
 * then polls status until the backup is ready. It pulls the archive chunk by chunk into a
 * temporary file, checks it with WorkshopBackupArchive.verify, and renames it to a unique name.
 * Whatever the outcome, the temporary file is deleted and, unless the thread was interrupted, the
 * host is asked to discard its copy.
 */
package com.example.plasmaplanner.backup;

import com.example.plasmaplanner.gateway.WorkshopGatewayClient;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

/** Downloads a host backup archive in bounded chunks and verifies it before keeping it. */
public final class WorkshopBackupClient {

    /**
     * Chunk size of 524,288 bytes, used when the host has no capabilities endpoint. It is also the
     * smallest size accepted.
     */
    static final int LEGACY_CHUNK_BYTES = 512 * 1024;
    /**
     * Upper bound of 4,194,304 bytes on any chunk size, whether advertised by the host or returned
     * by it.
     */
    static final int MAX_CHUNK_BYTES = 4 * 1024 * 1024;

    private WorkshopBackupClient() {}

    public static Path download(
            WorkshopGatewayClient client,
            Path backupDirectory) throws IOException {
        Files.createDirectories(backupDirectory);
        // The temporary file is created in the target directory so the final move stays on one
        // filesystem, where an atomic rename is possible.
        Path partial = Files.createTempFile(backupDirectory, ".host-backup-", ".partial");
        // Stays null until the create call succeeds, so the finally block only discards a backup
        // the host actually made.
        String backupId = null;
        try {
            int chunkBytes = LEGACY_CHUNK_BYTES;
            try {
                JsonObject capabilities = client.request("/v1/capabilities", new JsonObject());
                if (capabilities.has("backupChunkBytes")) {
                    // intValueExact throws ArithmeticException for fractional or out-of-range
                    // values, and the RuntimeException handler below wraps it. An advertised 8 MiB
                    // is capped to 4 MiB, while an advertised 256 KiB fails the check that
                    // follows.
                    int advertised = capabilities.get("backupChunkBytes").getAsBigDecimal().intValueExact();
                    chunkBytes = Math.min(MAX_CHUNK_BYTES, advertised);
                }
            } catch (WorkshopGatewayClient.HttpFailure legacy) {
                // A 404 means the host lacks the capabilities endpoint, so the legacy size stays
                // in force; any other HTTP failure propagates.
                if (legacy.statusCode() != 404) throw legacy;
            }
            if (chunkBytes < LEGACY_CHUNK_BYTES) {
                throw new IOException("Unsupported host backup capability.");
            }
            JsonObject createRequest = new JsonObject();
            createRequest.addProperty("chunkBytes", chunkBytes);
            JsonObject created = client.request("/v1/backups/create", createRequest);
            backupId = created.get("id").getAsString();
            // The host's returned size is not capped like the advertised one, so both bounds are
            // checked again.
            if (created.has("chunkBytes")) {
                chunkBytes = created.get("chunkBytes").getAsBigDecimal().intValueExact();
            }
            if (chunkBytes < LEGACY_CHUNK_BYTES || chunkBytes > MAX_CHUNK_BYTES) {
                throw new IOException("Invalid host backup chunk size.");
            }

            JsonObject idRequest = new JsonObject();
            idRequest.addProperty("id", backupId);
            long size;
            // Polls every 500 ms for up to ten minutes.
            Instant readyDeadline = Instant.now().plusSeconds(600);
            while (true) {
                if (Instant.now().isAfter(readyDeadline)) {
                    throw new IOException("The host is still preparing the backup. Retry later.");
                }
                JsonObject status = client.request("/v1/backups/status", idRequest);
                if (status.get("ready").getAsBoolean()) {
                    size = status.get("size").getAsLong();
                    break;
                }
                Thread.sleep(500);
            }
            // The upper limit is 64 GiB, which is 68,719,476,736 bytes.
            if (size <= 0 || size > 64L * 1024 * 1024 * 1024) {
                throw new IOException("Unsupported host backup size.");
            }

            Instant lastProgress = Instant.now();
            try (OutputStream output = Files.newOutputStream(partial)) {
                long offset = 0;
                while (offset < size) {
                    // The stall timer restarts after every accepted chunk, so a long transfer that
                    // keeps moving never trips it.
                    if (Instant.now().isAfter(lastProgress.plusSeconds(120))) {
                        throw new IOException("The backup transfer stopped making progress. Retry shortly.");
                    }
                    // The offset is added to the same object that carries the id, so each chunk
                    // request sends both.
                    idRequest.addProperty("offset", offset);
                    JsonObject chunk = client.request("/v1/backups/chunk", idRequest);
                    if (chunk.get("size").getAsLong() != size) {
                        throw new IOException("The host backup changed during transfer.");
                    }
                    byte[] data = Base64.getDecoder().decode(chunk.get("data").getAsString());
                    // With a size of 1,000,000 and 524,288-byte chunks, the second chunk must be
                    // exactly 475,712 bytes or smaller. Anything longer would run past the end.
                    if (data.length == 0
                            || data.length > chunkBytes
                            || data.length > size - offset) {
                        throw new IOException("Invalid host backup chunk.");
                    }
                    output.write(data);
                    offset += data.length;
                    lastProgress = Instant.now();
                }
            }
            WorkshopBackupArchive.verify(partial);
            Path successful = backupDirectory.resolve(
                    "workshop-host-" + Instant.now().toString().replace(':', '-')
                            + "-" + UUID.randomUUID() + ".wpbackup");
            try {
                Files.move(partial, successful, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(partial, successful);
            }
            return successful;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Host backup was interrupted.", exception);
        } catch (RuntimeException invalid) {
            throw new IOException("The host backup could not be verified.", invalid);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from failures.
            Files.deleteIfExists(partial);
            // The discard call is skipped when the interrupt flag is set, so an interrupted thread
            // does not make another network request.
            if (backupId != null && !Thread.currentThread().isInterrupted()) {
                try {
                    JsonObject discard = new JsonObject();
                    discard.addProperty("id", backupId);
                    client.request("/v1/backups/discard", discard);
                } catch (Exception ignored) {
                    // Discarding the host copy is best effort.
                }
            }
        }
    }
}
