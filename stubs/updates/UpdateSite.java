// Stand-in for the host update site (updates.example and its staging twin): serves the feed manifest
// /host-updates/<edition>/<platform>.json and the package zip it names, built from the given jar.
// Run: java -cp target/workshop-host.jar stubs/updates/UpdateSite.java STATE-DIR --jar JAR --build N
//      --version X.Y.Z [--port 18443] [--trust TRUST.p12] [--wrong-sha]
// --wrong-sha serves the package with one byte more than the manifest's SHA-256 covers.

import com.example.plasmaplanner.gateway.GatewayTls;
import com.example.plasmaplanner.security.SecretStore;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each manifest request rebuilds the package from the jar, saves it in STATE-DIR as
 * host-<edition>-<platform>.zip, and returns a manifest whose sha256 covers exactly those bytes,
 * so a download exists only after its manifest has been fetched. The download handler looks up
 * only the last path segment in STATE-DIR and ignores the build number in the URL. pack splits the
 * platform at its first hyphen into os and arch and puts all four files under a folder named after
 * the package. With --wrong-sha, the extra byte is a zero from Arrays.copyOf, and reply sends an
 * empty body as length -1, which means no body.
 */
public class UpdateSite {
    static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path state = Path.of(args[0]), jar = null, trust = null;
        long build = 0; String version = null; int port = 18443; boolean wrongSha = false;
        for (int i = 1; i < args.length; i++) {
            switch (args[i]) {
                case "--jar" -> jar = Path.of(args[++i]);
                case "--build" -> build = Long.parseLong(args[++i]);
                case "--version" -> version = args[++i];
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--trust" -> trust = Path.of(args[++i]);
                case "--wrong-sha" -> wrongSha = true;
                default -> throw new IllegalArgumentException("Unknown argument " + args[i]);
            }
        }
        if (jar == null || build <= 0 || version == null) throw new IllegalArgumentException("--jar, --build and --version are required");
        Files.createDirectories(state);
        SSLContext tls = tls(state, "127.0.0.1", trust, "workshop-updates").context();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        String site = "https://127.0.0.1:" + port;
        Path jarFile = jar; String release = version; long number = build; boolean tampered = wrongSha;
        server.createContext("/host-updates/", exchange -> {
            try {
                // The path is /host-updates/<edition>/<platform>.json; the package is built to match it.
                String[] parts = exchange.getRequestURI().getPath().split("/");
                if (parts.length != 4 || !parts[3].endsWith(".json")) { reply(exchange, 404, new byte[0]); return; }
                String edition = parts[2], platform = parts[3].substring(0, parts[3].length() - 5);
                String name = "host-" + edition + "-" + platform;
                byte[] zip = pack(jarFile, name, edition, platform, number, release);
                Files.write(state.resolve(name + ".zip"), zip);
                JsonObject manifest = new JsonObject();
                manifest.addProperty("edition", edition);
                manifest.addProperty("platform", platform);
                manifest.addProperty("protocol", 1);
                manifest.addProperty("build", number);
                manifest.addProperty("version", release);
                manifest.addProperty("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(zip)));
                manifest.addProperty("url", site + "/downloads/host-updates/" + number + "/" + name + ".zip");
                reply(exchange, 200, manifest.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception failure) { failure.printStackTrace(); reply(exchange, 500, new byte[0]); }
        });
        server.createContext("/downloads/host-updates/", exchange -> {
            Path file = state.resolve(Path.of(exchange.getRequestURI().getPath()).getFileName().toString());
            if (!file.toString().endsWith(".zip") || !Files.isRegularFile(file)) { reply(exchange, 404, new byte[0]); return; }
            byte[] zip = Files.readAllBytes(file);
            reply(exchange, 200, tampered ? Arrays.copyOf(zip, zip.length + 1) : zip);
        });
        server.start();
        System.out.println("Update site on " + site + " serving build " + build + " (" + version + ")" + (wrongSha ? " with a wrong SHA-256" : ""));
    }

    // One package directory holding the files HostUpdateCheck requires.
    static byte[] pack(Path jar, String name, String edition, String platform, long build, String version) throws Exception {
        JsonObject identity = new JsonObject();
        identity.addProperty("edition", edition);
        identity.addProperty("os", platform.substring(0, platform.indexOf('-')));
        identity.addProperty("arch", platform.substring(platform.indexOf('-') + 1));
        identity.addProperty("protocol", 1);
        identity.addProperty("build", build);
        identity.addProperty("version", version);
        identity.addProperty("onlineWorkshop", 1);
        byte[] hostJar = Files.readAllBytes(jar);
        String script = platform.startsWith("windows") ? "update-windows.ps1" : "update-linux.sh";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (var file : Map.of(
                    "host-package.json", identity.toString().getBytes(StandardCharsets.UTF_8),
                    "host.jar", hostJar,
                    "SHA256SUMS", (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(hostJar))
                            + "  host.jar\n").getBytes(StandardCharsets.UTF_8),
                    script, "# Stand-in update script.\n".getBytes(StandardCharsets.UTF_8)).entrySet()) {
                zip.putNextEntry(new ZipEntry(name + "/" + file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // Its key and self-signed certificate for the address are made by the project's GatewayTls.host on first start
    // and kept in STATE/tls.json; with a trust store, the certificate is added to it under ALIAS.
    static GatewayTls.Host tls(Path state, String address, Path trust, String alias) throws Exception {
        Path file = state.resolve("tls.json");
        GatewayTls.Host tls = GatewayTls.host(new SecretStore() {
            @Override public Optional<byte[]> read(String name) throws IOException {
                return Files.exists(file) ? Optional.of(Files.readAllBytes(file)) : Optional.empty();
            }
            @Override public void write(String name, byte[] value) throws IOException { Files.write(file, value); }
            @Override public void delete(String name) throws IOException { Files.deleteIfExists(file); }
        }, "stand-in", alias, address);
        if (trust != null) {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            if (Files.exists(trust)) try (InputStream input = Files.newInputStream(trust)) { trusted.load(input, PASSWORD); }
            else trusted.load(null, null);
            trusted.setCertificateEntry(alias, CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.getDecoder().decode(tls.certificate()))));
            try (OutputStream output = Files.newOutputStream(trust)) { trusted.store(output, PASSWORD); }
        }
        return tls;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
                + (exchange.getRequestHeaders().containsKey("Authorization") ? " (with Authorization)" : ""));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }
}
