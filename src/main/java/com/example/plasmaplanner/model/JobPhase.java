/*
 * Names a job phase with its sort position; a "(STOCK_POPUP)" tag in the name, in any case, flags
 * the phase and is hidden from the display name.
 */
package com.example.plasmaplanner.model;

public record JobPhase(String name, int sortOrder) {

    private static final String STOCK_POPUP_MARKER = "(STOCK_POPUP)";

    public JobPhase {
        name = name == null ? "" : name.trim();
    }

    public String displayName() {
        // For example "Cut (stock_popup) Weld" displays as "Cut Weld".
        return name
                .replaceAll("(?i)\\s*\\(STOCK_POPUP\\)\\s*", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    public boolean triggersStockPopupAfter() {
        return name.toUpperCase().contains(STOCK_POPUP_MARKER);
    }

    public boolean matches(String phaseName) {
        if (phaseName == null) {
            return false;
        }
        // A name matches either the cleaned display name or the raw tagged name, ignoring case.
        return displayName().equalsIgnoreCase(phaseName.trim())
                || name.equalsIgnoreCase(phaseName.trim());
    }
}
