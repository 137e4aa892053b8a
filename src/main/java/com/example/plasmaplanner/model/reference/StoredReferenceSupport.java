/*
 * Normalizes stored text references to parts and products, where part entries take the form
 * "quantity, name" and product requests take the form "name xquantity". Each name is trimmed, and
 * one trailing ".part" or ".product" suffix is stripped without regard to case. Parsers return
 * null for text that does not fit the pattern. The normalize and replace methods then treat the
 * whole entry as a bare name or as trimmed text. The replace methods compare normalized names
 * without regard to case and write every parsed entry back in canonical form, so entries that do
 * not match come out normalized too.
 */
package com.example.plasmaplanner.model.reference;

import java.util.Locale;

public final class StoredReferenceSupport {
    private static final String PART_SUFFIX = ".part";
    private static final String PRODUCT_SUFFIX = ".product";

    private StoredReferenceSupport() {
    }

    public static String normalizePartName(String value) {
        return stripLegacySuffix(value, PART_SUFFIX);
    }

    public static String normalizeProductName(String value) {
        return stripLegacySuffix(value, PRODUCT_SUFFIX);
    }

    /**
     * A parsed entry is rebuilt in canonical form, so "  3 ,bracket.PART" becomes "3, bracket".
     * Unparsed text such as "bracket" only gets trimmed.
     */
    public static String normalizePartEntry(String entry) {
        PartEntry parsed = parsePartEntry(entry);
        return parsed == null ? safeTrim(entry) : formatPartEntry(parsed.quantity(), parsed.partName());
    }

    public static String normalizeProductRequest(String entry) {
        ProductRequest parsed = parseProductRequest(entry);
        return parsed == null ? safeTrim(entry) : formatProductRequest(parsed.productName(), parsed.quantity());
    }

    public static PartEntry parsePartEntry(String entry) {
        if (entry == null) {
            return null;
        }
        // The limit of 2 keeps any later commas inside the name, so "2, a,b" gives quantity 2 and
        // name "a,b".
        String[] tokens = entry.split(",", 2);
        if (tokens.length < 2) {
            return null;
        }
        try {
            // A non-integer quantity, or one outside the int range, throws here and the entry
            // counts as unparsed; zero and negative quantities are accepted.
            int quantity = Integer.parseInt(tokens[0].trim());
            return new PartEntry(quantity, normalizePartName(tokens[1]));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static ProductRequest parseProductRequest(String entry) {
        if (entry == null) {
            return null;
        }
        String trimmed = entry.trim();
        // The last " x" is used, so a name that contains " x" keeps it. The separator is
        // case-sensitive, so " X" is not recognised. The index must leave a non-empty name and at
        // least one character after " x": "Plate x" is rejected, while "Plate x12" gives quantity
        // 12.
        int separatorIndex = trimmed.lastIndexOf(" x");
        if (separatorIndex <= 0 || separatorIndex >= trimmed.length() - 2) {
            return null;
        }
        try {
            int quantity = Integer.parseInt(trimmed.substring(separatorIndex + 2).trim());
            return new ProductRequest(normalizeProductName(trimmed.substring(0, separatorIndex)), quantity);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * The name is normalized again here, so callers may pass raw names with a suffix or padding.
     */
    public static String formatPartEntry(int quantity, String partName) {
        return quantity + ", " + normalizePartName(partName);
    }

    public static String formatProductRequest(String productName, int quantity) {
        return normalizeProductName(productName) + " x" + quantity;
    }

    public static String replacePartReference(String entry, String oldPartName, String newPartName) {
        PartEntry parsed = parsePartEntry(entry);
        if (parsed == null) {
            // Text that does not parse is compared as a bare name. On a match it is replaced by
            // the normalized new name with no quantity; otherwise it is returned trimmed.
            String normalized = normalizePartName(entry);
            return normalized.equalsIgnoreCase(normalizePartName(oldPartName))
                    ? normalizePartName(newPartName)
                    : safeTrim(entry);
        }
        if (parsed.partName().equalsIgnoreCase(normalizePartName(oldPartName))) {
            return formatPartEntry(parsed.quantity(), newPartName);
        }
        // Entries that do not match are still rewritten in canonical form rather than returned as
        // they were.
        return formatPartEntry(parsed.quantity(), parsed.partName());
    }

    public static String replaceProductReference(String entry, String oldProductName, String newProductName) {
        ProductRequest parsed = parseProductRequest(entry);
        if (parsed == null) {
            String normalized = normalizeProductName(entry);
            return normalized.equalsIgnoreCase(normalizeProductName(oldProductName))
                    ? normalizeProductName(newProductName)
                    : safeTrim(entry);
        }
        if (parsed.productName().equalsIgnoreCase(normalizeProductName(oldProductName))) {
            return formatProductRequest(newProductName, parsed.quantity());
        }
        return formatProductRequest(parsed.productName(), parsed.quantity());
    }

    private static String stripLegacySuffix(String value, String suffix) {
        String trimmed = safeTrim(value);
        // Lower-casing is used only for the test against the lower-case suffix constants, so the
        // name keeps its original case. Only one suffix is removed, so "a.part.part" gives
        // "a.part", and the second trim turns "bolt .part" into "bolt".
        if (trimmed.toLowerCase(Locale.ROOT).endsWith(suffix)) {
            return trimmed.substring(0, trimmed.length() - suffix.length()).trim();
        }
        return trimmed;
    }

    private static String safeTrim(String value) {
        // Null becomes the empty string, so the normalize and replace methods never return null.
        return value == null ? "" : value.trim();
    }

    public record PartEntry(int quantity, String partName) {
    }

    public record ProductRequest(String productName, int quantity) {
    }
}
