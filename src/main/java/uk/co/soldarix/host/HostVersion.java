/*
 * Reads the build version once, at class initialization, from the host-edition.properties
 * classpath resource and fixes the protocol number at 1. A missing resource, a read failure or a
 * version not shaped like "1.2.3" or "1.2.3-SNAPSHOT" throws IllegalStateException, so class
 * initialization fails.
 */
package uk.co.soldarix.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class HostVersion {
    static final String VERSION = version();
    static final int PROTOCOL = 1;

    private static String version() {
        Properties identity = new Properties();
        try (InputStream source = HostVersion.class.getResourceAsStream("/host-edition.properties")) {
            if (source == null) throw new IllegalStateException("Missing host build identity");
            identity.load(source);
            String value = identity.getProperty("version", "");
            if (!value.matches("\\d+\\.\\d+\\.\\d+(?:-SNAPSHOT)?")) throw new IllegalStateException("Invalid host build version");
            return value;
        } catch (IOException failure) { throw new IllegalStateException("Invalid host build identity", failure); }
    }

    private HostVersion() {}
}
