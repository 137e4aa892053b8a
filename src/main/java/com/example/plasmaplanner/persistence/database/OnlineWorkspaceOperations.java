/*
 * Answers the read-only "workspace.poll" operation. It checks the grant and the requested
 * sections, builds a revision fingerprint from a database change counter plus the grant's identity
 * and the sections, and returns section data only when that fingerprint differs from the caller's
 * previous one. initialize must have run on the SQLite host first. It creates the single-row
 * counter and triggers that increment it whenever watched job, stock or app_settings rows change.
 * execute must run inside an open transaction and delegates loading to OnlineJobsLibraryOperations
 * and OnlineMiscOperations.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class OnlineWorkspaceOperations {
    /**
     * Maps each section a client may request to the permission the grant must hold; its size, six,
     * also caps how many sections one request may list.
     */
    private static final Map<String, String> SECTIONS = Map.of(
            "jobs", "jobs.read", "followUps", "jobs.read", "groups", "jobs.read",
            "stock", "inventory.read", "branding", "settings.read",
            "office", "deliveries.read");
    /**
     * Tables whose inserts, updates and deletes each bump the shared revision counter through
     * triggers created in initialize.
     */
    private static final List<String> TABLES = List.of("jobs", "job_products", "job_summary_lines",
            "job_customer_updates", "job_phases", "job_groups", "job_group_members", "stock_items");
    private static final String SETTINGS =
            "('company.name','company.logoBase64','delivery.mainOfficeAddress')";

    private OnlineWorkspaceOperations() {
    }

    public static boolean supports(String operation) { return "workspace.poll".equals(operation); }
    public static boolean isWrite(String operation) { return false; }

    public static void initialize(Connection connection) throws SQLException {
        // The counter relies on SQLite triggers and INSERT OR IGNORE, so any other host is
        // rejected before the schema is touched.
        if (!connection.getMetaData().getURL().startsWith("jdbc:sqlite:")) {
            throw new SQLException("The workspace revision requires the authoritative SQLite host.");
        }
        try (Statement sql = connection.createStatement()) {
            // The CHECK on the primary key allows only the row with singleton 1, so there is at
            // most one counter row.
            sql.executeUpdate("CREATE TABLE IF NOT EXISTS online_workspace_revision("
                    + "singleton INTEGER PRIMARY KEY CHECK(singleton=1), instance_id TEXT NOT NULL, "
                    + "revision INTEGER NOT NULL)");
        }
        // INSERT OR IGNORE keeps an existing row, so repeated initialize calls never reset the
        // counter or replace instance_id; the fresh UUID is stored only on first creation and
        // separates fingerprints of different databases whose counters happen to match.
        try (PreparedStatement insert = connection.prepareStatement(
                "INSERT OR IGNORE INTO online_workspace_revision(singleton,instance_id,revision) "
                        + "VALUES(1,?,0)")) {
            insert.setString(1, UUID.randomUUID().toString());
            insert.executeUpdate();
        }
        try (Statement sql = connection.createStatement()) {
            for (String table : TABLES) {
                for (String event : List.of("INSERT", "UPDATE", "DELETE")) {
                    // For table jobs and event UPDATE this creates trigger
                    // online_workspace_jobs_update; IF NOT EXISTS makes re-running initialize a
                    // no-op.
                    sql.executeUpdate("CREATE TRIGGER IF NOT EXISTS online_workspace_" + table + "_"
                            + event.toLowerCase(Locale.ROOT) + " AFTER " + event + " ON " + table
                            + " BEGIN UPDATE online_workspace_revision SET revision=revision+1 "
                            + "WHERE singleton=1; END");
                }
            }
            for (String event : List.of("INSERT", "UPDATE", "DELETE")) {
                // INSERT rows have only NEW and DELETE rows only OLD; UPDATE tests both, so moving
                // a key into or out of the watched settings also bumps the revision.
                String condition = event.equals("INSERT")
                        ? "NEW.setting_key IN ('company.name','company.logoBase64','delivery.mainOfficeAddress')"
                        : event.equals("DELETE")
                        ? "OLD.setting_key IN ('company.name','company.logoBase64','delivery.mainOfficeAddress')"
                        : "NEW.setting_key IN ('company.name','company.logoBase64','delivery.mainOfficeAddress') "
                        + "OR OLD.setting_key IN ('company.name','company.logoBase64','delivery.mainOfficeAddress')";
                sql.executeUpdate("CREATE TRIGGER IF NOT EXISTS online_workspace_app_settings_"
                        + event.toLowerCase(Locale.ROOT) + " AFTER " + event + " ON app_settings WHEN "
                        + condition + " BEGIN UPDATE online_workspace_revision SET revision="
                        + "revision+1 WHERE singleton=1; END");
            }
        }
    }

    public static JsonElement execute(Connection connection, DeviceGrant grant, String operation,
            JsonArray arguments) throws SQLException {
        Objects.requireNonNull(connection, "connection"); Objects.requireNonNull(grant, "grant");
        if (!supports(operation)) { throw new IllegalArgumentException("Unsupported workspace operation."); }
        OnlineWorkshopProtocol.requireArguments(arguments, 1, 2);
        if (!grant.isCurrent(Instant.now())) throw new SecurityException("Current workshop access is required.");
        Set<String> sections = sections(arguments.get(0), grant);
        // A missing previous revision becomes the empty string, which never equals a 64-character
        // fingerprint, so a first poll always returns data.
        String previous = arguments.size() == 2 ? OnlineWorkshopProtocol.text(arguments, 1) : "";
        if (!previous.isEmpty() && !previous.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid workspace revision.");
        }
        // The counter read and every section load below must see the same committed state, which
        // holds only inside one caller-managed transaction.
        if (connection.getAutoCommit()) {
            throw new SQLException("A workspace poll requires one consistent host transaction.");
        }
        String revision = revision(connection, grant, sections);
        JsonObject response = new JsonObject();
        response.addProperty("revision", revision);
        response.addProperty("changed", !revision.equals(previous));
        // When unchanged, the response carries only revision and changed=false, with no data
        // object.
        if (revision.equals(previous)) return response;
        JsonObject data = new JsonObject();
        // Sections come from a TreeSet, so they are loaded and added to data in alphabetical
        // order.
        for (String section : sections) {
            switch (section) {
                case "jobs" -> data.add(section, OnlineJobsLibraryOperations.execute(
                        connection, grant, "loadJobs", new JsonArray()));
                case "followUps" -> data.add(section, OnlineJobsLibraryOperations.execute(
                        connection, grant, "loadJobNamesWithCustomerFollowUps", new JsonArray()));
                case "groups" -> data.add(section, OnlineJobsLibraryOperations.execute(
                        connection, grant, "loadJobGroupsState", new JsonArray()));
                case "stock" -> data.add(section, OnlineMiscOperations.execute(
                        connection, grant, "loadStock", new JsonArray()));
                case "branding" -> {
                    JsonObject branding = new JsonObject();
                    branding.add("companyName", setting(connection, grant, "company.name"));
                    branding.add("logoBase64", setting(connection, grant, "company.logoBase64"));
                    data.add(section, branding);
                }
                case "office" -> data.add(section, setting(
                        connection, grant, "delivery.mainOfficeAddress"));
                default -> throw new IllegalArgumentException("Unsupported workspace section.");
            }
        }
        response.add("data", data); return response;
    }

    /**
     * Rejects a non-array, more entries than known sections, non-string entries, unknown names and
     * duplicates. Each accepted section's permission is passed to grant.require before the next
     * entry is read. An empty array yields an empty set and a response with empty data.
     */
    private static Set<String> sections(JsonElement raw, DeviceGrant grant) {
        if (!raw.isJsonArray() || raw.getAsJsonArray().size() > SECTIONS.size()) {
            throw new IllegalArgumentException("Invalid workspace sections.");
        }
        Set<String> sections = new TreeSet<>();
        for (JsonElement item : raw.getAsJsonArray()) {
            if (!item.isJsonPrimitive() || !item.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("Invalid workspace section.");
            }
            String section = item.getAsString();
            if (!SECTIONS.containsKey(section) || !sections.add(section)) {
                throw new IllegalArgumentException("Invalid workspace section.");
            }
            grant.require(SECTIONS.get(section));
        }
        return sections;
    }

    /**
     * The fingerprinted object combines the counter, instance id, grant identity fields,
     * permissions and requested sections, so the same data polled under another grant or another
     * section list has different fingerprint input.
     */
    private static String revision(Connection connection, DeviceGrant grant, Set<String> sections)
            throws SQLException {
        JsonObject scope = new JsonObject();
        try (PreparedStatement query = connection.prepareStatement(
                "SELECT instance_id,revision FROM online_workspace_revision WHERE singleton=1");
             ResultSet row = query.executeQuery()) {
            // A missing row means initialize has not been run on this database.
            if (!row.next()) throw new SQLException("The authoritative workspace revision is missing.");
            scope.addProperty("instance", row.getString(1)); scope.addProperty("revision", row.getLong(2));
        }
        scope.addProperty("business", grant.businessId()); scope.addProperty("device", grant.deviceId());
        scope.addProperty("installation", grant.installationId());
        scope.addProperty("subject", grant.subjectPublicKey());
        scope.addProperty("policy", grant.policyVersion());
        // Copying permissions into a TreeSet fixes their serialized order independently of the
        // grant's set iteration order.
        scope.add("permissions", OnlineWorkshopProtocol.JSON.toJsonTree(new TreeSet<>(grant.permissions())));
        scope.add("sections", OnlineWorkshopProtocol.JSON.toJsonTree(sections));
        return OnlineWorkshopProtocol.fingerprint(scope);
    }

    /**
     * Wraps the key in a one-element argument array for loadAppSetting and returns its result
     * unchanged.
     */
    private static JsonElement setting(Connection connection, DeviceGrant grant, String key)
            throws SQLException {
        JsonArray argument = new JsonArray(); argument.add(key);
        return OnlineMiscOperations.execute(connection, grant, "loadAppSetting", argument);
    }
}
