/*
 * Supplies the fixed title, file name, category and notes for a per-job activity document, plus
 * three helpers: a generated document id built from the job uid, the document text produced by
 * JobAuditLog with UTC stamps, and the id of the job's filing folder.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.model.WorkshopJob;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/** Describes the shared activity document kept for each workshop job. */
public final class SharedJobActivity {
    public static final String TITLE = "Shared job activity";
    public static final String FILENAME = "shared-job-activity.txt";
    public static final String CATEGORY = "Shared activity";
    public static final String NOTES = "Maintained by the workshop host from "
            + "shared delivery, phase and customer-contact records. Legacy job "
            + "audit logs retain earlier saved activity.";
    /**
     * UTC and the root locale keep the stamps the same regardless of the host's time zone or
     * language.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter
            .ofPattern("dd MMM yyyy HH:mm 'UTC'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    private SharedJobActivity() {
    }

    public static String documentId(String jobUid) {
        return FilingStore.generatedId("shared-job-activity", "v1", jobUid);
    }

    public static String text(Connection connection, WorkshopJob job) throws SQLException {
        return JobAuditLog.sharedText(connection, job, STAMP);
    }

    public static String ensureFolder(Connection connection, WorkshopJob job) throws SQLException {
        return FilingFolderSqlStore.ensureJobFolder(connection, job.getJobUid(), job.getName()).id();
    }
}
