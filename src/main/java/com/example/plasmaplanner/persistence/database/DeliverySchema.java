/*
 * Builds and upgrades the delivery tables: a geocode cache, saved routes and the ordered stops of
 * each route. Each table is first created only if absent, then every listed column is added if it
 * is missing, so older databases pick up newer columns. The same steps fit a fresh database and an
 * existing one, so they can run again without harm. The caller supplies the connection and
 * statement, and routes are created before stops because stops refer to them.
 */
package com.example.plasmaplanner.persistence.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Holds static schema steps only and is visible only inside its package.
 */
final class DeliverySchema {

    /**
     * Private so the class is never instantiated.
     */
    private DeliverySchema() {
    }

    /**
     * Geocode cache first, then routes and their stops; the two groups do not depend on each
     * other.
     */
    static void create(Connection connection, Statement statement) throws SQLException {
        createGeocodeCache(connection, statement);
        createSavedRoutes(connection, statement);
    }

    /**
     * One cached coordinate pair per address_key, because the key is the primary key.
     */
    private static void createGeocodeCache(Connection connection, Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS delivery_geocode_cache (
                    address_key TEXT PRIMARY KEY,
                    source_address TEXT NOT NULL DEFAULT '',
                    latitude REAL NOT NULL,
                    longitude REAL NOT NULL,
                    updated_at TEXT NOT NULL DEFAULT ''
                )
                """);
        // A table from an older layout may lack these columns; adding them keeps later reads and
        // writes working.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_geocode_cache", "source_address", "TEXT NOT NULL DEFAULT ''");
        // Unlike in CREATE, latitude and longitude get DEFAULT 0 here, because NOT NULL columns
        // added to existing rows need a value to fill in.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_geocode_cache", "latitude", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_geocode_cache", "longitude", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_geocode_cache", "updated_at", "TEXT NOT NULL DEFAULT ''");
    }

    /**
     * Routes are keyed by route_name, so saving a route under an existing name targets the same
     * row.
     */
    private static void createSavedRoutes(Connection connection, Statement statement) throws SQLException {
        statement.execute("""
                CREATE TABLE IF NOT EXISTS delivery_routes (
                    route_name TEXT PRIMARY KEY,
                    travel_mode TEXT NOT NULL DEFAULT '',
                    origin_address TEXT NOT NULL DEFAULT '',
                    destination_address TEXT NOT NULL DEFAULT '',
                    total_duration_seconds REAL NOT NULL DEFAULT 0,
                    total_distance_meters REAL NOT NULL DEFAULT 0,
                    route_status TEXT NOT NULL DEFAULT 'READY',
                    dispatched_at TEXT NOT NULL DEFAULT '',
                    completed_at TEXT NOT NULL DEFAULT '',
                    outcome_note TEXT NOT NULL DEFAULT '',
                    updated_at TEXT NOT NULL DEFAULT ''
                )
                """);
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "travel_mode", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "origin_address", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "destination_address", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "total_duration_seconds", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "total_distance_meters", "REAL NOT NULL DEFAULT 0");
        // provider_vehicle_id, vehicle_registration and driver_name are not in the CREATE
        // statement; even a new table gets them only through these calls, so they must stay after
        // the CREATE.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "provider_vehicle_id", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "vehicle_registration", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "driver_name", "TEXT NOT NULL DEFAULT ''");
        // The 'READY' default here matches the CREATE statement, so old and new rows start with
        // the same status.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "route_status", "TEXT NOT NULL DEFAULT 'READY'");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "dispatched_at", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "completed_at", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "outcome_note", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "updated_at", "TEXT NOT NULL DEFAULT ''");
        // scheduled_date also exists only through this call; it defaults to an empty string for
        // rows saved earlier.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_routes", "scheduled_date", "TEXT NOT NULL DEFAULT ''");

        // The composite key (route_name, stop_order) allows one stop per position per route. The
        // foreign key to delivery_routes declares that a route's stops are deleted with it.
        statement.execute("""
                CREATE TABLE IF NOT EXISTS delivery_route_stops (
                    route_name TEXT NOT NULL,
                    stop_order INTEGER NOT NULL,
                    job_name TEXT NOT NULL DEFAULT '',
                    job_number TEXT NOT NULL DEFAULT '',
                    job_address TEXT NOT NULL DEFAULT '',
                    latitude REAL NOT NULL DEFAULT 0,
                    longitude REAL NOT NULL DEFAULT 0,
                    travel_seconds_from_previous REAL NOT NULL DEFAULT 0,
                    distance_meters_from_previous REAL NOT NULL DEFAULT 0,
                    PRIMARY KEY (route_name, stop_order),
                    FOREIGN KEY (route_name) REFERENCES delivery_routes(route_name) ON DELETE CASCADE
                )
                """);
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "job_name", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "job_number", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "job_address", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "latitude", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "longitude", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "travel_seconds_from_previous", "REAL NOT NULL DEFAULT 0");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "distance_meters_from_previous", "REAL NOT NULL DEFAULT 0");
        // stop_type, pickup_products and delivered_items come only from these calls; existing
        // stops default to type 'DELIVERY' with empty product lists.
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "stop_type", "TEXT NOT NULL DEFAULT 'DELIVERY'");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "pickup_products", "TEXT NOT NULL DEFAULT ''");
        DatabaseSchema.addColumnIfMissing(connection, statement, "delivery_route_stops", "delivered_items", "TEXT NOT NULL DEFAULT ''");
    }
}
