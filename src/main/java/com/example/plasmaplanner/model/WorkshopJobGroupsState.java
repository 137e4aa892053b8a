/*
 * Holds the list of group names and the map from job name to group, both trimmed, ordered and free
 * of blank entries. The constructor merges the two inputs: any group used by an assignment but
 * missing from the name list is appended to it. The getters return copies.
 */
package com.example.plasmaplanner.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorkshopJobGroupsState {
    private final List<String> groupNames;
    private final Map<String, String> jobToGroup;

    public WorkshopJobGroupsState(List<String> groupNames, Map<String, String> jobToGroup) {
        // The LinkedHashSet keeps first-seen order and drops duplicates after trimming, so ["A", "
        // A "] becomes ["A"].
        Set<String> orderedGroups = new LinkedHashSet<>();
        if (groupNames != null) {
            for (String groupName : groupNames) {
                if (groupName != null && !groupName.isBlank()) {
                    orderedGroups.add(groupName.trim());
                }
            }
        }

        Map<String, String> normalizedAssignments = new LinkedHashMap<>();
        if (jobToGroup != null) {
            for (Map.Entry<String, String> entry : jobToGroup.entrySet()) {
                String jobName = entry.getKey();
                String groupName = entry.getValue();
                // An assignment with a null or blank job or group is skipped whole and adds no
                // group.
                if (jobName == null || jobName.isBlank() || groupName == null || groupName.isBlank()) {
                    continue;
                }
                String normalizedGroup = groupName.trim();
                orderedGroups.add(normalizedGroup);
                // If two keys trim to the same job name, the later group wins. The job keeps the
                // position of its first key.
                normalizedAssignments.put(jobName.trim(), normalizedGroup);
            }
        }

        this.groupNames = new ArrayList<>(orderedGroups);
        this.jobToGroup = new LinkedHashMap<>(normalizedAssignments);
    }

    public List<String> getGroupNames() {
        return new ArrayList<>(groupNames);
    }

    public Map<String, String> getJobToGroup() {
        return new LinkedHashMap<>(jobToGroup);
    }
}
