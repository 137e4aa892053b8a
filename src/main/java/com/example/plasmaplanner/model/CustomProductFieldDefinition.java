/*
 * Describes one configurable field of a custom product: its type, unit, default, dropdown choices
 * and an optional box-section requirement. Every instance is built through one private constructor
 * that turns nulls into empty values and clamps the cut count. withBoxSectionRequirement returns a
 * new definition rather than changing this one. Equality looks only at key and label.
 */
package com.example.plasmaplanner.model;

import java.util.List;

public class CustomProductFieldDefinition {

    private final String key;
    private final String label;
    private final FieldType fieldType;
    private final String unit;
    private final String defaultValue;
    private final List<String> dropdownOptions;
    private final String boxSectionProfile;
    private final int boxSectionCutCount;
    private final String boxSectionQuantityFieldKey;

    /**
     * Key and label are stored untouched while the other text is trimmed; equals and hashCode
     * dereference both, so they must not be null.
     */
    private CustomProductFieldDefinition(String key, String label, FieldType fieldType,
                                         String unit, String defaultValue, List<String> dropdownOptions,
                                         String boxSectionProfile, int boxSectionCutCount,
                                         String boxSectionQuantityFieldKey) {
        this.key = key;
        this.label = label;
        this.fieldType = fieldType == null ? FieldType.TEXT : fieldType;
        this.unit = unit == null ? "" : unit.trim();
        this.defaultValue = defaultValue == null ? "" : defaultValue.trim();
        // List.copyOf makes the stored options unmodifiable and separate from the caller's list,
        // and it throws NullPointerException if any option is null.
        this.dropdownOptions = dropdownOptions == null ? List.of() : List.copyOf(dropdownOptions);
        this.boxSectionProfile = boxSectionProfile == null ? "" : boxSectionProfile.trim();
        // A negative cut count becomes 0, which switches the box-section requirement off.
        this.boxSectionCutCount = Math.max(0, boxSectionCutCount);
        this.boxSectionQuantityFieldKey = boxSectionQuantityFieldKey == null ? "" : boxSectionQuantityFieldKey.trim();
    }

    public CustomProductFieldDefinition(String key, String label, FieldType fieldType,
                                        String unit, String defaultValue, List<String> dropdownOptions) {
        // Definitions from the public constructors carry no box-section requirement: blank
        // profile, zero cuts and blank quantity key.
        this(key, label, fieldType, unit, defaultValue, dropdownOptions, "", 0, "");
    }

    public CustomProductFieldDefinition(String key, String label, FieldType fieldType,
                                        String unit, String defaultValue) {
        this(key, label, fieldType, unit, defaultValue, List.of());
    }

    /**
     * All other settings carry over, and the new profile, cut count and quantity key get the same
     * trimming and clamping as in construction.
     */
    public CustomProductFieldDefinition withBoxSectionRequirement(String profile, int cutCount,
                                                                  String quantityFieldKey) {
        return new CustomProductFieldDefinition(key, label, fieldType, unit, defaultValue,
                dropdownOptions, profile, cutCount, quantityFieldKey);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getUnit() {
        return unit;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public List<String> getDropdownOptions() {
        return dropdownOptions;
    }

    public String getBoxSectionProfile() {
        return boxSectionProfile;
    }

    public int getBoxSectionCutCount() {
        return boxSectionCutCount;
    }

    public String getBoxSectionQuantityFieldKey() {
        return boxSectionQuantityFieldKey;
    }

    /**
     * All three conditions must hold; a TEXT field with a profile and 4 cuts still reports false.
     */
    public boolean hasBoxSectionRequirement() {
        return fieldType == FieldType.NUMBER
                && !boxSectionProfile.isBlank()
                && boxSectionCutCount > 0;
    }

    /**
     * Definitions with the same key and label are equal even when type, default or options differ;
     * hashCode uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CustomProductFieldDefinition that)) return false;
        return key.equals(that.key) && label.equals(that.label);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + label.hashCode();
    }
}
