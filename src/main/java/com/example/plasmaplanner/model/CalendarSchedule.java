package com.example.plasmaplanner.model;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels;

import java.util.List;

/** Calendar notes and saved delivery routes, held as immutable copies. */
public record CalendarSchedule(List<CalendarNote> notes,
        List<DeliveryRouteModels.DeliverySavedRoute> routes) {
    /**
     * List.copyOf makes both lists unmodifiable and throws on a null list or a null element.
     */
    public CalendarSchedule {
        notes = List.copyOf(notes);
        routes = List.copyOf(routes);
    }
}
