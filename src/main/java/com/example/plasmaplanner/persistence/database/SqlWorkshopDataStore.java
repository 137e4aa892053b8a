/*
 * Routes every workshop data operation, covering jobs, phases, customer updates, parts, products,
 * stock, app settings, audit entries and delivery routes, either to the online workshop service or
 * to local SQL store classes. Each method that takes no Connection first asks
 * OnlineWorkshopData.remote(). If it returns true, the method forwards an operation name and its
 * arguments through call, which returns a typed result, or run, which returns nothing. Otherwise
 * it delegates to the matching SQL store, and most local writes then fire
 * IntegrationEvents.fireDataChanged(). Methods that take a Connection skip the routing and the
 * event, and leave the transaction to the caller.
 */
package com.example.plasmaplanner.persistence.database;

import com.example.plasmaplanner.delivery.model.DeliveryRouteModels;
import com.example.plasmaplanner.integration.IntegrationEvents;
import com.example.plasmaplanner.model.AuditLogEntry;
import com.example.plasmaplanner.model.JobCustomerUpdate;
import com.example.plasmaplanner.model.JobLifecycleEvent;
import com.example.plasmaplanner.model.JobPhase;
import com.example.plasmaplanner.model.PartData;
import com.example.plasmaplanner.model.PartGroupsState;
import com.example.plasmaplanner.model.ProductData;
import com.example.plasmaplanner.model.StockItem;
import com.example.plasmaplanner.model.WorkshopJob;
import com.example.plasmaplanner.model.WorkshopJobGroupsState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Routes workshop data access either to the online workshop service or to the local SQL stores.
 */
public final class SqlWorkshopDataStore {
    /**
     * Private so the class can't be instantiated; it is used only through its static methods.
     */
    private SqlWorkshopDataStore() {
    }

    /**
     * Holds the two counts from a bulk reference-data delete, and is returned by both
     * deleteAllProductsAndParts overloads; on the remote path it is rebuilt from the class token
     * passed to call.
     */
    public record ReferenceDataDeleteResult(int productsDeleted, int partsDeleted) {
    }

    public static List<WorkshopJob> loadJobs() {
        // remote() is asked at the start of each call, not once per class, so every call follows
        // whatever mode it reports at that moment.
        if (OnlineWorkshopData.remote()) {
            // This List result is unchecked. The element type rests only on the listOf(...)
            // argument, so a mismatch with the declared return type is not caught at compile time.
            // It would surface later as a ClassCastException when elements are read.
            return OnlineWorkshopData.call("loadJobs",
                    OnlineWorkshopData.listOf(WorkshopJob.class));
        }
        // Local reads such as this one fire no data-changed event; only writes do.
        return WorkshopJobSqlStore.loadJobs();
    }

    public static List<JobLifecycleEvent> loadJobActivity(String jobUid) {
        if (OnlineWorkshopData.remote()) {
            // The remote path forwards jobUid unchanged, even when null or blank, because the
            // blank guard below runs only on the local path.
            return OnlineWorkshopData.call("loadJobActivity",
                    OnlineWorkshopData.listOf(JobLifecycleEvent.class), jobUid);
        }
        // A null or blank uid returns an empty immutable list without opening a connection. For
        // example, "  " gives List.of().
        if (jobUid == null || jobUid.isBlank()) {
            return List.of();
        }
        // Unlike most local reads here, this one opens its own connection, and try-with-resources
        // closes it once loadForJob returns, so the returned list is used after the connection is
        // closed.
        try (Connection connection = DatabaseEnvironment.openConnection()) {
            return JobLifecycleEventSqlStore.loadForJob(connection, jobUid);
        } catch (SQLException ex) {
            // The SQLException is wrapped in an unchecked exception, so callers need no throws
            // clause; the original stays available as the cause.
            throw new IllegalStateException("Could not load job activity.", ex);
        }
    }

    public static List<JobPhase> loadJobPhases() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadJobPhases",
                    OnlineWorkshopData.listOf(JobPhase.class));
        }
        return WorkshopJobMetadataSqlStore.loadJobPhases();
    }

    public static void saveJobPhases(List<JobPhase> phases) {
        if (OnlineWorkshopData.remote()) {
            // The remote write returns before the event line, so fireDataChanged is raised only
            // for local writes.
            OnlineWorkshopData.run("saveJobPhases", phases);
            return;
        }
        WorkshopJobMetadataSqlStore.saveJobPhases(phases);
        // The event fires only after the store call returns; if the store throws, this line is
        // never reached and listeners are not told of a change.
        IntegrationEvents.fireDataChanged();
    }

    public static void setJobPhase(String jobName, String phaseName) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("setJobPhase", jobName, phaseName);
            return;
        }
        WorkshopJobSqlStore.setJobPhase(jobName, phaseName);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * The whole map goes through one remote run or one store call, and the local path fires a
     * single event for the batch rather than one per entry.
     */
    public static void setJobPhases(Map<String, String> phases) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("setJobPhases", phases);
            return;
        }
        WorkshopJobSqlStore.setJobPhases(phases);
        IntegrationEvents.fireDataChanged();
    }

    public static void setJobFollowUpRequired(String jobName, boolean followUpRequired) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("setJobFollowUpRequired", jobName, followUpRequired);
            return;
        }
        WorkshopJobSqlStore.setJobFollowUpRequired(jobName, followUpRequired);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * Connection overload: there is no remote check and no event, and SQLException reaches the
     * caller, who owns the connection, its commit and its close. It delegates to
     * updateFollowUpRequired, not setJobFollowUpRequired.
     */
    public static void setJobFollowUpRequired(Connection connection, String jobName, boolean followUpRequired)
            throws SQLException {
        WorkshopJobSqlStore.updateFollowUpRequired(connection, jobName, followUpRequired);
    }

    /**
     * Unlike loadCustomerUpdatesByJobUid, this method has no blank guard, so a null or blank
     * jobName goes straight to the store.
     */
    public static List<JobCustomerUpdate> loadCustomerUpdates(String jobName) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadCustomerUpdates",
                    OnlineWorkshopData.listOf(JobCustomerUpdate.class), jobName);
        }
        return WorkshopJobMetadataSqlStore.loadCustomerUpdates(jobName);
    }

    public static List<JobCustomerUpdate> loadCustomerUpdatesByJobUid(String jobUid) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadCustomerUpdatesByJobUid",
                    OnlineWorkshopData.listOf(JobCustomerUpdate.class), jobUid);
        }
        // As in loadJobActivity, this guard applies only locally and returns an empty list without
        // querying.
        if (jobUid == null || jobUid.isBlank()) {
            return List.of();
        }
        return WorkshopJobMetadataSqlStore.loadCustomerUpdatesByJobUid(jobUid);
    }

    public static List<String> loadJobNamesWithCustomerFollowUps() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadJobNamesWithCustomerFollowUps",
                    OnlineWorkshopData.listOf(String.class));
        }
        return WorkshopJobMetadataSqlStore.loadJobNamesWithCustomerFollowUps();
    }

    public static List<String> loadJobNamesWithCustomerUpdates() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadJobNamesWithCustomerUpdates",
                    OnlineWorkshopData.listOf(String.class));
        }
        return WorkshopJobMetadataSqlStore.loadJobNamesWithCustomerUpdates();
    }

    public static void addCustomerUpdate(String jobName, String contactMethod, String takenBy, String note,
                                         boolean followUpRequired) {
        // The same remote operation name "addCustomerUpdate" is used by the one-argument overload,
        // so only the argument list sent tells the two apart.
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("addCustomerUpdate", jobName, contactMethod, takenBy, note,
                    followUpRequired);
            return;
        }
        WorkshopJobMetadataSqlStore.addCustomerUpdate(jobName, contactMethod, takenBy, note,
                followUpRequired);
        IntegrationEvents.fireDataChanged();
    }

    public static void addCustomerUpdate(JobCustomerUpdate update) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("addCustomerUpdate", update);
            return;
        }
        WorkshopJobMetadataSqlStore.addCustomerUpdate(update);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * Returns whether a row was added; the event fires only on true, so a duplicate that changes
     * nothing raises no event.
     */
    public static boolean addCustomerUpdateIfAbsent(JobCustomerUpdate update) {
        if (OnlineWorkshopData.remote()) {
            // The boolean.class token types the remote result, which is then unboxed to the
            // primitive return type.
            return OnlineWorkshopData.call("addCustomerUpdateIfAbsent", boolean.class, update);
        }
        boolean inserted = WorkshopJobMetadataSqlStore.addCustomerUpdateIfAbsent(update);
        if (inserted) {
            IntegrationEvents.fireDataChanged();
        }
        return inserted;
    }

    /**
     * The expected job goes to the store together with the update, and the same rule holds: the
     * event fires only when the store reports an insert.
     */
    public static boolean addCustomerUpdateWithFollowUpIfAbsent(JobCustomerUpdate update, WorkshopJob expected) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("addCustomerUpdateWithFollowUpIfAbsent", boolean.class,
                    update, expected);
        }
        boolean inserted = WorkshopJobMetadataSqlStore.addCustomerUpdateWithFollowUpIfAbsent(update, expected);
        if (inserted) {
            IntegrationEvents.fireDataChanged();
        }
        return inserted;
    }

    /**
     * Returns the store's insertion flag directly, with no event and no remote routing.
     */
    public static boolean addCustomerUpdateIfAbsent(Connection connection, JobCustomerUpdate update)
            throws SQLException {
        return WorkshopJobMetadataSqlStore.addCustomerUpdateIfAbsent(connection, update);
    }

    public static WorkshopJob findJob(String jobName) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("findJob", WorkshopJob.class, jobName);
        }
        return WorkshopJobSqlStore.findJob(jobName);
    }

    public static WorkshopJob findJobByUid(String jobUid) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("findJobByUid", WorkshopJob.class, jobUid);
        }
        return WorkshopJobSqlStore.findJobByUid(jobUid);
    }

    public static boolean jobExists(String jobName) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("jobExists", boolean.class, jobName);
        }
        return WorkshopJobSqlStore.jobExists(jobName);
    }

    /**
     * The next number comes from the remote service or the SQL store; this method only forwards
     * the int result and adds no logic of its own.
     */
    public static int getNextJobNumber() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("getNextJobNumber", int.class);
        }
        return WorkshopJobSqlStore.getNextJobNumber();
    }

    public static void saveJob(WorkshopJob job) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveJob", job);
            return;
        }
        WorkshopJobSqlStore.saveJob(job);
        IntegrationEvents.fireDataChanged();
    }

    public static void renameJob(String originalJobName, WorkshopJob updatedJob) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("renameJob", originalJobName, updatedJob);
            return;
        }
        WorkshopJobSqlStore.renameJob(originalJobName, updatedJob);
        IntegrationEvents.fireDataChanged();
    }

    public static void deleteJob(String jobName) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteJob", jobName);
            return;
        }
        WorkshopJobSqlStore.deleteJob(jobName);
        IntegrationEvents.fireDataChanged();
    }

    public static void deleteJobs(Collection<String> jobNames) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteJobs", jobNames);
            return;
        }
        WorkshopJobSqlStore.deleteJobs(jobNames);
        IntegrationEvents.fireDataChanged();
    }

    public static void saveJobs(Collection<WorkshopJob> jobs) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveJobs", jobs);
            return;
        }
        WorkshopJobSqlStore.saveJobs(jobs);
        IntegrationEvents.fireDataChanged();
    }

    public static int deleteAllJobs() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("deleteAllJobs", int.class);
        }
        // The count is kept in a local variable so the event can fire before the method returns
        // it.
        int deleted = WorkshopJobSqlStore.deleteAllJobs();
        IntegrationEvents.fireDataChanged();
        return deleted;
    }

    /**
     * Both paths return the store's counts, for example ReferenceDataDeleteResult(12, 40) when 12
     * products and 40 parts are removed; only the local path fires the event.
     */
    public static ReferenceDataDeleteResult deleteAllProductsAndParts() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("deleteAllProductsAndParts",
                    ReferenceDataDeleteResult.class);
        }
        ReferenceDataDeleteResult result = ReferenceDataSqlStore.deleteAllProductsAndParts();
        IntegrationEvents.fireDataChanged();
        return result;
    }

    public static WorkshopJobGroupsState loadJobGroupsState() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadJobGroupsState",
                    WorkshopJobGroupsState.class);
        }
        return WorkshopJobMetadataSqlStore.loadJobGroupsState();
    }

    public static void saveJobGroupsState(WorkshopJobGroupsState state) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveJobGroupsState", state);
            return;
        }
        WorkshopJobMetadataSqlStore.saveJobGroupsState(state);
        IntegrationEvents.fireDataChanged();
    }

    public static List<StockItem> loadStock() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadStock",
                    OnlineWorkshopData.listOf(StockItem.class));
        }
        return StockSqlStore.loadStock();
    }

    public static List<StockItem> loadStock(DatabaseConfiguration configuration) {
        if (OnlineWorkshopData.remote()) {
            // The check uses != on references, not equals, so only the exact object that getConfig
            // returns passes; an equal but separate configuration throws.
            if (configuration != DatabaseEnvironment.getConfig()) {
                throw new IllegalArgumentException("Desktop stock reads require the current online workshop connection.");
            }
            // After the check the configuration is not sent, so this makes the same "loadStock"
            // call as the no-argument overload.
            return OnlineWorkshopData.call("loadStock",
                    OnlineWorkshopData.listOf(StockItem.class));
        }
        // Locally the stock is read through the given configuration, which need not be the current
        // one.
        return StockSqlStore.loadStock(configuration);
    }

    public static String loadAppSetting(String key) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadAppSetting", String.class, key);
        }
        return AppSettingsSqlStore.loadAppSetting(key);
    }

    public static void saveAppSetting(String key, String value) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveAppSetting", key, value);
            return;
        }
        // Saving an app setting locally fires no data-changed event, unlike most local writes in
        // this class.
        AppSettingsSqlStore.saveAppSetting(key, value);
    }

    public static List<AuditLogEntry> loadAuditLogEntries(int limit) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadAuditLogEntries",
                    OnlineWorkshopData.listOf(AuditLogEntry.class), limit);
        }
        // limit is passed unchanged to both paths, so its meaning is set by the service or by
        // AuditLogSqlStore.
        return AuditLogSqlStore.loadAuditLogEntries(limit);
    }

    public static DeliveryRouteModels.DeliveryAddressCoordinate findDeliveryGeocode(String addressKey) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("findDeliveryGeocode",
                    DeliveryRouteModels.DeliveryAddressCoordinate.class, addressKey);
        }
        // A lookup by address key that returns whatever the store or service gives for a key with
        // no saved coordinate.
        return DeliveryRouteSqlStore.findDeliveryGeocode(addressKey);
    }

    public static void saveDeliveryGeocode(DeliveryRouteModels.DeliveryAddressCoordinate coordinate) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveDeliveryGeocode", coordinate);
            return;
        }
        // Saving a geocode locally fires no event, unlike saving or deleting a route.
        DeliveryRouteSqlStore.saveDeliveryGeocode(coordinate);
    }

    public static List<DeliveryRouteModels.DeliverySavedRoute> loadDeliveryRoutes() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadDeliveryRoutes",
                    OnlineWorkshopData.listOf(DeliveryRouteModels.DeliverySavedRoute.class));
        }
        return DeliveryRouteSqlStore.loadDeliveryRoutes();
    }

    public static void saveDeliveryRoute(DeliveryRouteModels.DeliverySavedRoute route) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveDeliveryRoute", route);
            return;
        }
        DeliveryRouteSqlStore.saveDeliveryRoute(route);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * Sends the whole route, and the store decides which lifecycle fields it writes.
     */
    public static void updateDeliveryRouteLifecycle(DeliveryRouteModels.DeliverySavedRoute route) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("updateDeliveryRouteLifecycle", route);
            return;
        }
        DeliveryRouteSqlStore.updateDeliveryRouteLifecycle(route);
        IntegrationEvents.fireDataChanged();
    }

    public static void deleteDeliveryRoute(String routeName) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteDeliveryRoute", routeName);
            return;
        }
        DeliveryRouteSqlStore.deleteDeliveryRoute(routeName);
        IntegrationEvents.fireDataChanged();
    }

    public static List<PartData> loadParts() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadParts",
                    OnlineWorkshopData.listOf(PartData.class));
        }
        return PartSqlStore.loadParts();
    }

    /**
     * Same element type as loadParts but a separate operation on both paths, so the two can return
     * different field sets.
     */
    public static List<PartData> loadPartSummaries() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadPartSummaries",
                    OnlineWorkshopData.listOf(PartData.class));
        }
        return PartSqlStore.loadPartSummaries();
    }

    public static PartGroupsState loadPartGroupsState() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadPartGroupsState", PartGroupsState.class);
        }
        return PartGroupSqlStore.loadPartGroupsState();
    }

    public static void savePartGroupsState(PartGroupsState state) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("savePartGroupsState", state);
            return;
        }
        PartGroupSqlStore.savePartGroupsState(state);
        IntegrationEvents.fireDataChanged();
    }

    public static PartData findPart(String partName) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("findPart", PartData.class, partName);
        }
        return PartSqlStore.findPart(partName);
    }

    public static void savePart(PartData partData) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("savePart", partData);
            return;
        }
        PartSqlStore.savePart(partData);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * Both paths return the PartData that the store or service produces from the updated and
     * expected parts; the local path fires the event before returning it.
     */
    public static PartData savePart(PartData updatedPart, PartData expectedPart) {
        if (OnlineWorkshopData.remote()) {
            // "savePart" is also the name the one-argument overload sends through run; this one
            // uses call with a result type and two arguments.
            return OnlineWorkshopData.call("savePart", PartData.class, updatedPart, expectedPart);
        }
        PartData saved = PartSqlStore.savePart(updatedPart, expectedPart);
        IntegrationEvents.fireDataChanged();
        return saved;
    }

    public static void renamePart(String originalPartName, PartData updatedPart) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("renamePart", originalPartName, updatedPart);
            return;
        }
        PartSqlStore.renamePart(originalPartName, updatedPart);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * This overload returns the saved part, while the two-argument rename returns nothing; both
     * fire the event only locally.
     */
    public static PartData renamePart(String originalPartName, PartData updatedPart, PartData expectedPart) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("renamePart", PartData.class,
                    originalPartName, updatedPart, expectedPart);
        }
        PartData saved = PartSqlStore.renamePart(originalPartName, updatedPart, expectedPart);
        IntegrationEvents.fireDataChanged();
        return saved;
    }

    public static void deletePart(String partName) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deletePart", partName);
            return;
        }
        PartSqlStore.deletePart(partName);
        IntegrationEvents.fireDataChanged();
    }

    public static void deleteParts(Collection<String> partNames) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteParts", partNames);
            return;
        }
        PartSqlStore.deleteParts(partNames);
        IntegrationEvents.fireDataChanged();
    }

    public static List<ProductData> loadProducts() {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("loadProducts",
                    OnlineWorkshopData.listOf(ProductData.class));
        }
        return ProductSqlStore.loadProducts();
    }

    public static ProductData findProduct(String productName) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("findProduct", ProductData.class, productName);
        }
        return ProductSqlStore.findProduct(productName);
    }

    public static void saveProduct(ProductData productData) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveProduct", productData);
            return;
        }
        ProductSqlStore.saveProduct(productData);
        IntegrationEvents.fireDataChanged();
    }

    public static ProductData saveProduct(ProductData updatedProduct, ProductData expectedProduct) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("saveProduct", ProductData.class,
                    updatedProduct, expectedProduct);
        }
        ProductData saved = ProductSqlStore.saveProduct(updatedProduct, expectedProduct);
        IntegrationEvents.fireDataChanged();
        return saved;
    }

    public static void renameProduct(String originalProductName, ProductData updatedProduct) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("renameProduct", originalProductName, updatedProduct);
            return;
        }
        ProductSqlStore.renameProduct(originalProductName, updatedProduct);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * Mirrors the three-argument renamePart: on the local path the store's result is saved, the
     * event fires, and then the result is returned.
     */
    public static ProductData renameProduct(String originalProductName, ProductData updatedProduct,
            ProductData expectedProduct) {
        if (OnlineWorkshopData.remote()) {
            return OnlineWorkshopData.call("renameProduct", ProductData.class,
                    originalProductName, updatedProduct, expectedProduct);
        }
        ProductData saved = ProductSqlStore.renameProduct(originalProductName, updatedProduct, expectedProduct);
        IntegrationEvents.fireDataChanged();
        return saved;
    }

    public static void deleteProduct(String productName) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteProduct", productName);
            return;
        }
        ProductSqlStore.deleteProduct(productName);
        IntegrationEvents.fireDataChanged();
    }

    public static void deleteProducts(Collection<String> productNames) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("deleteProducts", productNames);
            return;
        }
        ProductSqlStore.deleteProducts(productNames);
        IntegrationEvents.fireDataChanged();
    }

    public static void saveStock(List<StockItem> items) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveStock", items);
            return;
        }
        StockSqlStore.saveStock(items);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * The remote path uses run, so any result of the two-list save is dropped; locally the event
     * still fires after the store returns.
     */
    public static void saveStock(List<StockItem> updatedItems, List<StockItem> expectedItems) {
        if (OnlineWorkshopData.remote()) {
            OnlineWorkshopData.run("saveStock", updatedItems, expectedItems);
            return;
        }
        StockSqlStore.saveStock(updatedItems, expectedItems);
        IntegrationEvents.fireDataChanged();
    }

    /**
     * From here on each method takes a caller's Connection, checks no remote mode, fires no event
     * and lets SQLException propagate, so several calls can share one transaction.
     */
    public static void deleteJob(Connection conn, String jobName) throws SQLException {
        WorkshopJobSqlStore.deleteJob(conn, jobName);
    }

    public static int deleteAllJobs(Connection conn) throws SQLException {
        return WorkshopJobSqlStore.deleteAllJobs(conn);
    }

    /**
     * Returns the same counts record as the routed overload, but with no event.
     */
    public static ReferenceDataDeleteResult deleteAllProductsAndParts(Connection conn) throws SQLException {
        return ReferenceDataSqlStore.deleteAllProductsAndParts(conn);
    }

    public static void deletePart(Connection conn, String partName) throws SQLException {
        PartSqlStore.deletePart(conn, partName);
    }

    public static void deleteProduct(Connection conn, String productName) throws SQLException {
        ProductSqlStore.deleteProduct(conn, productName);
    }

    /**
     * Delegates to saveJob, which differs from applySyncedJob below, which calls
     * saveJobWithoutLifecycle.
     */
    public static void saveJob(Connection conn, WorkshopJob job) throws SQLException {
        WorkshopJobSqlStore.saveJob(conn, job);
    }

    /**
     * Stores the job through saveJobWithoutLifecycle instead of saveJob, so the store's lifecycle
     * handling for saveJob is bypassed here.
     */
    public static void applySyncedJob(Connection conn, WorkshopJob job) throws SQLException {
        WorkshopJobSqlStore.saveJobWithoutLifecycle(conn, job);
    }

    /**
     * Writes one lifecycle event row directly through the caller's connection.
     */
    public static void addJobLifecycleEvent(Connection conn, JobLifecycleEvent event) throws SQLException {
        JobLifecycleEventSqlStore.insert(conn, event);
    }

    public static void savePart(Connection conn, PartData partData) throws SQLException {
        PartSqlStore.savePart(conn, partData);
    }

    public static void savePartGroupsState(Connection conn, PartGroupsState state) throws SQLException {
        PartGroupSqlStore.savePartGroupsState(conn, state);
    }

    public static void saveProduct(Connection conn, ProductData productData) throws SQLException {
        ProductSqlStore.saveProduct(conn, productData);
    }

    public static void saveJobGroupsState(Connection conn, WorkshopJobGroupsState state) throws SQLException {
        WorkshopJobMetadataSqlStore.saveJobGroupsState(conn, state);
    }

    public static void saveJobPhases(Connection conn, List<JobPhase> phases) throws SQLException {
        WorkshopJobMetadataSqlStore.saveJobPhases(conn, phases);
    }

    public static void addCustomerUpdate(Connection conn, JobCustomerUpdate update) throws SQLException {
        WorkshopJobMetadataSqlStore.addCustomerUpdate(conn, update);
    }

    /**
     * Takes a single list with no expected list, unlike the two-list routed overload.
     */
    public static void saveStock(Connection conn, List<StockItem> items) throws SQLException {
        StockSqlStore.saveStock(conn, items);
    }

    public static void saveDeliveryGeocode(Connection conn,
            DeliveryRouteModels.DeliveryAddressCoordinate coordinate) throws SQLException {
        DeliveryRouteSqlStore.saveDeliveryGeocode(conn, coordinate);
    }

    public static void saveAppSetting(Connection conn, String key, String value) throws SQLException {
        AppSettingsSqlStore.saveAppSetting(conn, key, value);
    }

    public static void saveDeliveryRoute(Connection conn,
            DeliveryRouteModels.DeliverySavedRoute route) throws SQLException {
        DeliveryRouteSqlStore.saveDeliveryRoute(conn, route);
    }

    /**
     * Reads routes through the caller's connection, so it can see uncommitted writes made earlier
     * on that same connection.
     */
    public static List<DeliveryRouteModels.DeliverySavedRoute> loadDeliveryRoutes(Connection conn)
            throws SQLException {
        return DeliveryRouteSqlStore.loadDeliveryRoutes(conn);
    }

    public static void updateDeliveryRouteLifecycle(Connection conn,
            DeliveryRouteModels.DeliverySavedRoute route) throws SQLException {
        DeliveryRouteSqlStore.updateDeliveryRouteLifecycle(conn, route);
    }

    public static void deleteDeliveryRoute(Connection conn, String routeName) throws SQLException {
        DeliveryRouteSqlStore.deleteDeliveryRoute(conn, routeName);
    }

    /**
     * Package-private, so only classes in this package can call it; it forwards the caller's
     * connection to loadJobsForUpdate.
     */
    static List<WorkshopJob> loadJobsForUpdate(Connection conn) throws SQLException {
        return WorkshopJobSqlStore.loadJobsForUpdate(conn);
    }
}
