package com.example.plasmaplanner.host;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One exclusive lock per control directory, held by the running service or by maintenance done
 * while it is stopped. Other processes read the published status and leave stop requests as files.
 */
public final class HostServiceControl {
    /**
     * Lock files held by this process. A second channel is never opened on them, because closing
     * it would also release the lock held through the first one.
     */
    private static final Set<Path> HELD = ConcurrentHashMap.newKeySet();
    private static final long POLL_MILLIS = 500, PUBLISH_MILLIS = 5_000;
    private final Path lock, status, stop;

    /** The service run under the lock. close() is also called when start() fails part-way. */
    public interface Service extends AutoCloseable {
        void start() throws Exception;
        String status();
    }

    public HostServiceControl(Path control) {
        Path directory = control.toAbsolutePath().normalize();
        lock = directory.resolve("service.lock");
        status = directory.resolve("service-status");
        stop = directory.resolve("stop-requested");
    }

    /**
     * Returns false without starting the service when the lock is already held. Otherwise the
     * service runs until a stop is requested, publishing its status every 5 seconds, and is then
     * closed before the lock is released.
     */
    public boolean run(Service service) throws Exception {
        FileChannel channel = acquire();
        if (channel == null) return false;
        try (service) {
            // A stop request left from an earlier run must not end this one.
            Files.deleteIfExists(stop);
            publish("Workshop host is starting.");
            service.start();
            long next = 0;
            while (!Files.exists(stop, LinkOption.NOFOLLOW_LINKS)) {
                if (System.currentTimeMillis() >= next) {
                    publish(service.status());
                    next = System.currentTimeMillis() + PUBLISH_MILLIS;
                }
                Thread.sleep(POLL_MILLIS);
            }
        } finally {
            try {
                Files.deleteIfExists(status);
                Files.deleteIfExists(stop);
            } finally {
                release(channel);
            }
        }
        return true;
    }

    public <T> T whileStopped(Callable<T> action) throws Exception {
        FileChannel channel = acquire();
        if (channel == null) throw new IOException("The workshop host is running or busy. Stop it, then try again.");
        try {
            return action.call();
        } finally {
            release(channel);
        }
    }

    /** Holds the lock until closed, or returns null while this or another process holds it. */
    public Closeable hold() throws IOException {
        FileChannel channel = acquire();
        return channel == null ? null : () -> release(channel);
    }

    /** A status file left by a service that ended without cleaning up is ignored once the lock is free. */
    public String status() throws IOException {
        try {
            String text = Files.readString(status);
            if (held()) return text.strip();
        } catch (NoSuchFileException stopped) {
            // Not running.
        }
        return "Workshop host is stopped.";
    }

    public void requestStop() throws IOException {
        Files.writeString(stop, Instant.now().toString());
    }

    /** Waits for the running service to end; nothing is forced. */
    public boolean awaitStopped(Duration timeout) throws IOException, InterruptedException {
        Instant deadline = Instant.now().plus(timeout);
        while (Files.exists(status, LinkOption.NOFOLLOW_LINKS) && held()) {
            if (Instant.now().isAfter(deadline)) return false;
            Thread.sleep(POLL_MILLIS);
        }
        return true;
    }

    /** The status is replaced atomically so readers never see a partial line. */
    private void publish(String text) throws IOException {
        Path temporary = status.resolveSibling("service-status.tmp");
        Files.writeString(temporary, text + "\n");
        Files.move(temporary, status, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private boolean held() throws IOException {
        FileChannel channel = acquire();
        if (channel == null) return true;
        release(channel);
        return false;
    }

    /** Returns the channel holding the lock, or null when this or another process holds it. */
    private FileChannel acquire() throws IOException {
        if (!HELD.add(lock)) return null;
        FileChannel channel = null;
        boolean locked = false;
        try {
            channel = FileChannel.open(lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            locked = channel.tryLock() != null;
            return locked ? channel : null;
        } finally {
            if (!locked) {
                HELD.remove(lock);
                if (channel != null) channel.close();
            }
        }
    }

    private void release(FileChannel channel) throws IOException {
        try {
            channel.close();
        } finally {
            HELD.remove(lock);
        }
    }
}
