/*
 * Runs remote workshop operations from the client. Arguments are encoded into a JSON array and
 * sent through DatabaseEnvironment.remoteOperation, and the reply's JSON shape is checked against
 * the expected Java type before decoding. Success is reported back as accepted. A failing caller
 * predicate or any shape or decoding error is reported as rejected and rethrown as one
 * IllegalStateException. A per-thread listener receives file transfer progress.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.gateway.OnlineWorkshopProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class OnlineWorkshopData {
    /**
     * The listener is per thread, so progress reported on one thread reaches only the listener
     * that thread installed.
     */
    private static final ThreadLocal<Consumer<FileProgress>> FILE_PROGRESS = new ThreadLocal<>();

    private OnlineWorkshopData() {}

    public record FileProgress(String filename, long bytesTransferred, long totalBytes) {}

    /**
     * Closing the returned handle restores whichever listener was active before this call, so
     * nested registrations in try-with-resources unwind in order.
     */
    public static AutoCloseable onFileProgress(Consumer<FileProgress> listener) {
        Consumer<FileProgress> previous = FILE_PROGRESS.get();
        FILE_PROGRESS.set(listener);
        return () -> {
            if (previous == null) FILE_PROGRESS.remove(); else FILE_PROGRESS.set(previous);
        };
    }

    public static void fileProgress(String filename, long transferred, long total) {
        Consumer<FileProgress> listener = FILE_PROGRESS.get();
        if (listener != null) listener.accept(new FileProgress(filename, transferred, total));
    }

    public static boolean remote() { return DatabaseEnvironment.isManagedClient(); }

    /**
     * Accepts any decoded value, while callValidated also applies a caller predicate to it.
     */
    public static <T> T call(String operation, Type resultType, Object... arguments) {
        return decode(operation, resultType, value -> true, arguments);
    }

    public static <T> T callValidated(
            String operation, Class<T> resultType, Predicate<T> accepted, Object... arguments) {
        return decode(operation, resultType, accepted, arguments);
    }

    private static <T> T decode(String operation, Type resultType, Predicate<T> accepted,
                                Object... arguments) {
        JsonArray encoded = new JsonArray();
        for (Object argument : arguments) {
            encoded.add(OnlineWorkshopProtocol.JSON.toJsonTree(argument));
        }
        JsonElement result = DatabaseEnvironment.remoteOperation(operation, encoded);
        try {
            requireResultShape(operation, resultType, result);
            T decoded = OnlineWorkshopProtocol.JSON.fromJson(result, resultType);
            // Gson yields null for a JSON null, which cannot fill a primitive result type.
            if (decoded == null && resultType instanceof Class<?> type && type.isPrimitive()) {
                throw new IllegalStateException("Missing workshop result.");
            }
            if (!accepted.test(decoded)) {
                throw new IllegalStateException("The workshop did not return the expected confirmation.");
            }
            // This call is inside the try, so a runtime failure while recording acceptance is also
            // reported as a rejection.
            DatabaseEnvironment.remoteResultAccepted(operation, encoded);
            return decoded;
        } catch (RuntimeException invalid) {
            DatabaseEnvironment.remoteResultRejected(invalid);
            throw new IllegalStateException(
                    "The workshop reply could not be read. Reconnect before continuing.",
                    invalid);
        }
    }

    /**
     * The checks run in this order: a missing reply fails, Void requires JSON null, JSON null is
     * allowed only for the listed lookup operations, and then the raw class picks the required
     * shape. For example, listOf(Part.class) has raw type List, so the reply must be an array.
     */
    private static void requireResultShape(String operation, Type resultType, JsonElement result) {
        Set<String> nullable = Set.of(
                "findJob", "findJobByUid", "findPart", "findProduct", "findDeliveryGeocode",
                "suppliers.find", "loadAppSetting", "integration.command.find",
                "customerStatus.loadSource");
        if (result == null) throw new IllegalStateException("Missing workshop result.");
        if (resultType == Void.class || resultType == void.class) {
            if (!result.isJsonNull()) throw new IllegalStateException("Invalid workshop confirmation.");
            return;
        }
        if (result.isJsonNull()) {
            if (!nullable.contains(operation)) {
                throw new IllegalStateException("Missing workshop result.");
            }
            return;
        }
        Type raw = resultType instanceof ParameterizedType parameterized
                ? parameterized.getRawType()
                : resultType;
        if (!(raw instanceof Class<?> type)) {
            throw new IllegalStateException("Unsupported workshop result type.");
        }
        // byte[] is excluded from the array case and is expected as a JSON string in the text
        // branch.
        if (Collection.class.isAssignableFrom(type) || type.isArray() && type != byte[].class
                || type == JsonArray.class) {
            if (!result.isJsonArray()) throw new IllegalStateException("Expected a workshop list.");
        } else if (Map.class.isAssignableFrom(type) || type == JsonObject.class) {
            if (!result.isJsonObject()) throw new IllegalStateException("Expected a workshop record.");
        } else if (type == Boolean.class || type == boolean.class) {
            if (!result.isJsonPrimitive() || !result.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalStateException("Expected a workshop boolean.");
            }
        } else if (type == String.class || type == byte[].class || type.isEnum()) {
            if (!result.isJsonPrimitive() || !result.getAsJsonPrimitive().isString()) {
                throw new IllegalStateException("Expected workshop text.");
            }
        } else if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
            if (!result.isJsonPrimitive() || !result.getAsJsonPrimitive().isNumber()) {
                throw new IllegalStateException("Expected a workshop number.");
            }
            // The exact conversions throw ArithmeticException for fractions or out-of-range
            // values, such as 3.5 or 3000000000 when an int is expected.
            if (type == Integer.class || type == int.class) {
                result.getAsBigDecimal().intValueExact();
            }
            if (type == Long.class || type == long.class) {
                result.getAsBigDecimal().longValueExact();
            }
        } else if (type != JsonElement.class && type != Object.class && !result.isJsonObject()) {
            throw new IllegalStateException("Expected a workshop record.");
        }
    }

    /**
     * The reply must be JSON null; any other value is treated as an invalid confirmation.
     */
    public static void run(String operation, Object... arguments) {
        call(operation, Void.class, arguments);
    }

    /**
     * Generic result types need a Type token, because a Class cannot express List of an element
     * type.
     */
    public static Type listOf(Class<?> element) {
        return TypeToken.getParameterized(List.class, element).getType();
    }

    public static Type stringMap() {
        return TypeToken.getParameterized(Map.class, String.class, String.class).getType();
    }

    public record ImportFile(String filename, String mediaType, String base64) {}
    public record UploadReference(String uploadId) {}
    public record UploadedGeneratedPdf(
            String uploadId, String kind, String sourceKey, String title, List<String> jobUids) {}
}
