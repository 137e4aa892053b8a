/*
 * Drives HostCommand.execute with captured output and error streams against a data directory in a
 * temporary folder, checking exit codes and printed messages. Most tests first run init and
 * new-workshop through workshop(). backup() turns the path the backup command prints into a file
 * for verify-backup and restore. The menu test feeds scripted lines through System.in.
 */
package uk.co.soldarix.host;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostCommandTest {
    @TempDir Path temporary;
    /**
     * Both streams are cleared before each command, so assertions see only that command's text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), error = new ByteArrayOutputStream();

    @Test void helpListsTheCommands() {
        assertEquals(0, run("help"));
        // The help text must include the restore usage line exactly as written.
        assertTrue(out.toString().contains("restore <absolute-data-directory> < archive>"));
    }

    @Test void initNeedsAnEmptyDirectory() {
        Path data = temporary.resolve("host");
        assertEquals(0, run("init", data.toString()));
        assertTrue(Files.isRegularFile(data.resolve("host.json")));
        // A second init on the same directory fails with exit code 1.
        assertEquals(1, run("init", data.toString()));
        assertTrue(error.toString().contains("Choose an empty directory"));
    }

    @Test void newWorkshopIsCreatedOnce() {
        Path data = workshop();
        assertTrue(Files.isRegularFile(data.resolve("workshop/workshop.db")));
        assertEquals(1, run("new-workshop", data.toString()));
        assertTrue(error.toString().contains("A workshop already exists."));
    }

    @Test void statusAndStopOfAStoppedHost() {
        Path data = workshop();
        assertEquals(0, run("status", data.toString()));
        assertEquals("Workshop host is stopped.", out.toString().strip());
        assertEquals(0, run("stop", data.toString()));
        assertEquals("Workshop host is stopped.", out.toString().strip());
    }

    @Test void backupIsVerifiedAndADamagedCopyRefused() throws Exception {
        Path data = workshop(), archive = backup(data), damaged = temporary.resolve("damaged.wpbackup");
        assertEquals(0, run("verify-backup", archive.toString()));
        byte[] bytes = Files.readAllBytes(archive);
        // Flips four bits of the middle byte, so the archive no longer matches its own check.
        bytes[bytes.length / 2] ^= 0x55;
        Files.write(damaged, bytes);
        assertEquals(1, run("verify-backup", damaged.toString()));
        assertEquals(1, run("restore", data.toString(), damaged.toString()));
        assertTrue(error.toString().startsWith("Restore failed: "));
        // A refused restore leaves no .replaced- directory, showing the live data was never set
        // aside.
        assertEquals(0, replaced(data).count());
    }

    @Test void restoreBringsBackTheBackupAndKeepsThePreviousData() throws Exception {
        Path data = workshop(), note = data.resolve("workshop/documents/note.txt");
        Files.createDirectories(note.getParent());
        Files.writeString(note, "before");
        Path archive = backup(data);
        // The file changes after the backup, so restore's effect can be told apart from the
        // current data.
        Files.writeString(note, "after");
        assertEquals(0, run("restore", data.toString(), archive.toString()));
        assertEquals("Workshop restored. Previous data and a recovery backup have been retained.", out.toString().strip());
        assertEquals("before", Files.readString(note));
        // The data that restore displaced is kept in a .replaced- directory and still holds the
        // later text.
        assertEquals("after", Files.readString(replaced(data).findFirst().orElseThrow().resolve("documents/note.txt")));
        try (Stream<Path> backups = Files.list(data.resolve("backups"))) {
            // The backup taken above, plus the recovery backup that restore reports making.
            assertEquals(2, backups.count());
        }
    }

    @Test void menuChangesRemoteAccessAndTheBackupLimit() throws Exception {
        Path data = workshop();
        var host = HostDataDirectory.open(data);
        // Option 1 rejects maybe and accepts on. Option 2 rejects 0 and 101 before accepting 5.
        // The empty line leaves the menu.
        assertEquals(0, menu(data, "1\nmaybe\non\n2\n0\n101\n5\n\n"));
        assertTrue(out.toString().startsWith("Workshop host is stopped."));
        assertTrue(out.toString().contains("Enter on or off"));
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the messages: one each for 0 and 101.
        assertEquals(2, out.toString().split("Choose a whole number from 1 to 100.", -1).length - 1);
        assertTrue(new HostRemoteAccessSettings(host).enabled());
        assertEquals(5, new HostBackupStore(host).backupLimit());
        // An empty answer to option 2 keeps the limit at 5, and 7 is refused as a menu choice.
        assertEquals(0, menu(data, "1\noff\n2\n\n7\n\n"));
        assertTrue(out.toString().contains("Enter 1 or 2"));
        assertFalse(new HostRemoteAccessSettings(host).enabled());
        assertEquals(5, new HostBackupStore(host).backupLimit());
        // Input ends mid-dialogue, which gives exit code 1.
        assertEquals(1, menu(data, "1\n"));
        assertTrue(error.toString().contains("Menu input was closed."));
    }

    private int run(String... args) {
        out.reset();
        error.reset();
        return HostCommand.execute(args, new PrintStream(out, true, StandardCharsets.UTF_8), new PrintStream(error, true, StandardCharsets.UTF_8));
    }

    /** Without a console, the menu reads System.in. */
    private int menu(Path data, String input) {
        InputStream saved = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return run("menu", data.toString());
        } finally {
            System.setIn(saved);
        }
    }

    private Path workshop() {
        Path data = temporary.resolve("host");
        assertEquals(0, run("init", data.toString()));
        assertEquals(0, run("new-workshop", data.toString()));
        return data;
    }

    private Path backup(Path data) {
        assertEquals(0, run("backup", data.toString()));
        // Relies on the backup command printing exactly this prefix followed by the archive path.
        return Path.of(out.toString().strip().substring("Verified backup saved: ".length()));
    }

    /**
     * Returns the directories directly under the data directory whose names start with .replaced-;
     * the caller owns the returned stream.
     */
    private static Stream<Path> replaced(Path data) throws Exception {
        return Files.list(data).filter(path -> path.getFileName().toString().startsWith(".replaced-"));
    }
}
