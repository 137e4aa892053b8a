/*
 * Describes a saved product: part entries, cut-time samples, custom field definitions and, for
 * height barriers, dimensions, rail count, box-section type and features, plus consumables and
 * notes. The legacy constructor and toBuilder both go through the nested Builder. The private
 * constructor copies the lists, defaults the type to PLASMA_PRODUCT, clamps barrier numbers at
 * zero and trims the text fields. It also derives a barrier summary, display notes that combine
 * summary, consumables and notes, and cut-time estimates from quantity-weighted samples.
 */
package com.example.plasmaplanner.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProductData {
    private final String name;
    private final ProductType productType;
    private final List<String> partEntries;
    private final List<CutTimeSample> cutTimeSamples;
    private final List<CustomProductFieldDefinition> customFieldDefinitions;
    private final int barrierWidth;
    private final int barrierHeight;
    private final int barrierRailCount;
    private final String barrierBoxSectionType;
    private final String barrierFeatures;
    private final String consumables;
    private final String notes;

    /**
     * Produces a PLASMA_PRODUCT with no custom fields, barrier data or consumables.
     */
    public ProductData(String name, List<String> partEntries, List<CutTimeSample> cutTimeSamples, String notes) {
        this(builder(name, ProductType.PLASMA_PRODUCT)
                .partEntries(partEntries).cutTimeSamples(cutTimeSamples).notes(notes));
    }

    private ProductData(Builder builder) {
        name = builder.name;
        productType = builder.productType == null ? ProductType.PLASMA_PRODUCT : builder.productType;
        // Copying isolates the product from later changes to the caller's list. A null list given
        // to the builder makes this throw NullPointerException.
        partEntries = new ArrayList<>(builder.partEntries);
        cutTimeSamples = new ArrayList<>(builder.cutTimeSamples);
        // List.copyOf returns an unmodifiable list and tolerates a null argument here through the
        // check, which is why its getter can return the field directly while the other list
        // getters copy.
        customFieldDefinitions = builder.customFieldDefinitions == null
                ? List.of() : List.copyOf(builder.customFieldDefinitions);
        barrierWidth = Math.max(0, builder.barrierWidth);
        barrierHeight = Math.max(0, builder.barrierHeight);
        barrierRailCount = Math.max(0, builder.barrierRailCount);
        barrierBoxSectionType = clean(builder.barrierBoxSectionType);
        barrierFeatures = clean(builder.barrierFeatures);
        consumables = clean(builder.consumables);
        notes = builder.notes == null ? "" : builder.notes;
    }

    public static Builder builder(String name, ProductType productType) {
        return new Builder(name, productType);
    }

    /**
     * Passes every field back in. The values are already normalized, so toBuilder().build()
     * reproduces the same content.
     */
    public Builder toBuilder() {
        return builder(name, productType)
                .partEntries(partEntries).cutTimeSamples(cutTimeSamples)
                .customFieldDefinitions(customFieldDefinitions)
                .barrierDetails(barrierWidth, barrierHeight, barrierRailCount,
                        barrierBoxSectionType, barrierFeatures)
                .consumables(consumables).notes(notes);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The name and type are fixed when the builder is created; every other setter overwrites the
     * previous value and returns the builder for chaining.
     */
    public static final class Builder {
        private final String name;
        private final ProductType productType;
        private List<String> partEntries = List.of();
        private List<CutTimeSample> cutTimeSamples = List.of();
        private List<CustomProductFieldDefinition> customFieldDefinitions = List.of();
        private int barrierWidth;
        private int barrierHeight;
        private int barrierRailCount;
        private String barrierBoxSectionType = "";
        private String barrierFeatures = "";
        private String consumables = "";
        private String notes = "";

        private Builder(String name, ProductType productType) {
            this.name = name;
            this.productType = productType;
        }

        public Builder partEntries(List<String> values) {
            partEntries = values;
            return this;
        }

        public Builder cutTimeSamples(List<CutTimeSample> values) {
            cutTimeSamples = values;
            return this;
        }

        public Builder customFieldDefinitions(List<CustomProductFieldDefinition> values) {
            customFieldDefinitions = values;
            return this;
        }

        public Builder barrierDetails(int width, int height, int railCount,
                                      String boxSectionType, String features) {
            barrierWidth = width;
            barrierHeight = height;
            barrierRailCount = railCount;
            barrierBoxSectionType = boxSectionType;
            barrierFeatures = features;
            return this;
        }

        public Builder consumables(String value) {
            consumables = value;
            return this;
        }

        public Builder notes(String value) {
            notes = value;
            return this;
        }

        public ProductData build() {
            return new ProductData(this);
        }
    }

    public String getName() {
        return name;
    }

    public List<String> getPartEntries() {
        return new ArrayList<>(partEntries);
    }

    public ProductType getProductType() {
        return productType;
    }

    public List<CutTimeSample> getCutTimeSamples() {
        return new ArrayList<>(cutTimeSamples);
    }

    public List<CustomProductFieldDefinition> getCustomFieldDefinitions() {
        return customFieldDefinitions;
    }

    public boolean isCustomProduct() {
        return productType == ProductType.CUSTOM_PRODUCT;
    }

    public int getBarrierWidth() {
        return barrierWidth;
    }

    public int getBarrierHeight() {
        return barrierHeight;
    }

    public int getBarrierRailCount() {
        return barrierRailCount;
    }

    public String getBarrierBoxSectionType() {
        return barrierBoxSectionType;
    }

    public String getBarrierFeatures() {
        return barrierFeatures;
    }

    public String getConsumables() {
        return consumables;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isHeightBarrier() {
        return productType == ProductType.HEIGHT_BARRIER;
    }

    /**
     * Each optional line is added only when its value is set, and the lines are joined with the
     * platform line separator.
     */
    public String buildBarrierSummary() {
        if (!isHeightBarrier()) {
            return "";
        }

        List<String> lines = new ArrayList<>();
        lines.add("Barrier Type: Height Barrier");
        if (barrierWidth > 0 || barrierHeight > 0) {
            lines.add("Size: " + barrierWidth + " x " + barrierHeight + " mm");
        }
        if (barrierRailCount > 0) {
            lines.add("Rails: " + barrierRailCount);
        }
        if (!barrierBoxSectionType.isBlank()) {
            lines.add("Box Section: " + barrierBoxSectionType);
        }
        // Two uprights of barrierHeight plus one barrierWidth per rail. For example, width 2000,
        // height 2500 and 3 rails give 5000 + 6000 = 11000 mm, shown as "11 m". With no rails the
        // width adds nothing.
        int totalBoxSectionLength = (barrierHeight * 2) + (barrierWidth * barrierRailCount);
        if (totalBoxSectionLength > 0) {
            lines.add("Estimated Box Section Needed: "
                    + totalBoxSectionLength + " mm ("
                    + formatMeters(totalBoxSectionLength) + " m)");
        }
        if (!barrierFeatures.isBlank()) {
            lines.add("Custom Features: " + barrierFeatures);
        }
        if (!consumables.isBlank()) {
            lines.add("Consumables: " + consumables);
        }
        return String.join(System.lineSeparator(), lines);
    }

    /**
     * Barrier products already list consumables in their summary, so only the notes follow after a
     * blank line. For other products, consumables "tips" and notes "rush" give "Consumables:
     * tips", a blank line, then "rush". Blank consumables leave the notes alone.
     */
    public String buildDisplayNotes() {
        String barrierSummary = buildBarrierSummary();
        if (barrierSummary.isBlank()) {
            if (notes.isBlank()) {
                return appendConsumables("");
            }
            return appendConsumables("") + (consumables.isBlank()
                    ? notes
                    : System.lineSeparator() + System.lineSeparator() + notes);
        }
        if (notes.isBlank()) {
            return barrierSummary;
        }
        return barrierSummary + System.lineSeparator()
                + System.lineSeparator() + notes;
    }

    public boolean hasCutTimeSamples() {
        return !cutTimeSamples.isEmpty();
    }

    /**
     * Weights by quantity rather than averaging per-sample rates. Samples (30 min, 10) and (20
     * min, 15) give 50 / 25 = 2.0. The result is 0 with no samples or a zero total quantity.
     */
    public double getAverageMinutesPerUnit() {
        double totalMinutes = 0.0;
        int totalQuantity = 0;
        for (CutTimeSample sample : cutTimeSamples) {
            totalMinutes += sample.getMinutes();
            totalQuantity += sample.getQuantity();
        }
        if (totalQuantity == 0) {
            return 0.0;
        }
        return totalMinutes / totalQuantity;
    }

    public double estimateMinutesForQuantity(int quantity) {
        // Non-positive quantities give 0 instead of a negative or zero-scaled estimate.
        if (quantity <= 0) {
            return 0.0;
        }
        return getAverageMinutesPerUnit() * quantity;
    }

    /**
     * Locale.US keeps a dot separator. Trailing zeros and then a dangling dot are stripped, so
     * 11000 → "11.00" → "11", and 2500 → "2.50" → "2.5".
     */
    private String formatMeters(int millimeters) {
        double meters = millimeters / 1000.0;
        String formatted = String.format(Locale.US, "%.2f", meters);
        return formatted.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * Only ever called with an empty base, where the labelled consumables line stands alone or
     * nothing is added.
     */
    private String appendConsumables(String baseText) {
        if (consumables.isBlank()) {
            return baseText;
        }
        if (baseText == null || baseText.isBlank()) {
            return "Consumables: " + consumables;
        }
        return baseText + System.lineSeparator() + "Consumables: " + consumables;
    }
}
