/*
 * Builds and runs the serving workshop host, then takes it down again. start() creates, in a fixed
 * order, the diagnostics, the database, the secret vault, the account authority, the TLS identity,
 * the gateway authentication, the workshop service with its backup and recovery wrappers, the
 * HTTPS gateway server, shared job activity, recovery delivery, the relay tunnels and a
 * maintenance loop. It pushes each closable part onto one stack, and close() pops that stack so
 * parts stop in the reverse order they started. Every minute maintain() refreshes the authority
 * and hands its registry to the gateway, takes a system backup, flushes diagnostics and checks for
 * a recovery order. Backups, shared activity and recovery delivery share one read-write lock.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.gateway.GatewayAuthentication;
import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.gateway.OnlineWorkshopService;
import com.example.plasmaplanner.gateway.RemoteTunnelConnection;
import com.example.plasmaplanner.gateway.RemoteTunnelProtocol;
import com.example.plasmaplanner.gateway.WorkshopGatewayServer;
import com.example.plasmaplanner.gateway.WorkshopLanAddress;
import com.example.plasmaplanner.host.HostServiceControl;
import com.example.plasmaplanner.persistence.database.DatabaseEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The serving host that `serve` runs: it creates and connects the database, account authority,
 * gateway and background work, and a stop closes them in reverse order.
 */
public final class HostRuntime implements HostServiceControl.Service {
    private final HostDataDirectory data;
    /** One barrier shared by backups, shared activity and recovery delivery. */
    private final ReentrantReadWriteLock barrier = new ReentrantReadWriteLock();
    /**
     * Used as a stack: push and pop both work at the head, so the part opened last is closed
     * first.
     */
    private final Deque<AutoCloseable> opened = new ArrayDeque<>();
    private final HostRecoveryOrders orders = new HostRecoveryOrders();
    /**
     * These fields stay null until start() reaches them, and status() checks the two it reads for
     * null.
     */
    private HostDiagnostics diagnostics;
    private HostAuthority authority;
    private GatewayAuthentication gateway;
    private HostBackupApi backups;
    private HostClientRecoveryApi recovery;
    private HostSharedJobActivity activity;
    private HostRecoveryDelivery delivery;
    private HostRemoteAccessSettings remoteAccess;
    private String endpoint;
    private String pin;
    private volatile String status = "Workshop host is starting.";

    public HostRuntime(HostDataDirectory data) {
        this.data = data;
    }

    @Override public void start() throws Exception {
        diagnostics = new HostDiagnostics(data);
        diagnostics.started();
        // Pushed first, so the stop is recorded only after every other part has closed.
        opened.push(diagnostics::stopped);
        HostDatabase database = new HostDatabase(data);
        database.initialize();
        DatabaseEnvironment.install(database);
        ServiceSecretStore vault = HostSecrets.open(data);
        // Pushed before the parts built from it, so the vault is closed after them.
        opened.push(vault);
        authority = new HostAuthority(data, vault);
        String business = authority.business();
        String address = WorkshopLanAddress.detect(null);
        GatewayTls.Host tls = GatewayTls.host(vault, business, authority.installation(), address);
        endpoint = "https://" + address + ":" + HostEnvironment.port();
        pin = tls.certificateSha256();
        remoteAccess = new HostRemoteAccessSettings(data);
        // Runs before authority.registry() is read for the gateway, so the gateway starts with the
        // refreshed registry.
        authority.refresh(endpoint, pin, remoteAccess.enabled());
        gateway = new GatewayAuthentication(business, authority.authorityKey(), database::open, authority.registry());
        // Personal messages are a Host Dev feature (see JobUpdateGateway).
        var service = new OnlineWorkshopService(database::open, gateway::canReadJobs, HostEnvironment.DEVELOPMENT);
        // The backup API closes the service it wraps.
        backups = new HostBackupApi(data, barrier, service);
        // The service is not pushed on its own, because closing the backup API closes it.
        opened.push(backups);
        recovery = new HostClientRecoveryApi(data, backups);
        opened.push(recovery);
        // The server binds the port on all local addresses. It serves with the host's TLS context,
        // checks callers through the gateway authentication and reports failures to diagnostics.
        var server = new WorkshopGatewayServer(new InetSocketAddress(HostEnvironment.port()), tls.context(),
                gateway, authority::grant, recovery, diagnostics::capture);
        // The server is pushed only after start() returns. If any step here throws, the stack
        // holds just the parts opened so far, and close() stops those.
        server.start();
        opened.push(server);
        activity = new HostSharedJobActivity(database, authority::grant, business, authority.installation(), barrier,
                failure -> diagnostics.capture("shared_job_activity", failure));
        activity.start();
        opened.push(activity);
        delivery = new HostRecoveryDelivery(data, barrier, recovery, authority::grant);
        opened.push(delivery);
        // The relay supplier is called again on every check, so turning remote access on or off
        // takes effect without a restart. A null relay means remote access is off.
        opened.push(new RemoteTunnels(() -> remoteAccess.enabled() ? authority.remoteEndpoint() : null,
                authority.tunnelIdentity(), authority.hostId(), HostEnvironment.port()));
        ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "host-maintenance");
            // A daemon thread does not keep the JVM alive on its own.
            thread.setDaemon(true);
            return thread;
        });
        // Pushed last, so the loop stops first and maintain() is not left running against parts
        // that are already closed.
        opened.push(loop::shutdownNow);
        status = "Workshop host is running at " + endpoint + ".";
        // The first run comes after 60 seconds, and each later run starts 60 seconds after the
        // previous one ends, so two runs never overlap.
        loop.scheduleWithFixedDelay(this::maintain, 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Each step runs on its own, so one failing step does not hold back the others. The registry
     * that a refresh brings must be handed to the gateway, since grants last at most 14 days.
     */
    void maintain() {
        try {
            authority.refresh(endpoint, pin, remoteAccess.enabled());
            gateway.updateRegistry(authority.registry());
        } catch (Exception failure) {
            System.err.println("Host authorisation refresh failed: " + failure.getMessage());
        }
        backups.createSystemBackup();
        diagnostics.flush(authority);
        try {
            // A null order means no recovery order is waiting.
            var order = orders.poll(authority, recovery);
            if (order != null) delivery.configure(order);
        } catch (Exception failure) {
            System.err.println("Recovery order check failed (" + failure.getClass().getSimpleName() + ").");
        }
    }

    @Override public String status() {
        // The running message, followed by the backup status and then the shared-activity status.
        return status + (backups == null ? "" : backups.status()) + (activity == null ? "" : activity.status());
    }

    @Override public void close() {
        // pop() removes each entry even when its close throws, so a second close() finds the stack
        // empty and does nothing.
        while (!opened.isEmpty()) {
            try {
                opened.pop().close();
            } catch (Exception ignored) {
                // Later parts are still closed.
            }
        }
    }

    /**
     * Keeps one registered relay tunnel to the local gateway while remote access is on. A paired
     * tunnel carries its device's stream until that ends, and a new tunnel registers at once; none
     * is kept while the relay is null (remote access off).
     */
    static final class RemoteTunnels implements AutoCloseable {
        /**
         * Called on each check; it returns null while remote access is off.
         */
        private final Callable<URI> relay;
        private final RemoteTunnelProtocol.Identity identity;
        private final String hostId;
        private final int port;
        private final HttpClient http = HttpClient.newHttpClient();
        /**
         * A concurrent set, because close() reads it from another thread while the worker adds and
         * removes tunnels.
         */
        private final Set<RemoteTunnelConnection> open = ConcurrentHashMap.newKeySet();
        private final Thread worker = new Thread(this::keep, "host-remote-tunnel");
        /**
         * Volatile, so waiting() on another thread sees the worker's newest tunnel.
         */
        private volatile RemoteTunnelConnection waiting;
        private volatile boolean closed;

        RemoteTunnels(Callable<URI> relay, RemoteTunnelProtocol.Identity identity, String hostId, int port) {
            this.relay = relay;
            this.identity = identity;
            this.hostId = hostId;
            this.port = port;
            worker.setDaemon(true);
            worker.start();
        }

        /** The registered tunnel that waits for a device, or null. */
        RemoteTunnelConnection waiting() {
            // The field is read once into a local, so all three checks apply to the same tunnel.
            RemoteTunnelConnection tunnel = waiting;
            return tunnel != null && tunnel.isRegistered() && !tunnel.isAssigned() ? tunnel : null;
        }

        private void keep() {
            while (!closed) {
                RemoteTunnelConnection tunnel = null;
                try {
                    // With remote access off, the worker checks again every two seconds.
                    URI endpoint = relay.call();
                    if (endpoint == null) {
                        Thread.sleep(2000);
                        continue;
                    }
                    // Each stream the tunnel carries opens a loopback socket to the local gateway
                    // port.
                    tunnel = new RemoteTunnelConnection(() -> new Socket(InetAddress.getLoopbackAddress(), port));
                    // Added to the set before connecting, so close() can close a tunnel that is
                    // still connecting.
                    open.add(tunnel);
                    waiting = tunnel;
                    tunnel.connect(http, endpoint, identity, "host", hostId);
                    tunnel.awaitRegistered();
                    // Replaced once paired or failed; closed when remote access is turned off.
                    while (!closed && !tunnel.isAssigned() && !tunnel.isClosed() && tunnel.failure() == null
                            && relay.call() != null) {
                        Thread.sleep(250);
                    }
                    // A paired tunnel is left open to carry its device's stream, and the outer
                    // loop then registers a new one. A failed tunnel waits five seconds before the
                    // next try.
                    if (!tunnel.isAssigned()) {
                        tunnel.close();
                        if (tunnel.failure() != null) Thread.sleep(5000);
                    }
                } catch (InterruptedException stopped) {
                    // close() interrupts the worker, which ends the loop here.
                    return;
                } catch (Exception failure) {
                    // Any other failure closes the unpaired tunnel and waits five seconds before
                    // retrying.
                    if (tunnel != null && !tunnel.isAssigned()) tunnel.close();
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException stopped) {
                        return;
                    }
                } finally {
                    waiting = null;
                    // A tunnel opened while close() ran is closed here.
                    if (closed) open.forEach(RemoteTunnelConnection::close);
                    // Afterwards the set holds only tunnels that are still open, such as paired
                    // tunnels still carrying a stream.
                    open.removeIf(RemoteTunnelConnection::isClosed);
                }
            }
        }

        @Override public void close() {
            // Set before the interrupt, so the worker sees the flag when it wakes.
            closed = true;
            worker.interrupt();
            open.forEach(RemoteTunnelConnection::close);
        }
    }
}
