/*
 * Serves one JSON request from a device about job update messages. It checks the device's id, name
 * and "jobs.read" grant, then runs the op named in "op" (fetch, create, read, archive or resolve)
 * inside a single DatabaseTransactions.run callback, after recording the device as a member. Each
 * op first checks the request's key set and value types with the helpers at the bottom, then reads
 * or writes through JobUpdateStore or PersonalNotifications. The personalEnabled flag decides
 * which keys are allowed and whether lookups go through PersonalNotifications. Fetch returns the
 * message data; every other op returns {"ok": true}, and bad input raises
 * IllegalArgumentException.
 */
package com.example.plasmaplanner.notifications;

import com.example.plasmaplanner.persistence.database.DatabaseTransactions;
import com.example.plasmaplanner.security.DeviceGrant;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public final class JobUpdateGateway {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * The limit applies to the trimmed body. doCreate accepts a raw body of up to twice this
     * length, so extra whitespace is trimmed rather than rejected: 4000 characters plus 50 spaces
     * gives a raw length of 4050, which passes the 8000 bound and trims to 4000.
     */
    private static final int MAX_BODY = 4000;
    /**
     * Bounds the device id, the jobUid and each mention or recipient id.
     */
    private static final int MAX_ID_LEN = 100;
    private static final int MAX_NAME_LEN = 160;
    /**
     * parseMentions enforces this once for mentions and again for privateRecipients, so each list
     * can hold up to 20 entries.
     */
    private static final int MAX_MENTIONS = 20;

    private JobUpdateGateway() {}

    /**
     * Uses personalEnabled = false: fetch cannot ask for personal messages, archive is rejected,
     * and lookups go only to JobUpdateStore.
     */
    public static JsonObject handle(
            Connection c,
            DeviceGrant device,
            JsonObject request,
            Predicate<String> eligibleMember
    ) throws SQLException {
        return handle(c, device, request, eligibleMember, false);
    }

    public static JsonObject handle(
            Connection c,
            DeviceGrant device,
            JsonObject request,
            Predicate<String> eligibleMember,
            boolean personalEnabled
    ) throws SQLException {
        // These checks run before any database call, so a bad device or request touches nothing.
        if (device == null) throw new IllegalArgumentException("device required");
        if (request == null) throw new IllegalArgumentException("request required");

        final String deviceId = device.deviceId();
        final String deviceName = device.deviceName();
        if (deviceId == null || deviceId.isBlank() || deviceId.length() > MAX_ID_LEN) {
            throw new IllegalArgumentException("device id invalid");
        }
        if (deviceName == null || deviceName.isBlank() || deviceName.length() > MAX_NAME_LEN) {
            throw new IllegalArgumentException("device name invalid");
        }

        // Every op needs "jobs.read". Create and resolve also need "jobs.notes", but that is
        // checked inside the transaction, after rememberMember has run.
        device.require("jobs.read");

        JsonElement opEl = request.get("op");
        // op must be a JSON string; a number, boolean or null fails here rather than being
        // converted.
        if (opEl == null || !opEl.isJsonPrimitive() || !opEl.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("op required");
        }
        String op = opEl.getAsString();

        // A one-element array holds the result because the lambda can only capture effectively
        // final locals. The switch fills it, and it is returned once run completes.
        final JsonObject[] result = new JsonObject[1];
        DatabaseTransactions.run(c, tx -> {
            // Runs inside the same callback, before the op is dispatched or its fields are
            // checked.
            JobUpdateStore.rememberMember(tx, deviceId, deviceName, Instant.now().toString());

            result[0] = switch (op) {
                case "fetch" -> doFetch(tx, deviceId, request, eligibleMember, personalEnabled);
                case "create" -> {
                    device.require("jobs.notes");
                    yield doCreate(tx, deviceId, deviceName, request, eligibleMember, personalEnabled);
                }
                case "read" -> doRead(tx, deviceId, request, personalEnabled);
                case "archive" -> {
                    // Archiving applies only to personal messages, so it is refused when they are
                    // disabled.
                    if (!personalEnabled) {
                        throw new IllegalArgumentException("Personal messages require Host Dev.");
                    }
                    yield doArchive(tx, deviceId, request);
                }
                case "resolve" -> {
                    device.require("jobs.notes");
                    yield doResolve(tx, deviceId, request, personalEnabled);
                }
                default -> throw new IllegalArgumentException("unknown op: " + op);
            };
        });
        return result[0];
    }

    // ─── op: fetch ──────────────────────────────────────────────────────────

    private static JsonObject doFetch(Connection c, String deviceId, JsonObject req, Predicate<String> eligible, boolean personalEnabled) throws SQLException {
        // "op" is required and "includeGeneral" is optional. "includePersonal" is accepted only
        // when personalEnabled; otherwise sending it fails the key check.
        requireOptionalKeys(req, Set.of("op"), personalEnabled ? Set.of("includeGeneral", "includePersonal") : Set.of("includeGeneral"));
        // An absent flag counts as false; a present flag must be a JSON boolean.
        boolean includeGeneral = req.has("includeGeneral") && requireBoolean(req, "includeGeneral");
        boolean includePersonal = personalEnabled && req.has("includePersonal") && requireBoolean(req, "includePersonal");
        // With includePersonal, the list comes from PersonalNotifications for this device;
        // otherwise it is the general list from JobUpdateStore.
        List<JobUpdateStore.Update> all = includePersonal
                ? PersonalNotifications.loadVisible(c, deviceId)
                : JobUpdateStore.load(c);
        List<JobUpdateStore.Update> kept = new ArrayList<>();
        for (JobUpdateStore.Update u : all) {
            // An empty jobUid marks a general update, which is kept only when includeGeneral is
            // true. For example, with includeGeneral absent, an update with jobUid "" is skipped
            // and one with "J1" is kept.
            if (!includeGeneral && u.jobUid().isEmpty()) continue;
            kept.add(u);
        }
        Set<String> reads = JobUpdateStore.readIds(c, deviceId);

        JsonArray updates = new JsonArray();
        for (JobUpdateStore.Update u : kept) {
            updates.add(GSON.toJsonTree(u, JobUpdateStore.Update.class));
        }
        JsonArray readArr = new JsonArray();
        Set<String> visibleIds = new LinkedHashSet<>();
        kept.forEach(update -> visibleIds.add(update.id()));
        // Read ids are filtered to the updates being returned, so the reply never reports read
        // state for updates it leaves out.
        for (String r : reads) {
            if (visibleIds.contains(r)) readArr.add(r);
        }
        JsonArray members = new JsonArray();
        for (JobUpdateStore.Member m : JobUpdateStore.members(c)) {
            // A null predicate lists every member.
            if (eligible != null && !eligible.test(m.id())) continue;
            members.add(GSON.toJsonTree(m, JobUpdateStore.Member.class));
        }

        JsonObject out = new JsonObject();
        out.add("updates", updates);
        out.add("reads", readArr);
        out.add("members", members);
        // These flags tell the client which message kinds exist: generalMessages is always true,
        // and personalMessages is sent only when enabled.
        out.addProperty("generalMessages", true);
        if (personalEnabled) out.addProperty("personalMessages", true);
        if (includePersonal) {
            JsonArray archives = new JsonArray();
            // Archive ids are sent only when personal messages were loaded, and only for updates
            // in this reply.
            for (String id : PersonalNotifications.archives(c, deviceId)) {
                if (visibleIds.contains(id)) archives.add(id);
            }
            out.add("archives", archives);
        }
        return out;
    }

    // ─── op: create ─────────────────────────────────────────────────────────

    private static JsonObject doCreate(Connection c, String deviceId, String deviceName, JsonObject req, Predicate<String> eligible, boolean personalEnabled) throws SQLException {
        // The "mentions" key must be present, but parseMentions treats a JSON null as an empty
        // list.
        requireOptionalKeys(req, Set.of("op", "id", "jobUid", "body", "mentions", "needsAttention"), personalEnabled ? Set.of("privateRecipients") : Set.of());
        String id = requireUuid(req, "id");
        // A minimum length of 0 allows an empty jobUid, which creates a general update.
        String jobUid = requireString(req, "jobUid", 0, MAX_ID_LEN);
        String bodyRaw = requireString(req, "body", 1, MAX_BODY * 2);
        String body = bodyRaw.trim();
        if (body.isEmpty() || body.length() > MAX_BODY) {
            throw new IllegalArgumentException("body must be 1..4000 chars after trim");
        }
        boolean needsAttention = requireBoolean(req, "needsAttention");
        List<String> mentions = parseMentions(req.get("mentions"));
        List<String> recipients = req.has("privateRecipients") ? parseMentions(req.get("privateRecipients")) : List.of();
        // When privateRecipients is sent, it must be non-empty, must not include the author, and
        // cannot be combined with mentions.
        if (req.has("privateRecipients") && (recipients.isEmpty() || recipients.contains(deviceId) || !mentions.isEmpty())) {
            throw new IllegalArgumentException("Choose other staff as private recipients. Private messages cannot have workshop mentions.");
        }

        // Idempotent retry: same id + same payload → no-op success
        // Same id + different payload → reject
        Optional<JobUpdateStore.Update> existing = JobUpdateStore.find(c, id);
        // The personal store is searched only when personal messages are enabled.
        if (existing.isEmpty() && personalEnabled) existing = PersonalNotifications.find(c, id);
        if (existing.isPresent()) {
            JobUpdateStore.Update e = existing.get();
            // The stored body is compared with the trimmed body, so a retry that differs only in
            // outer whitespace counts as the same. Mentions and recipients are compared without
            // regard to order.
            boolean same =
                    e.jobUid().equals(jobUid)
                    && e.body().equals(body)
                    && e.authorId().equals(deviceId)
                    && e.needsAttention() == needsAttention
                    && sameMentions(e.mentions(), mentions)
                    && sameMentions(e.privateRecipients(), recipients);
            if (!same) throw new IllegalArgumentException("id reused with different payload");
            return ok();
        }

        // This is reached only for new ids; a matching retry has already returned ok above.
        if (!jobUid.isEmpty()) JobUpdateStore.requireJob(c, jobUid);

        // Validate mentions against directory + eligibility
        List<String> selected = new ArrayList<>(mentions);
        selected.addAll(recipients);
        // Each selected id must pass the predicate (when it is non-null) and then appear in the
        // member list. An id failing both is reported as not eligible, since that check comes
        // first.
        if (!selected.isEmpty()) {
            Set<String> known = new LinkedHashSet<>();
            for (JobUpdateStore.Member m : JobUpdateStore.members(c)) known.add(m.id());
            for (String m : selected) {
                if (eligible != null && !eligible.test(m)) {
                    throw new IllegalArgumentException("recipient not eligible: " + m);
                }
                if (!known.contains(m)) {
                    throw new IllegalArgumentException("recipient not in directory: " + m);
                }
            }
        }

        JobUpdateStore.Update toAdd = new JobUpdateStore.Update(
                id, jobUid, deviceId, deviceName, body, Instant.now().toString(),
                mentions, needsAttention, "", "", recipients);
        // The store is chosen by Update.isPrivate() on the built record.
        if (toAdd.isPrivate()) PersonalNotifications.add(c, toAdd);
        else JobUpdateStore.add(c, toAdd);
        return ok();
    }

    // ─── op: read ───────────────────────────────────────────────────────────

    private static JsonObject doRead(Connection c, String deviceId, JsonObject req, boolean personalEnabled) throws SQLException {
        requireOnlyKeys(req, "op", "id");
        String id = requireUuid(req, "id");
        // When personal messages are enabled, the lookup passes the device id to
        // PersonalNotifications.visible; otherwise it is a plain lookup by id in JobUpdateStore.
        JobUpdateStore.Update existing = (personalEnabled ? PersonalNotifications.visible(c, id, deviceId) : JobUpdateStore.find(c, id))
                .orElseThrow(() -> new IllegalArgumentException("update not found: " + id));
        // For a job-bound update, requireJob must pass before the read is recorded.
        if (!existing.jobUid().isEmpty()) JobUpdateStore.requireJob(c, existing.jobUid());
        // Records a Read with the update id, the device id and the current time.
        JobUpdateStore.markRead(c, new JobUpdateStore.Read(id, deviceId, Instant.now().toString()));
        return ok();
    }

    // ─── op: resolve ────────────────────────────────────────────────────────

    private static JsonObject doResolve(Connection c, String deviceId, JsonObject req, boolean personalEnabled) throws SQLException {
        requireOnlyKeys(req, "op", "id");
        String id = requireUuid(req, "id");
        JobUpdateStore.Update existing = (personalEnabled ? PersonalNotifications.visible(c, id, deviceId) : JobUpdateStore.find(c, id))
                .orElseThrow(() -> new IllegalArgumentException("update not found: " + id));
        if (!existing.jobUid().isEmpty()) JobUpdateStore.requireJob(c, existing.jobUid());
        // Only updates flagged needsAttention can be resolved.
        if (!existing.needsAttention()) {
            throw new IllegalArgumentException("update does not need attention");
        }
        // Idempotent: already resolved → no-op
        if (existing.resolvedAt() != null && !existing.resolvedAt().isEmpty()) {
            return ok();
        }
        // Resolving is routed by isPrivate() to the store that holds the update, recording the
        // resolving device and the time.
        if (existing.isPrivate()) PersonalNotifications.resolve(c, id, deviceId, Instant.now().toString());
        else JobUpdateStore.resolve(c, id, deviceId, Instant.now().toString());
        return ok();
    }

    private static JsonObject doArchive(Connection c, String user, JsonObject req) throws SQLException {
        requireOnlyKeys(req, "op", "id", "archived");
        String id = requireUuid(req, "id");
        boolean archived = requireBoolean(req, "archived");
        // Confirms the message is visible to this device before changing its archive state.
        PersonalNotifications.visible(c, id, user).orElseThrow(() -> new IllegalArgumentException("Message not found."));
        String now = Instant.now().toString();
        PersonalNotifications.archive(c, id, user, now, archived);
        // Archiving also marks the message read for this device; unarchiving leaves its read state
        // unchanged.
        if (archived) JobUpdateStore.markRead(c, new JobUpdateStore.Read(id, user, now));
        return ok();
    }

    private static JsonObject ok() {
        JsonObject out = new JsonObject();
        out.addProperty("ok", true);
        return out;
    }

    // ─── validation helpers ─────────────────────────────────────────────────

    private static void requireOptionalKeys(JsonObject request, Set<String> required, Set<String> optional) {
        Set<String> allowed = new LinkedHashSet<>(required); allowed.addAll(optional);
        if (!request.keySet().containsAll(required) || !allowed.containsAll(request.keySet()))
            throw new IllegalArgumentException("Missing or unexpected fields");
    }

    private static void requireOnlyKeys(JsonObject o, String... allowed) {
        Set<String> allow = new LinkedHashSet<>();
        for (String a : allowed) allow.add(a);
        // The key set must match exactly, so a missing key and an extra key both fail here.
        if (!o.keySet().equals(allow)) throw new IllegalArgumentException("Missing or unexpected fields");
        for (String k : o.keySet()) {
            if (!allow.contains(k)) throw new IllegalArgumentException("unexpected key: " + k);
        }
    }

    private static String requireUuid(JsonObject o, String key) {
        // The value is checked for 1 to 64 characters, parsed with UUID.fromString, and returned
        // as sent without normalising its case.
        String v = requireString(o, key, 1, 64);
        try { UUID.fromString(v); } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(key + " must be a UUID");
        }
        return v;
    }

    private static String requireString(JsonObject o, String key, int min, int max) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(key + " must be a string");
        }
        String v = el.getAsString();
        if (v == null) throw new IllegalArgumentException(key + " must not be null");
        // Lengths are counted in UTF-16 code units, as String.length() counts them.
        if (v.length() < min || v.length() > max) {
            throw new IllegalArgumentException(key + " length out of bounds");
        }
        return v;
    }

    private static boolean requireBoolean(JsonObject o, String key) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(key + " must be a boolean");
        }
        return el.getAsBoolean();
    }

    /**
     * An absent or JSON-null value yields an empty list. Duplicates are rejected rather than
     * merged, order is kept, and the returned list cannot be modified.
     */
    private static List<String> parseMentions(JsonElement el) {
        if (el == null || el.isJsonNull()) return List.of();
        if (!el.isJsonArray()) throw new IllegalArgumentException("mentions must be an array");
        JsonArray arr = el.getAsJsonArray();
        if (arr.size() > MAX_MENTIONS) throw new IllegalArgumentException("mentions must be <= " + MAX_MENTIONS);
        LinkedHashSet<String> uniq = new LinkedHashSet<>();
        for (JsonElement e : arr) {
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
                throw new IllegalArgumentException("mentions entries must be strings");
            }
            String s = e.getAsString();
            if (s == null || s.isBlank() || s.length() > MAX_ID_LEN) {
                throw new IllegalArgumentException("mention id out of bounds");
            }
            if (!uniq.add(s)) throw new IllegalArgumentException("mentions must be unique");
        }
        return List.copyOf(uniq);
    }

    /**
     * Null counts as empty. Sizes are compared first and then the sets, so ["a","b"] matches
     * ["b","a"], while ["a","a"] does not match ["a","b"] even though their sizes are equal.
     */
    private static boolean sameMentions(List<String> a, List<String> b) {
        if (a == null) a = List.of();
        if (b == null) b = List.of();
        if (a.size() != b.size()) return false;
        return new LinkedHashSet<>(a).equals(new LinkedHashSet<>(b));
    }
}
