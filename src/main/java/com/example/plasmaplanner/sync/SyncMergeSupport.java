/*
 * Decides whether two stored payloads hold the same data whatever their formatting. When both
 * start with "{" after leading whitespace, they are compared as parsed JSON trees, where spacing
 * and object key order do not matter. Otherwise, including when only one of them looks like JSON,
 * both are read as Java properties text.
 */
package com.example.plasmaplanner.sync;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public final class SyncMergeSupport {
    private SyncMergeSupport() {
    }

    public static boolean payloadsEquivalent(String leftPayload, String rightPayload) {
        if (leftPayload != null && rightPayload != null
                && leftPayload.stripLeading().startsWith("{") && rightPayload.stripLeading().startsWith("{")) {
            return JsonParser.parseString(leftPayload).equals(JsonParser.parseString(rightPayload));
        }
        return load(leftPayload).equals(load(rightPayload));
    }

    /**
     * Null or blank input yields empty Properties, so null, "" and whitespace-only payloads all
     * count as equal.
     */
    private static Properties load(String payload) {
        Properties properties = new Properties();
        if (payload == null || payload.isBlank()) {
            return properties;
        }
        try (var reader = new StringReader(payload)) {
            properties.load(reader);
        } catch (IOException impossible) {
            throw new IllegalArgumentException("Invalid stored record.", impossible);
        }
        return properties;
    }
}
