/*
 * Reads the build edition once, when the class is initialised, from /host-edition.properties on
 * the classpath and exposes it as DEVELOPMENT. DEVELOPMENT chooses the listening port and the
 * default authority URI. Only "base" or "dev" is accepted. A missing file, a missing or other
 * value, or a read error throws IllegalStateException, which makes class initialisation fail.
 */
package uk.co.soldarix.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/** Host build edition, read from the bundled properties; selects port and authority. */
final class HostEnvironment {

    static final boolean DEVELOPMENT = load();
    static int port() { return DEVELOPMENT ? 18766 : 18765; }
    /**
     * The workshop.authority system property overrides the edition's default. URI.create throws on
     * a malformed value.
     */
    static URI authority() {
        return URI.create(System.getProperty("workshop.authority", DEVELOPMENT
                ? "https://api.staging-authority.example"
                : "https://api.authority.example"));
    }

    private static boolean load() {
        Properties values = new Properties();
        try (InputStream input = HostEnvironment.class.getResourceAsStream("/host-edition.properties")) {
            if (input == null) throw new IllegalStateException("Missing host build identity");
            values.load(input);
            // A missing edition key defaults to an empty string, which falls to the default arm
            // and throws.
            return switch (values.getProperty("edition", "")) {
                case "base" -> false;
                case "dev" -> true;
                default -> throw new IllegalStateException("Invalid host build identity");
            };
        } catch (IOException failure) { throw new IllegalStateException(failure); }
    }

    private HostEnvironment() {}
}
