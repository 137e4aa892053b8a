/*
 * Holds one immutable saved-part description: sheet size, material, gaps, yield, an optional
 * plasma file, box-section details, notes and a deletion token. Every instance passes through the
 * private Builder-taking constructor, whether it comes from the nested Builder, the nine-argument
 * constructor or the consumable and boxSectionLength factories. That constructor normalizes the
 * builder state once. Null strings become empty, several strings are trimmed and the box-section
 * length is clamped at zero. The part type, consumable flag and saved-geometry flag are derived
 * from one another there, so the getters only return stored values.
 */
package com.example.plasmaplanner.model;

public class PartData {
    private final String name;
    private final int width;
    private final int height;
    private final String thickness;
    private final MaterialType materialType;
    private final int xGap;
    private final int yGap;
    private final int yield;
    private final boolean consumable;
    private final String plasmaFileName;
    private final String plasmaFileContent;
    private final PartType partType;
    private final String boxSectionProfile;
    private final int boxSectionLengthMm;
    private final String notes;
    private final String deletionToken;
    private final boolean hasSavedNcGeometry;

    /**
     * Routes the positional fields through the builder, so unset values take the builder defaults:
     * PLASMA_PART type, empty plasma file and empty deletion token.
     */
    public PartData(String name, int width, int height, String thickness, MaterialType materialType,
                    int xGap, int yGap, int yield, String notes) {
        this(builder(name).size(width, height).material(thickness, materialType)
                .gaps(xGap, yGap).yieldQuantity(yield).notes(notes));
    }

    private PartData(Builder builder) {
        name = builder.name;
        width = builder.width;
        height = builder.height;
        thickness = builder.thickness;
        materialType = builder.materialType;
        xGap = builder.xGap;
        yGap = builder.yGap;
        yield = builder.yieldQuantity;
        // An explicit type wins. Otherwise consumable(true) gives CONSUMABLE and anything else
        // gives PLASMA_PART, so partType is never null.
        PartType normalizedType = builder.partType == null
                ? (builder.consumable ? PartType.CONSUMABLE : PartType.PLASMA_PART)
                : builder.partType;
        partType = normalizedType;
        // Combines both sources with OR. partType(CONSUMABLE) alone makes isConsumable() true, and
        // consumable(true) with an explicit BOX_SECTION_LENGTH keeps that type while still
        // reporting consumable.
        consumable = builder.consumable || normalizedType == PartType.CONSUMABLE;
        plasmaFileName = clean(builder.plasmaFileName);
        // The content is kept exactly as given and only null becomes empty, unlike the trimmed
        // file name.
        plasmaFileContent = builder.plasmaFileContent == null ? "" : builder.plasmaFileContent;
        boxSectionProfile = clean(builder.boxSectionProfile);
        // Negative lengths are stored as 0; for example, boxSection("40x40", -5) yields 0.
        boxSectionLengthMm = Math.max(0, builder.boxSectionLengthMm);
        notes = builder.notes == null ? "" : builder.notes;
        deletionToken = clean(builder.deletionToken);
        // This must follow the plasmaFileContent assignment because it reads that field. If
        // hasSavedNcGeometry was never called, the flag is true when the content has
        // non-whitespace text. An explicit call overrides this, so the flag can disagree with
        // hasPlasmaFileContent().
        hasSavedNcGeometry = builder.hasSavedNcGeometry == null
                ? !plasmaFileContent.isBlank() : builder.hasSavedNcGeometry;
    }

    public static Builder builder(String name) {
        return new Builder(name);
    }

    /**
     * Size, gaps and thickness keep the builder defaults (0, 0 and empty), and the yield stays 1.
     */
    public static PartData consumable(String name, String notes) {
        return builder(name).partType(PartType.CONSUMABLE).notes(notes).build();
    }

    public static PartData boxSectionLength(String name, MaterialType materialType, String profile,
                                            int lengthMm, String notes) {
        // Thickness is forced to empty and width and height stay 0; only the profile and length
        // describe the stock.
        return builder(name).material("", materialType).partType(PartType.BOX_SECTION_LENGTH)
                .boxSection(profile, lengthMm).notes(notes).build();
    }

    /**
     * Used for the file name, profile and deletion token. The name and thickness are stored
     * without trimming.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable staging area with no validation. Each setter overwrites the earlier value and
     * returns the same builder. build() can be called repeatedly, and each call snapshots the
     * current state into a new PartData.
     */
    public static final class Builder {
        private final String name;
        private int width;
        private int height;
        private String thickness = "";
        private MaterialType materialType = MaterialType.NORMAL;
        private int xGap;
        private int yGap;
        /**
         * Defaults to 1 rather than 0 for parts built without yieldQuantity.
         */
        private int yieldQuantity = 1;
        private boolean consumable;
        private String plasmaFileName = "";
        private String plasmaFileContent = "";
        /**
         * Left null by default so the PartData constructor can derive the type from the consumable
         * flag.
         */
        private PartType partType;
        private String boxSectionProfile = "";
        private int boxSectionLengthMm;
        private String notes = "";
        private String deletionToken = "";
        /**
         * Boxed so that null means "not set", which lets the constructor infer the flag from the
         * file content.
         */
        private Boolean hasSavedNcGeometry;

        private Builder(String name) {
            this.name = name;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder material(String thickness, MaterialType materialType) {
            this.thickness = thickness;
            this.materialType = materialType;
            return this;
        }

        public Builder gaps(int xGap, int yGap) {
            this.xGap = xGap;
            this.yGap = yGap;
            return this;
        }

        public Builder yieldQuantity(int value) {
            yieldQuantity = value;
            return this;
        }

        public Builder consumable(boolean value) {
            consumable = value;
            return this;
        }

        /**
         * Replaces only the name and leaves any content already set untouched.
         */
        public Builder plasmaFileName(String value) {
            plasmaFileName = value;
            return this;
        }

        public Builder plasmaFile(String fileName, String content) {
            plasmaFileName = fileName;
            plasmaFileContent = content;
            return this;
        }

        public Builder plasmaFileContent(String value) {
            plasmaFileContent = value;
            return this;
        }

        public Builder partType(PartType value) {
            partType = value;
            return this;
        }

        public Builder boxSection(String profile, int lengthMm) {
            boxSectionProfile = profile;
            boxSectionLengthMm = lengthMm;
            return this;
        }

        public Builder notes(String value) {
            notes = value;
            return this;
        }

        public Builder deletionToken(String value) {
            deletionToken = value;
            return this;
        }

        public Builder hasSavedNcGeometry(boolean value) {
            hasSavedNcGeometry = value;
            return this;
        }

        public PartData build() {
            return new PartData(this);
        }
    }

    public String getName() {
        return name;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getThickness() {
        return thickness;
    }

    public MaterialType getMaterialType() {
        return materialType;
    }

    public int getXGap() {
        return xGap;
    }

    public int getYGap() {
        return yGap;
    }

    public int getYield() {
        return yield;
    }

    public boolean isConsumable() {
        return consumable;
    }

    /**
     * Depends only on partType, not on the consumable flag.
     */
    public boolean isBoxSectionLength() {
        return partType == PartType.BOX_SECTION_LENGTH;
    }

    public PartType getPartType() {
        return partType;
    }

    public String getPlasmaFileName() {
        return plasmaFileName;
    }

    public String getPlasmaFileContent() {
        return plasmaFileContent;
    }

    public String getDeletionToken() {
        // The constructor already turned null into a trimmed empty string, so this yields an empty
        // string when no token was supplied.
        return deletionToken == null ? "" : deletionToken;
    }

    public boolean hasSavedNcGeometry() {
        return hasSavedNcGeometry;
    }

    /**
     * Recomputed from the content on each call, independent of the stored saved-geometry flag.
     */
    public boolean hasPlasmaFileContent() {
        return !plasmaFileContent.isBlank();
    }

    public String getBoxSectionProfile() {
        return boxSectionProfile;
    }

    public int getBoxSectionLengthMm() {
        return boxSectionLengthMm;
    }

    public String getNotes() {
        return notes;
    }
}
