/*
 * Checks a workshop host backup ZIP against its manifest.json and returns the parsed manifest. The
 * manifest must be format 1 of kind "workshop-host-backup", with a UUID hostId, an ISO-8601
 * createdAt, and a sha256 map that includes workshop/workshop.db. Every other entry must be that
 * database or lie under workshop/documents/, be listed in the map, and match its hash. The set of
 * entry names must equal the map's keys.
 */
package com.example.plasmaplanner.backup;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class WorkshopBackupArchive {
    private WorkshopBackupArchive() {}

    public static JsonObject verify(Path archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            ZipEntry manifestEntry = zip.getEntry("manifest.json");
            // The manifest is limited to 8,388,608 bytes (8 MiB), and an unknown size of -1 is
            // rejected.
            if (manifestEntry == null || manifestEntry.getSize() < 0 || manifestEntry.getSize() > 8L << 20)
                throw new IOException("Invalid backup manifest.");
            JsonObject manifest;
            try (InputStream in = zip.getInputStream(manifestEntry)) {
                manifest = JsonParser.parseString(new String(in.readNBytes((8 << 20) + 1), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            }
            if (manifest.get("format").getAsInt() != 1
                    || !"workshop-host-backup".equals(manifest.get("kind").getAsString()))
                throw new IOException("Unsupported workshop backup.");
            // Both values are parsed only to validate them; a malformed value throws, and the
            // catch below turns that into an IOException.
            UUID.fromString(manifest.get("hostId").getAsString());
            Instant.parse(manifest.get("createdAt").getAsString());
            JsonObject hashes = manifest.getAsJsonObject("sha256");
            if (hashes == null || !hashes.has("workshop/workshop.db"))
                throw new IOException("Backup database is missing.");
            Set<String> seen = new HashSet<>();
            long total = 0;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!seen.add(name)) throw new IOException("Duplicate backup entry.");
                if (name.equals("manifest.json")) continue;
                // Names must follow the allowed layout and contain no backslashes or empty, "." or
                // ".." segments. Each must also appear in the hash map and not be a directory.
                if (!(name.equals("workshop/workshop.db") || name.startsWith("workshop/documents/"))
                        || name.contains("\\") || Arrays.stream(name.split("/", -1))
                        .anyMatch(part -> part.isEmpty() || part.equals(".") || part.equals(".."))
                        || !hashes.has(name) || entry.isDirectory()) throw new IOException("Invalid backup entry.");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try (DigestInputStream input = new DigestInputStream(zip.getInputStream(entry), digest)) {
                    byte[] buffer = new byte[1 << 16];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        total += count;
                        // The 64 GiB limit applies to decompressed bytes summed across all
                        // entries, checked as each chunk is read.
                        if (total > 64L << 30) throw new IOException("Backup exceeds the supported size.");
                    }
                }
                String expected = hashes.get(name).getAsString();
                // The stored hash must be exactly 64 lowercase hex characters.
                // MessageDigest.isEqual then compares the raw digest bytes.
                if (!expected.matches("[a-f0-9]{64}")
                        || !MessageDigest.isEqual(HexFormat.of().parseHex(expected), digest.digest()))
                    throw new IOException("Backup verification failed for " + name + '.');
            }
            seen.remove("manifest.json");
            // Once the manifest name is removed, equality means no entry is missing from the
            // archive and none is left out of the map.
            if (!seen.equals(hashes.keySet())) throw new IOException("Backup files are missing.");
            return manifest;
        } catch (RuntimeException | GeneralSecurityException invalid) {
            throw new IOException("Invalid workshop backup.", invalid);
        }
    }
}
