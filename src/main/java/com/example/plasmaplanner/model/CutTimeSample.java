/*
 * Pairs an integer quantity with a minutes value, both stored exactly as passed, with no range
 * checks.
 */
package com.example.plasmaplanner.model;

public class CutTimeSample {

    private final int quantity;
    private final double minutes;

    public CutTimeSample(int quantity, double minutes) {
        this.quantity = quantity;
        this.minutes = minutes;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getMinutes() {
        return minutes;
    }
}
