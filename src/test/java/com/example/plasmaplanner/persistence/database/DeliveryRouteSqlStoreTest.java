/*
 * Round-trips a delivery route through DeliveryRouteSqlStore on a new workshop database. A full
 * route must load back equal to what was saved, and a second route saved under the same name must
 * replace it, leaving one route. Equality is record equality, so every field, list and nested stop
 * item has to survive storage unchanged.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliveredItem;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliveryRouteStatus;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliveryRouteStop;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.DeliverySavedRoute;
import com.example.plasmaplanner.delivery.model.DeliveryRouteModels.PickupProduct;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DeliveryRouteSqlStoreTest {
    @TempDir Path folder;

    @Test void savedRouteLoadsBackEqualAndSavingAgainReplacesIt() throws Exception {
        // Fractional coordinates and distances, an empty text and the text "1.50" check that
        // numbers keep their fractions and that texts come back exactly.
        DeliveryRouteStop pickup = new DeliveryRouteStop(1, "Steel stockist", "", "1 Yard Road", 51.5, -0.125,
                300.5, 4200.25, DeliveryRouteStop.TYPE_PICKUP,
                List.of(new PickupProduct("Sheet 3mm", 4, ""), new PickupProduct("Bolts", 2, "1.50")), List.of());
        DeliveryRouteStop drop = new DeliveryRouteStop(2, "Field gate", "J-17", "2 Farm Lane", 51.61, -0.2,
                640, 8200, DeliveryRouteStop.TYPE_DELIVERY, List.of(),
                List.of(new DeliveredItem(1, "Gate", 1, 2), new DeliveredItem(2, "Posts", 4, 4)));
        // The route starts READY and moves to DISPATCHED with a timestamp, so the stored status
        // and transition fields are part of the comparison.
        DeliverySavedRoute route = new DeliverySavedRoute("Tuesday run", "DRIVE", "Works", "Works", 940.5, 12400.25,
                "van-1", "AB12 CDE", "Sam", List.of(pickup, drop), DeliveryRouteStatus.READY, "", "", "", "2026-03-03")
                .transitionTo(DeliveryRouteStatus.DISPATCHED, "2026-03-03T08:00:00Z", "");
        try (Connection connection = SqliteWorkshop.open(SqliteWorkshop.create(folder))) {
            DeliveryRouteSqlStore.saveDeliveryRoute(connection, route);
            assertEquals(List.of(route), DeliveryRouteSqlStore.loadDeliveryRoutes(connection));
            // The shorter constructor sets the remaining fields to its own values, and the reload
            // must match those as well.
            DeliverySavedRoute shorter = new DeliverySavedRoute("Tuesday run", "WALK", "Works", "Farm", 640, 8200,
                    List.of(drop));
            DeliveryRouteSqlStore.saveDeliveryRoute(connection, shorter);
            assertEquals(List.of(shorter), DeliveryRouteSqlStore.loadDeliveryRoutes(connection));
        }
    }
}
