/*
 * Tests HostUpdateCheck.prepare with a fetch function backed by an in-memory map from URIs to
 * bytes, which records each URI asked for. The installed directory holds a host-package.json for a
 * given build. The base/linux-x64 feed announces build 2 with a package zip. The tests check what
 * is staged in the state directory: a newer build is unpacked, a checksum mismatch leaves nothing,
 * and an equal build stops after the feed.
 */
package uk.co.soldarix.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostUpdateCheckTest {
    private static final URI PACKAGE = URI.create("https://updates.example/downloads/host-updates/2/host.zip");
    @TempDir Path temporary;
    /**
     * Published bytes by URI; publish puts the feed and the package here.
     */
    private final Map<URI, byte[]> site = new HashMap<>();
    /**
     * Every URI that prepare fetched, in order.
     */
    private final List<URI> fetched = new ArrayList<>();

    @Test void stagesNewerPackage() throws Exception {
        Path installed = installed(1), state = directory("state");
        publish(true);
        HostUpdateCheck.prepare(installed, state, "base", "linux-x64", this::get);
        assertEquals("2", Files.readString(state.resolve("prepared-build")));
        assertTrue(Files.isRegularFile(state.resolve("ready-package/host.jar")));
        // The download work area is gone after a successful prepare.
        assertFalse(Files.exists(state.resolve("download-work")));
    }

    @Test void refusesPackageWithWrongChecksum() throws Exception {
        Path installed = installed(1), state = directory("state");
        publish(false);
        IOException failure = assertThrows(IOException.class, () -> HostUpdateCheck.prepare(installed, state, "base", "linux-x64", this::get));
        assertTrue(failure.getMessage().contains("checksum"));
        // Neither the package nor the build marker is left after a bad checksum.
        assertFalse(Files.exists(state.resolve("ready-package")));
        assertFalse(Files.exists(state.resolve("prepared-build")));
    }

    @Test void leavesSameBuildAlone() throws Exception {
        Path installed = installed(2), state = directory("state");
        publish(true);
        HostUpdateCheck.prepare(installed, state, "base", "linux-x64", this::get);
        // With build 2 already installed, only the feed is fetched, never the package.
        assertEquals(List.of(HostUpdateCheck.feed("base", "linux-x64")), fetched);
        assertFalse(Files.exists(state.resolve("prepared-build")));
    }

    /**
     * Same shape as the fetcher prepare expects: records the URI and writes the published bytes
     * for it.
     */
    private void get(URI source, Path destination, long limit) throws IOException {
        fetched.add(source);
        Files.write(destination, site.get(source));
    }

    private void publish(boolean matching) throws Exception {
        Path file = Files.write(temporary.resolve("package.zip"), zip());
        site.put(PACKAGE, Files.readAllBytes(file));
        // The feed announces build 2. Its sha256 is either the zip's real digest or 64 zeros,
        // which cannot match.
        site.put(HostUpdateCheck.feed("base", "linux-x64"), ("{\"edition\":\"base\",\"platform\":\"linux-x64\",\"protocol\":1,\"build\":2,"
                + "\"version\":\"1.0.1\",\"sha256\":\"" + (matching ? HostUpdateCheck.sha256(file) : "0".repeat(64))
                + "\",\"url\":\"" + PACKAGE + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private Path installed(long build) throws IOException {
        Path installed = directory("installed");
        Files.writeString(installed.resolve("host-package.json"), identity(build));
        return installed;
    }

    private Path directory(String name) throws IOException {
        return Files.createDirectory(temporary.toRealPath().resolve(name));
    }

    /**
     * Package identity JSON. The version is 1.0. followed by build minus one, so build 2 gives
     * 1.0.1, as in the feed.
     */
    private static String identity(long build) {
        return "{\"edition\":\"base\",\"os\":\"linux\",\"arch\":\"x64\",\"protocol\":1,\"build\":" + build
                + ",\"version\":\"1.0." + (build - 1) + "\",\"onlineWorkshop\":1}";
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Four entries under a host/ folder. The JSON entry holds the build 2 identity; each
            // other entry holds its own name as content.
            for (String name : List.of("host-package.json", "host.jar", "SHA256SUMS", "update-linux.sh")) {
                zip.putNextEntry(new ZipEntry("host/" + name));
                zip.write((name.endsWith(".json") ? identity(2) : name).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }
}
