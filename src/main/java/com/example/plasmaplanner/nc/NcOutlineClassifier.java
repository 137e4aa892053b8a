/*
 * Decides which shape the outer cut profile of an NC program forms, and explains when it cannot
 * decide. inspect first scans the program, with its comments removed, for unhandled G-codes,
 * M-codes, parameter syntax and subprogram control. It then rejects oversized text, parses the
 * rest through NcFileSupport and hands the geometry to inspectGeometry. That method reduces each
 * contour to a closed profile, takes the largest by area as the outer one, and counts smaller
 * contained profiles as holes and the rest as separate outlines. It then merges nearly straight
 * vertices and classifies by corner count, convexity and side angles. Any ambiguity reason turns
 * the final classification into AMBIGUOUS, while the candidate shape is still reported.
 */
package com.example.plasmaplanner.nc;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Classifies the largest closed cut profile of an NC program. Open lead-in and
 * lead-out moves around a closed cycle are ignored, contained profiles are
 * treated as holes, and separate outer profiles, open contours or unsupported
 * commands make the result ambiguous.
 */
public final class NcOutlineClassifier {

    /**
     * Distance in millimetres within which two points count as the same place; it governs closure,
     * duplicate removal, boundary tests and the grid cell size.
     */
    public static final double CLOSURE_TOLERANCE_MM = 0.1;
    /**
     * Largest bend between consecutive edges that is still merged into one straight side.
     */
    public static final double STRAIGHT_ANGLE_TOLERANCE_DEGREES = 0.75;
    /**
     * Allowed deviation for parallel sides, and for a corner to count as a right angle.
     */
    public static final double PARALLEL_ANGLE_TOLERANCE_DEGREES = 1.0;

    /**
     * Floor below which lengths, areas and turns are treated as zero.
     */
    private static final double EPSILON = 1e-6;
    /**
     * The ratio |cross|/(|a||b|) is the sine of the bend, so comparing it with this precomputed
     * sine avoids an inverse trigonometric call per vertex; for example, edges (10,0) then
     * (10,0.1) give about 0.0100, which is under this value, so they merge.
     */
    private static final double STRAIGHT_SINE =
            Math.sin(Math.toRadians(STRAIGHT_ANGLE_TOLERANCE_DEGREES));
    private static final double PARALLEL_SINE =
            Math.sin(Math.toRadians(PARALLEL_ANGLE_TOLERANCE_DEGREES));

    /**
     * Matches one parenthesised comment that contains no closing parenthesis.
     */
    private static final Pattern PAREN_COMMENT = Pattern.compile("\\([^)]*\\)");
    /**
     * Case-insensitive; allows spaces after G and a decimal part, so "g 01" captures "01", which
     * normalizeCode turns into "1".
     */
    private static final Pattern G_CODE = Pattern.compile("(?i)G\\s*(\\d+(?:\\.\\d+)?)");
    /**
     * Leading zeros are allowed ("M04", "M098"), and the lookahead stops longer codes such as M40
     * or M980 from matching.
     */
    private static final Pattern GEOMETRY_AFFECTING_M_CODE =
            Pattern.compile("(?i)M\\s*0*(4|98|99)(?!\\d)");
    /**
     * An O number or O<name> followed by a control keyword; the lookbehind skips an O that follows
     * a letter.
     */
    private static final Pattern SUBPROGRAM_CALL = Pattern.compile(
            "(?i)(?<![A-Z])O(?:<[^>]+>|\\d+)\\s+(?:CALL|DO|WHILE|IF)\\b");

    // G-codes that are supported or do not change the cut shape; any other
    // G-code is reported as unsupported.
    private static final Set<String> SUPPORTED_OR_SHAPE_NEUTRAL_G_CODES = Set.of(
            "0", "1", "2", "3", "4", "17", "20", "21", "40", "49", "61", "64",
            "80", "90", "91", "91.1", "94", "97");

    /**
     * The value strings are the lowercase names exposed through value().
     */
    public enum Shape {
        TRIANGLE("triangle"),
        RECTANGLE("rectangle"),
        PARALLELOGRAM("parallelogram"),
        TRAPEZIUM("trapezium"),
        QUADRILATERAL("quadrilateral"),
        POLYGON("polygon"),
        CURVED_OR_COMPLEX("curved_or_complex"),
        AMBIGUOUS("ambiguous");

        private final String value;

        Shape(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    /**
     * classification is forced to AMBIGUOUS whenever there is an ambiguity reason, while
     * candidateClassification keeps the geometric result. The toolpath sizes come from the whole
     * parsed geometry and the outer sizes from the outer profile alone. The side lengths and
     * corners are empty when the outer profile keeps more than 12 vertices.
     */
    public record Inspection(
            Shape classification,
            Shape candidateClassification,
            boolean trapezium,
            double toolpathWidthMm,
            double toolpathHeightMm,
            double outerWidthMm,
            double outerHeightMm,
            int cutContourCount,
            int closedProfileCount,
            int holeCount,
            int outerVertexCount,
            int parallelSidePairs,
            double outerAreaMm2,
            List<Double> outerSideLengthsMm,
            List<NcGeometry.Point> outerCornersMm,
            List<String> ambiguityReasons,
            List<String> warnings,
            List<String> unsupportedCommands) {

        /**
         * List.copyOf makes every list unmodifiable and throws NullPointerException for a null
         * list or a null element, so callers must pass real lists.
         */
        public Inspection {
            outerSideLengthsMm = List.copyOf(outerSideLengthsMm);
            outerCornersMm = List.copyOf(outerCornersMm);
            ambiguityReasons = List.copyOf(ambiguityReasons);
            warnings = List.copyOf(warnings);
            unsupportedCommands = List.copyOf(unsupportedCommands);
        }

        public boolean ambiguous() {
            return classification == Shape.AMBIGUOUS;
        }
    }

    /**
     * points hold no repeated closing point; areaMm2 is the unsigned shoelace area.
     */
    private record Profile(List<NcGeometry.Point> points, double areaMm2) {
    }

    /**
     * usedClosedCycle is true only when the profile was cut out of an open contour, which triggers
     * a warning.
     */
    private record ProfileExtraction(Profile profile, boolean usedClosedCycle) {
    }

    private record Bounds(double widthMm, double heightMm) {
    }

    private NcOutlineClassifier() {
    }

    /**
     * Unsupported commands are collected before the size check, so even a rejected program reports
     * them.
     */
    public static Inspection inspect(String content) {
        List<String> unsupported = unsupportedGeometryCommands(content);
        // The character count is checked first, so a very large string is rejected without
        // encoding it. The UTF-8 byte count then catches multi-byte text that passes the character
        // check.
        if (content != null && (content.length() > NcFileSupport.MAX_FILE_BYTES
                || content.getBytes(StandardCharsets.UTF_8).length > NcFileSupport.MAX_FILE_BYTES)) {
            return failedInspection("The stored NC program exceeds the 2 MB inspection limit.",
                    unsupported);
        }

        NcGeometry geometry;
        // Any runtime failure from the parser becomes an ambiguous inspection carrying its
        // message, or a generic one when the message is null or blank.
        try {
            geometry = NcFileSupport.parse(content);
        } catch (RuntimeException ex) {
            String message = ex.getMessage();
            return failedInspection(message != null && !message.isBlank()
                            ? message : "The NC program could not be parsed.", unsupported);
        }
        return inspectGeometry(geometry, unsupported);
    }

    /**
     * Accepts a null geometry or a null command list and reports an ambiguous result for them
     * instead of failing.
     */
    static Inspection inspectGeometry(NcGeometry geometry,
            List<String> unsupportedCommands) {
        List<String> ambiguity = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<String> unsupported = unsupportedCommands == null
                ? List.of() : List.copyOf(unsupportedCommands);

        // Unsupported commands alone make the result ambiguous, but the geometry is still
        // classified so that a candidate shape is reported.
        if (!unsupported.isEmpty()) {
            ambiguity.add("Unsupported geometry-affecting commands or expressions were found: "
                    + String.join(", ", unsupported) + ".");
        }

        List<Profile> profiles = new ArrayList<>();
        int contourCount = geometry == null ? 0 : geometry.contours().size();
        if (geometry != null) {
            // Messages number contours from 1, while the list index starts at 0.
            for (int index = 0; index < geometry.contours().size(); index++) {
                NcGeometry.Contour contour = geometry.contours().get(index);
                ProfileExtraction extraction = extractProfile(contour);
                if (extraction.profile() != null) {
                    profiles.add(extraction.profile());
                    if (extraction.usedClosedCycle()) {
                        warnings.add("Cut contour " + (index + 1)
                                + " contains open lead-in or lead-out moves; "
                                + "classification uses only its largest closed cycle.");
                    }
                } else {
                    ambiguity.add("Cut contour " + (index + 1)
                            + " has no closed profile and cannot be assigned "
                            + "safely to the outline.");
                }
            }
        }

        // The generic reason is added only when no earlier reason already explains the failure.
        if (profiles.isEmpty()) {
            if (ambiguity.isEmpty()) {
                ambiguity.add("No closed cut profile was found.");
            }
            return new Inspection(Shape.AMBIGUOUS, Shape.AMBIGUOUS, false,
                    geometry == null ? 0 : geometry.widthMm(),
                    geometry == null ? 0 : geometry.heightMm(),
                    0, 0, contourCount, 0, 0, 0, 0, 0, List.of(), List.of(),
                    ambiguity, warnings, unsupported);
        }

        // Sorted by descending area, so the largest profile becomes the outer one; List.sort is
        // stable, so equal areas keep contour order.
        profiles.sort((first, second) -> Double.compare(second.areaMm2(), first.areaMm2()));
        Profile outer = profiles.get(0);
        int holes = 0;
        int separateProfiles = 0;
        for (int index = 1; index < profiles.size(); index++) {
            Profile candidate = profiles.get(index);
            // A hole must be under 98% of the outer area and have every vertex inside or on the
            // outer profile; a 99 mm² profile inside a 100 mm² one is therefore counted as a
            // separate outline.
            if (candidate.areaMm2() < outer.areaMm2() * 0.98
                    && isFullyContained(candidate.points(), outer.points())) {
                holes++;
            } else {
                separateProfiles++;
            }
        }
        if (holes > 0) {
            warnings.add(holes + " interior closed profile"
                    + (holes == 1 ? " was" : "s were") + " treated as "
                    + (holes == 1 ? "a hole" : "holes")
                    + " and excluded from the outer-shape classification.");
        }
        if (separateProfiles > 0) {
            // The count adds one for the outer profile itself.
            ambiguity.add("The program contains " + (separateProfiles + 1)
                    + " separate outer-profile candidates.");
        }

        // Shape decisions use the simplified corners, while area and bounds use the unsimplified
        // profile points.
        List<NcGeometry.Point> vertices = simplifyStraightRuns(outer.points());
        Shape candidateShape = classify(vertices);
        int parallelPairs = vertices.size() == 4 ? parallelSidePairs(vertices) : 0;
        // The 12-vertex cut matches the limit where classify switches from POLYGON to
        // CURVED_OR_COMPLEX.
        List<Double> sideLengths = vertices.size() <= 12 ? sideLengths(vertices) : List.of();
        List<NcGeometry.Point> corners = vertices.size() <= 12 ? vertices : List.of();
        Bounds outerBounds = bounds(outer.points());

        Shape finalShape = ambiguity.isEmpty() ? candidateShape : Shape.AMBIGUOUS;
        // geometry is non-null here, because a profile can only come from a parsed contour.
        return new Inspection(finalShape, candidateShape, finalShape == Shape.TRAPEZIUM,
                geometry.widthMm(), geometry.heightMm(), outerBounds.widthMm(),
                outerBounds.heightMm(), contourCount, profiles.size(), holes,
                vertices.size(), parallelPairs, outer.areaMm2(), sideLengths, corners,
                ambiguity, warnings, unsupported);
    }

    /**
     * All measurements are zero; the given reason comes first, followed by the unsupported-command
     * summary when there is one.
     */
    private static Inspection failedInspection(String reason,
            List<String> unsupported) {
        List<String> reasons = new ArrayList<>();
        reasons.add(reason);
        if (!unsupported.isEmpty()) {
            reasons.add("Unsupported geometry-affecting commands or expressions were found: "
                    + String.join(", ", unsupported) + ".");
        }
        return new Inspection(Shape.AMBIGUOUS, Shape.AMBIGUOUS, false, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, List.of(), List.of(), reasons, List.of(),
                unsupported);
    }

    public static Inspection unsupportedInspection(String reason) {
        return failedInspection(reason, List.of());
    }

    /**
     * A LinkedHashSet keeps first-seen order and drops repeats; for "G41 X1 (G43) G41.0" the
     * comment is removed, and both codes normalize to "41", so only "G41" is reported.
     */
    static List<String> unsupportedGeometryCommands(String content) {
        if (content == null || content.isBlank()) {
            return List.of();
        }
        String program = uncommented(content);
        Set<String> unsupported = new LinkedHashSet<>();

        Matcher gCodes = G_CODE.matcher(program);
        while (gCodes.find()) {
            String value = normalizeCode(gCodes.group(1));
            if (!SUPPORTED_OR_SHAPE_NEUTRAL_G_CODES.contains(value)) {
                unsupported.add("G" + value);
            }
        }

        Matcher mCodes = GEOMETRY_AFFECTING_M_CODE.matcher(program);
        while (mCodes.find()) {
            // Integer.parseInt drops leading zeros, so "M098" is reported as "M98".
            unsupported.add("M" + Integer.parseInt(mCodes.group(1)));
        }

        // Any '#', '[' or ']' left after removing comments counts as parameter syntax.
        if (program.indexOf('#') >= 0 || program.indexOf('[') >= 0
                || program.indexOf(']') >= 0) {
            unsupported.add("parameter expression");
        }
        if (SUBPROGRAM_CALL.matcher(program).find()) {
            unsupported.add("subprogram control");
        }
        return List.copyOf(unsupported);
    }

    /**
     * Parenthesised comments are replaced first, so a ';' inside them cannot cut the line. Each is
     * replaced by a space so that neighbouring words stay apart: "G1(x)X5" becomes "G1 X5". Text
     * after the first remaining ';' is then dropped.
     */
    private static String uncommented(String content) {
        StringBuilder result = new StringBuilder();
        for (String line : content.lines().toList()) {
            String cleaned = PAREN_COMMENT.matcher(line).replaceAll(" ");
            int semicolon = cleaned.indexOf(';');
            result.append(semicolon >= 0 ? cleaned.substring(0, semicolon) : cleaned)
                    .append('\n');
        }
        return result.toString();
    }

    /**
     * Gives equal codes one spelling: "01" becomes "1", "91.10" becomes "91.1" and "4.0" becomes
     * "4".
     */
    private static String normalizeCode(String value) {
        try {
            return new BigDecimal(value).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ex) {
            return value;
        }
    }

    /**
     * A null contour is treated as empty, so contour.closed() is reached only for a real contour
     * with at least three distinct points. A closed or self-closing contour is used whole; an open
     * one yields its largest internal loop. Any result with zero area, such as a collinear path,
     * gives no profile.
     */
    private static ProfileExtraction extractProfile(NcGeometry.Contour contour) {
        List<NcGeometry.Point> points = cleanedPoints(contour == null
                ? List.of() : contour.points());
        if (points.size() < 3) {
            return new ProfileExtraction(null, false);
        }
        if (contour.closed() || close(points.get(0), points.get(points.size() - 1))) {
            List<NcGeometry.Point> closed = withoutClosingDuplicate(points);
            double area = absoluteArea(closed);
            return area > EPSILON ? new ProfileExtraction(new Profile(closed, area), false)
                    : new ProfileExtraction(null, false);
        }

        int[] cycle = largestClosedCycle(points);
        if (cycle == null) {
            return new ProfileExtraction(null, false);
        }
        // The sub-list includes the end point, which lies within tolerance of the start and is
        // then removed.
        List<NcGeometry.Point> closed = withoutClosingDuplicate(
                new ArrayList<>(points.subList(cycle[0], cycle[1] + 1)));
        double area = absoluteArea(closed);
        return area > EPSILON ? new ProfileExtraction(new Profile(closed, area), true)
                : new ProfileExtraction(null, false);
    }

    /**
     * crossPrefix[i] sums the shoelace terms of the edges up to point i, so the signed double area
     * of a loop from earliest to end is prefix[end] - prefix[earliest] plus the closing term. For
     * (0,0),(10,0),(10,10),(0,10),(0,0.05) the loop 0..4 gives 200 + 0, which is an area of 100.
     * Grid cells are one tolerance wide, so any point within tolerance lies in the 3×3 block of
     * cells around it. Requiring end - candidate >= 3 excludes trivial loops, and taking the
     * earliest match gives the longest loop closing at this point. Ties keep the first loop found.
     */
    private static int[] largestClosedCycle(List<NcGeometry.Point> points) {
        double[] crossPrefix = new double[points.size()];
        for (int index = 1; index < points.size(); index++) {
            crossPrefix[index] = crossPrefix[index - 1]
                    + cross(points.get(index - 1), points.get(index));
        }
        Map<Cell, List<Integer>> earlierByCell = new HashMap<>();
        double largestArea = 0;
        int[] largest = null;
        for (int end = 0; end < points.size(); end++) {
            NcGeometry.Point point = points.get(end);
            Cell cell = Cell.forPoint(point);
            int earliest = -1;
            for (long x = cell.x() - 1; x <= cell.x() + 1; x++) {
                for (long y = cell.y() - 1; y <= cell.y() + 1; y++) {
                    for (int candidate : earlierByCell.getOrDefault(new Cell(x, y), List.of())) {
                        if (end - candidate >= 3 && close(points.get(candidate), point)
                                && (earliest < 0 || candidate < earliest)) {
                            earliest = candidate;
                        }
                    }
                }
            }
            if (earliest >= 0) {
                double area = Math.abs((crossPrefix[end] - crossPrefix[earliest]
                        + cross(point, points.get(earliest))) / 2.0);
                if (area > largestArea) {
                    largestArea = area;
                    largest = new int[]{earliest, end};
                }
            }
            // Keep at most four earlier indexes per grid cell to bound memory.
            List<Integer> indexes = earlierByCell.computeIfAbsent(cell, ignored -> new ArrayList<>());
            // Once a cell holds four indexes, later points in it can still close a loop but cannot
            // start one.
            if (indexes.size() < 4) {
                indexes.add(end);
            }
        }
        return largest;
    }

    /**
     * Each point is compared with the last kept point, not the last input point; along x, 0, 0.06,
     * 0.12 keeps 0 and 0.12. Null points are skipped.
     */
    private static List<NcGeometry.Point> cleanedPoints(List<NcGeometry.Point> points) {
        List<NcGeometry.Point> cleaned = new ArrayList<>();
        for (NcGeometry.Point point : points) {
            if (point != null && (cleaned.isEmpty()
                    || !close(cleaned.get(cleaned.size() - 1), point))) {
                cleaned.add(point);
            }
        }
        return cleaned;
    }

    /**
     * Removes at most one trailing point, and only when it lies within tolerance of the first.
     */
    private static List<NcGeometry.Point> withoutClosingDuplicate(
            List<NcGeometry.Point> points) {
        List<NcGeometry.Point> result = new ArrayList<>(points);
        if (result.size() > 1
                && close(result.get(0), result.get(result.size() - 1))) {
            result.remove(result.size() - 1);
        }
        return List.copyOf(result);
    }

    /**
     * After each removal the scan restarts, because the indexes shift and the neighbours of the
     * removed point change. A rectangle with an extra midpoint on one side ends with four
     * vertices. Simplification never goes below three vertices.
     */
    private static List<NcGeometry.Point> simplifyStraightRuns(List<NcGeometry.Point> points) {
        List<NcGeometry.Point> vertices = new ArrayList<>(points);
        boolean changed = true;
        while (changed && vertices.size() > 3) {
            changed = false;
            for (int index = 0; index < vertices.size(); index++) {
                NcGeometry.Point previous = vertices.get((index - 1 + vertices.size())
                        % vertices.size());
                NcGeometry.Point current = vertices.get(index);
                NcGeometry.Point next = vertices.get((index + 1) % vertices.size());
                if (continuesStraight(previous, current, next)) {
                    vertices.remove(index);
                    changed = true;
                    break;
                }
            }
        }
        return List.copyOf(vertices);
    }

    /**
     * The positive dot product rejects a reversal: a 180° turn has zero sine but is not a straight
     * run. The negated comparisons also reject NaN lengths.
     */
    private static boolean continuesStraight(NcGeometry.Point previous,
            NcGeometry.Point current, NcGeometry.Point next) {
        double ax = current.x() - previous.x();
        double ay = current.y() - previous.y();
        double bx = next.x() - current.x();
        double by = next.y() - current.y();
        double aLength = Math.hypot(ax, ay);
        double bLength = Math.hypot(bx, by);
        if (!(aLength > EPSILON) || !(bLength > EPSILON) || !(ax * bx + ay * by > 0)) {
            return false;
        }
        return Math.abs(ax * by - ay * bx) / (aLength * bLength) <= STRAIGHT_SINE;
    }

    /**
     * Four convex corners with two parallel pairs give RECTANGLE or PARALLELOGRAM, and one pair
     * gives TRAPEZIUM. A non-convex quadrilateral is never tested for parallel sides.
     */
    private static Shape classify(List<NcGeometry.Point> vertices) {
        if (vertices.size() == 3) {
            return Shape.TRIANGLE;
        }
        if (vertices.size() == 4) {
            if (!isConvex(vertices)) {
                return Shape.QUADRILATERAL;
            }
            // Only the corner at vertex 1 is tested, since with two parallel pairs one right angle
            // implies all four.
            int parallelPairs = parallelSidePairs(vertices);
            if (parallelPairs == 2) {
                return hasRightAngle(vertices) ? Shape.RECTANGLE : Shape.PARALLELOGRAM;
            }
            return parallelPairs == 1 ? Shape.TRAPEZIUM : Shape.QUADRILATERAL;
        }
        return vertices.size() <= 12 ? Shape.POLYGON : Shape.CURVED_OR_COMPLEX;
    }

    /**
     * Compares opposite sides: 0–1 with 2–3, and 1–2 with 3–0.
     */
    private static int parallelSidePairs(List<NcGeometry.Point> vertices) {
        return (parallel(vertices.get(0), vertices.get(1),
                vertices.get(2), vertices.get(3)) ? 1 : 0)
                + (parallel(vertices.get(1), vertices.get(2),
                vertices.get(3), vertices.get(0)) ? 1 : 0);
    }

    /**
     * The sine test ignores direction, so the opposite, reversed sides of a rectangle count as
     * parallel; a zero-length side never does.
     */
    private static boolean parallel(NcGeometry.Point firstStart, NcGeometry.Point firstEnd,
            NcGeometry.Point secondStart, NcGeometry.Point secondEnd) {
        double ax = firstEnd.x() - firstStart.x();
        double ay = firstEnd.y() - firstStart.y();
        double bx = secondEnd.x() - secondStart.x();
        double by = secondEnd.y() - secondStart.y();
        double denominator = Math.hypot(ax, ay) * Math.hypot(bx, by);
        return denominator > EPSILON && Math.abs(ax * by - ay * bx) / denominator <= PARALLEL_SINE;
    }

    /**
     * |dot|/(|a||b|) is the cosine of the angle between the sides, and keeping it under sin(1°)
     * means the corner is within 1° of 90°.
     */
    private static boolean hasRightAngle(List<NcGeometry.Point> vertices) {
        double ax = vertices.get(1).x() - vertices.get(0).x();
        double ay = vertices.get(1).y() - vertices.get(0).y();
        double bx = vertices.get(2).x() - vertices.get(1).x();
        double by = vertices.get(2).y() - vertices.get(1).y();
        double denominator = Math.hypot(ax, ay) * Math.hypot(bx, by);
        return denominator > EPSILON && Math.abs(ax * bx + ay * by) / denominator <= PARALLEL_SINE;
    }

    /**
     * Every turn must share one sign, which works for either winding; a near-zero turn counts as
     * not convex.
     */
    private static boolean isConvex(List<NcGeometry.Point> vertices) {
        double sign = 0;
        for (int index = 0; index < vertices.size(); index++) {
            NcGeometry.Point a = vertices.get(index);
            NcGeometry.Point b = vertices.get((index + 1) % vertices.size());
            NcGeometry.Point c = vertices.get((index + 2) % vertices.size());
            double turn = (b.x() - a.x()) * (c.y() - b.y())
                    - (b.y() - a.y()) * (c.x() - b.x());
            if (Math.abs(turn) <= EPSILON) {
                return false;
            }
            if (sign == 0) {
                sign = Math.signum(turn);
            } else if (Math.signum(turn) != sign) {
                return false;
            }
        }
        return true;
    }

    /**
     * Side i runs from vertex i to vertex i+1, and the last side wraps back to vertex 0.
     */
    private static List<Double> sideLengths(List<NcGeometry.Point> vertices) {
        List<Double> lengths = new ArrayList<>();
        for (int index = 0; index < vertices.size(); index++) {
            NcGeometry.Point start = vertices.get(index);
            NcGeometry.Point end = vertices.get((index + 1) % vertices.size());
            lengths.add(Math.hypot(end.x() - start.x(), end.y() - start.y()));
        }
        return List.copyOf(lengths);
    }

    /**
     * An empty list gives zero sizes.
     */
    private static Bounds bounds(List<NcGeometry.Point> points) {
        double minX = points.stream().mapToDouble(NcGeometry.Point::x).min().orElse(0);
        double maxX = points.stream().mapToDouble(NcGeometry.Point::x).max().orElse(0);
        double minY = points.stream().mapToDouble(NcGeometry.Point::y).min().orElse(0);
        double maxY = points.stream().mapToDouble(NcGeometry.Point::y).max().orElse(0);
        return new Bounds(Math.max(0, maxX - minX), Math.max(0, maxY - minY));
    }

    /**
     * Only the candidate's vertices are tested, not points along its edges.
     */
    private static boolean isFullyContained(List<NcGeometry.Point> candidate,
            List<NcGeometry.Point> outer) {
        for (NcGeometry.Point point : candidate) {
            if (!insideOrOnBoundary(point, outer)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An even-odd ray cast towards +x, with points within tolerance of any edge accepted first.
     * The division runs only when the edge straddles the point's y, so horizontal edges never
     * divide by zero.
     */
    private static boolean insideOrOnBoundary(NcGeometry.Point point,
            List<NcGeometry.Point> polygon) {
        boolean inside = false;
        for (int index = 0, previous = polygon.size() - 1; index < polygon.size(); previous = index++) {
            NcGeometry.Point a = polygon.get(previous);
            NcGeometry.Point b = polygon.get(index);
            if (distanceToSegment(point, a, b) <= CLOSURE_TOLERANCE_MM) {
                return true;
            }
            boolean crosses = (a.y() > point.y()) != (b.y() > point.y())
                    && point.x() < (b.x() - a.x()) * (point.y() - a.y())
                    / (b.y() - a.y()) + a.x();
            if (crosses) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Projects onto the segment and clamps the ratio to [0,1]. For segment (0,0)–(10,0), point
     * (5,3) gives ratio 0.5 and distance 3; point (12,0) gives ratio 1.2, clamped to 1, and
     * distance 2. A degenerate segment measures to its start.
     */
    private static double distanceToSegment(NcGeometry.Point point,
            NcGeometry.Point start, NcGeometry.Point end) {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double lengthSquared = dx * dx + dy * dy;
        if (lengthSquared <= EPSILON) {
            return Math.hypot(point.x() - start.x(), point.y() - start.y());
        }
        double ratio = ((point.x() - start.x()) * dx + (point.y() - start.y()) * dy)
                / lengthSquared;
        ratio = Math.max(0, Math.min(1, ratio));
        return Math.hypot(point.x() - (start.x() + ratio * dx),
                point.y() - (start.y() + ratio * dy));
    }

    /**
     * Unsigned shoelace area, so it is the same for either winding.
     */
    private static double absoluteArea(List<NcGeometry.Point> points) {
        double sum = 0;
        for (int index = 0; index < points.size(); index++) {
            sum += cross(points.get(index), points.get((index + 1) % points.size()));
        }
        return Math.abs(sum / 2.0);
    }

    /**
     * The z-component of the cross product of the two position vectors; it is the shoelace term
     * for the edge from first to second.
     */
    private static double cross(NcGeometry.Point first, NcGeometry.Point second) {
        return first.x() * second.y() - second.x() * first.y();
    }

    /**
     * Inclusive, so points exactly one tolerance apart count as close.
     */
    private static boolean close(NcGeometry.Point first, NcGeometry.Point second) {
        return Math.hypot(first.x() - second.x(), first.y() - second.y())
                <= CLOSURE_TOLERANCE_MM;
    }

    /**
     * Math.floor keeps negative coordinates in the right cell: x = -0.05 falls in cell -1, not
     * cell 0.
     */
    private record Cell(long x, long y) {
        static Cell forPoint(NcGeometry.Point point) {
            return new Cell(
                    (long) Math.floor(point.x() / CLOSURE_TOLERANCE_MM),
                    (long) Math.floor(point.y() / CLOSURE_TOLERANCE_MM));
        }
    }
}
