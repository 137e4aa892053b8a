/*
 * Accepts a single local HTTP CONNECT request on a loopback port and bridges it to the workshop
 * host through a relay tunnel. The constructor binds the listener and starts a daemon thread that
 * runs accept(). accept() reads the request headers, checks the requested destination, calls
 * openTunnel() and only then answers 200. openTunnel() retries a busy host with short delays under
 * a three-second budget, enforced by checks in the loop and by a scheduled deadline task that
 * closes the proxy and interrupts the worker. Callers point their client at address() and read
 * failure() and established() for the outcome, and close() tears down the listener, the tunnel and
 * the accepted socket from any thread.
 */
package com.example.plasmaplanner.gateway;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

final class RemoteGatewayProxy implements AutoCloseable {
    /**
     * Sleep before each retry after a HOST_UNAVAILABLE answer; the array length caps retries at
     * three, so at most four connection attempts are made, sleeping 250 + 500 + 1000 = 1750 ms in
     * total if the budget allows.
     */
    private static final long[] RETRY_DELAYS_MILLIS = {250, 500, 1_000};
    /**
     * Measured from the first busy answer; both the loop checks and the scheduled deadline task
     * use it.
     */
    private static final long RETRY_BUDGET_NANOS = Duration.ofSeconds(3).toNanos();
    /**
     * One shared daemon thread runs every proxy's retry deadline, so pending deadlines never keep
     * the JVM alive; the static block makes a cancelled deadline leave the queue at once instead
     * of staying there until its delay expires.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES =
        new ScheduledThreadPoolExecutor(1, work -> {
            Thread thread = new Thread(work, "workshop-remote-admission-deadline");
            thread.setDaemon(true);
            return thread;
        });
    static { DEADLINES.setRemoveOnCancelPolicy(true); }
    private final ServerSocket listener;
    private final WorkshopHostConnection host;
    private final WorkshopGatewayClient.Identity identity;
    private final HttpClient relayClient;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Set once the accept thread takes a connection; close() reads it from other threads, and each
     * tunnel receives it as its destination socket.
     */
    private volatile Socket local;
    /**
     * Replaced on every attempt so close() reaches the attempt that is currently live.
     */
    private volatile RemoteTunnelConnection tunnel;
    /**
     * Stays null on success; once the proxy is closed, the accept thread no longer overwrites it.
     */
    private volatile IOException failure;
    /**
     * Becomes true after pairing, just before the 200 reply is written.
     */
    private volatile boolean established;

    RemoteGatewayProxy(WorkshopHostConnection host, WorkshopGatewayClient.Identity identity)
        throws IOException {
        this.host = host;
        this.identity = identity;
        this.relayClient = GatewayHttpClients.relay();
        listener = new ServerSocket();
        // Loopback only; port 0 lets the system pick a free port, which address() reports, and the
        // backlog is one because only one connection is ever accepted.
        listener.bind(new InetSocketAddress("127.0.0.1", 0), 1);
        Thread accept = new Thread(this::accept, "workshop-remote-proxy");
        accept.setDaemon(true);
        accept.start();
    }

    InetSocketAddress address() {
        return new InetSocketAddress("127.0.0.1", listener.getLocalPort());
    }

    IOException failure() { return failure; }

    boolean established() { return established; }

    private void accept() {
        boolean connected = false;
        try {
            local = listener.accept();
            // Closing the listener right after the first accept stops any second client from
            // connecting; if close() already closed it, accept throws instead and the catch
            // handles that.
            listener.close();
            // close() may have read local before it was assigned, in which case it could not close
            // the new socket.
            if (closed.get()) {
                local.close();
                return;
            }
            // Limits the wait for request headers to 20 seconds; once the host pairs, the tunnel
            // replaces this with its own stream idle timeout.
            local.setSoTimeout(20_000);
            String headers = readHeaders(local.getInputStream());
            // A URI without an explicit port reports -1, so the HTTPS default applies: an endpoint
            // with host h and no port gives the target h:443.
            String target = host.endpoint().getHost() + ":" +
                (host.endpoint().getPort() < 0 ? 443 : host.endpoint().getPort());
            // Only an exact HTTP/1.1 CONNECT request line for the host's own endpoint passes; any
            // other method, destination or version is refused before remote work starts.
            if (!headers.startsWith("CONNECT " + target + " HTTP/1.1\r\n")) {
                throw new IOException("The remote proxy rejected an unexpected destination.");
            }
            // Returns only after the host has paired, so the client's first bytes already have a
            // destination; it throws on any failure that cannot be retried.
            openTunnel();
            // close() may have run while openTunnel() was returning, after its last own check.
            if (closed.get()) {
                tunnel.close();
                return;
            }
            established = true;
            local.getOutputStream().write(
                "HTTP/1.1 200 Connection Established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            local.getOutputStream().flush();
            connected = true;
        } catch (Exception unavailable) {
            // Restores the interrupt flag, which the deadline task sets to cut short a sleep or a
            // wait.
            if (unavailable instanceof InterruptedException) Thread.currentThread().interrupt();
            // After close(), the closer or the deadline task is responsible for any failure, so
            // the exception caused by that close does not replace it.
            if (!closed.get()) {
                failure = unavailable instanceof IOException io ? io :
                    new IOException(
                        "Remote access is unavailable. Changes remain saved on this device.",
                        unavailable);
            }
        } finally {
            // Any exit before the reply is written, including the early returns, tears the whole
            // proxy down.
            if (!connected) close();
        }
    }

    /**
     * Connects a fresh RemoteTunnelConnection for each attempt and waits for pairing, retrying
     * only when the relay reports the host unavailable. Example: a busy answer at t = 0 sets the
     * deadline to 3 s, further busy answers are followed by sleeps of 250, 500 and 1000 ms, and a
     * fourth busy answer is rethrown because attempt has reached 3.
     */
    private void openTunnel() throws IOException, InterruptedException {
        int attempt = 0;
        long retryDeadline = 0;
        ScheduledFuture<?> deadline = null;
        IOException lastUnavailable = null;
        // Shared with the deadline task: whichever side flips it from true to false first decides
        // the outcome, so a late pairing and a fired deadline cannot both win.
        AtomicBoolean admitting = new AtomicBoolean(true);
        // Captured so the deadline task can interrupt this thread out of a sleep or a pairing
        // wait.
        Thread worker = Thread.currentThread();
        try {
            while (true) {
                if (closed.get()) throw new IOException("Remote connection closed.");
                // retryDeadline stays 0 until the first busy answer, so the budget never limits
                // the first attempt.
                if (retryDeadline != 0 && retryDeadline - System.nanoTime() <= 0) {
                    throw new IOException(
                        "The workshop host is busy. Changes remain saved on this device.",
                        lastUnavailable);
                }
                RemoteTunnelConnection active = new RemoteTunnelConnection(() -> local);
                // Published before connecting so a concurrent close() can close this attempt.
                tunnel = active;
                // Rechecks after publishing, because a close() that read the previous tunnel would
                // miss this one.
                if (closed.get()) {
                    active.close();
                    throw new IOException("Remote connection closed.");
                }
                try {
                    active.connect(relayClient, host.remoteEndpoint(), identity, "client",
                        host.deviceId());
                    active.awaitPaired();
                    // Fails when the deadline task has already fired; that task has then recorded
                    // the failure and closed the proxy.
                    if (!admitting.compareAndSet(true, false)) {
                        throw new IOException("The workshop host did not become available in time. Changes remain saved on this device.");
                    }
                    return;
                } catch (IOException unavailable) {
                    active.close();
                    // Rethrows unless the attempt can be repeated: the proxy is not closed, no
                    // pairing has claimed the local socket, no reply has been sent, the relay
                    // reported the host unavailable, and retries remain.
                    if (closed.get() ||
                        active.isAssigned() || established ||
                        active.failureKind() !=
                            RemoteTunnelConnection.FailureKind.HOST_UNAVAILABLE ||
                        attempt >= RETRY_DELAYS_MILLIS.length) {
                        throw unavailable;
                    }
                    lastUnavailable = unavailable;
                    if (deadline == null) {
                        // The whole retry budget is enforced from the first busy answer on.
                        retryDeadline = System.nanoTime() + RETRY_BUDGET_NANOS;
                        // Fires once at the end of the budget, so it can end an attempt even while
                        // the worker is blocked connecting or waiting for pairing.
                        deadline = DEADLINES.schedule(() -> {
                            if (admitting.compareAndSet(true, false)) {
                                // Records the failure before close(), because accept() stops
                                // recording failures once the proxy is closed; the stored
                                // exception is the first busy answer, captured when the task was
                                // scheduled.
                                failure = unavailable;
                                close();
                                worker.interrupt();
                            }
                        }, Math.max(0, retryDeadline - System.nanoTime()),
                            TimeUnit.NANOSECONDS);
                    }
                    long delay = TimeUnit.NANOSECONDS.convert(
                        RETRY_DELAYS_MILLIS[attempt], TimeUnit.MILLISECONDS);
                    // Skips a sleep that would run past the budget: with 400 ms left, a 500 ms
                    // delay rethrows at once instead of sleeping.
                    if (retryDeadline - System.nanoTime() <= delay) throw unavailable;
                    TimeUnit.NANOSECONDS.sleep(delay);
                    attempt++;
                }
            }
        } finally {
            // Closes the admission window so a deadline that fires after this point does nothing,
            // then cancels the deadline.
            admitting.set(false);
            if (deadline != null) deadline.cancel(false);
        }
    }

    /**
     * Reads one byte at a time straight from the stream, so nothing after the blank line is
     * consumed and the tunnel later sees the client's data intact. It returns the headers
     * including the final CR LF CR LF, and throws on end of stream or when 8192 bytes pass without
     * a terminator.
     */
    static String readHeaders(InputStream input) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Counts progress through the terminating "\r\n\r\n".
        int state = 0;
        while (buffer.size() < 8192) {
            int value = input.read();
            if (value < 0) throw new EOFException("The remote connection closed.");
            buffer.write(value);
            // Example: for CR LF CR LF the state goes 1, 2, 3, 4; any other byte resets it to 0,
            // and a second CR in state 1 stays at 1, so CR CR LF CR LF still ends the headers.
            state = switch (state) {
                case 0 -> value == '\r' ? 1 : 0;
                case 1 -> value == '\n' ? 2 : value == '\r' ? 1 : 0;
                case 2 -> value == '\r' ? 3 : 0;
                default -> value == '\n' ? 4 : 0;
            };
            if (state == 4) return buffer.toString(StandardCharsets.US_ASCII);
        }
        throw new IOException("Remote proxy headers are too large.");
    }

    @Override
    public void close() {
        // Idempotent. Closing the listener unblocks a pending accept, and each field is read once
        // into a local so a concurrent change cannot cause a null dereference.
        if (!closed.compareAndSet(false, true)) return;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        RemoteTunnelConnection active = tunnel;
        if (active != null) active.close();
        Socket socket = local;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
