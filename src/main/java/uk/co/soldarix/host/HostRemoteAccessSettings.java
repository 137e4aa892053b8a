/*
 * Reads and writes one boolean flag in remote-access.json in the control directory. A missing file
 * means disabled. A non-regular file, a symlink, a file over 1 KiB, invalid JSON, or an "enabled"
 * value that is missing or not a boolean gives an IOException that points the user to the host
 * menu.
 */
package uk.co.soldarix.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

final class HostRemoteAccessSettings {
    private final Path file;

    HostRemoteAccessSettings(HostDataDirectory data) {
        this.file = data.control().resolve("remote-access.json");
    }

    boolean enabled() throws IOException {
        if (!Files.exists(file)) {
            return false;
        }
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > 1_024) {
            throw new IOException("Remote access settings could not be read. Open Remote access in the host menu.");
        }
        try {
            JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            JsonElement enabled = json.get("enabled");
            // A string such as "true" is rejected too; only a JSON boolean is accepted.
            if (enabled == null || !enabled.isJsonPrimitive() || !enabled.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException();
            }
            return enabled.getAsBoolean();
        } catch (RuntimeException invalid) {
            throw new IOException("Remote access settings could not be read. Open Remote access in the host menu.", invalid);
        }
    }

    void setEnabled(boolean enabled) throws IOException {
        // Writes the whole object again, so any other fields in the file are dropped.
        HostSettingsFile.write(file, "{\"enabled\":" + enabled + "}\n");
    }
}
