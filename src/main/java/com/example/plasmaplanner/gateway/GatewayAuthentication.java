/*
 * Authenticates workshop devices against a signed device register for one business and authority.
 * A control database keeps the newest accepted register and the nonces already spent. The
 * constructor creates both tables, adopts any stored register, then persists it through
 * updateRegistry, which only moves forward in version and issue time. inspect and the require
 * methods check a grant against the current register. authenticate also checks a request proof and
 * records its nonce so the proof cannot be replayed. Methods that read or replace the register are
 * synchronized on the instance.
 */
package com.example.plasmaplanner.gateway;

import com.example.plasmaplanner.security.DeviceGrant;
import com.example.plasmaplanner.security.DeviceRegistry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.HexFormat;

public final class GatewayAuthentication {
    /**
     * Supplies a new connection on each call, and every method here closes the connection it
     * opens.
     */
    @FunctionalInterface public interface Connections { Connection open() throws SQLException; }
    private final String business, authority; private DeviceRegistry registry; private final Connections controlDatabase;

    public GatewayAuthentication(String business, String authority, Connections controlDatabase, DeviceRegistry registry) throws SQLException {
        this.business=business; this.authority=authority;
        this.controlDatabase=controlDatabase;
        // The supplied register must name this business before anything is read or stored.
        if (!business.equals(registry.businessId())) throw new SecurityException("Wrong workshop register.");
        this.registry=registry;
        try (Connection c=controlDatabase.open(); Statement sql=c.createStatement()) {
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS gateway_nonces(installation TEXT NOT NULL,nonce_hash TEXT NOT NULL,expires_at BIGINT NOT NULL,PRIMARY KEY(installation,nonce_hash))");
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS gateway_registry(business_id TEXT PRIMARY KEY,version BIGINT NOT NULL,issued_at BIGINT NOT NULL,envelope TEXT NOT NULL)");
        }
        try (Connection c=controlDatabase.open(); PreparedStatement statement=c.prepareStatement("SELECT envelope FROM gateway_registry WHERE business_id=?")) {
            statement.setString(1,business);
            try (ResultSet rows=statement.executeQuery()) {
                // A stored envelope is verified again at startup, and the supplied register is
                // offered to it through replaceWith, whose result becomes the starting register.
                if (rows.next()) this.registry=DeviceRegistry.verify(
                        rows.getString(1),authority,business,Instant.now()).replaceWith(registry);
            }
        }
        // Persists the starting register, so construction fails if the database already holds a
        // newer one.
        updateRegistry(registry);
    }

    public synchronized void updateRegistry(DeviceRegistry next) throws SQLException {
        // Verifies again from the signed envelope rather than trusting the passed object, then
        // lets the current register decide through replaceWith whether the change is accepted.
        DeviceRegistry verified=DeviceRegistry.verify(next.signedEnvelope(),authority,business,Instant.now());
        DeviceRegistry accepted=registry.replaceWith(verified);
        try (Connection c=controlDatabase.open(); PreparedStatement s=c.prepareStatement(
                "INSERT INTO gateway_registry(business_id,version,issued_at,envelope) VALUES(?,?,?,?) "
              + "ON CONFLICT(business_id) DO UPDATE SET version=excluded.version,issued_at=excluded.issued_at,envelope=excluded.envelope "
              + "WHERE gateway_registry.version<=excluded.version AND gateway_registry.issued_at<=excluded.issued_at")) {
            // The conflict update applies only when the stored row's version and issue time are
            // both no later than the new ones. For example, a stored version 7 and an incoming 6
            // update nothing, so zero rows come back and the call throws.
            s.setString(1,business); s.setLong(2,accepted.version()); s.setLong(3,accepted.issuedAt().getEpochSecond()); s.setString(4,accepted.signedEnvelope());
            if (s.executeUpdate()!=1) throw new SecurityException("Device register changed. Refresh host authorisation.");
        }
        // Assigned last, so a rejected or failed write leaves the in-memory register unchanged.
        registry=accepted;
    }

    /**
     * Checks a grant without a request proof or nonce, so the same envelope can be inspected any
     * number of times.
     */
    public synchronized DeviceGrant inspect(String envelope, Instant now) {
        DeviceGrant grant=DeviceGrant.verify(envelope,authority,business,null,now); registry.require(grant,now); return grant;
    }
    /**
     * True when any active policy grants jobs.read and is keyed either by the user id itself or by
     * a key that starts with the user id and a slash.
     */
    public synchronized boolean canReadJobs(String userId) {
        return registry.policies().entrySet().stream().anyMatch(e -> (e.getKey().equals(userId)||e.getKey().startsWith(userId+"/")) && e.getValue().status().equals("active") && e.getValue().permissions().contains("jobs.read"));
    }
    public synchronized void requireDevice(DeviceGrant grant) { registry.require(grant,Instant.now()); }
    /**
     * Host access also needs the host.serve permission on the grant.
     */
    public synchronized void requireHost(DeviceGrant grant) { registry.require(grant,Instant.now()); grant.require("host.serve"); }

    public synchronized DeviceGrant authenticate(String envelope,String method,String path,byte[] body,long issuedAt,String nonce,String proof,Instant now) throws SQLException {
        // The envelope and register checks run before the proof, so a proof is only evaluated for
        // a registered device.
        DeviceGrant grant=DeviceGrant.verify(envelope,authority,business,null,now); registry.require(grant,now);
        if (!grant.verifyRequest(method,path,body,issuedAt,nonce,proof,now)) throw new SecurityException("The request did not match this device's proof.");
        final String hash; // the nonce hash is recorded so each proof is accepted only once
        try {
            hash=HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(nonce.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        try (Connection c=controlDatabase.open()) {
            c.setAutoCommit(false);
            try {
                // Expired rows are pruned in the same transaction, before the insert, so old
                // nonces do not build up in the table.
                try (PreparedStatement cleanup=c.prepareStatement("DELETE FROM gateway_nonces WHERE expires_at<?")) {
                            cleanup.setLong(1,now.getEpochSecond()); cleanup.executeUpdate(); }
                try (PreparedStatement insert=c.prepareStatement("INSERT INTO gateway_nonces(installation,nonce_hash,expires_at) VALUES(?,?,?) ON CONFLICT(installation,nonce_hash) DO NOTHING")) {
                    // Each spent nonce is kept for 601 seconds: with now at 1000 the row stores
                    // 1601, and the first call at 1602 or later prunes it.
                    insert.setString(1,grant.installationId()); insert.setString(2,hash); insert.setLong(3,now.getEpochSecond()+601);
                    // Zero inserted rows means this installation has already used the same nonce;
                    // the exception then triggers the rollback.
                    if (insert.executeUpdate()!=1) throw new SecurityException("This request has already been used. Retry with a fresh proof.");
                }
                // Any SQL or runtime failure, including the replay exception, rolls back both the
                // pruning and the insert.
                c.commit();
            } catch (SQLException | RuntimeException e) { c.rollback(); throw e; }
        }
        return grant;
    }
}
