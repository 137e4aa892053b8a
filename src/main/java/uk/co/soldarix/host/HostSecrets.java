package uk.co.soldarix.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Optional;

/**
 * The host's secrets, one owner-only file per name in the secrets directory. Nothing is held open,
 * so the store can be opened more than once.
 */
final class HostSecrets implements ServiceSecretStore {
    private final Path directory;

    private HostSecrets(Path directory) {
        this.directory = directory;
    }

    static ServiceSecretStore open(HostDataDirectory data) {
        return new HostSecrets(data.root().resolve("secrets"));
    }

    @Override public Optional<byte[]> read(String name) throws IOException {
        Path file = file(name);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) return Optional.empty();
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) throw new IOException("A host secret is redirected or invalid.");
        return Optional.of(Files.readAllBytes(file));
    }

    /** Written to an owner-only temporary file first, then moved into place atomically. */
    @Override public void write(String name, byte[] value) throws IOException {
        HostSettingsFile.replace(file(name), value);
    }

    @Override public void delete(String name) throws IOException {
        Files.deleteIfExists(file(name));
    }

    @Override public void close() {}

    /**
     * Names hold ':' and other characters some file systems refuse. Lowercase letters, digits and
     * '-' are kept; every other UTF-8 byte becomes '_' and two hex digits, so distinct names never
     * share a file, even where file names ignore case.
     */
    private Path file(String name) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : name.getBytes(StandardCharsets.UTF_8)) {
            if (b >= 'a' && b <= 'z' || b >= '0' && b <= '9' || b == '-') encoded.append((char) b);
            else encoded.append('_').append(HexFormat.of().toHexDigits(b));
        }
        return directory.resolve(encoded.toString());
    }
}
