/*
 * Checks a per-edition, per-platform JSON release feed, downloads the archive it names and stages
 * the verified contents under a state directory, without touching the installed program. The
 * two-argument prepare picks the edition and platform, loads the Basic credentials that configure
 * stored for development builds, and passes a NetworkDownload to the five-argument prepare. That
 * method checks the installed package identity and asks HostUpdateManifest whether a newer build
 * exists. It then verifies the archive's SHA-256, unpacks it with extract and moves the payload to
 * ready-package, writing a prepared-build marker last. The Download interface lets the
 * five-argument prepare run with any fetcher.
 */
package uk.co.soldarix.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardCopyOption.ATOMIC_MOVE;

final class HostUpdateCheck {
    /**
     * Size caps: 512 MiB for the downloaded archive and 1536 MiB for all bytes written during
     * extraction; each shift by 20 multiplies by 1,048,576.
     */
    private static final long MAX_ARCHIVE = 512L << 20, MAX_EXPANDED = 1536L << 20;

    /**
     * Builds base + "/host-updates/<edition>/<platform>.json", so edition "base" and platform
     * "linux-x64" end in "/host-updates/base/linux-x64.json"; the workshop.updates system property
     * replaces the base, otherwise the dev edition gets the staging base.
     */
    static URI feed(String edition, String platform) {
        String base = System.getProperty("workshop.updates", edition.equals("dev") ? "https://updates-staging.example" : "https://updates.example");
        return URI.create(base + "/host-updates/" + edition + "/" + platform + ".json");
    }

    /**
     * Stores the staging login as a finished HTTP Basic header value, so prepare only has to check
     * its shape and send it. A colon is refused in the username because Basic joins name and
     * password with one, as in "user:pw" before encoding.
     */
    static void configure(Path state) throws Exception {
        requireDirectory(state);
        Console console = System.console();
        // System.console() is null without an interactive terminal, and the password cannot then
        // be read without echo.
        if (console == null) throw new IOException("Run update configuration in an administrator terminal.");
        String username = console.readLine("Staging website username: ");
        char[] password = console.readPassword("Staging website password: ");
        if (username == null || username.isBlank() || username.contains(":") || password == null || password.length == 0)
            throw new IOException("Staging website credentials are required.");
        try {
            Properties properties = new Properties();
            properties.setProperty("authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (username + ":" + new String(password)).getBytes(StandardCharsets.UTF_8)));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            properties.store(output, "Private staging update access; never publish this file.");
            // The file is written under an owner-only temporary name, then moved atomically, so
            // readers see either the old file or the complete new one.
            HostSettingsFile.replace(state.resolve("credentials.properties"), output.toByteArray());
        } finally {
            // Runs whether or not writing the file succeeded.
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Maps os.name to "windows-x64" or "linux-x64" and accepts only the amd64 or x86_64 os.arch
     * values, so Linux on amd64 becomes "linux-x64". Release builds send an empty authorization,
     * which means no header; development builds need the file configure wrote.
     */
    static void prepare(Path installed, Path state) throws Exception {
        String edition = HostEnvironment.DEVELOPMENT ? "dev" : "base";
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT), platform =
                osName.contains("windows") ? "windows-x64" : osName.contains("linux") ? "linux-x64" : "";
        if (platform.isEmpty() || !Set.of("amd64", "x86_64").contains(System.getProperty("os.arch")))
            throw new IOException("Automatic host updates require Windows or Linux x64.");
        requireDirectory(state);
        String authorization = "";
        if (HostEnvironment.DEVELOPMENT) {
            Properties properties = new Properties();
            Path credentials = state.resolve("credentials.properties");
            // Refuses a missing file, a symbolic link or anything over 8 KiB before parsing it.
            if (!Files.isRegularFile(credentials, NOFOLLOW_LINKS) || Files.size(credentials) > 8192L)
                throw new IOException("Configure staging website access before enabling host updates.");
            try (InputStream input = Files.newInputStream(credentials)) { properties.load(input); }
            authorization = properties.getProperty("authorization", "");
            // Accepts only the shape configure writes, "Basic " plus Base64 characters, so no
            // spaces, line breaks or other text can reach the Authorization header.
            if (!authorization.matches("Basic [A-Za-z0-9+/=]+"))
                throw new IOException("Invalid update credentials. Configure them again.");
        }
        prepare(installed, state, edition, platform, new NetworkDownload(authorization));
    }

    /**
     * Both directories must be canonical and must not contain each other, so clearing state paths
     * can never delete installed files. Returns with nothing staged when the feed offers no newer
     * build; on any failure it throws with no ready-package left behind.
     */
    static void prepare(Path installed, Path state, String edition, String platform, Download download) throws Exception {
        requireDirectory(installed); requireDirectory(state);
        if (installed.startsWith(state) || state.startsWith(installed))
            throw new IOException("Updater state must be outside the installed program.");
        Path ready = state.resolve("ready-package"), work = state.resolve("download-work");
        // Clears the results of earlier runs before anything else, so a failure below cannot leave
        // an older package looking ready; the marker goes first so it never outlives the package
        // it names.
        Files.deleteIfExists(state.resolve("prepared-build")); deleteTree(ready); deleteTree(work);
        // createDirectory fails if the path exists, which the deleteTree just above prevents.
        Files.createDirectory(work);
        try {
            JsonObject current = readJson(installed.resolve("host-package.json"));
            validateIdentity(current, edition, platform);
            // A missing or zero build marks an unnumbered installation, so any published release is newer.
            long installedBuild = current.has("build") && !current.get("build").toString().equals("0")
                    ? HostUpdateManifest.requirePositiveLong(current, "build") : 0L;
            URI feed = feed(edition, platform);
            // The manifest download is capped at 16 KiB, the same limit readJson applies when
            // reading it back.
            Path manifestFile = work.resolve("manifest.json"); download.get(feed, manifestFile, 16 << 10);
            // parse returns null unless the feed's build is above installedBuild, ending the check
            // quietly.
            HostUpdateManifest.Release release = HostUpdateManifest.parse(readJson(manifestFile), feed, edition, platform, installedBuild);
            if (release == null) return;
            Path failedMarker = state.resolve("failed-build");
            // A failed-build file holding the offered build number blocks that release: a marker
            // of "42" stops build 42, but build 43 goes ahead.
            if (Files.exists(failedMarker) && Files.readString(failedMarker).strip().equals(Long.toString(release.build())))
                throw new IOException("This release previously failed to start. Waiting for a newer host release.");
            Path archive = work.resolve("package.zip"); download.get(release.url(), archive, MAX_ARCHIVE);
            // sha256 yields lowercase hex and parse has already required 64 lowercase hex digits,
            // so letter case cannot cause a false mismatch.
            if (!sha256(archive).equals(release.sha256()))
                throw new IOException("Host update checksum failed. The running host was not changed.");
            Path extracted = work.resolve("extracted"); Files.createDirectory(extracted);
            // extract returns the single top-level directory; payload then accepts
            // host-package.json either there or one level down in "host".
            Path packageRoot = extract(archive, extracted), payload = payload(packageRoot);
            JsonObject packaged = readJson(payload.resolve("host-package.json"));
            validateIdentity(packaged, edition, platform);
            // onlineWorkshop must be present and exactly 1; a missing field or a value such as 2
            // rejects the package.
            if (!packaged.has("onlineWorkshop") || HostUpdateManifest.requirePositiveLong(packaged, "onlineWorkshop") != 1L)
                throw new IOException("Legacy host updates cannot replace the online-only service.");
            // Ties the checksum-verified archive to the manifest entry: its own build and version
            // must equal the ones announced.
            if (HostUpdateManifest.requirePositiveLong(packaged, "build") != release.build()
                    || !HostUpdateManifest.requireString(packaged, "version").equals(release.version()))
                throw new IOException("Host update package does not match its release.");
            // The update script required depends on the platform: update-windows.ps1 for windows
            // platforms, update-linux.sh for the rest.
            for (String required : List.of("host.jar", "SHA256SUMS", platform.startsWith("windows") ? "update-windows.ps1" : "update-linux.sh"))
                if (!Files.isRegularFile(payload.resolve(required), NOFOLLOW_LINKS)) throw new IOException("Incomplete host update package.");
            // Both paths lie in the state directory, so the atomic move makes ready-package appear
            // complete or not at all; the marker is written only after it succeeds.
            Files.move(payload, ready, ATOMIC_MOVE);
            Files.writeString(state.resolve("prepared-build"), Long.toString(release.build()));
        } finally {
            // Removes the archive, the manifest and any unmoved extracted files on every path,
            // including the early return.
            deleteTree(work);
        }
    }

    private static Path payload(Path packageRoot) throws IOException {
        if (Files.isRegularFile(packageRoot.resolve("host-package.json"), NOFOLLOW_LINKS)) return packageRoot;
        Path nested = packageRoot.resolve("host");
        if (Files.isRegularFile(nested.resolve("host-package.json"), NOFOLLOW_LINKS)) return nested;
        throw new IOException("Host update package has no package identity.");
    }

    /**
     * The package states os and arch separately; they are joined with a hyphen, so "linux" and
     * "x64" must give the expected "linux-x64".
     */
    private static void validateIdentity(JsonObject value, String edition, String platform) throws IOException {
        if (!HostUpdateManifest.requireString(value, "edition").equals(edition)
                || !HostUpdateManifest.requireString(value, "os").concat("-").concat(HostUpdateManifest.requireString(value, "arch")).equals(platform)
                || HostUpdateManifest.requirePositiveLong(value, "protocol") != 1L)
            throw new IOException("Host update edition, platform or protocol is incompatible.");
    }

    /**
     * Unpacks into an empty destination and returns its only top-level directory. Rejects archives
     * with more than 20,000 entries and names that are absolute or contain a backslash, colon or
     * control character. Also rejected are names with "." or ".." segments or a segment ending in
     * a space or dot. Names that resolve outside the destination or repeat when lowercased fail
     * too.
     */
    static Path extract(Path archive, Path destination) throws IOException {
        long total = 0; int entries = 0; Set<String> seen = new HashSet<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                if (++entries > 20_000) throw new IOException("Host update has too many files.");
                String name = entry.getName();
                if (name.startsWith("/") || name.contains("\\") || name.contains(":") || name.chars().anyMatch(c -> c < 32)
                        || Arrays.stream(name.split("/")).anyMatch(part -> part.equals("..") || part.equals(".")
                        || part.endsWith(" ") || part.endsWith(".")))
                    throw new IOException("Unsafe host update archive path.");
                Path target = destination.resolve(name).normalize();
                // The lowercase set rejects "a/B.txt" after "a/b.txt", which would map to one file
                // on a case-insensitive file system.
                if (!target.startsWith(destination) || target.equals(destination) || !seen.add(name.toLowerCase(Locale.ROOT)))
                    throw new IOException("Invalid or duplicate host update archive entry.");
                if (entry.isDirectory()) { Files.createDirectories(target); continue; }
                // Creates parents even when the archive lists no directory entries for them.
                Files.createDirectories(target.getParent());
                // CREATE_NEW fails rather than overwrite an existing file.
                try (OutputStream output = Files.newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[65_536]; int read;
                    while ((read = zip.read(buffer)) != -1) {
                        // total runs across all entries, so the 1536 MiB cap covers the whole
                        // extraction, and it is checked before the chunk that would pass it is
                        // written.
                        total += read; if (total > MAX_EXPANDED) throw new IOException("Expanded host update is too large.");
                        output.write(buffer, 0, read);
                    }
                }
                if (Files.getFileStore(target).supportsFileAttributeView("posix")) {
                    // Files under runtime/, shell scripts and the soldarix-host launcher
                    // become 755. All others become 644. This only applies on POSIX file stores.
                    boolean executable = name.contains("/runtime/") || name.endsWith(".sh") || name.endsWith("/soldarix-host");
                    Files.setPosixFilePermissions(target, PosixFilePermissions.fromString(executable ? "rwxr-xr-x" : "rw-r--r--"));
                }
            }
        }
        // Runs after all files exist; Files.walk includes the destination itself, so every
        // directory ends up rwxr-xr-x.
        if (Files.getFileStore(destination).supportsFileAttributeView("posix")) {
            try (Stream<Path> tree = Files.walk(destination)) {
                for (Path directory : tree.filter(Files::isDirectory).toList())
                    Files.setPosixFilePermissions(directory, PosixFilePermissions.fromString("rwxr-xr-x"));
            }
        }
        // The top level must hold exactly one directory; an archive with "host/..." plus a root
        // "README" fails here.
        try (Stream<Path> roots = Files.list(destination)) {
            List<Path> values = roots.toList();
            if (values.size() != 1 || !Files.isDirectory(values.get(0), NOFOLLOW_LINKS))
                throw new IOException("Host update must contain one package directory.");
            return values.get(0);
        }
    }

    /**
     * Returns 64 lowercase hex characters, since HexFormat.of() formats in lowercase.
     */
    static String sha256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(file)) {
            byte[] buffer = new byte[65_536]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Refuses links and files over 16 KiB, and turns parse errors and non-object JSON into the
     * same IOException.
     */
    private static JsonObject readJson(Path path) throws IOException {
        if (!Files.isRegularFile(path, NOFOLLOW_LINKS) || Files.size(path) > 16 << 10)
            throw new IOException("Invalid host package metadata.");
        try { return JsonParser.parseString(Files.readString(path)).getAsJsonObject(); }
        catch (RuntimeException failure) { throw new IOException("Invalid host package metadata."); }
    }

    /**
     * The path must be absolute, already normalized, an existing directory that is not a link, and
     * equal to its real path, so no component is a symbolic link; "/opt/app/../state" fails the
     * normalize test.
     */
    private static void requireDirectory(Path path) throws IOException {
        if (!path.isAbsolute() || !path.equals(path.normalize()) || !Files.isDirectory(path, NOFOLLOW_LINKS)
                || !path.toRealPath().equals(path))
            throw new IOException("Use an existing absolute updater directory without redirects.");
    }

    /**
     * Reverse order puts each path after its descendants, so files and subdirectories are deleted
     * before their parents; a missing root is a no-op.
     */
    static void deleteTree(Path root) throws IOException {
        if (!Files.exists(root, NOFOLLOW_LINKS)) return;
        try (Stream<Path> tree = Files.walk(root)) {
            for (Path path : tree.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }

    /**
     * Contract: write the body of source to a new file at destination and fail once more than
     * limit bytes arrive.
     */
    interface Download { void get(URI source, Path destination, long limit) throws Exception; }

    /**
     * Redirects are never followed, so a 3xx reply ends in the non-200 error below.
     */
    private static final class NetworkDownload implements Download {
        private final String authorization;
        private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NEVER).build();
        NetworkDownload(String authorization) { this.authorization = authorization; }

        @Override public void get(URI source, Path destination, long limit) throws Exception {
            HttpRequest.Builder request = HttpRequest.newBuilder(source).timeout(Duration.ofMinutes(5))
                    .header("Cache-Control", "no-cache");
            if (!authorization.isEmpty()) request.header("Authorization", authorization);
            HttpResponse<InputStream> response = client.send(request.GET().build(), HttpResponse.BodyHandlers.ofInputStream());
            // Closing the body after the deadline aborts a stalled read of the response.
            ScheduledExecutorService timeout = Executors.newSingleThreadScheduledExecutor(runnable -> {
                // A daemon thread cannot keep the JVM running if the executor were somehow left
                // alive.
                Thread thread = new Thread(runnable, "update-download-timeout"); thread.setDaemon(true); return thread;
            });
            ScheduledFuture<?> cancel = timeout.schedule(() -> { try { response.body().close(); } catch (IOException ignored) { } },
                    5, TimeUnit.MINUTES);
            try (InputStream input = response.body()) {
                // Checked inside the try so an error reply still closes the body and cancels the
                // timer.
                if (response.statusCode() != 200)
                    throw new IOException("Host update server returned HTTP " + response.statusCode() + ". The running host was not changed.");
                try (OutputStream output = Files.newOutputStream(destination, StandardOpenOption.CREATE_NEW)) {
                    byte[] buffer = new byte[65_536]; long total = 0; int read;
                    while ((read = input.read(buffer)) != -1) {
                        // Checked before writing, so the file never grows past limit bytes.
                        if ((total += read) > limit) throw new IOException("Host update download exceeds its limit.");
                        output.write(buffer, 0, read);
                    }
                }
            } finally {
                // Drops the pending close and stops the timer thread whether the copy succeeded or
                // failed.
                cancel.cancel(false); timeout.shutdownNow();
            }
        }
    }
}
