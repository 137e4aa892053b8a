/*
 * Captures a height barrier's per-job settings: size, rail count and free-text fields. The
 * constructor clamps numbers to zero or more and turns null text into trimmed strings, so the
 * summary and meaningful-value check compare against 0 and blank without null checks. fromProduct
 * copies the same values from a product template, and gives an all-empty instance when there is no
 * template.
 */
package com.example.plasmaplanner.model;

public class HeightBarrierJobData {

    private final int width;
    private final int height;
    private final int railCount;
    private final String boxSectionType;
    private final String features;
    private final String consumables;
    private final String notes;

    public HeightBarrierJobData(int width, int height, int railCount, String boxSectionType,
                                String features, String consumables, String notes) {
        // Negative dimensions or rail counts become 0, which the summary treats as not set.
        this.width = Math.max(0, width);
        this.height = Math.max(0, height);
        this.railCount = Math.max(0, railCount);
        this.boxSectionType = boxSectionType == null ? "" : boxSectionType.trim();
        this.features = features == null ? "" : features.trim();
        this.consumables = consumables == null ? "" : consumables.trim();
        this.notes = notes == null ? "" : notes.trim();
    }

    public static HeightBarrierJobData fromProduct(ProductData productData) {
        if (productData == null) {
            return new HeightBarrierJobData(0, 0, 0, "", "", "", "");
        }
        return new HeightBarrierJobData(
                productData.getBarrierWidth(),
                productData.getBarrierHeight(),
                productData.getBarrierRailCount(),
                productData.getBarrierBoxSectionType(),
                productData.getBarrierFeatures(),
                productData.getConsumables(),
                productData.getNotes()
        );
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRailCount() {
        return railCount;
    }

    public String getBoxSectionType() {
        return boxSectionType;
    }

    public String getFeatures() {
        return features;
    }

    public String getConsumables() {
        return consumables;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * True as soon as any one number is positive or any text field is non-blank.
     */
    public boolean hasMeaningfulValues() {
        return width > 0 || height > 0 || railCount > 0
                || !boxSectionType.isBlank()
                || !features.isBlank()
                || !consumables.isBlank()
                || !notes.isBlank();
    }

    public String buildSummary() {
        StringBuilder builder = new StringBuilder();
        // Size shows when either side is set, so width 1200 and height 0 give "Size: 1200 x 0 mm".
        if (width > 0 || height > 0) {
            builder.append("Size: ").append(width).append(" x ").append(height).append(" mm");
        }
        if (railCount > 0) {
            appendLine(builder, "Rails: " + railCount);
        }
        if (!boxSectionType.isBlank()) {
            appendLine(builder, "Box Section: " + boxSectionType);
        }
        if (!features.isBlank()) {
            appendLine(builder, "Features: " + features);
        }
        if (!consumables.isBlank()) {
            appendLine(builder, "Consumables: " + consumables);
        }
        if (!notes.isBlank()) {
            appendLine(builder, "Notes: " + notes);
        }
        // Lines are joined with the platform line separator, so a caller that splits or replaces
        // lines must use that same separator.
        return builder.toString().trim();
    }

    /**
     * The separator goes only before a second or later line, so the text never starts with a line
     * break.
     */
    private void appendLine(StringBuilder builder, String line) {
        if (builder.length() > 0) {
            builder.append(System.lineSeparator());
        }
        builder.append(line);
    }
}
