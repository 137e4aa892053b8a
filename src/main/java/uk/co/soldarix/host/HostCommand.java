/*
 * Parses the host's command-line arguments, runs the matching command and turns the outcome into a
 * process exit code: 0 for success, 1 when the command threw, and 2 for an argument shape it does
 * not accept. The update commands, help, the interactive menu and restore are checked first
 * because they take argument counts other than two. Every later command takes exactly one path.
 * Commands that change or serve the workshop go through a HostServiceControl built on the data
 * directory's control folder. Setup reads its answers from the console and asks before it creates
 * a workshop or replaces the account's existing host.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.host.HostServiceControl;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Function;

public final class HostCommand {

    private HostCommand() {}

    /**
     * The code from execute is handed to System.exit. Taking the output streams as parameters lets
     * callers other than main capture the output.
     */
    public static void main(String[] args) {
        System.exit(execute(args, System.out, System.err));
    }

    /**
     * Example: ["restore", "/srv/host"] skips the restore branch, which needs three arguments, and
     * passes the two-argument check. HostDataDirectory.open then runs before the switch and exits
     * with 1 if the directory is invalid; otherwise the switch's default prints "Unknown command"
     * and the result is 2.
     */
    static int execute(String[] args, PrintStream out, PrintStream error) {
        // The update commands are handled before everything else. A wrong argument count returns 2
        // with no message. Any exception is reduced to one fixed message and exit code 1, and the
        // exception's own text is not printed.
        if (args.length > 0 && (args[0].equals("prepare-update") || args[0].equals("configure-updates"))) try {
            if (args.length == 3 && args[0].equals("prepare-update")) { HostUpdateCheck.prepare(Path.of(args[1]), Path.of(args[2])); return 0; }
            if (args.length == 2 && args[0].equals("configure-updates")) { HostUpdateCheck.configure(Path.of(args[1])); return 0; }
            return 2;
        } catch (Exception failure) {
            error.println("Host update check failed. The running host was not changed. Check internet and staging website access.");
            return 1;
        }
        // Help is shown only for no arguments or for "help" alone. The first line of the text
        // depends on the build edition.
        if (args.length == 0 || (args.length == 1 && args[0].equals("help"))) {
            out.println((HostEnvironment.DEVELOPMENT ? "Workshop Plan Host Dev — staging" : "Workshop Plan Host")
                    + "\nCommands:\n"
                    + "  setup <absolute-data-directory>\n"
                    + "  serve <absolute-data-directory>\n"
                    + "  init <absolute-data-directory>\n"
                    + "  new-workshop <absolute-data-directory>\n"
                    + "  status <absolute-data-directory>\n"
                    + "  stop <absolute-data-directory>\n"
                    + "  backup <absolute-data-directory>\n"
                    + "  verify-backup < archive>\n"
                    + "  restore <absolute-data-directory> < archive>\n"
                    + "  menu <absolute-data-directory> [installed-program-directory]\n\n"
                    + "Run hostrun.cmd or sudo ./hostrun.sh to install once, then check published updates and open the installed host menu.");
            out.println("Automatic updates: enable-updates-linux.sh or enable-updates-windows.ps1 in the installed program folder.\n"
                    + "  configure-updates <absolute-updater-directory> (change staging website credentials)");
            return 0;
        }
        // The menu takes two or three arguments. The optional installed-program directory is
        // passed as null when it is absent.
        if (args.length >= 2 && args.length <= 3 && args[0].equals("menu")) {
            // System.console() is null when the process has no interactive terminal, for example
            // when input is piped. In that case prompts fall back to lineReader over System.in.
            // Both readers print and flush the prompt before they block on input.
            Console console = System.console();
            Function<String, String> read = console != null ? prompt -> {
                out.print(prompt);
                out.flush();
                return console.readLine();
            } : lineReader(out);
            return HostMenu.run(Path.of(args[1]), args.length == 3 ? Path.of(args[2]) : null, read, out, error);
        }
        // Restore is tested before the two-argument check because it needs three arguments.
        // Opening the directory validates it first, so a bad data directory is reported as a
        // restore failure.
        if (args.length == 3 && args[0].equals("restore")) try {
            HostRestore.restore(HostDataDirectory.open(Path.of(args[1])), Path.of(args[2]));
            out.println("Workshop restored. Previous data and a recovery backup have been retained.");
            return 0;
        } catch (Exception failure) {
            error.println("Restore failed: " + failure.getMessage());
            return 1;
        }
        // From here on, every command has exactly one path argument.
        if (args.length != 2) {
            error.println("Use help to see the supported commands.");
            return 2;
        }
        try {
            // Setup, init and verify-backup run before HostDataDirectory.open. This is because
            // init needs an empty or absent directory, and verify-backup's argument is an archive,
            // not a data directory, so open would reject both.
            if (args[0].equals("setup")) {
                setup(Path.of(args[1]), out);
                return 0;
            }
            if (args[0].equals("init")) {
                var data = HostDataDirectory.initialize(Path.of(args[1]));
                out.println("Created host storage: " + data.root());
                out.println("Host identity: " + data.hostId());
                out.println("Not registered or serving a workshop. No existing desktop data was imported.");
                return 0;
            }
            if (args[0].equals("verify-backup")) {
                HostBackupStore.verify(Path.of(args[1]));
                out.println("Workshop backup verified.");
                return 0;
            }
            // The remaining commands need an already initialised directory. If open throws, the
            // command exits with 1 and the message from open.
            var data = HostDataDirectory.open(Path.of(args[1]));
            switch (args[0]) {
                case "serve" -> {
                    // HostApprovedSourceImport.apply runs on the data before the runtime is handed
                    // to the service control.
                    HostApprovedSourceImport.apply(data);
                    // If run returns false, it is reported as an already running host and the
                    // command exits with 1.
                    if (!new HostServiceControl(data.control()).run(new HostRuntime(data)))
                        throw new IOException("The host is already running.");
                    return 0;
                }
                // Workshop creation is passed as a callback to whileStopped. createNew refuses to
                // overwrite an existing database file.
                case "new-workshop" -> { new HostServiceControl(data.control()).whileStopped(() -> { HostDatabase.createNew(data); return null; });
                    out.println("Created a new empty workshop database.");
                    return 0; }
                case "status" -> { out.println(new HostServiceControl(data.control()).status()); return 0; }
                // The stop request is followed by a wait of up to 20 seconds. A timeout throws and
                // exits with 1 but sends no further signal to the host.
                case "stop" -> { var control = new HostServiceControl(data.control()); control.requestStop();
                    if (!control.awaitStopped(Duration.ofSeconds(20))) throw new IOException("The host is still finishing its work. It was not forcibly stopped.");
                    out.println("Workshop host is stopped.");
                    return 0; }
                case "backup" -> {
                    out.println("Verified backup saved: " + new HostBackupStore(data).createOffline());
                    return 0;
                }
                // This arm only prints a message. Control then falls through to the return of 2
                // below, which only this case reaches.
                default -> error.println("Unknown command. Use help.");
            }
            return 2;
        } catch (Exception failure) {
            error.println("Host command failed: " + failure.getMessage());
            return 1;
        }
    }

    /**
     * Setup refuses to run without a Console, because readPassword is what keeps the password off
     * the screen. An existing host.json means the directory is reused. Otherwise initialize runs,
     * and it fails on a non-empty directory that has no host.json.
     */
    private static void setup(Path path, PrintStream out) throws Exception {
        Console console = System.console();
        if (console == null) throw new IOException("Run setup in a terminal so the owner password can be entered privately.");
        var data = Files.exists(path.resolve("host.json"))
                ? HostDataDirectory.open(path) : HostDataDirectory.initialize(path);
        new HostServiceControl(data.control()).whileStopped(() -> {
            // The new-workshop question is asked only when no database file exists. Declining it
            // throws, so no account registration happens.
            if (!Files.exists(data.database())) {
                if (!confirmNewWorkshop(console::readLine, out))
                    throw new IOException("Setup cancelled before creating a workshop. Run setup again and type NEW "
                            + "to create an empty test workshop, or restore a backup first.");
                HostDatabase.createNew(data);
            }
            String name = console.readLine("Host name: ");
            String email = console.readLine("Owner email: ");
            // The secrets vault is closed by try-with-resources whether registration succeeds or
            // throws.
            try (var vault = HostSecrets.open(data)) {
                var authority = new HostAuthority(data, vault);
                char[] password = console.readPassword("Owner password: ");
                // readPassword returns null when console input has ended.
                if (password == null) throw new IOException("Setup input was closed.");
                try {
                    out.println("Checking the account's existing host...");
                    var selection = HostOwnerCheck.inspect(HostEnvironment.authority(), email, password);
                    // Confirmation is requested only when the selection replaces this
                    // installation. Declining throws before register is called, so the account's
                    // host is not changed.
                    if (selection.replaces(authority.installation()) && !confirmReplacement(selection, console::readLine, out))
                        throw new IOException("Setup cancelled. The account's existing host and its data were not changed.");
                    authority.register(email, password, name, selection.version());
                } finally {
                    // The finally block zeroes the password array whether the owner check and
                    // registration succeed or throw.
                    Arrays.fill(password, '\0');
                }
            }
            out.println("Host registered. Install/start the background service to publish its LAN address.");
            return null;
        });
    }

    /**
     * All prompts from the returned function share one BufferedReader, so input already buffered
     * for one prompt is still available to the next. A read IOException becomes null, which
     * callers treat as closed input.
     */
    private static Function<String, String> lineReader(PrintStream out) {
        var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        return prompt -> {
            out.print(prompt);
            out.flush();
            try {
                return reader.readLine();
            } catch (IOException failure) {
                return null;
            }
        };
    }

    /**
     * The question repeats until the answer is decisive. Null throws, blank returns false, and
     * "NEW" in any case with surrounding spaces returns true. For example, " new " gives true,
     * while "yes" prints a hint and asks again.
     */
    static boolean confirmNewWorkshop(Function<String, String> read, PrintStream out) throws IOException {
        while (true) {
            String answer = read.apply("Create a NEW EMPTY workshop here? Type NEW, or press Enter to cancel: ");
            if (answer == null) throw new IOException("Setup input was closed. Open the installer in an interactive terminal and try again.");
            if (answer.isBlank()) return false;
            if ("NEW".equalsIgnoreCase(answer.trim())) return true;
            out.println("No workshop was created. Type NEW to create an empty workshop, or press Enter to cancel.");
        }
    }

    /**
     * Blank, "n" or "no" returns false, so pressing Enter keeps the existing host, as "[y/N]"
     * shows. "y" or "yes" in any case returns true, null throws, and any other answer asks again.
     */
    static boolean confirmReplacement(HostOwnerCheck.Selection selection, Function<String, String> read, PrintStream out) throws IOException {
        out.println("This account already has a host: " + selection.name());
        out.println("Only one host can serve this account. Replacing it disconnects the old host; its workshop data is NOT moved or deleted.");
        while (true) {
            String answer = read.apply("Replace it with this PC? [y/N]: ");
            if (answer == null) throw new IOException("Setup input was closed. No host was replaced.");
            if (answer.isBlank() || answer.trim().equalsIgnoreCase("n") || answer.trim().equalsIgnoreCase("no")) return false;
            if (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes")) return true;
            out.println("Enter yes to replace the host, or no to leave it unchanged.");
        }
    }
}
