/*
 * Holds immutable parsed geometry: contours of points in millimetres, their overall width and
 * height, and the source minimum that was subtracted to place them at the origin. The compact
 * constructors copy the point lists and clamp negative sizes to zero.
 */
package com.example.plasmaplanner.nc;

import java.util.List;

/** Two-dimensional plasma-cut geometry extracted from an NC program. */
public record NcGeometry(
        List<Contour> contours,
        double widthMm,
        double heightMm,
        double sourceMinXmm,
        double sourceMinYmm
) {
    /**
     * Uses a zero source offset.
     */
    public NcGeometry(List<Contour> contours, double widthMm, double heightMm) {
        this(contours, widthMm, heightMm, 0.0d, 0.0d);
    }

    public NcGeometry {
        // Rebuilds each contour so its point list is copied. A null list becomes empty, and
        // clamped zero sizes make isEmpty true.
        contours = contours == null ? List.of() : contours.stream()
                .map(contour -> new Contour(contour.points(), contour.closed()))
                .toList();
        widthMm = Math.max(0.0d, widthMm);
        heightMm = Math.max(0.0d, heightMm);
    }

    public boolean isEmpty() {
        return contours.isEmpty() || widthMm <= 0.0d || heightMm <= 0.0d;
    }

    public record Contour(List<Point> points, boolean closed) {
        public Contour {
            points = points == null ? List.of() : List.copyOf(points);
        }
    }

    public record Point(double x, double y) {
    }
}
