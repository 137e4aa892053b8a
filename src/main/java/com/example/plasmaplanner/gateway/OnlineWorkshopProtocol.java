/*
 * Validates and decodes the positional JSON arguments of online workshop operations, and
 * fingerprints requests so writes can be replayed. A shared Gson instance writes nulls and carries
 * byte arrays as Base64 text; argument and list decode values through it, while text, bool and
 * integer check raw JSON primitives without conversion. WRITES is a catalogue of mutating
 * operation names that the service compares with its own dispatchers on every request. fingerprint
 * hashes a key-sorted copy of a JSON tree, so equal content gives the same digest whatever the
 * member order.
 */
package com.example.plasmaplanner.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public final class OnlineWorkshopProtocol {
    public static final int VERSION = 1;
    /**
     * Upper bound on the element count list accepts; a 10,001-element array is refused before any
     * element is decoded.
     */
    public static final int MAX_LIST = 10_000;
    /**
     * serializeNulls keeps null members in the output. The byte[] adapter maps JSON null to Java
     * null in both directions and any string to Base64-decoded bytes.
     */
    public static final Gson JSON = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override public void write(JsonWriter out, byte[] value) throws IOException {
                    if (value == null) out.nullValue();
                    else out.value(Base64.getEncoder().encodeToString(value));
                }
                @Override public byte[] read(JsonReader in) throws IOException {
                    if (in.peek() == JsonToken.NULL) { in.nextNull(); return null; }
                    String value = in.nextString();
                    // The limit counts encoded characters, 37 × 1024 × 1024 = 38,797,312, which
                    // decodes to at most 29,097,984 bytes; it is checked before decoding starts.
                    if (value.length() > 37 * 1024 * 1024) throw new JsonParseException("File exceeds the supported size.");
                    // Malformed Base64 raises IllegalArgumentException, rethrown as
                    // JsonParseException so argument reports it as an invalid argument.
                    try { return Base64.getDecoder().decode(value); }
                    catch (IllegalArgumentException error) { throw new JsonParseException("Invalid file encoding.", error); }
                }
            })
            .create();
    /**
     * Names here need a requestId and leave a receipt. The set must agree with what the service's
     * dispatchers report as writes, otherwise every request for a disagreeing name fails with an
     * SQLException.
     */
    private static final Set<String> WRITES = Set.of(
            "calendar.note.save", "calendar.note.delete", "saveJobPhases", "setJobPhase", "setJobPhases",
            "setJobFollowUpRequired", "addCustomerUpdate", "addCustomerUpdateIfAbsent",
            "addCustomerUpdateWithFollowUpIfAbsent", "saveJob", "renameJob", "deleteJob", "deleteJobs",
            "saveJobs", "saveJobGroupsState", "savePartGroupsState", "savePart", "renamePart",
            "deleteParts", "saveProduct", "renameProduct", "deleteProducts", "saveStock",
            "saveAppSetting", "saveDeliveryGeocode", "saveDeliveryRoute", "updateDeliveryRouteLifecycle", "deleteDeliveryRoute", "createFolder", "updateFolder", "renameFolder", "moveFolder",
            "deleteFolder", "updateDocument", "saveCustomer", "deleteCustomer",
            "setJobCustomer", "saveGeneratedPdfs", "importFiles", "saveUploadedGeneratedPdfs", "importUploadedFiles", "refreshJobAuditLog",
            "suppliers.save", "suppliers.rename", "suppliers.delete", "boxStock.addSticks",
            "boxStock.updateStick", "boxStock.deleteStick", "boxStock.deductCuts",
            "notifications.create", "notifications.read", "notifications.resolve", "notifications.archive",
            "integration.command.claim", "integration.command.complete", "sheets.cursor.set",
            "sheets.job.resolve", "sheets.job.bind", "branding.save", "references.importBatch", "stock.saveWithBoxCuts", "undo.apply");

    private OnlineWorkshopProtocol() {}
    public static boolean isWrite(String operation) { return WRITES.contains(operation); }

    /**
     * Passes when the array length equals any listed count, e.g. counts 1, 2 accept one or two
     * elements and reject three; with no counts every call throws.
     */
    public static void requireArguments(JsonArray arguments, int... counts) {
        if (arguments == null) throw new IllegalArgumentException("Business arguments are required.");
        for (int count : counts) if (arguments.size() == count) return;
        throw new IllegalArgumentException("Invalid business argument count.");
    }

    /**
     * An index out of range, a JSON null, or a decode that yields null all count as missing. Gson
     * parse or type-state failures become an invalid argument; other runtime errors pass through
     * unless their cause is an IllegalArgumentException.
     */
    public static <T> T argument(JsonArray arguments, int index, Class<T> type) {
        try {
            if (index < 0 || index >= arguments.size() || arguments.get(index).isJsonNull())
                throw new IllegalArgumentException("Missing business argument.");
            T value = JSON.fromJson(arguments.get(index), type);
            if (value == null) throw new IllegalArgumentException("Missing business argument.");
            return value;
        } catch (JsonParseException | IllegalStateException error) {
            throw new IllegalArgumentException("Invalid business argument.", error);
        } catch (RuntimeException error) {
            // Gson wraps a record constructor's refusal in a plain RuntimeException.
            if (error.getCause() instanceof IllegalArgumentException) throw new IllegalArgumentException("Invalid business argument.", error);
            throw error;
        }
    }

    /**
     * Each element is wrapped in a one-element array so argument applies its missing and invalid
     * rules per item; one null element rejects the whole list. The returned list is unmodifiable.
     */
    public static <T> List<T> list(JsonArray arguments, int index, Class<T> type) {
        JsonElement value = arguments.get(index);
        if (!value.isJsonArray() || value.getAsJsonArray().size() > MAX_LIST)
            throw new IllegalArgumentException("Invalid business list.");
        ArrayList<T> result = new ArrayList<>();
        for (JsonElement item : value.getAsJsonArray()) {
            JsonArray wrapped = new JsonArray();
            wrapped.add(item);
            result.add(argument(wrapped, 0, type));
        }
        return List.copyOf(result);
    }

    /**
     * Only a JSON string is accepted; numbers and booleans are refused rather than converted.
     * Length is counted in UTF-16 units.
     */
    public static String text(JsonArray arguments, int index) {
        JsonElement value = arguments.get(index);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().length() > 1_000_000)
            throw new IllegalArgumentException("Invalid text argument.");
        return value.getAsString();
    }

    public static boolean bool(JsonArray arguments, int index) {
        JsonElement value = arguments.get(index);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean())
            throw new IllegalArgumentException("Invalid boolean argument.");
        return value.getAsBoolean();
    }

    /**
     * BigDecimal makes fractional or out-of-range numbers fail instead of being truncated: 3 and
     * 3.0 give 3, while 3.5 and 2147483648 throw.
     */
    public static int integer(JsonArray arguments, int index) {
        JsonElement value = arguments.get(index);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new IllegalArgumentException("Invalid integer argument.");
        try { return value.getAsBigDecimal().intValueExact(); }
        catch (ArithmeticException error) { throw new IllegalArgumentException("Invalid integer argument.", error); }
    }

    /**
     * Returns 64 lowercase hex characters of SHA-256 over the canonical tree's compact JSON in
     * UTF-8; {"b":1,"a":2} and {"a":2,"b":1} both hash the text {"a":2,"b":1}.
     */
    public static String fingerprint(JsonElement value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonical(value).toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    /**
     * Objects are rebuilt with members in natural String key order, recursively; arrays keep
     * element order, so [1,2] and [2,1] fingerprint differently. Primitives and null are
     * deep-copied.
     */
    private static JsonElement canonical(JsonElement value) {
        if (value.isJsonObject()) {
            JsonObject result = new JsonObject();
            new TreeMap<>(value.getAsJsonObject().asMap())
                    .forEach((key, member) -> result.add(key, canonical(member)));
            return result;
        }
        if (value.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) result.add(canonical(item));
            return result;
        }
        return value.deepCopy();
    }
}
