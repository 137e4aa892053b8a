/*
 * Records host crash reports as JSON files in control/reports and later uploads them through
 * HostAuthority. A "running" file in control marks a live process. started writes that file, and
 * if it is still present from an earlier run it first records an unexpected_shutdown report;
 * stopped deletes it. capture stores runtime details and a bounded, sanitised cause chain. flush
 * sends pending files and deletes those that were acknowledged. Every method that touches the
 * files is synchronized on the instance, so a capture and a flush on one object do not interleave.
 */
package uk.co.soldarix.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/** Small, readable crash reports holding only runtime details and sanitized stack frames. */
final class HostDiagnostics {
    private final Path directory;
    private final Path running;

    /**
     * The reports directory is created owner-only by privateDirectory. The control directory must
     * already exist.
     */
    HostDiagnostics(HostDataDirectory data) throws IOException {
        directory = data.control().resolve("reports");
        HostDataDirectory.privateDirectory(directory);
        running = data.control().resolve("running");
    }

    synchronized void started() throws IOException {
        if (Files.exists(running, LinkOption.NOFOLLOW_LINKS)) capture("unexpected_shutdown", null);
        Files.writeString(running, Instant.now().toString(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * A failed delete is ignored. The leftover marker then causes an unexpected_shutdown report at
     * the next start.
     */
    synchronized void stopped() { try { Files.deleteIfExists(running); } catch (IOException ignored) {} }

    synchronized void capture(String kind, Throwable failure) {
        try {
            try (Stream<Path> files = Files.list(directory)) {
                // Once 20 or more .json reports are waiting, new reports are not written.
                if (files.filter(p -> p.getFileName().toString().endsWith(".json")).count() >= 20) return;
            }
            var report = new JsonObject();
            // A random UUID string names the file, which matches the pattern flush uploads.
            String id = UUID.randomUUID().toString();
            report.addProperty("id", id);
            report.addProperty("createdAt", Instant.now().toString());
            report.addProperty("kind", kind);
            report.addProperty("nativeSignal", "unknown");
            report.addProperty("appVersion", HostVersion.VERSION);
            report.addProperty("os", safe(System.getProperty("os.name")));
            report.addProperty("architecture", safe(System.getProperty("os.arch")));
            report.addProperty("javaVersion", safe(System.getProperty("java.version")));
            report.addProperty("maxMemory", Runtime.getRuntime().maxMemory());
            report.addProperty("freeMemory", Runtime.getRuntime().freeMemory());
            var causes = new JsonArray();
            // The identity set stops the walk on a cause cycle, and the chain is capped at four
            // causes. Example: if A is caused by B and B by A, the walk adds A and B, then stops
            // when it reaches A again.
            Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (Throwable cause = failure; cause != null && causes.size() < 4 && seen.add(cause); cause = cause.getCause()) {
                var item = new JsonObject();
                item.addProperty("type", safe(cause.getClass().getName()));
                var frames = new JsonArray();
                for (var frame : cause.getStackTrace()) {
                    if (frames.size() == 16) break;
                    JsonObject jsonFrame = new JsonObject();
                    jsonFrame.addProperty("class", safe(frame.getClassName()));
                    jsonFrame.addProperty("method", safe(frame.getMethodName()));
                    // StackTraceElement uses -1 for an unknown line and -2 for a native method.
                    // Any lower value is clamped to -2.
                    jsonFrame.addProperty("line", Math.max(-2, frame.getLineNumber()));
                    frames.add(jsonFrame);
                }
                item.add("frames", frames);
                causes.add(item);
            }
            report.add("causes", causes);
            Files.writeString(directory.resolve(id + ".json"), report.toString(), StandardOpenOption.CREATE_NEW);
        } catch (Exception ignored) {
            System.err.println("Could not save a host diagnostic report.");
        }
    }

    /**
     * Each call uploads at most 3 UUID-named reports in name order and skips files over 32 KiB. A
     * file is deleted only when the receipt echoes its id or it is malformed. Any other error silently
     * ends the pass.
     */
    synchronized void flush(HostAuthority authority) {
        try (Stream<Path> files = Files.list(directory)) {
            // The regex accepts 36 lowercase hex-and-dash characters, the form UUID.toString
            // produces. Sorting by path gives name order before the limit of 3 is applied.
            for (var path : files.filter(p -> p.getFileName().toString().matches("[a-f0-9-]{36}\\.json") && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).sorted().limit(3).toList()) {
                if (Files.size(path) > 32 * 1024) continue;
                JsonObject report;
                // A truncated or malformed report can never be sent, so it is deleted rather than
                // blocking every later report.
                try { report = JsonParser.parseString(Files.readString(path)).getAsJsonObject(); } catch (RuntimeException malformed) { Files.delete(path); continue; }
                var receipt = authority.request("crash-reports", report);
                // If the receipt has no matching id, the file is kept and retried on a later
                // flush.
                if (report.get("id").equals(receipt.get("id"))) Files.delete(path);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Characters outside the allowed set become "_". Null or blank input gives "unknown", and the
     * result is cut to 120 characters. For example, "Bär" becomes "B_r", while "com.x.Foo$Bar" is
     * kept as it is.
     */
    private static String safe(String value) {
        String clean = value == null ? "unknown" : value.replaceAll("[^a-zA-Z0-9.$_ /<>+:-]", "_");
        return clean.isBlank() ? "unknown" : clean.substring(0, Math.min(120, clean.length()));
    }
}
