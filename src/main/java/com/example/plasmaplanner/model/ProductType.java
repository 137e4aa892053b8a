package com.example.plasmaplanner.model;

import java.util.Locale;

public enum ProductType {
    PLASMA_PRODUCT,
    HEIGHT_BARRIER,
    CUSTOM_PRODUCT;

    /**
     * Looks up a stored name without regard to case. Null, blank or unknown text gives
     * PLASMA_PRODUCT, the column default.
     */
    public static ProductType fromStoredValue(String value) {
        if (value == null || value.isBlank()) {
            return PLASMA_PRODUCT;
        }
        try {
            return ProductType.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return PLASMA_PRODUCT;
        }
    }
}
