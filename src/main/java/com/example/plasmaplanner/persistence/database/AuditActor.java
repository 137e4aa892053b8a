package com.example.plasmaplanner.persistence.database;

/**
 * Holds the operator name used for audit entries. While a server request is
 * active, that request's actor is used instead.
 */
public final class AuditActor {
    private static volatile String name = "";

    private AuditActor() {
    }

    public static void set(String value) {
        // A null value becomes "" and surrounding whitespace is stripped.
        name = value == null ? "" : value.strip();
    }

    public static String name() {
        // An active server request's actor always overrides the process-wide name.
        return ServerRequestContext.active() ? ServerRequestContext.actor() : name;
    }
}
