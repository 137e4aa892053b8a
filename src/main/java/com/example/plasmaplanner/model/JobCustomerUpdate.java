/*
 * Records one customer contact about a job; the constructor turns null text into empty strings
 * but, unlike JobLifecycleEvent, keeps whitespace as given.
 */
package com.example.plasmaplanner.model;

public record JobCustomerUpdate(
        String id,
        String jobName,
        String createdAt,
        String contactMethod,
        String takenBy,
        String note,
        boolean followUpRequired
) {
    public JobCustomerUpdate {
        id = id == null ? "" : id;
        jobName = jobName == null ? "" : jobName;
        createdAt = createdAt == null ? "" : createdAt;
        contactMethod = contactMethod == null ? "" : contactMethod;
        takenBy = takenBy == null ? "" : takenBy;
        note = note == null ? "" : note;
    }
}
