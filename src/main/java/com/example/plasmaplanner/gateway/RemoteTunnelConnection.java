/*
 * Carries one TCP stream over a relay WebSocket. connect() sends a hello, and the relay answers
 * with JSON text control messages. Once the host is paired, both sides exchange binary chunks. On
 * pairing, the connection opens the destination socket from the factory and starts a thread that
 * sends the socket's data as binary messages, limited by a window of unacknowledged chunks;
 * incoming binary messages are written to the socket and answered with an ack. All outgoing
 * messages go through one send chain, and any failure is recorded once with a FailureKind and
 * closes everything, which completes the registered and paired futures that callers wait on.
 */
package com.example.plasmaplanner.gateway;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpTimeoutException;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

public final class RemoteTunnelConnection implements WebSocket.Listener, AutoCloseable {
    @FunctionalInterface public interface SocketFactory { Socket open() throws IOException; }
    public enum FailureKind { NONE, IDENTITY_UNAVAILABLE, CONNECTION_TIMEOUT, UPGRADE_REJECTED,
        CONNECTION_UNAVAILABLE, REGISTRATION_TIMEOUT, ACCESS_DENIED, HOST_UNAVAILABLE,
        INVALID_RESPONSE, STREAM_INTERRUPTED, CONNECTION_CLOSED }
    /**
     * Upper limit on the socket read timeout; 16 minutes is 960000 ms, so the conversion to int in
     * the constructor cannot overflow.
     */
    private static final Duration STREAM_IDLE_TIMEOUT = Duration.ofMinutes(16);
    private final SocketFactory destination;
    private final int streamIdleMillis;
    /**
     * Completed by a waiting or paired message, and completed exceptionally by any failure or
     * close.
     */
    private final CompletableFuture<Void> registered = new CompletableFuture<>();
    private final CompletableFuture<Void> paired = new CompletableFuture<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Accumulate the fragments of the current incoming text or binary message until its last part
     * arrives.
     */
    private final StringBuilder text = new StringBuilder();
    private final ByteArrayOutputStream binary = new ByteArrayOutputStream();
    private volatile WebSocket webSocket;
    private final Object sendLock = new Object();
    /**
     * Tail of the send chain, guarded by sendLock; each new send starts after the previous one
     * completes.
     */
    private CompletableFuture<WebSocket> lastSend = CompletableFuture.completedFuture(null);
    private volatile Socket socket;
    /**
     * One pending future per binary chunk that was sent and not yet acknowledged, in send order;
     * acks complete them oldest first.
     */
    private final ConcurrentLinkedQueue<CompletableFuture<Void>> acknowledgements =
        new ConcurrentLinkedQueue<>();
    /**
     * Limits how many chunks may be unacknowledged at once; readSocket takes one permit per chunk
     * and each ack returns one.
     */
    private final Semaphore window = new Semaphore(RemoteTunnelProtocol.WINDOW_CHUNKS);
    private volatile IOException failure;
    private final Object failureLock = new Object();
    private volatile FailureKind failureKind = FailureKind.NONE;
    /**
     * Set by the first paired message; a second one is rejected, and the gateway proxy refuses to
     * retry once it is set.
     */
    private volatile boolean assigned;

    public RemoteTunnelConnection(SocketFactory destination) {
        this(destination, STREAM_IDLE_TIMEOUT);
    }
    /**
     * Accepts an idle timeout from 1 ms up to 16 minutes inclusive; null or any value outside that
     * range throws.
     */
    RemoteTunnelConnection(SocketFactory destination, Duration streamIdleTimeout) {
        if (streamIdleTimeout == null
            || streamIdleTimeout.compareTo(Duration.ofMillis(1)) < 0
            || streamIdleTimeout.compareTo(STREAM_IDLE_TIMEOUT) > 0) {
            throw new IllegalArgumentException(
                "Remote stream idle deadline must be between one millisecond and sixteen minutes.");
        }
        this.destination = Objects.requireNonNull(destination);
        streamIdleMillis = Math.toIntExact(streamIdleTimeout.toMillis());
    }

    /**
     * Builds the hello message, opens the WebSocket with an 8 s connect timeout inside a 10 s
     * wait, then sends the hello within 10 s. A hello that cannot be built is recorded as
     * IDENTITY_UNAVAILABLE and the original exception is rethrown; connection failures are
     * classified by connectionFailure, and the first recorded failure is thrown.
     */
    public void connect(
        HttpClient client,
        URI endpoint,
        RemoteTunnelProtocol.Identity identity,
        String role,
        String hostId
    ) throws IOException, InterruptedException {
        String hello;
        try {
            hello = RemoteTunnelProtocol.hello(identity, role, hostId).toString();
        } catch (IOException | RuntimeException unavailable) {
            fail(FailureKind.IDENTITY_UNAVAILABLE,
                new IOException("Remote identity could not be used.", unavailable));
            throw unavailable;
        }
        try {
            webSocket = client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .buildAsync(RemoteTunnelProtocol.endpoint(endpoint), this)
                .whenComplete((ws, error) -> {
                    // If close() ran before webSocket was assigned, it had nothing to abort, so
                    // this socket is aborted here once the handshake completes.
                    if (ws != null && closed.get()) ws.abort();
                })
                .get(10, TimeUnit.SECONDS);
            if (closed.get()) throw new IOException("Remote connection closed.");
            send(ws -> ws.sendText(hello, true)).get(10, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException unavailable) {
            fail(connectionFailure(unavailable), new IOException(
                "Remote access is unavailable. Changes remain saved on this device.",
                unavailable));
            throw failure;
        }
    }

    public void awaitRegistered() throws IOException, InterruptedException {
        await(registered);
    }

    public void awaitPaired() throws IOException, InterruptedException {
        await(paired);
    }

    /**
     * Waits up to 12 s and, on timeout or failure, throws the first recorded failure if there is
     * one. Example: a host_offline reply has already recorded HOST_UNAVAILABLE, so that exception
     * and kind are kept; a relay that stays silent yields REGISTRATION_TIMEOUT.
     */
    private void await(CompletableFuture<Void> stage) throws IOException, InterruptedException {
        try {
            stage.get(12, TimeUnit.SECONDS);
        } catch (ExecutionException | TimeoutException unavailable) {
            IOException error = failure != null ? failure : new IOException(
                "The workshop host is unavailable remotely. Changes remain saved on this device.",
                unavailable);
            fail(unavailable instanceof TimeoutException ? FailureKind.REGISTRATION_TIMEOUT :
                failureKind == FailureKind.NONE ? FailureKind.CONNECTION_CLOSED : failureKind,
                error);
            throw error;
        }
    }

    public boolean isClosed() { return closed.get(); }
    public boolean isRegistered() {
        // True only after a normal completion and while open; a later close leaves the future
        // completed normally, hence the closed check.
        return registered.isDone() && !registered.isCompletedExceptionally() && !closed.get();
    }
    public boolean isAssigned() { return assigned; }
    public IOException failure() { return failure; }
    public FailureKind failureKind() { return failureKind; }

    /**
     * Requests the first message; the WebSocket delivers no further callbacks until request is
     * called.
     */
    @Override public void onOpen(WebSocket ws) {
        webSocket = ws;
        if (closed.get()) {
            ws.abort();
            return;
        }
        ws.request(1);
    }

    /**
     * Control messages are JSON objects with a type field. Fragments are joined up to 512
     * characters, and a malformed or unknown message fails the connection as INVALID_RESPONSE.
     */
    @Override public CompletionStage<?> onText(WebSocket ws, CharSequence part, boolean last) {
        if (closed.get()) {
            ws.abort();
            return null;
        }
        try {
            if (text.length() + part.length() > 512) throw new IOException("Invalid remote connection response.");
            text.append(part);
            if (last) {
                String type = JsonParser.parseString(text.toString()).getAsJsonObject()
                    .get("type").getAsString();
                text.setLength(0);
                switch (type) {
                    case "waiting" -> registered.complete(null);
                    case "paired" -> {
                        if (assigned) throw new IOException("Invalid remote connection response.");
                        assigned = true;
                        // The destination is opened only here, after the relay reports a pairing.
                        socket = destination.open();
                        // close() may have run during the open without seeing a socket, so this
                        // one is closed here.
                        if (closed.get()) {
                            socket.close();
                            return null;
                        }
                        // A read from the destination blocks at most this long; after that the
                        // reader fails the stream.
                        socket.setSoTimeout(streamIdleMillis);
                        // Completing registered as well lets a registration waiter proceed when
                        // paired arrives without a prior waiting message.
                        registered.complete(null);
                        paired.complete(null);
                        Thread reader = new Thread(this::readSocket, "workshop-remote-stream");
                        reader.setDaemon(true);
                        reader.start();
                    }
                    // Each ack settles the oldest unacknowledged chunk and frees one window
                    // permit; an ack with nothing pending is a protocol error.
                    case "ack" -> {
                        CompletableFuture<Void> pending = acknowledgements.poll();
                        if (pending == null || !pending.complete(null)) {
                            throw new IOException("Invalid remote acknowledgement.");
                        }
                        window.release();
                    }
                    case "host_offline" -> fail(FailureKind.HOST_UNAVAILABLE, new IOException(
                        "The workshop host is offline or busy. Changes remain saved on this device; connection will retry automatically."));
                    case "access_denied" -> fail(FailureKind.ACCESS_DENIED, new IOException(
                        "Remote access is not enabled for this workshop or this device's access has changed. Changes remain saved on this device."));
                    default -> throw new IOException("The remote connection could not be completed.");
                }
            }
        } catch (IOException | RuntimeException error) {
            fail(FailureKind.INVALID_RESPONSE, error instanceof IOException io ? io :
                new IOException("Invalid remote connection response.", error));
        }
        // Asks for the next message only while open.
        if (!closed.get()) ws.request(1);
        return null;
    }

    /**
     * Binary messages carry stream data for the destination and are valid only after pairing.
     * Fragments are collected up to CHUNK_BYTES, written to the socket once the message is
     * complete, and then acknowledged.
     */
    @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer part, boolean last) {
        if (closed.get()) {
            ws.abort();
            return null;
        }
        try {
            if (socket == null || binary.size() + part.remaining() > RemoteTunnelProtocol.CHUNK_BYTES) {
                throw new IOException("Invalid remote stream.");
            }
            byte[] bytes = new byte[part.remaining()];
            part.get(bytes);
            binary.write(bytes);
            if (last) {
                binary.writeTo(socket.getOutputStream());
                binary.reset();
                // The next message is requested only after the ack has been sent, so a slow
                // destination or send path slows the relay instead of growing buffers.
                return send(active -> active.sendText(RemoteTunnelProtocol.message("ack"), true))
                    .thenRun(() -> { if (!closed.get()) { ws.request(1); } });
            }
        } catch (IOException error) {
            fail(error);
        }
        if (!closed.get()) ws.request(1);
        return null;
    }

    /**
     * Serializes every outgoing message behind the previous one, because the WebSocket accepts a
     * new send only after the last has completed. Sends that run after close fail, and any send
     * failure while open fails the connection.
     */
    private CompletableFuture<WebSocket> send(
        Function<WebSocket, CompletableFuture<WebSocket>> message) {
        synchronized (sendLock) {
            lastSend = lastSend.thenCompose(ignored -> {
                if (closed.get()) {
                    return CompletableFuture.failedFuture(new IOException("Remote connection closed."));
                }
                // Uses webSocket as it is when this send runs, not when it was queued.
                return message.apply(webSocket);
            }).orTimeout(30, TimeUnit.SECONDS);
            lastSend.whenComplete((ignored, error) -> {
                if (error != null && !closed.get()) {
                    fail(new IOException("The remote connection stopped sending data. Changes remain saved on this device.",
                        error));
                }
            });
            return lastSend;
        }
    }

    /**
     * Runs on its own thread after pairing. It reads up to CHUNK_BYTES at a time from the
     * destination, waits up to 120 s for a window permit, registers the ack future before sending
     * so an ack cannot arrive first, and waits up to 30 s for each send. At end of stream it waits
     * for every outstanding ack before closing.
     */
    private void readSocket() {
        try {
            byte[] buffer = new byte[RemoteTunnelProtocol.CHUNK_BYTES];
            int count;
            while (!closed.get() && (count = socket.getInputStream().read(buffer)) >= 0) {
                if (count == 0) continue;
                if (!window.tryAcquire(120, TimeUnit.SECONDS)) {
                    throw new IOException("The remote connection stopped receiving data.");
                }
                // close() releases permits to wake this thread, so a permit gained after close
                // must not lead to a send.
                if (closed.get()) return;
                CompletableFuture<Void> pending = new CompletableFuture<>();
                acknowledgements.add(pending);
                byte[] record = Arrays.copyOf(buffer, count);
                send(ws -> ws.sendBinary(ByteBuffer.wrap(record), true))
                    .get(30, TimeUnit.SECONDS);
            }
            CompletableFuture<Void> outstanding;
            // Peeks rather than polls because the ack handler removes each future; a close fails
            // the remaining ones, which ends this wait with an exception.
            while ((outstanding = acknowledgements.peek()) != null) {
                outstanding.get(120, TimeUnit.SECONDS);
            }
        } catch (Exception error) {
            if (!closed.get()) {
                fail(new IOException("The remote connection was interrupted. Changes remain saved on this device.",
                    error));
            }
        } finally {
            close();
        }
    }

    /**
     * Any close by the peer counts as a failure, recorded only if nothing was recorded before.
     */
    @Override public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
        fail(FailureKind.CONNECTION_CLOSED, new IOException(
            "The remote workshop connection closed. Changes remain saved on this device."));
        return null;
    }

    @Override public void onError(WebSocket ws, Throwable error) {
        fail(connectionFailure(error), new IOException(
            "The remote workshop connection is unavailable. Changes remain saved on this device.",
            error));
    }

    /**
     * Walks the cause chain from the outermost exception and returns at the first match, either a
     * handshake rejection or a timeout; with no match, the connection is reported as unavailable.
     */
    private static FailureKind connectionFailure(Throwable error) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof WebSocketHandshakeException) return FailureKind.UPGRADE_REJECTED;
            if (cause instanceof TimeoutException || cause instanceof HttpTimeoutException) {
                return FailureKind.CONNECTION_TIMEOUT;
            }
        }
        return FailureKind.CONNECTION_UNAVAILABLE;
    }

    private void fail(IOException error) { fail(FailureKind.STREAM_INTERRUPTED, error); }

    /**
     * The first error and its kind are kept under the lock; later calls still complete the
     * futures, which does nothing if they are already done, and close.
     */
    private void fail(FailureKind kind, IOException error) {
        synchronized (failureLock) {
            if (failure == null) { failure = error; failureKind = kind; }
        }
        registered.completeExceptionally(error);
        paired.completeExceptionally(error);
        close();
    }

    /**
     * Idempotent. It wakes every waiter by failing the futures and pending acks with the recorded
     * failure or a generic closed error, and releases the full window so readSocket stops
     * blocking. Then it closes the destination socket and aborts the WebSocket.
     */
    @Override public void close() {
        if (!closed.compareAndSet(false, true)) return;
        IOException error = failure != null ? failure : new IOException("Remote connection closed.");
        registered.completeExceptionally(error);
        paired.completeExceptionally(error);
        CompletableFuture<Void> pending;
        while ((pending = acknowledgements.poll()) != null) pending.completeExceptionally(error);
        window.release(RemoteTunnelProtocol.WINDOW_CHUNKS);
        Socket local = socket;
        if (local != null) {
            try {
                local.close();
            } catch (IOException ignored) {
            }
        }
        WebSocket ws = webSocket;
        if (ws != null) ws.abort();
    }
}
