package com.example.plasmaplanner.integration;

import java.util.concurrent.atomic.AtomicLong;

/** Announces that local workshop data changed. */
public final class IntegrationEvents {
    /**
     * Counts data changes. Nothing in this build listens yet, so the event only advances this
     * counter; that is thread-safe and cannot throw inside a caller's transaction.
     */
    private static final AtomicLong DATA_VERSION = new AtomicLong();

    private IntegrationEvents() {
    }

    public static void fireDataChanged() {
        DATA_VERSION.incrementAndGet();
    }
}
