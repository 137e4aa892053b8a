/*
 * Bundles a status, connection, row key, job uid, reason and two WorkshopJob references into an
 * immutable value. The compact constructor turns null strings into empty ones, while both job
 * fields may stay null.
 */
package com.example.plasmaplanner.model;

public record SheetJobBinding(
        String status,
        String connectionId,
        String sourceRowKey,
        String jobUid,
        WorkshopJob job,
        WorkshopJob candidate,
        String reason) {

    public SheetJobBinding {
        status = status == null ? "" : status;
        connectionId = connectionId == null ? "" : connectionId;
        sourceRowKey = sourceRowKey == null ? "" : sourceRowKey;
        jobUid = jobUid == null ? "" : jobUid;
        reason = reason == null ? "" : reason;
    }
}
