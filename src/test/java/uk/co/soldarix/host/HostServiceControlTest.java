/*
 * Tests HostServiceControl on a directory. It covers one holder of the service lock at a time,
 * status seen from other instances, stop requests, awaiting a stop, and whileStopped, which runs
 * work only while no service holds the lock. The second test checks that HostDataDirectory.open
 * finishes or discards a restore left in a swap journal, depending on whether the lock is free.
 */
package uk.co.soldarix.host;

import com.example.plasmaplanner.host.HostServiceControl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HostServiceControlTest {
    @TempDir Path temporary;

    @Test void oneHolderAtATime() throws Exception {
        var control = new HostServiceControl(temporary);
        // A stop request left from before does not end the next run.
        control.requestStop();
        var closed = new CountDownLatch(1);
        var service = new TestService(closed);
        // run blocks until stopped, so it goes on another thread; checked exceptions are wrapped
        // to fit the supplier.
        var running = CompletableFuture.supplyAsync(() -> {
            try {
                return control.run(service);
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
        });
        // Waits up to ten seconds, in 100 ms steps, for the service to start.
        for (int i = 0; i < 100 && !control.status().equals("Serving test."); i++) Thread.sleep(100);
        // A separate instance on the same directory reports the running service's status.
        assertEquals("Serving test.", new HostServiceControl(temporary).status());
        // A second run is refused with false rather than blocking.
        assertFalse(new HostServiceControl(temporary).run(new TestService(new CountDownLatch(1))));
        assertThrows(IOException.class, () -> new HostServiceControl(temporary).whileStopped(() -> null));
        // No stop within 600 ms shows that the earlier stop request was ignored.
        assertFalse(control.awaitStopped(Duration.ofMillis(600)));
        control.requestStop();
        assertTrue(control.awaitStopped(Duration.ofSeconds(10)));
        assertTrue(running.get(10, TimeUnit.SECONDS));
        // close was called on the service before run returned true.
        assertTrue(closed.await(0, TimeUnit.SECONDS));
        assertEquals("Workshop host is stopped.", control.status());
        // whileStopped returns the supplier's value. Inside it, run is refused and a nested
        // whileStopped on the same instance throws.
        assertEquals("done", control.whileStopped(() -> {
            assertFalse(new HostServiceControl(temporary).run(new TestService(new CountDownLatch(1))));
            assertThrows(IOException.class, () -> control.whileStopped(() -> null));
            return "done";
        }));
    }

    @Test void nextOpenRecoversAnInterruptedRestore() throws Exception {
        var data = HostDataDirectory.initialize(temporary.resolve("host"));
        Path root = data.root(), journal = root.resolve(".workshop-swap.json");
        // Interrupted after the previous workshop was set aside: the staged copy is moved in.
        Files.createDirectories(root.resolve(".restore-a"));
        Files.writeString(root.resolve(".restore-a/workshop.db"), "restored");
        Files.move(root.resolve("workshop"), root.resolve(".replaced-a"));
        // The journal names the staged copy and the set-aside previous workshop, both relative to
        // the root.
        Files.writeString(journal, "{\"staged\":\".restore-a\",\"previous\":\".replaced-a\"}");
        HostDataDirectory.open(root);
        assertEquals("restored", Files.readString(data.database()));
        // The previous workshop is kept after the swap is finished.
        assertTrue(Files.isDirectory(root.resolve(".replaced-a")));
        assertFalse(Files.exists(journal));
        // Still staging under the service lock: left alone. Once the lock is free, the partial copy
        // is removed and the workshop kept.
        Files.createDirectories(root.resolve(".restore-b/documents"));
        Files.writeString(journal, "{\"staged\":\".restore-b\",\"previous\":\".replaced-b\"}");
        // open runs while the lock is held, as it would be during a restore that is still staging.
        new HostServiceControl(data.control()).whileStopped(() -> HostDataDirectory.open(root));
        assertTrue(Files.isDirectory(root.resolve(".restore-b/documents")));
        assertTrue(Files.exists(journal));
        // With the lock free, open removes the staged copy and the journal.
        HostDataDirectory.open(root);
        assertFalse(Files.exists(root.resolve(".restore-b")));
        assertFalse(Files.exists(journal));
        assertEquals("restored", Files.readString(data.database()));
    }

    /**
     * Minimal service whose close releases the latch, letting the test see that close happened.
     */
    private record TestService(CountDownLatch closed) implements HostServiceControl.Service {
        @Override public void start() {}
        @Override public String status() { return "Serving test."; }
        @Override public void close() { closed.countDown(); }
    }
}
