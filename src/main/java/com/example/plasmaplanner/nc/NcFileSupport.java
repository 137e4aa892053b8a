/*
 * Reads an NC program, turns its XY toolpath into polygon contours for preview and sizing, and
 * separately scans the raw text for a declared material thickness. read rejects oversized files
 * and then runs both parse and the thickness detection on the same content. parse removes
 * comments, stops after the first M2 or M30, and checks whether any M3 appears. It then feeds each
 * line to a ParserState that tracks modal motion, units, absolute or incremental mode, torch state
 * and position. finish() collects the contours and shifts them to the origin. Thickness detection
 * tries three text patterns in fixed priority and converts each value to millimetres, using either
 * the unit word given with it or the program's G20/G21 setting.
 */
package com.example.plasmaplanner.nc;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numeric parser for plasma NC files.
 *
 * <p>Geometry is built only from the two-dimensional XY motion. G0 rapids close the current contour;
 * G1/G2/G3 cutting moves are flattened into polygons; M5 turns the torch off and closes the contour;
 * M2/M30 stop motion parsing.</p>
 */
public final class NcFileSupport {
    /** Largest NC file accepted by {@link #read(Path)} (2 MB). */
    public static final long MAX_FILE_BYTES = 2L * 1024L * 1024L;

    /**
     * Limits the total number of points across all contours; appendPoint throws once this many
     * have been stored, which aborts the whole parse.
     */
    private static final int MAX_POINTS = 100_000;
    /**
     * Shared tolerance for duplicate points, degenerate radii and chords, non-integer G codes and
     * the rounding in roundedWidth and roundedHeight.
     */
    private static final double EPSILON = 1.0e-6;
    /**
     * First and last points closer than this, in millimetres, mark a contour as closed.
     */
    private static final double CLOSED_CONTOUR_TOLERANCE_MM = 0.1d;
    /**
     * A word is one letter, optional spaces or tabs, then a signed decimal such as "X10", "G 1",
     * "Y-.5" or "X1."; exponents are not matched.
     */
    private static final Pattern WORD = Pattern.compile("([A-Za-z])[ \\t]*([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))");
    /**
     * Matches one parenthesised comment with no nesting.
     */
    private static final Pattern PAREN_COMMENT = Pattern.compile("\\([^)]*\\)");

    // Thickness unit that must be present after the value.
    private static final String EXPLICIT_THICKNESS_UNIT =
            "(\"|MM|MILLIMET(?:ER|RE)S?|IN(?:CH(?:ES)?)?)";

    // Optional thickness unit; QtPlasmaC material thickness is written as MT=<thickness> [unit].
    private static final String THICKNESS_UNIT = "(\"|MM|MILLIMET(?:ER|RE)S?|IN(?:CH(?:ES)?)?)?";
    /**
     * MT must begin the text or follow whitespace, a comma, "(" or ";", so a longer word ending in
     * MT is not read as a thickness; only a point is accepted as the decimal mark here.
     */
    private static final Pattern QTPLASMAC_THICKNESS = Pattern.compile(
            "(?i)(?:^|[\\s,(;])MT\\s*=\\s*(\\d+(?:\\.\\d+)?)\\s*" + THICKNESS_UNIT);

    // Labelled thickness values, for example "Thickness: 3.0mm" or "THK=0.125 in".
    private static final Pattern LABELED_THICKNESS = Pattern.compile(
            "(?i)(?:(?:MATERIAL|PLATE|STOCK)[\\s_-]*)?(?:THICKNESS|THK)\\b\\s*" +
            "(?:=|:|,|IS)?\\s*(\\d+(?:[.,]\\d+)?)\\s*" + THICKNESS_UNIT);

    // A MATERIAL description that contains a thickness with an explicit unit.
    private static final Pattern MATERIAL_DESCRIPTION_THICKNESS = Pattern.compile(
            "(?i)\\bMATERIAL\\b\\s*(?:=|:)\\s*[^\\r\\n;)]{0,80}?" +
            "(\\d+(?:[.,]\\d+)?)\\s*" + EXPLICIT_THICKNESS_UNIT);

    // Upper bound for a detected thickness; larger values are ignored.
    private static final double MAX_REASONABLE_THICKNESS_MM = 500.0d;

    private NcFileSupport() {
    }

    /**
     * materialThickness is null when detection finds nothing usable.
     */
    public record ParsedNcFile(
            String fileName,
            String content,
            NcGeometry geometry,
            MaterialThickness materialThickness
    ) {
    }

    /**
     * A null path fails with IllegalArgumentException. The size is checked before reading, so a
     * file over the limit is never loaded. Errors from parse propagate to the caller, but a
     * missing thickness only leaves that field null.
     */
    public static ParsedNcFile read(Path path) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("Choose an NC file first.");
        }
        long size = Files.size(path);
        if (size > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("NC file is too large. The maximum supported size is 2 MB.");
        }
        String content = Files.readString(path, StandardCharsets.UTF_8);
        return new ParsedNcFile(
                path.getFileName().toString(),
                content,
                parse(content),
                detectMaterialThickness(content).orElse(null));
    }

    public static NcGeometry parse(String content) {
        if (content == null || content.isBlank()) {
            throw new IllegalArgumentException("The NC file is empty.");
        }

        // The line carrying M2 or M30 is still kept before the loop stops, and everything after it
        // is ignored for both torch detection and geometry.
        List<String> programLines = new ArrayList<>();
        for (String rawLine : content.lines().toList()) {
            String line = cleanLine(rawLine);
            programLines.add(line);
            Map<Character, List<Double>> words = words(line);
            // hasCode rounds each value, so M02 and M2.0 both end the program.
            if (hasCode(words, 'M', 2) || hasCode(words, 'M', 30)) {
                break;
            }
        }

        // If any M3 appears, only moves made while the torch is on become cut geometry; otherwise
        // every non-rapid move is treated as a cut.
        boolean hasTorchCommands = programLines.stream()
                .map(NcFileSupport::words)
                .anyMatch(words -> hasCode(words, 'M', 3));
        ParserState state = new ParserState(hasTorchCommands);
        for (String line : programLines) {
            state.accept(line);
        }
        return state.finish();
    }

    /** Detects the material thickness declared in the NC program text, in millimetres. */
    public static Optional<MaterialThickness> detectMaterialThickness(String content) {
        if (content == null || content.isBlank()) {
            return Optional.empty();
        }
        // The unit scale comes from the whole text rather than from the program cut off at M2/M30.
        // It applies only to thickness values written without a unit.
        double programUnitScale = programUnitScale(content);

        Optional<MaterialThickness> qtPlasmaC = matchThickness(QTPLASMAC_THICKNESS, content, programUnitScale,
                "QtPlasmaC mt");
        if (qtPlasmaC.isPresent()) {
            return qtPlasmaC;
        }
        Optional<MaterialThickness> labeled = matchThickness(LABELED_THICKNESS, content, programUnitScale,
                "labelled thickness");
        if (labeled.isPresent()) {
            return labeled;
        }
        return matchThickness(MATERIAL_DESCRIPTION_THICKNESS, content, programUnitScale, "material description");
    }

    private static Optional<MaterialThickness> matchThickness(
            Pattern pattern, String content, double programUnitScale, String source) {
        Matcher matcher = pattern.matcher(content);
        // The first match that parses and falls within range is returned; later matches are tried
        // only when earlier ones fail. For example, "THK=0" is skipped.
        while (matcher.find()) {
            try {
                // Converts a comma decimal mark, so "3,5mm" in the labelled or material patterns
                // reads as 3.5.
                double value = Double.parseDouble(matcher.group(1).replace(',', '.'));
                // group(2) is null when the optional unit is absent, which falls back to the
                // program scale; "MT=0.125" in a G20 program gives 0.125 × 25.4 = 3.175 mm.
                double scale = thicknessUnitScale(matcher.group(2), programUnitScale);
                double millimeters = value * scale;
                if (Double.isFinite(millimeters) && millimeters > 0.0d
                        && millimeters <= MAX_REASONABLE_THICKNESS_MM) {
                    return Optional.of(new MaterialThickness(
                            millimeters, source, matcher.group().trim()));
                }
            } catch (NumberFormatException ignored) {
                // Malformed metadata must not prevent ordinary G-code parsing or job review.
            }
        }
        return Optional.empty();
    }

    private static double thicknessUnitScale(String unit, double programUnitScale) {
        if (unit == null || unit.isBlank()) {
            return programUnitScale;
        }
        String normalized = unit.trim().toUpperCase(Locale.ROOT);
        // The patterns are case-insensitive, so the unit is upper-cased first. A double quote or
        // anything starting with IN means inches, and every other unit (MM, MILLIMETER,
        // MILLIMETRES) means millimetres.
        return normalized.equals("\"") || normalized.startsWith("IN") ? 25.4d : 1.0d;
    }

    /**
     * The last G20 or G21 in the text wins. On a line that holds both, G21 is checked second and
     * wins, so "G20 G21" gives 1.0.
     */
    private static double programUnitScale(String content) {
        double scale = 1.0d;
        for (String line : content.lines().map(NcFileSupport::cleanLine).toList()) {
            Map<Character, List<Double>> words = words(line);
            if (hasCode(words, 'G', 20)) {
                scale = 25.4d;
            }
            if (hasCode(words, 'G', 21)) {
                scale = 1.0d;
            }
        }
        return scale;
    }

    public record MaterialThickness(double millimetres, String source, String evidence) {
        /**
         * Rounds half-up to three decimals and drops trailing zeros: 3.0 gives "3", 3.1755 gives
         * "3.176". toPlainString keeps 100 as "100" rather than an exponent form.
         */
        public String displayMillimetres() {
            return BigDecimal.valueOf(millimetres)
                    .setScale(3, RoundingMode.HALF_UP)
                    .stripTrailingZeros()
                    .toPlainString();
        }
    }

    /**
     * Removes only the last extension, so "a.b.nc" gives "a.b". A name whose only dot is its first
     * character, such as ".nc", is returned whole.
     */
    public static String partNameFromFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        String cleaned = fileName.trim();
        int extension = cleaned.lastIndexOf('.');
        return extension > 0 ? cleaned.substring(0, extension).trim() : cleaned;
    }

    public static int roundedWidth(NcGeometry geometry) {
        // EPSILON absorbs floating error before rounding up: 100.0000004 gives 100 and 100.2 gives
        // 101. The result is never below 1.
        return Math.max(1, (int) Math.ceil(geometry.widthMm() - EPSILON));
    }

    public static int roundedHeight(NcGeometry geometry) {
        return Math.max(1, (int) Math.ceil(geometry.heightMm() - EPSILON));
    }

    private static String cleanLine(String line) {
        // Each comment becomes a space so the words on either side stay apart. Text after the
        // first ';' is dropped, and the line is upper-cased for matching.
        String withoutParentheses = PAREN_COMMENT.matcher(line == null ? "" : line).replaceAll(" ");
        int semicolon = withoutParentheses.indexOf(';');
        return (semicolon >= 0 ? withoutParentheses.substring(0, semicolon) : withoutParentheses)
                .trim()
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Every occurrence of a letter is kept in line order, so "G0 G90 X1" gives G=[0, 90] and
     * X=[1].
     */
    private static Map<Character, List<Double>> words(String line) {
        Map<Character, List<Double>> values = new LinkedHashMap<>();
        Matcher matcher = WORD.matcher(line);
        while (matcher.find()) {
            char letter = Character.toUpperCase(matcher.group(1).charAt(0));
            values.computeIfAbsent(letter, ignored -> new ArrayList<>())
                    .add(Double.parseDouble(matcher.group(2)));
        }
        return values;
    }

    private static boolean hasWord(Map<Character, List<Double>> words, char letter) {
        return words.containsKey(letter) && !words.get(letter).isEmpty();
    }

    /**
     * When an axis word repeats on one line, the last value wins: "X1 X2" gives 2.
     */
    private static Double lastWord(Map<Character, List<Double>> words, char letter) {
        List<Double> values = words.get(letter);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    /**
     * Values are rounded to the nearest integer, so G20.4 matches code 20 here even though
     * updateModes ignores non-integer codes.
     */
    private static boolean hasCode(Map<Character, List<Double>> words, char letter, int code) {
        return words.getOrDefault(letter, List.of()).stream()
                .anyMatch(value -> (int) Math.round(value) == code);
    }

    private enum Motion {RAPID, LINEAR, CLOCKWISE_ARC, COUNTERCLOCKWISE_ARC}

    /**
     * Holds the modal state for one pass over the program, starting in rapid, absolute, millimetre
     * mode at (0, 0). activeContour is null whenever no cut is in progress.
     */
    private static final class ParserState {
        private final boolean usesTorchCommands;
        private final List<List<NcGeometry.Point>> contours = new ArrayList<>();
        private List<NcGeometry.Point> activeContour;
        private Motion motion = Motion.RAPID;
        private boolean absolute = true;
        private boolean torchOn;
        private double unitScale = 1.0d;
        private double x;
        private double y;
        private int pointCount;

        private ParserState(boolean usesTorchCommands) {
            this.usesTorchCommands = usesTorchCommands;
            // A program without M3 is treated as having the torch always on.
            this.torchOn = !usesTorchCommands;
        }

        private void accept(String line) {
            if (line.isBlank() || "%".equals(line)) {
                return;
            }
            Map<Character, List<Double>> words = words(line);
            // Modes are applied before the move, so "G1 X10" cuts as a linear move and a G20 on
            // the same line scales that line's own coordinates.
            updateModes(words);
            // M3 takes effect before the move on its line, so that move is cut. M5 is applied only
            // after the move, so a move on the same line as M5 is also cut.
            if (hasCode(words, 'M', 3)) {
                torchOn = true;
            }
            boolean torchOff = hasCode(words, 'M', 5);

            boolean hasX = hasWord(words, 'X');
            boolean hasY = hasWord(words, 'Y');
            // An arc line with only I, J or R still counts as a move. Its end stays at the current
            // point, which buildArc turns into a full circle.
            boolean hasArcWord = (motion == Motion.CLOCKWISE_ARC || motion == Motion.COUNTERCLOCKWISE_ARC)
                    && (hasWord(words, 'I') || hasWord(words, 'J') || hasWord(words, 'R'));
            if (hasX || hasY || hasArcWord) {
                double nextX = coordinate(words, 'X', x);
                double nextY = coordinate(words, 'Y', y);
                boolean movesDuringCut = motion != Motion.RAPID && (!usesTorchCommands || torchOn);
                if (!movesDuringCut) {
                    // A rapid move, or a move made with the torch off, ends the current contour,
                    // while the position below still advances so the next cut starts from there.
                    finishContour();
                } else if (motion == Motion.CLOCKWISE_ARC || motion == Motion.COUNTERCLOCKWISE_ARC) {
                    appendArc(words, nextX, nextY, motion == Motion.CLOCKWISE_ARC);
                } else {
                    // startContour seeds a new contour with the current position, so a straight
                    // cut has both of its endpoints.
                    startContour();
                    appendPoint(nextX, nextY);
                }
                x = nextX;
                y = nextY;
            }
            if (torchOff) {
                torchOn = false;
                finishContour();
            }
        }

        /**
         * Codes on one line are applied left to right, so the last motion code wins. A non-integer
         * code such as 91.1 is skipped because it differs from 91 by more than EPSILON, and
         * unlisted codes are ignored.
         */
        private void updateModes(Map<Character, List<Double>> words) {
            for (double rawCode : words.getOrDefault('G', List.of())) {
                int code = (int) Math.round(rawCode);
                if (Math.abs(rawCode - code) > EPSILON) {
                    continue;
                }
                switch (code) {
                    case 0 -> motion = Motion.RAPID;
                    case 1 -> motion = Motion.LINEAR;
                    case 2 -> motion = Motion.CLOCKWISE_ARC;
                    case 3 -> motion = Motion.COUNTERCLOCKWISE_ARC;
                case 20 -> unitScale = 25.4d;
                case 21 -> unitScale = 1.0d;
                case 90 -> absolute = true;
                case 91 -> absolute = false;
                default -> {
                }
                }
            }
        }

        /**
         * In incremental mode the scaled value is added to the current position; for example,
         * current 10 with X5 under G20 gives 10 + 127 = 137.
         */
        private double coordinate(Map<Character, List<Double>> words, char axis, double current) {
            Double value = lastWord(words, axis);
            if (value == null) {
                return current;
            }
            double scaled = value * unitScale;
            return absolute ? scaled : current + scaled;
        }

        private void appendArc(Map<Character, List<Double>> words, double targetX, double targetY, boolean clockwise) {
            Arc arc = arcFromOffsets(words, targetX, targetY, clockwise);
            if (arc == null) {
                arc = arcFromRadius(words, targetX, targetY, clockwise);
            }
            if (arc == null) {
                // An arc without a usable centre is kept as a straight move to its endpoint.
                startContour();
                appendPoint(targetX, targetY);
                return;
            }

            startContour();
            double arcLength = Math.abs(arc.sweepRadians()) * arc.radius();
            // Uses the larger of one segment per 5° of sweep and one per 2 mm of arc length,
            // clamped to the range 2–4096. A quarter circle of radius 10 gets max(18, 8) = 18
            // segments.
            int segments = Math.max((int) Math.ceil(Math.abs(arc.sweepRadians()) / Math.toRadians(5.0d)),
                    (int) Math.ceil(arcLength / 2.0d));
            segments = Math.max(2, Math.min(4096, segments));
            // The loop starts at 1 because the arc's start point is already the contour's last
            // point.
            for (int index = 1; index <= segments; index++) {
                double angle = arc.startRadians() + arc.sweepRadians() * index / segments;
                appendPoint(arc.centerX() + arc.radius() * Math.cos(angle),
                        arc.centerY() + arc.radius() * Math.sin(angle));
            }
            // Snaps the final computed point to the exact programmed end so that trigonometric
            // rounding does not carry into the next move.
            replaceLastPoint(targetX, targetY);
        }

        private Arc arcFromOffsets(
                Map<Character, List<Double>> words,
                double targetX,
                double targetY,
                boolean clockwise) {
            Double i = lastWord(words, 'I');
            Double j = lastWord(words, 'J');
            if (i == null && j == null) {
                return null;
            }

            double centerX = x + (i == null ? 0.0d : i * unitScale);
            double centerY = y + (j == null ? 0.0d : j * unitScale);
            return buildArc(centerX, centerY, targetX, targetY, clockwise);
        }

        private Arc arcFromRadius(
                Map<Character, List<Double>> words,
                double targetX,
                double targetY,
                boolean clockwise) {
            Double rawRadius = lastWord(words, 'R');
            if (rawRadius == null) {
                return null;
            }
            double signedRadius = rawRadius * unitScale;
            double radius = Math.abs(signedRadius);
            double deltaX = targetX - x;
            double deltaY = targetY - y;
            double chord = Math.hypot(deltaX, deltaY);
            // Rejects coincident endpoints and radii shorter than half the chord (within EPSILON),
            // since no circle through both points exists.
            if (chord <= EPSILON || radius + EPSILON < chord / 2.0d) {
                return null;
            }

            double midpointX = (x + targetX) / 2.0d;
            double midpointY = (y + targetY) / 2.0d;
            double halfChord = chord / 2.0d;
            // Clamping at zero absorbs a tiny negative value when the radius is within EPSILON
            // below half the chord; the offset is then zero and both centres sit on the chord
            // midpoint.
            double centerOffset = Math.sqrt(Math.max(0.0d, radius * radius - halfChord * halfChord));
            // The unit perpendicular is the chord direction rotated 90° counterclockwise; the two
            // candidate centres lie on either side of the chord.
            double unitPerpendicularX = -deltaY / chord;
            double unitPerpendicularY = deltaX / chord;
            Arc first = buildArc(
                    midpointX + unitPerpendicularX * centerOffset,
                    midpointY + unitPerpendicularY * centerOffset,
                    targetX,
                    targetY,
                    clockwise);
            Arc second = buildArc(
                    midpointX - unitPerpendicularX * centerOffset,
                    midpointY - unitPerpendicularY * centerOffset,
                    targetX,
                    targetY,
                    clockwise);

            // Positive R is the minor arc; negative R is the major arc.
            boolean wantsMajorArc = signedRadius < 0.0d;
            if (first == null) {
                return second;
            }
            if (second == null) {
                return first;
            }
            // From (0,0) to (10,0) with G2 R10, the first centre is (5, 8.66) with a sweep of
            // -300°, which is major, and the second is (5, -8.66) with -60°. Positive R therefore
            // picks the second one.
            boolean firstIsMajor = Math.abs(first.sweepRadians()) > Math.PI + EPSILON;
            return firstIsMajor == wantsMajorArc ? first : second;
        }

        private Arc buildArc(double centerX, double centerY, double targetX, double targetY, boolean clockwise) {
            // The radius is measured from the current position, so with I/J offsets the end point
            // is not checked to lie on the same circle.
            double radius = Math.hypot(x - centerX, y - centerY);
            if (radius <= EPSILON) {
                return null;
            }
            double startAngle = Math.atan2(y - centerY, x - centerX);
            double endAngle = Math.atan2(targetY - centerY, targetX - centerX);
            double sweep = directedSweep(startAngle, endAngle, clockwise);
            // When start and end coincide, the arc becomes a full turn in the chosen direction
            // instead of a zero sweep.
            if (Math.hypot(targetX - x, targetY - y) <= EPSILON) {
                sweep = clockwise ? -Math.PI * 2.0d : Math.PI * 2.0d;
            }
            return new Arc(centerX, centerY, radius, startAngle, sweep);
        }

        private void startContour() {
            // A contour that is already active is extended instead, so consecutive cutting moves
            // join into one polyline.
            if (activeContour != null) {
                return;
            }
            activeContour = new ArrayList<>();
            appendPoint(x, y);
        }

        private void appendPoint(double pointX, double pointY) {
            // The limit counts every stored point, including points of contours later discarded,
            // and is checked before the duplicate test.
            if (pointCount >= MAX_POINTS) {
                throw new IllegalArgumentException("NC file contains too many toolpath points to preview safely.");
            }
            if (!activeContour.isEmpty()) {
                NcGeometry.Point last = activeContour.get(activeContour.size() - 1);
                // A point within EPSILON of the previous one is dropped and not counted.
                if (Math.hypot(last.x() - pointX, last.y() - pointY) <= EPSILON) {
                    return;
                }
            }
            activeContour.add(new NcGeometry.Point(pointX, pointY));
            pointCount++;
        }

        private void replaceLastPoint(double pointX, double pointY) {
            if (activeContour == null || activeContour.isEmpty()) {
                return;
            }
            activeContour.set(activeContour.size() - 1, new NcGeometry.Point(pointX, pointY));
        }

        private void finishContour() {
            // A contour with fewer than two points, such as a cut that never moved, is discarded.
            if (activeContour != null && activeContour.size() >= 2) {
                contours.add(activeContour);
            }
            activeContour = null;
        }

        private NcGeometry finish() {
            finishContour();
            if (contours.isEmpty()) {
                throw new IllegalArgumentException("No supported G0/G1/G2/G3 XY toolpath was found in the NC file.");
            }

            double minX = contours.stream().flatMap(List::stream).mapToDouble(NcGeometry.Point::x).min().orElse(0.0d);
            double minY = contours.stream().flatMap(List::stream).mapToDouble(NcGeometry.Point::y).min().orElse(0.0d);
            double maxX = contours.stream().flatMap(List::stream).mapToDouble(NcGeometry.Point::x).max().orElse(0.0d);
            double maxY = contours.stream().flatMap(List::stream).mapToDouble(NcGeometry.Point::y).max().orElse(0.0d);
            double width = maxX - minX;
            double height = maxY - minY;
            // A toolpath with no extent in one axis, such as a single straight line along X, is
            // rejected.
            if (width <= EPSILON || height <= EPSILON) {
                throw new IllegalArgumentException("The NC toolpath does not have a usable two-dimensional outline.");
            }

            // Every point is shifted so the bounding box starts at (0, 0); the original minimum is
            // kept in the result for mapping back.
            List<NcGeometry.Contour> normalized = contours.stream()
                    .map(contour -> contour.stream()
                            .map(point -> new NcGeometry.Point(point.x() - minX, point.y() - minY))
                            .toList())
                    .map(contour -> {
                        NcGeometry.Point first = contour.get(0);
                        NcGeometry.Point last = contour.get(contour.size() - 1);
                        boolean closed = Math.hypot(first.x() - last.x(), first.y() - last.y())
                                <= CLOSED_CONTOUR_TOLERANCE_MM;
                        return new NcGeometry.Contour(contour, closed);
                    })
                    .toList();
            return new NcGeometry(normalized, width, height, minX, minY);
        }

    }

    private record Arc(
            double centerX,
            double centerY,
            double radius,
            double startRadians,
            double sweepRadians
    ) {
    }

    /**
     * Inputs come from atan2 and lie in (-π, π]. A clockwise result lies in [-2π, 0) and a
     * counterclockwise one in (0, 2π], so equal angles give a full turn.
     */
    private static double directedSweep(double start, double end, boolean clockwise) {
        double sweep = end - start;
        if (clockwise) {
            while (sweep >= 0.0d) {
                sweep -= Math.PI * 2.0d;
            }
        } else {
            while (sweep <= 0.0d) {
                sweep += Math.PI * 2.0d;
            }
        }
        return sweep;
    }
}
