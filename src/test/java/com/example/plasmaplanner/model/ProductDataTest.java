/*
 * Checks a barrier's display notes: the type line and the consumables line joined by the platform
 * line separator, then a blank line, then the free notes, with consumables shown once.
 */
package com.example.plasmaplanner.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ProductDataTest {
    @Test
    void barrierNotesListConsumablesOnce() {
        ProductData barrier = ProductData.builder("Barrier", ProductType.HEIGHT_BARRIER)
                .consumables("Paint").notes("Check bolts").build();
        String n = System.lineSeparator();
        assertEquals("Barrier Type: Height Barrier" + n + "Consumables: Paint" + n + n + "Check bolts",
                barrier.buildDisplayNotes());
    }
}
