/*
 * Holds the values entered for a custom product's fields, with display labels, both keyed by field
 * key in insertion order. The constructor copies its inputs, so later changes to the source maps
 * do not reach this object. withDefaults seeds values and labels from field definitions, and the
 * summary and meaningful-value check read stored values that construction keeps non-null.
 */
package com.example.plasmaplanner.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomProductJobData {

    private final Map<String, String> fieldValues = new LinkedHashMap<>();
    private final Map<String, String> fieldLabels = new LinkedHashMap<>();

    public CustomProductJobData(Map<String, String> fieldValues, Map<String, String> fieldLabels) {
        if (fieldValues != null) {
            // Entries with a null key are dropped and null values become empty strings, so the
            // isBlank calls below never meet null.
            for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
                if (entry.getKey() != null) {
                    this.fieldValues.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
        }
        if (fieldLabels != null) {
            for (Map.Entry<String, String> entry : fieldLabels.entrySet()) {
                if (entry.getKey() != null) {
                    this.fieldLabels.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
                }
            }
        }
    }

    public CustomProductJobData(Map<String, String> fieldValues) {
        this(fieldValues, null);
    }

    public CustomProductJobData() {
        this(Map.of(), Map.of());
    }

    public String getValue(String key) {
        return fieldValues.getOrDefault(key, "");
    }

    public String getLabel(String key) {
        String label = fieldLabels.get(key);
        // A missing or blank label falls back to the key itself.
        return label == null || label.isBlank() ? key : label;
    }

    public int getIntValue(String key) {
        String value = getValue(key);
        if (value.isBlank()) return 0;
        // Surrounding spaces are ignored, so " 12 " gives 12, while "12.5" or a number outside int
        // range fails parsing and gives 0.
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Map<String, String> getFieldValues() {
        return new LinkedHashMap<>(fieldValues);
    }

    public Map<String, String> getFieldLabels() {
        return new LinkedHashMap<>(fieldLabels);
    }

    public boolean hasMeaningfulValues() {
        return fieldValues.values().stream().anyMatch(v -> !v.isBlank());
    }

    public String buildSummary() {
        StringBuilder sb = new StringBuilder();
        // Blank values are skipped and lines are joined with a newline character; values w=5 and x
        // blank, with w labelled Width, give just "Width: 5".
        for (Map.Entry<String, String> entry : fieldValues.entrySet()) {
            if (!entry.getValue().isBlank()) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(getLabel(entry.getKey())).append(": ").append(entry.getValue());
            }
        }
        return sb.toString();
    }

    public static CustomProductJobData withDefaults(Map<String, CustomProductFieldDefinition> definitions) {
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        if (definitions != null) {
            // Keys come from each definition, not the map key; if two definitions share a key, the
            // later default and label win but the entry keeps its first position.
            for (CustomProductFieldDefinition def : definitions.values()) {
                values.put(def.getKey(), def.getDefaultValue());
                labels.put(def.getKey(), def.getLabel());
            }
        }
        return new CustomProductJobData(values, labels);
    }
}
