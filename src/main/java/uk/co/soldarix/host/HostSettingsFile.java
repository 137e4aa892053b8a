package uk.co.soldarix.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Small host settings files, always replaced whole. */
final class HostSettingsFile {
    private HostSettingsFile() {}

    /**
     * The text is written to an owner-only temporary file beside the target (createTempFile is
     * owner-only on POSIX) and moved over it atomically, so readers see the old or the new file. A
     * symbolic link at the target is refused rather than replaced.
     */
    static void write(Path file, String text) throws IOException {
        if (Files.isSymbolicLink(file)) throw new IOException("Host settings must not use symbolic links.");
        replace(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The owner-only temporary file and atomic move of write, without its link check. */
    static void replace(Path file, byte[] content) throws IOException {
        Path temporary = Files.createTempFile(file.getParent(), "." + file.getFileName() + "-", ".tmp");
        try {
            Files.write(temporary, content);
            Files.move(temporary, file, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }
}
