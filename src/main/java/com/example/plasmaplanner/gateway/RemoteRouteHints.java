/*
 * Remembers which workshop hosts were last reached only through the remote route and, while a host
 * stays marked, probes its direct TLS endpoint in the background to learn when the local route
 * works again. remote() and local() mark and clear a host. preferRemote() answers whether to use
 * the remote route and submits a probe when one is due. Each hint's next and retry fields carry an
 * exponential backoff between probes.
 */
package com.example.plasmaplanner.gateway;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLSocket;

final class RemoteRouteHints {
    /**
     * The probe interval doubles after each failed probe, from 60 seconds up to 8 minutes: 60,
     * 120, 240, 480 s, then it stays at 480.
     */
    private static final long MIN_RETRY = TimeUnit.SECONDS.toNanos(60);
    private static final long MAX_RETRY = TimeUnit.MINUTES.toNanos(8);
    interface Probe { boolean available(WorkshopHostConnection host) throws Exception; }
    private static final class Hint {
        volatile long next;
        volatile long retry = MIN_RETRY;
        /**
         * Keeps at most one probe per host queued or running.
         */
        final AtomicBoolean probing = new AtomicBoolean();
        Hint(long next) { this.next = next; }
    }
    private final ConcurrentHashMap<WorkshopHostConnection, Hint> hints = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    private final Executor probes;
    private final Probe probe;

    RemoteRouteHints() {
        // At most one probe thread, which idles out after 20 s, with up to 32 waiting probes;
        // further submissions are rejected.
        this(System::nanoTime, new ThreadPoolExecutor(0, 1, 20, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), task -> {
                Thread thread = new Thread(task, "workshop-lan-recovery");
                thread.setDaemon(true);
                return thread;
            }), RemoteRouteHints::verifyTls);
    }

    RemoteRouteHints(LongSupplier clock, Executor probes, Probe probe) {
        this.clock = clock;
        this.probes = probes;
        this.probe = probe;
    }

    void remote(WorkshopHostConnection host) {
        // Bounds the map: when 128 hosts are marked and a new one arrives, every hint is dropped
        // rather than evicting a single one.
        if (hints.size() >= 128 && !hints.containsKey(host)) hints.clear();
        // An existing hint is kept, so marking a host again does not reset its backoff; a new hint
        // waits the minimum interval before its first probe.
        hints.computeIfAbsent(host, key -> new Hint(clock.getAsLong() + MIN_RETRY));
    }

    void local(WorkshopHostConnection host) { hints.remove(host); }

    boolean preferRemote(WorkshopHostConnection host) {
        Hint hint = hints.get(host);
        if (hint == null) return false;
        long now = clock.getAsLong();
        if (now >= hint.next && hint.probing.compareAndSet(false, true)) {
            // Moves next forward before submitting, so callers arriving before the probe finishes
            // do not start another.
            hint.next = now + hint.retry;
            try {
                probes.execute(() -> {
                    try {
                        // Removes only this hint object, so a hint that was cleared and recreated
                        // in the meantime is left alone.
                        if (probe.available(host)) hints.remove(host, hint);
                        else hint.retry = Math.min(MAX_RETRY, hint.retry * 2);
                    } catch (Exception unavailable) {
                        hint.retry = Math.min(MAX_RETRY, hint.retry * 2);
                    } finally {
                        // The next probe is timed from the moment this probe ended.
                        hint.next = clock.getAsLong() + hint.retry;
                        hint.probing.set(false);
                    }
                });
            } catch (RejectedExecutionException busy) {
                // A full queue skips this probe; next has already moved forward by retry, so the
                // next attempt comes one interval later.
                hint.probing.set(false);
            }
        }
        // Still true when a probe was just submitted; the direct route is preferred only after a
        // successful probe has removed the hint.
        return true;
    }

    /**
     * Counts a completed TLS handshake against the host's pinned fingerprint as available, with
     * 1.5 s to connect and 2 s per read; every failure surfaces as an exception rather than false.
     */
    private static boolean verifyTls(WorkshopHostConnection host) throws Exception {
        try (Socket socket = GatewayTls.pinnedClient(host.fingerprint()).getSocketFactory()
            .createSocket()) {
            socket.connect(new InetSocketAddress(host.endpoint().getHost(),
                    host.endpoint().getPort() < 0 ? 443 : host.endpoint().getPort()), 1500);
            socket.setSoTimeout(2000);
            ((SSLSocket) socket).startHandshake();
            return true;
        }
    }
}
