package com.example.plasmaplanner.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** The immutable proof of the exact reviewed saved-part record that a user chose to delete. */
public record PartDeleteSelection(String name, String fingerprint) {
    /**
     * A selection is accepted only for a non-blank name of at most 2,000 characters. The
     * fingerprint must be in recordToken's format: "r1:" plus 64 lowercase hex digits. A part
     * whose deletion token is "" can never be selected.
     */
    public PartDeleteSelection {
        if (name == null || name.isBlank() || name.length() > 2_000
                || fingerprint == null || !fingerprint.matches("r1:[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Reload and review the saved part before deleting it.");
        }
    }

    /** Requires the fingerprint to come from the reviewed immutable {@link PartData} instance. */
    public static PartDeleteSelection from(PartData reviewed) {
        Objects.requireNonNull(reviewed, "reviewed part");
        return new PartDeleteSelection(reviewed.getName(), reviewed.getDeletionToken());
    }

    /** Hashes the record incarnation and version into an opaque part-record fingerprint. */
    public static String recordToken(String incarnation, long version) {
        // A blank incarnation yields "", which the constructor rejects.
        if (incarnation == null || incarnation.isBlank()) return "";
        try {
            // The version is hashed in, so every new version of the same incarnation produces a
            // different token.
            byte[] content = ("part-record-v1\n" + incarnation + "\n" + version)
                    .getBytes(StandardCharsets.UTF_8);
            return "r1:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
