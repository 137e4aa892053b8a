/*
 * Immutable records and one enum that describe delivery routes, their stops, pickups and per-line
 * delivery counts. The compact constructors turn null strings into trimmed or empty values, clamp
 * quantities and copy lists with List.copyOf. The shorter constructors fill in default values and
 * chain to the full ones. DeliveryRouteStatus defines the lifecycle READY to DISPATCHED to
 * DELIVERED or FAILED. DeliverySavedRoute.transitionTo enforces that lifecycle and returns new
 * copies rather than changing a route.
 */
package com.example.plasmaplanner.delivery.model;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Route-domain records for delivery planning.
 */
public final class DeliveryRouteModels {

    /**
     * The holder only groups the nested types and cannot be instantiated.
     */
    private DeliveryRouteModels() {
    }

    /**
     * Used both for named points and for the unnamed points of a route's drawn geometry.
     */
    public record DeliveryWaypoint(String label, double latitude, double longitude) {
    }

    public record DeliveryAddressCoordinate(String addressKey, String sourceAddress, double latitude, double longitude) {
    }

    /**
     * Carries the time and distance between two labelled points of a route.
     */
    public record DeliveryRouteLeg(String fromLabel, String toLabel, double durationSeconds, double distanceMeters) {
    }

    public record DeliveryRouteMetrics(List<DeliveryRouteLeg> legs,
                                       List<DeliveryWaypoint> geometry,
                                       double totalDurationSeconds,
                                       double totalDistanceMeters) {
        /**
         * A route with no legs and no geometry; both lists are immutable and both totals are zero.
         */
        public static DeliveryRouteMetrics empty() {
            return new DeliveryRouteMetrics(List.of(), List.of(), 0.0, 0.0);
        }
    }

    /**
     * Every field is already-formatted text, so the printing side does no unit conversion.
     */
    public record DeliveryRoutePrintData(String routeName,
                                         String vehicleRegistration,
                                         String driverName,
                                         String mainOfficeAddress,
                                         String totalTime,
                                         String totalDistance,
                                         String stopsText,
                                         String driverNotes) {
    }

    /** A product that must be picked up as an explicit step in a run. */
    public record PickupProduct(String name, int quantity, String price) {
        /**
         * Nulls become empty strings, and a quantity of 0 or -3 becomes 1, so a pickup always
         * names at least one item.
         */
        public PickupProduct {
            name = name == null ? "" : name.trim();
            quantity = Math.max(1, quantity);
            price = price == null ? "" : price.trim();
        }

        /**
         * Renders "2 x Bracket (12.50)", or "2 x Bracket" when the price is blank.
         */
        public String displayLabel() {
            String label = quantity + " x " + name;
            return price.isBlank() ? label : label + " (" + price + ")";
        }
    }

    /** Per-line delivered count out of the line total for a stop. */
    public record DeliveredItem(int line, String name, int delivered, int total) {
        /**
         * The total is clamped first, and delivered is then clamped against the new total. For
         * example, delivered 5 of total 3 becomes 3/3, and delivered 3 of total 0 becomes 1/1.
         */
        public DeliveredItem {
            name = name == null ? "" : name.trim();
            total = Math.max(1, total);
            delivered = Math.max(0, Math.min(delivered, total));
        }

        /**
         * Because delivered never exceeds total, this is false only when the line is fully
         * delivered.
         */
        public boolean partial() {
            return delivered < total;
        }

        /**
         * Shows the count before the name, separated by two spaces, for example "2 / 5  Bracket".
         */
        public String displayLabel() {
            return delivered + " / " + total + "  " + name;
        }
    }

    /**
     * A single stop in a route's order, holding the travel time and distance from the previous
     * stop. An optional pickup list and per-line delivery counts are attached.
     */
    public record DeliveryRouteStop(int stopOrder,
                                    String jobName,
                                    String jobRef,
                                    String jobAddress,
                                    double latitude,
                                    double longitude,
                                    double travelSecondsFromPrevious,
                                    double distanceMetersFromPrevious,
                                    String stopType,
                                    List<PickupProduct> pickupProducts,
                                    List<DeliveredItem> deliveredItems) {
        public static final String TYPE_DELIVERY = "DELIVERY";
        public static final String TYPE_PICKUP = "PICKUP";

        /**
         * A null or blank type defaults to DELIVERY, while any other text is kept as given.
         * List.copyOf makes both lists immutable and rejects null elements.
         */
        public DeliveryRouteStop {
            stopType = stopType == null || stopType.isBlank() ? TYPE_DELIVERY : stopType;
            pickupProducts = pickupProducts == null ? List.of() : List.copyOf(pickupProducts);
            deliveredItems = deliveredItems == null ? List.of() : List.copyOf(deliveredItems);
        }

        /**
         * Creates a stop with no delivered-item records.
         */
        public DeliveryRouteStop(int stopOrder,
                                 String jobName,
                                 String jobRef,
                                 String jobAddress,
                                 double latitude,
                                 double longitude,
                                 double travelSecondsFromPrevious,
                                 double distanceMetersFromPrevious,
                                 String stopType,
                                 List<PickupProduct> pickupProducts) {
            this(stopOrder, jobName, jobRef, jobAddress, latitude, longitude, travelSecondsFromPrevious,
                    distanceMetersFromPrevious, stopType, pickupProducts, List.of());
        }

        /**
         * Creates a plain delivery stop with no pickups or delivered items.
         */
        public DeliveryRouteStop(int stopOrder,
                                 String jobName,
                                 String jobRef,
                                 String jobAddress,
                                 double latitude,
                                 double longitude,
                                 double travelSecondsFromPrevious,
                                 double distanceMetersFromPrevious) {
            this(stopOrder, jobName, jobRef, jobAddress, latitude, longitude, travelSecondsFromPrevious,
                    distanceMetersFromPrevious, TYPE_DELIVERY, List.of(), List.of());
        }

        /**
         * Takes a numeric job reference and stores it as its decimal string.
         */
        public DeliveryRouteStop(int stopOrder,
                                 String jobName,
                                 int jobRef,
                                 String jobAddress,
                                 double latitude,
                                 double longitude,
                                 double travelSecondsFromPrevious,
                                 double distanceMetersFromPrevious) {
            this(stopOrder, jobName, String.valueOf(jobRef), jobAddress, latitude, longitude,
                    travelSecondsFromPrevious, distanceMetersFromPrevious, TYPE_DELIVERY, List.of(), List.of());
        }

        /**
         * The comparison ignores case, so a stored "pickup" also counts as a pickup stop.
         */
        public boolean isPickup() {
            return TYPE_PICKUP.equalsIgnoreCase(stopType);
        }

        /**
         * A stop with no delivered-item records is never partial.
         */
        public boolean isPartialDelivery() {
            return deliveredItems.stream().anyMatch(DeliveredItem::partial);
        }

        /**
         * Lists only the incomplete lines, for example "2/5 Bracket, 0/1 Panel". The result is
         * empty when every line is complete.
         */
        public String partialLabel() {
            return deliveredItems.stream().filter(DeliveredItem::partial)
                    .map(item -> item.delivered() + "/" + item.total() + " " + item.name())
                    .collect(Collectors.joining(", "));
        }
    }

    /**
     * The lifecycle of a saved route; each constant carries a display label.
     */
    public enum DeliveryRouteStatus {
        READY("Ready"),
        DISPATCHED("Dispatched"),
        DELIVERED("Delivered"),
        FAILED("Failed");

        private final String displayName;

        DeliveryRouteStatus(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }

        /**
         * Only three moves are allowed: READY to DISPATCHED, and DISPATCHED to DELIVERED or
         * FAILED. Staying on the same status, moving backwards and leaving a terminal status are
         * all refused.
         */
        public boolean canTransitionTo(DeliveryRouteStatus nextStatus) {
            if (nextStatus == null) return false;
            return (this == READY && nextStatus == DISPATCHED)
                    || (this == DISPATCHED && (nextStatus == DELIVERED || nextStatus == FAILED));
        }

        public boolean isTerminal() {
            return this == DELIVERED || this == FAILED;
        }

        /**
         * Reads a persisted name regardless of case and surrounding spaces, so " dispatched "
         * gives DISPATCHED. Null, blank or unknown text falls back to READY instead of throwing.
         */
        public static DeliveryRouteStatus fromStoredValue(String value) {
            if (value == null || value.isBlank()) return READY;
            try {
                return DeliveryRouteStatus.valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return READY;
            }
        }
    }

    /**
     * A planned delivery run with its vehicle, driver, stops and lifecycle status.
     */
    public record DeliverySavedRoute(String routeName,
                                     String travelMode,
                                     String originAddress,
                                     String destinationAddress,
                                     double totalDurationSeconds,
                                     double totalDistanceMeters,
                                     String providerVehicleId,
                                     String vehicleRegistration,
                                     String driverName,
                                     List<DeliveryRouteStop> stops,
                                     DeliveryRouteStatus status,
                                     String dispatchedAt,
                                     String completedAt,
                                     String outcomeNote,
                                     String scheduledDate) {
        /**
         * Null text fields become trimmed empty strings, a null status becomes READY, and the stop
         * list is copied. A non-empty scheduled date must parse as an ISO yyyy-MM-dd date, or
         * DateTimeParseException is thrown.
         */
        public DeliverySavedRoute {
            providerVehicleId = providerVehicleId == null ? "" : providerVehicleId.trim();
            vehicleRegistration = vehicleRegistration == null ? "" : vehicleRegistration.trim();
            driverName = driverName == null ? "" : driverName.trim();
            stops = stops == null ? List.of() : List.copyOf(stops);
            status = status == null ? DeliveryRouteStatus.READY : status;
            dispatchedAt = dispatchedAt == null ? "" : dispatchedAt.trim();
            completedAt = completedAt == null ? "" : completedAt.trim();
            outcomeNote = outcomeNote == null ? "" : outcomeNote.trim();
            scheduledDate = scheduledDate == null ? "" : scheduledDate.trim();
            if (!scheduledDate.isEmpty()) LocalDate.parse(scheduledDate);
        }

        /**
         * Creates a route with no scheduled date.
         */
        public DeliverySavedRoute(String routeName,
                                  String travelMode,
                                  String originAddress,
                                  String destinationAddress,
                                  double totalDurationSeconds,
                                  double totalDistanceMeters,
                                  String providerVehicleId,
                                  String vehicleRegistration,
                                  String driverName,
                                  List<DeliveryRouteStop> stops,
                                  DeliveryRouteStatus status,
                                  String dispatchedAt,
                                  String completedAt,
                                  String outcomeNote) {
            this(routeName, travelMode, originAddress, destinationAddress, totalDurationSeconds,
                    totalDistanceMeters, providerVehicleId, vehicleRegistration, driverName, stops,
                    status, dispatchedAt, completedAt, outcomeNote, "");
        }

        /**
         * Creates a READY route with no lifecycle timestamps, outcome note or schedule.
         */
        public DeliverySavedRoute(String routeName,
                                  String travelMode,
                                  String originAddress,
                                  String destinationAddress,
                                  double totalDurationSeconds,
                                  double totalDistanceMeters,
                                  String providerVehicleId,
                                  String vehicleRegistration,
                                  String driverName,
                                  List<DeliveryRouteStop> stops) {
            this(routeName, travelMode, originAddress, destinationAddress, totalDurationSeconds,
                    totalDistanceMeters, providerVehicleId, vehicleRegistration, driverName, stops,
                    DeliveryRouteStatus.READY, "", "", "");
        }

        /**
         * Creates a route with no vehicle, registration or driver.
         */
        public DeliverySavedRoute(String routeName,
                                  String travelMode,
                                  String originAddress,
                                  String destinationAddress,
                                  double totalDurationSeconds,
                                  double totalDistanceMeters,
                                  List<DeliveryRouteStop> stops) {
            this(routeName, travelMode, originAddress, destinationAddress, totalDurationSeconds,
                    totalDistanceMeters, "", "", "", stops);
        }

        /**
         * LocalDate.toString yields ISO form, so the copy always passes the date check; a null
         * date throws NullPointerException.
         */
        public DeliverySavedRoute scheduledOn(LocalDate date) {
            return new DeliverySavedRoute(routeName, travelMode, originAddress, destinationAddress,
                    totalDurationSeconds, totalDistanceMeters, providerVehicleId, vehicleRegistration,
                    driverName, stops, status, dispatchedAt, completedAt, outcomeNote,
                    Objects.requireNonNull(date).toString());
        }

        /** Returns a copy moved to the next status, rejecting transitions the current status does not allow. */
        public DeliverySavedRoute transitionTo(DeliveryRouteStatus nextStatus,
                                               String occurredAt,
                                               String note) {
            // The allowed-move check happens before the timestamp is validated, so a disallowed
            // move fails even when the timestamp is blank.
            if (!status.canTransitionTo(nextStatus)) {
                throw new IllegalStateException("Delivery route cannot move from "
                        + status.displayName() + " to "
                        + (nextStatus == null ? "an unspecified status" : nextStatus.displayName()) + ".");
            }
            String eventTime = occurredAt == null ? "" : occurredAt.trim();
            // Surrounding spaces are trimmed first, so a timestamp of only spaces is rejected.
            if (eventTime.isBlank()) throw new IllegalArgumentException("A lifecycle transition timestamp is required.");
            String normalizedNote = note == null ? "" : note.trim();
            // Dispatching records the event time as dispatchedAt and clears the completion time
            // and note; the supplied note is not kept.
            if (nextStatus == DeliveryRouteStatus.DISPATCHED) {
                return copyWithLifecycle(nextStatus, eventTime, "", "");
            }
            // Finishing as DELIVERED or FAILED keeps the earlier dispatch time and stores the
            // event time and trimmed note as the outcome.
            return copyWithLifecycle(nextStatus, dispatchedAt, eventTime, normalizedNote);
        }

        /**
         * Changes only the four lifecycle fields; all other values, including the scheduled date,
         * carry over unchanged.
         */
        private DeliverySavedRoute copyWithLifecycle(DeliveryRouteStatus lifecycleStatus,
                                                     String dispatchedTimestamp,
                                                     String completedTimestamp,
                                                     String lifecycleNote) {
            return new DeliverySavedRoute(routeName, travelMode, originAddress, destinationAddress,
                    totalDurationSeconds, totalDistanceMeters, providerVehicleId, vehicleRegistration,
                    driverName, stops, lifecycleStatus, dispatchedTimestamp, completedTimestamp,
                    lifecycleNote, scheduledDate);
        }
    }

    /**
     * A supplier stop that can be turned into a pickup step, with its location and the products to
     * collect.
     */
    public record RoutePickup(String supplierName,
                              String address,
                              double latitude,
                              double longitude,
                              List<PickupProduct> products) {
        /**
         * Null names and addresses become trimmed empty strings, and the product list is copied
         * immutably.
         */
        public RoutePickup {
            supplierName = supplierName == null ? "" : supplierName.trim();
            address = address == null ? "" : address.trim();
            products = products == null ? List.of() : List.copyOf(products);
        }
    }
}
