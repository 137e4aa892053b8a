/*
 * Represents one line of a job: a product, a part or a free-text item, each with a quantity. The
 * main constructor settles item type, name, quantity and product type, and keeps barrier or
 * custom-product data only for products. toDisplayString and buildJobSheetNotes branch on item and
 * product type to render the line and to combine per-job data with the product template's notes.
 */
package com.example.plasmaplanner.model;

import com.example.plasmaplanner.model.reference.StoredReferenceSupport;

public class JobProductEntry {

    public enum ItemType {
        PRODUCT,
        PART,
        TEXT
    }

    private final ItemType itemType;
    private final String productName;
    private final int quantity;
    private final ProductType productType;
    private final HeightBarrierJobData heightBarrierJobData;
    private final CustomProductJobData customProductJobData;

    public JobProductEntry(String productName, int quantity, ProductType productType,
                           HeightBarrierJobData heightBarrierJobData) {
        this(ItemType.PRODUCT, productName, quantity, productType, heightBarrierJobData, null);
    }

    public JobProductEntry(String productName, int quantity, ProductType productType,
                           HeightBarrierJobData heightBarrierJobData,
                           CustomProductJobData customProductJobData) {
        this(ItemType.PRODUCT, productName, quantity, productType, heightBarrierJobData, customProductJobData);
    }

    public JobProductEntry(ItemType itemType, String productName, int quantity, ProductType productType,
                           HeightBarrierJobData heightBarrierJobData) {
        this(itemType, productName, quantity, productType, heightBarrierJobData, null);
    }

    public JobProductEntry(ItemType itemType, String productName, int quantity, ProductType productType,
                           HeightBarrierJobData heightBarrierJobData,
                           CustomProductJobData customProductJobData) {
        this.itemType = itemType == null ? ItemType.PRODUCT : itemType;
        // Parts and other items go through separate name normalisers in StoredReferenceSupport, so
        // the stored name can differ from the one passed in.
        this.productName = this.itemType == ItemType.PART
                ? StoredReferenceSupport.normalizePartName(productName)
                : StoredReferenceSupport.normalizeProductName(productName);
        // A negative quantity is stored as 0.
        this.quantity = Math.max(0, quantity);
        // A missing product type becomes PLASMA_PRODUCT, for which neither isHeightBarrier nor
        // isCustomProduct is true.
        this.productType = productType == null ? ProductType.PLASMA_PRODUCT : productType;
        // Job data passed with a PART or TEXT type is dropped here, so both data getters return
        // null for those lines.
        this.heightBarrierJobData = this.itemType == ItemType.PRODUCT ? heightBarrierJobData : null;
        this.customProductJobData = this.itemType == ItemType.PRODUCT ? customProductJobData : null;
    }

    /**
     * Parts get the PLASMA_PRODUCT type and no job data; forText below does the same for text
     * lines.
     */
    public static JobProductEntry forPart(String partName, int quantity) {
        return new JobProductEntry(ItemType.PART, partName, quantity,
                ProductType.PLASMA_PRODUCT, null);
    }

    public static JobProductEntry forText(String text, int quantity) {
        return new JobProductEntry(ItemType.TEXT, text, quantity,
                ProductType.PLASMA_PRODUCT, null);
    }

    public String getProductName() {
        return productName;
    }

    public int getQuantity() {
        return quantity;
    }

    public ProductType getProductType() {
        return productType;
    }

    public HeightBarrierJobData getHeightBarrierJobData() {
        return heightBarrierJobData;
    }

    /**
     * The item-type check stops a PART or TEXT line built with a HEIGHT_BARRIER type from being
     * treated as a barrier.
     */
    public boolean isHeightBarrier() {
        return isProduct() && productType == ProductType.HEIGHT_BARRIER;
    }

    public boolean isCustomProduct() {
        return isProduct() && productType == ProductType.CUSTOM_PRODUCT;
    }

    public CustomProductJobData getCustomProductJobData() {
        return customProductJobData;
    }

    public boolean isProduct() {
        return itemType == ItemType.PRODUCT;
    }

    public boolean isPart() {
        return itemType == ItemType.PART;
    }

    public boolean isText() {
        return itemType == ItemType.TEXT;
    }

    /**
     * A part stored as Bracket with quantity 3 renders as "Part: Bracket x3".
     */
    public String toDisplayString() {
        if (isPart()) {
            return "Part: " + productName + " x" + quantity;
        }
        if (isText()) {
            return "Text: " + productName + " x" + quantity;
        }
        String base = productName + " x" + quantity;
        // The summary's line breaks become " | ", so a barrier line reads like "Gate x2 | Size:
        // 1200 x 900 mm | Rails: 3"; without meaningful values only name and quantity remain.
        if (isHeightBarrier() && heightBarrierJobData != null && heightBarrierJobData.hasMeaningfulValues()) {
            String summary = heightBarrierJobData.buildSummary()
                    .replace(System.lineSeparator(), " | ");
            return base + " | " + summary;
        }
        if (isCustomProduct() && customProductJobData != null && customProductJobData.hasMeaningfulValues()) {
            // Custom-product summaries are joined with a newline character rather than the
            // platform separator, so this replacement targets that character.
            String summary = customProductJobData.buildSummary()
                    .replace("\n", " | ");
            return base + " | " + summary;
        }
        return base;
    }

    /**
     * A height barrier with no job data falls back to the product template's values, notes
     * included, so the template notes are not added again. Otherwise the job summary comes first,
     * then the template notes after a blank line. If either is empty, only the other is returned.
     */
    public String buildJobSheetNotes(ProductData productData) {
        if (isHeightBarrier()) {
            HeightBarrierJobData barrierData = heightBarrierJobData == null
                    ? HeightBarrierJobData.fromProduct(productData)
                    : heightBarrierJobData;
            String jobSummary = barrierData.buildSummary();
            String templateNotes = productData == null || heightBarrierJobData == null ? "" : productData.getNotes();
            if (jobSummary.isBlank()) {
                return templateNotes == null ? "" : templateNotes.trim();
            }
            if (templateNotes == null || templateNotes.isBlank()) {
                return jobSummary;
            }
            // For example summary "Rails: 3" and template notes " Galvanise " give "Rails: 3", a
            // blank line, then "Galvanise".
            return jobSummary + System.lineSeparator() + System.lineSeparator() + templateNotes.trim();
        }

        // Custom products take this branch only when job data exists; otherwise they fall through
        // to the template's display notes.
        if (isCustomProduct() && customProductJobData != null) {
            String jobSummary = customProductJobData.buildSummary();
            String templateNotes = productData == null ? "" : productData.getNotes();
            if (jobSummary.isBlank()) {
                return templateNotes == null ? "" : templateNotes.trim();
            }
            if (templateNotes == null || templateNotes.isBlank()) {
                return jobSummary;
            }
            return jobSummary + System.lineSeparator() + System.lineSeparator() + templateNotes.trim();
        }

        // Parts, text lines, other products and custom products without job data use the
        // template's buildDisplayNotes, or empty text when there is no template.
        return productData == null ? "" : productData.buildDisplayNotes();
    }
}
