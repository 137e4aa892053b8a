/*
 * Checks that words packed after a line number, such as N10G41, are reported like spaced ones: M04
 * is listed as M4 and O100 CALL as subprogram control. The program is classified AMBIGUOUS even
 * though its moves close a 100 by 50 rectangle.
 */
package com.example.plasmaplanner.nc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class NcOutlineClassifierTest {
    @Test
    void packedWordsAreReportedLikeSpacedOnes() {
        NcOutlineClassifier.Inspection inspection = NcOutlineClassifier.inspect(
                "N10G41\nN20M04\nN30O100 CALL\nG0 X0 Y0\nG1 X100 Y0\nG1 X100 Y50\nG1 X0 Y50\nG1 X0 Y0\n");
        assertEquals(List.of("G41", "M4", "subprogram control"), inspection.unsupportedCommands());
        assertEquals(NcOutlineClassifier.Shape.AMBIGUOUS, inspection.classification());
    }
}
