/*
 * Checks that WorkshopGatewayServer's private workers executor, once saturated, still runs a new
 * task on another thread rather than on the thread that submitted it.
 */
package com.example.plasmaplanner.gateway;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class WorkshopGatewayServerTest {
    @Test
    void fullWorkerQueueNeverRunsTheExchangeOnTheSubmittingThread() throws Exception {
        try (WorkshopGatewayServer server = new WorkshopGatewayServer(
                new InetSocketAddress("127.0.0.1", 0), SSLContext.getDefault(), null, null, null)) {
            Field field = WorkshopGatewayServer.class.getDeclaredField("workers");
            field.setAccessible(true);
            Executor workers = (Executor) field.get(server);
            CountDownLatch release = new CountDownLatch(1), done = new CountDownLatch(1);
            // Forty tasks, 8 + 32, park on release to keep the workers busy; an interrupt while
            // waiting just ends the task.
            for (int i = 0; i < 8 + 32; i++) workers.execute(() -> {
                try { release.await(); } catch (InterruptedException stopped) { }
            });
            Thread[] ran = new Thread[1];
            workers.execute(() -> { ran[0] = Thread.currentThread(); done.countDown(); });
            // The extra task must run within five seconds, on a thread other than the test's.
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertNotSame(Thread.currentThread(), ran[0]);
            // Lets the parked tasks finish before the server is closed.
            release.countDown();
        }
    }
}
