package uk.co.soldarix.host;

import com.example.plasmaplanner.host.HostServiceControl;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * The host menu: the host's status, Remote access and Backup settings. Closed input is an error,
 * a blank answer leaves the current menu, and anything else unrecognised asks again.
 */
final class HostMenu {
    private HostMenu() {}

    /** Returns 0 when the user leaves the menu and 1 on closed input or any failure. */
    static int run(Path directory, Path installed, Function<String, String> read, PrintStream out, PrintStream error) {
        try {
            var data = HostDataDirectory.open(directory);
            while (true) {
                out.println(new HostServiceControl(data.control()).status());
                out.println("1. Remote access\n2. Backup settings");
                switch (answer(read, "Choose 1 or 2, or press Enter to leave: ").trim()) {
                    case "" -> { return 0; }
                    case "1" -> remoteAccess(data, read, out);
                    case "2" -> backupSettings(data, read, out);
                    default -> out.println("Enter 1 or 2, or press Enter to leave the menu.");
                }
            }
        } catch (Exception failure) {
            error.println("Host menu failed: " + failure.getMessage());
            return 1;
        }
    }

    /** An unreadable settings file is reported but can still be replaced here. */
    private static void remoteAccess(HostDataDirectory data, Function<String, String> read, PrintStream out) throws IOException {
        var settings = new HostRemoteAccessSettings(data);
        try {
            out.println("Remote access is " + (settings.enabled() ? "on." : "off."));
        } catch (IOException unreadable) {
            out.println("Remote access settings could not be read.");
        }
        while (true) {
            String answer = answer(read, "Type on or off, or press Enter to leave it unchanged: ").trim();
            if (answer.isEmpty()) return;
            if (answer.equalsIgnoreCase("on") || answer.equalsIgnoreCase("off")) {
                settings.setEnabled(answer.equalsIgnoreCase("on"));
                out.println("Remote access is now " + answer.toLowerCase() + ".");
                return;
            }
            out.println("Enter on or off, or press Enter to leave it unchanged.");
        }
    }

    /** An invalid limit file is reported but can still be replaced here. */
    private static void backupSettings(HostDataDirectory data, Function<String, String> read, PrintStream out) throws IOException {
        var store = new HostBackupStore(data);
        try {
            out.println("Backups kept: " + store.backupLimit());
        } catch (IOException invalid) {
            out.println(invalid.getMessage());
        }
        while (true) {
            String answer = answer(read, "Backups to keep (1 to " + HostBackupStore.MAX_BACKUP_LIMIT + "), or press Enter to leave it unchanged: ").trim();
            if (answer.isEmpty()) return;
            try {
                store.setBackupLimit(Integer.parseInt(answer));
                out.println("Backups kept: " + answer);
                return;
            } catch (IllegalArgumentException invalid) {
                // NumberFormatException is an IllegalArgumentException too.
                out.println("Choose a whole number from 1 to " + HostBackupStore.MAX_BACKUP_LIMIT + ".");
            }
        }
    }

    private static String answer(Function<String, String> read, String prompt) throws IOException {
        String answer = read.apply(prompt);
        if (answer == null) throw new IOException("Menu input was closed. Open the menu in an interactive terminal and try again.");
        return answer;
    }
}
