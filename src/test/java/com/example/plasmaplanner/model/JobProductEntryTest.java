/*
 * Checks that a height-barrier job entry with null job data yields the template product's notes
 * exactly once, as a single "Notes: " line.
 */
package com.example.plasmaplanner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JobProductEntryTest {
    @Test
    void barrierWithoutJobDataShowsTemplateNotesOnce() {
        ProductData barrier = ProductData.builder("Barrier", ProductType.HEIGHT_BARRIER)
                .notes("Check bolts").build();
        JobProductEntry entry = new JobProductEntry("Barrier", 1, ProductType.HEIGHT_BARRIER, null);
        assertEquals("Notes: Check bolts", entry.buildJobSheetNotes(barrier));
    }
}
