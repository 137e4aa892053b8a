/*
 * A workshop job value built only through the nested Builder, whose constructor normalises what
 * the builder holds. Job uid and job ref are trimmed, other text fields turn null into "", a null
 * priority becomes NORMAL, and the phase name passes through JobPhase with a blank result falling
 * back to "Office". All fields are final and both lists are copied in and copied out, so callers
 * cannot change a built job. toBuilder feeds the stored values back into a new builder to derive
 * changed copies. Requested products are kept as stored strings and are parsed into
 * JobProductEntry objects by JobProductEntrySupport only when asked for.
 */
package com.example.plasmaplanner.model;

import com.example.plasmaplanner.model.reference.JobProductEntrySupport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class WorkshopJob {
    private final String jobUid;
    private final int syncVersion;
    private final String jobRef;
    private final String name;
    private final String address;
    private final String phoneNumbers;
    private final String orderDate;
    private final String dueDate;
    private final WorkshopJobPriority priority;
    private final boolean completed;
    private final boolean readyForManufacturing;
    private final boolean followUpRequired;
    private final String phaseName;
    private final String phaseUpdatedAt;
    private final List<String> requestedProducts;
    private final List<String> summaryLines;
    private final String notes;

    private WorkshopJob(Builder builder) {
        // Only the uid and ref are trimmed. The other text fields keep their surrounding
        // whitespace and only map null to "".
        this.jobUid = clean(builder.jobUid);
        // The version is stored exactly as given; the builder default is -1.
        this.syncVersion = builder.syncVersion;
        this.jobRef = clean(builder.jobRef);
        this.name = valueOrEmpty(builder.name);
        this.address = valueOrEmpty(builder.address);
        this.phoneNumbers = valueOrEmpty(builder.phoneNumbers);
        this.orderDate = valueOrEmpty(builder.orderDate);
        this.dueDate = valueOrEmpty(builder.dueDate);
        // The builder already defaults to NORMAL, but priority(null) can overwrite that default,
        // so the fallback is repeated here.
        this.priority = builder.priority == null ? WorkshopJobPriority.NORMAL : builder.priority;
        this.completed = builder.completed;
        this.readyForManufacturing = builder.readyForManufacturing;
        this.followUpRequired = builder.followUpRequired;
        // The raw name is passed through JobPhase.displayName() with 0 as the second argument. A
        // blank result puts the job in the "Office" phase.
        String cleanedPhaseName = new JobPhase(builder.phaseName, 0).displayName();
        this.phaseName = cleanedPhaseName.isBlank() ? "Office" : cleanedPhaseName;
        this.phaseUpdatedAt = valueOrEmpty(builder.phaseUpdatedAt);
        // A null list becomes a new empty list. Otherwise a fresh ArrayList is taken, so later
        // edits to the caller's list never reach this job.
        this.requestedProducts = copy(builder.requestedProducts);
        this.summaryLines = copy(builder.summaryLines);
        this.notes = valueOrEmpty(builder.notes);
    }

    public static Builder builder(String jobRef, String name) {
        return new Builder(jobRef, name);
    }

    /**
     * The number is turned into its decimal text, so 1042 becomes the ref "1042".
     */
    public static Builder builder(int jobNumber, String name) {
        return builder(String.valueOf(jobNumber), name);
    }

    /**
     * Starts from this job's already normalised values, so only the setters called afterwards
     * change the result; build() normalises everything again.
     */
    public Builder toBuilder() {
        return builder(jobRef, name)
                .jobUid(jobUid)
                .syncVersion(syncVersion)
                .address(address)
                .phoneNumbers(phoneNumbers)
                .orderDate(orderDate)
                .dueDate(dueDate)
                .priority(priority)
                .completed(completed)
                .readyForManufacturing(readyForManufacturing)
                .followUpRequired(followUpRequired)
                .phase(phaseName, phaseUpdatedAt)
                .requestedProducts(requestedProducts)
                .summaryLines(summaryLines)
                .notes(notes);
    }

    /**
     * This is a null-safe trim, unlike valueOrEmpty below, which keeps whitespace.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Always returns a mutable ArrayList, even when the builder still holds its List.of() default.
     */
    private static List<String> copy(List<String> values) {
        return values == null ? new ArrayList<>() : new ArrayList<>(values);
    }

    /**
     * jobRef and name are fixed when the builder is created. The setters store values unchecked,
     * null included, and leave all cleanup to the WorkshopJob constructor. Each setter returns
     * this builder for chaining.
     */
    public static final class Builder {
        private final String jobRef;
        private final String name;
        private String jobUid = "";
        /**
         * -1 is kept as given whenever syncVersion is never set.
         */
        private int syncVersion = -1;
        private String address = "";
        private String phoneNumbers = "";
        private String orderDate = "";
        private String dueDate = "";
        private WorkshopJobPriority priority = WorkshopJobPriority.NORMAL;
        private boolean completed = false;
        private boolean readyForManufacturing = false;
        private boolean followUpRequired = false;
        private String phaseName = "Office";
        private String phaseUpdatedAt = "";
        /**
         * These defaults are immutable empty lists; build() copies them into mutable ones.
         */
        private List<String> requestedProducts = List.of();
        private List<String> summaryLines = List.of();
        private String notes = "";

        private Builder(String jobRef, String name) {
            this.jobRef = jobRef;
            this.name = name;
        }

        public Builder jobUid(String value) {
            this.jobUid = value;
            return this;
        }

        public Builder syncVersion(int value) {
            this.syncVersion = value;
            return this;
        }

        public Builder address(String value) {
            this.address = value;
            return this;
        }

        public Builder phoneNumbers(String value) {
            this.phoneNumbers = value;
            return this;
        }

        public Builder orderDate(String value) {
            this.orderDate = value;
            return this;
        }

        public Builder dueDate(String value) {
            this.dueDate = value;
            return this;
        }

        public Builder priority(WorkshopJobPriority value) {
            this.priority = value;
            return this;
        }

        public Builder completed(boolean value) {
            this.completed = value;
            return this;
        }

        public Builder readyForManufacturing(boolean value) {
            this.readyForManufacturing = value;
            return this;
        }

        public Builder followUpRequired(boolean value) {
            this.followUpRequired = value;
            return this;
        }

        /**
         * The phase name and its timestamp are always set together.
         */
        public Builder phase(String name, String updatedAt) {
            this.phaseName = name;
            this.phaseUpdatedAt = updatedAt;
            return this;
        }

        public Builder requestedProducts(List<String> values) {
            // Only the reference is kept here. The copy happens in build(), so changes made to the
            // list before build() are picked up.
            this.requestedProducts = values;
            return this;
        }

        public Builder summaryLines(List<String> values) {
            this.summaryLines = values;
            return this;
        }

        public Builder notes(String value) {
            this.notes = value;
            return this;
        }

        /**
         * Each call makes a new job from the builder's current state, so one builder can produce
         * several jobs.
         */
        public WorkshopJob build() {
            return new WorkshopJob(this);
        }
    }

    public String getJobUid() {
        return jobUid;
    }

    public int getSyncVersion() {
        return syncVersion;
    }

    public String getName() {
        return name;
    }

    public String getJobRef() {
        return jobRef;
    }

    public String getAddress() {
        return address;
    }

    public String getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public WorkshopJobPriority getPriority() {
        return priority;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isReadyForManufacturing() {
        return readyForManufacturing;
    }

    public boolean isFollowUpRequired() {
        return followUpRequired;
    }

    public String getPhaseName() {
        return phaseName;
    }

    public String getPhaseUpdatedAt() {
        return phaseUpdatedAt;
    }

    /**
     * Returns a copy, so editing the result does not change the job.
     */
    public List<String> getRequestedProducts() {
        return new ArrayList<>(requestedProducts);
    }

    /**
     * No product lookup happens here, so every unprefixed entry gets the PLASMA_PRODUCT type.
     * Entries that fail to parse are left out.
     */
    public List<JobProductEntry> getRequestedProductEntries() {
        return JobProductEntrySupport.parseAllWithoutProductLookup(requestedProducts);
    }

    /**
     * The finder decides each plain product's type. A name that the finder maps to a
     * HEIGHT_BARRIER product also gets barrier data taken from that product.
     */
    public List<JobProductEntry> getRequestedProductEntries(Function<String, ProductData> productFinder) {
        return JobProductEntrySupport.parseAll(requestedProducts, productFinder);
    }

    /**
     * Built from the lookup-free parse, so the list can be shorter than getRequestedProducts().
     */
    public List<String> getRequestedProductDisplayLines() {
        return getRequestedProductEntries().stream()
                .map(JobProductEntry::toDisplayString)
                .toList();
    }

    public List<String> getSummaryLines() {
        return new ArrayList<>(summaryLines);
    }

    public String getNotes() {
        return notes;
    }

    @Override
    public String toString() {
        // The phase appears only while the job is open. For example, an open job in phase "Office"
        // with ref "1042", name "Gate", LEVEL_3 and no due date gives "Office | #1042 | Gate | 3".
        // Completed, the same job gives "Completed | #1042 | Gate | 3".
        return (completed ? "Completed | " : "")
                + (completed ? "" : phaseName + " | ")
                + "#" + jobRef + " | " + name
                + " | " + priority.getDisplayName()
                + (dueDate.isBlank() ? "" : " | Due " + dueDate);
    }
}
