/*
 * Checks a parsed release feed entry against the expected edition and platform, and returns the
 * offered build only when it is newer than the installed one. parse reads each field through
 * requireString and requirePositiveLong, which HostUpdateCheck also uses on package metadata. It
 * then checks the download URL with parseUrl and validateUrl. Every rejection throws an
 * IOException with the same message, so the exception does not say which field failed.
 */
package uk.co.soldarix.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class HostUpdateManifest {
    /**
     * Lowercase only, the form HostUpdateCheck.sha256 produces.
     */
    private static final Pattern HEX64 = Pattern.compile("^[0-9a-f]{64}$");
    private static final Pattern SAFE_BASENAME = Pattern.compile("^[A-Za-z0-9._-]+$");
    private static final Pattern EDITION = Pattern.compile("^(base|dev)$");
    private static final Pattern PLATFORM = Pattern.compile("^(windows-x64|linux-x64)$");
    private static final Set<String> ALLOWED_SCHEMES = Set.of("https");

    private HostUpdateManifest() {
    }

    /**
     * Holds a manifest entry that passed every check, with a build above the installed one.
     */
    public record Release(long build, String version, String sha256, URI url) {
    }

    /**
     * All fields are read and the URL validated before the build comparison, so a malformed entry
     * throws even when it offers nothing new. With installedBuild 42, a feed build of 42 returns
     * null and 43 returns a Release.
     */
    public static Release parse(JsonObject root, URI feedUrl, String expectedEdition, String expectedPlatform,
                                long installedBuild) throws IOException {
        if (root == null || feedUrl == null || expectedEdition == null || expectedPlatform == null) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!EDITION.matcher(expectedEdition).matches()) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!PLATFORM.matcher(expectedPlatform).matches()) {
            throw new IOException("Host update manifest is invalid.");
        }
        // Zero is allowed and stands for an unnumbered installation, so any positive build counts
        // as newer.
        if (installedBuild < 0) {
            throw new IOException("Host update manifest is invalid.");
        }

        String edition = requireString(root, "edition");
        String platform = requireString(root, "platform");
        long protocol = requirePositiveLong(root, "protocol");
        String version = requireString(root, "version");
        String sha256 = requireString(root, "sha256");
        String urlString = requireString(root, "url");
        long build = requirePositiveLong(root, "build");

        if (!edition.equals(expectedEdition)) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!platform.equals(expectedPlatform)) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (protocol != 1L) {
            throw new IOException("Host update manifest is invalid.");
        }
        // Version text must be non-blank and at most 100 characters; its format is not checked
        // further.
        if (version.isBlank() || version.length() > 100) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!HEX64.matcher(sha256).matches()) {
            throw new IOException("Host update manifest is invalid.");
        }

        URI url = parseUrl(urlString);
        validateUrl(url, feedUrl, build);

        if (build <= installedBuild) {
            return null;
        }
        return new Release(build, version, sha256, url);
    }

    /**
     * Accepts only a JSON string with no character below 0x20 and no DEL; absence, null, numbers,
     * booleans, objects and arrays all throw.
     */
    static String requireString(JsonObject obj, String key) throws IOException {
        var el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            throw new IOException("Host update manifest is invalid.");
        }
        var p = el.getAsJsonPrimitive();
        if (!p.isString()) {
            throw new IOException("Host update manifest is invalid.");
        }
        String s = p.getAsString();
        if (s == null) {
            throw new IOException("Host update manifest is invalid.");
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                throw new IOException("Host update manifest is invalid.");
            }
        }
        return s;
    }

    /**
     * Accepts only JSON numbers written as plain decimal integers above zero that fit in a long.
     * For example 42 passes, while 42.0, 4e1, -1, 0 and the string "42" fail, and
     * 9223372036854775808 fails in parseLong.
     */
    static long requirePositiveLong(JsonObject obj, String key) throws IOException {
        var el = obj.get(key);
        if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) {
            throw new IOException("Host update manifest is invalid.");
        }
        var p = el.getAsJsonPrimitive();
        if (!p.isNumber()) {
            throw new IOException("Host update manifest is invalid.");
        }
        String raw = p.getAsString();
        if (raw == null || raw.isEmpty()) {
            throw new IOException("Host update manifest is invalid.");
        }
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') {
                throw new IOException("Host update manifest is invalid.");
            }
        }
        long v;
        try {
            v = Long.parseLong(raw);
        } catch (NumberFormatException e) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (v <= 0L) {
            throw new IOException("Host update manifest is invalid.");
        }
        return v;
    }

    /**
     * Refusing '%' means raw and decoded URI components are identical, so later checks on the raw
     * path see what will be requested; opaque forms such as "mailto:x" are refused.
     */
    private static URI parseUrl(String urlString) throws IOException {
        if (urlString.isEmpty() || urlString.indexOf('\\') >= 0) {
            throw new IOException("Host update manifest is invalid.");
        }
        for (int i = 0; i < urlString.length(); i++) {
            char c = urlString.charAt(i);
            if (c == '%' || c < 0x20 || c == 0x7F) {
                throw new IOException("Host update manifest is invalid.");
            }
        }
        URI url;
        try {
            url = new URI(urlString);
        } catch (URISyntaxException e) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (url.isOpaque()) {
            throw new IOException("Host update manifest is invalid.");
        }
        return url;
    }

    /**
     * The URL must be https with no user info, query or fragment, and the same host and effective
     * port as the feed. Its path must be "/downloads/host-updates/<build>/<name>.zip". For build
     * 43, "/downloads/host-updates/43/host.zip" passes; "/downloads/host-updates/42/host.zip" and
     * "/downloads/host-updates/43/x/host.zip" fail.
     */
    private static void validateUrl(URI url, URI feedUrl, long build) throws IOException {
        String scheme = url.getScheme();
        if (scheme == null || !ALLOWED_SCHEMES.contains(scheme.toLowerCase(Locale.ROOT))) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (url.getRawUserInfo() != null || url.getUserInfo() != null) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (url.getRawFragment() != null || url.getFragment() != null) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (url.getRawQuery() != null || url.getQuery() != null) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!url.isAbsolute()) {
            throw new IOException("Host update manifest is invalid.");
        }

        String feedScheme = feedUrl.getScheme();
        String feedHost = feedUrl.getHost();
        String urlHost = url.getHost();
        if (feedScheme == null || feedHost == null || urlHost == null) {
            throw new IOException("Host update manifest is invalid.");
        }
        int feedPort = effectivePort(feedUrl);
        int urlPort = effectivePort(url);
        // Since the URL scheme must be https, a feed fetched over http also fails here.
        if (!feedScheme.equalsIgnoreCase(scheme) || !feedHost.equalsIgnoreCase(urlHost) || feedPort != urlPort) {
            throw new IOException("Host update manifest is invalid.");
        }

        String path = url.getRawPath();
        if (path == null || path.isEmpty()) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (path.indexOf('\\') >= 0) {
            throw new IOException("Host update manifest is invalid.");
        }
        String expectedPrefix = "/downloads/host-updates/" + build + "/";
        if (!path.startsWith(expectedPrefix)) {
            throw new IOException("Host update manifest is invalid.");
        }
        String nameAndRest = path.substring(expectedPrefix.length());
        int slash = nameAndRest.indexOf('/');
        if (slash >= 0) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!nameAndRest.endsWith(".zip")) {
            throw new IOException("Host update manifest is invalid.");
        }
        String base = nameAndRest.substring(0, nameAndRest.length() - ".zip".length());
        // The pattern allows dots, so names like "...zip" (base "..") need this explicit check.
        if (base.isEmpty() || base.equals(".") || base.equals("..")) {
            throw new IOException("Host update manifest is invalid.");
        }
        if (!SAFE_BASENAME.matcher(base).matches()) {
            throw new IOException("Host update manifest is invalid.");
        }
    }

    private static int effectivePort(URI uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return -1;
        }
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "https": return 443;
            case "http": return 80;
            default: return -1;
        }
    }
}
