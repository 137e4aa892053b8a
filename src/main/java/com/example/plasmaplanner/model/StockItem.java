/*
 * Immutable stock entry with a name, a quantity and an optional low-stock alert; a quantity change
 * yields a new instance through withQuantity.
 */
package com.example.plasmaplanner.model;

public class StockItem {
    private final String name;
    private final int quantity;
    private final boolean lowStockAlertEnabled;
    private final int lowStockThreshold;

    public StockItem(String name, int quantity) {
        this(name, quantity, false, 0);
    }

    /**
     * The name is trimmed and null becomes empty. The threshold is clamped at zero, but the
     * quantity is not, so negative stock is kept.
     */
    public StockItem(String name, int quantity, boolean lowStockAlertEnabled, int lowStockThreshold) {
        this.name = name == null ? "" : name.trim();
        this.quantity = quantity;
        this.lowStockAlertEnabled = lowStockAlertEnabled;
        this.lowStockThreshold = Math.max(0, lowStockThreshold);
    }

    public String getName() {
        return name;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isLowStockAlertEnabled() {
        return lowStockAlertEnabled;
    }

    public int getLowStockThreshold() {
        return lowStockThreshold;
    }

    public boolean isLowStock() {
        // The check is inclusive: quantity 5 with threshold 5 counts as low. With the alert
        // disabled it is always false.
        return lowStockAlertEnabled && quantity <= lowStockThreshold;
    }

    public StockItem withQuantity(int updatedQuantity) {
        return new StockItem(name, updatedQuantity, lowStockAlertEnabled, lowStockThreshold);
    }

    public String toDisplayString() {
        if (lowStockAlertEnabled) {
            return name + " | Qty " + quantity + " | Alert at " + lowStockThreshold;
        }
        return name + " | Qty " + quantity;
    }
}
