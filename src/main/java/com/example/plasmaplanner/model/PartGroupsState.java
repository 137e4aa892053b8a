/*
 * Normalizes part group names and part-to-group assignments into a snapshot whose getters return
 * fresh copies. Group names are trimmed, null or blank names are dropped and duplicates collapse,
 * keeping first-seen order.
 */
package com.example.plasmaplanner.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PartGroupsState {

    private final List<String> groupNames;
    private final Map<String, String> partToGroup;

    public PartGroupsState(List<String> groupNames, Map<String, String> partToGroup) {
        Set<String> orderedGroups = new LinkedHashSet<>();
        if (groupNames != null) {
            for (String groupName : groupNames) {
                if (groupName != null && !groupName.isBlank()) {
                    orderedGroups.add(groupName.trim());
                }
            }
        }
        // Pairs with a blank part or group are skipped. Any group used in an assignment joins the
        // list even if undeclared, so groups ["A"] with {"p1":" B "} give [A, B] and p1→B. If part
        // names collide after trimming, the later group wins.
        Map<String, String> normalizedAssignments = new LinkedHashMap<>();
        if (partToGroup != null) {
            for (Map.Entry<String, String> entry : partToGroup.entrySet()) {
                String partName = entry.getKey();
                String groupName = entry.getValue();
                if (partName == null || partName.isBlank() || groupName == null || groupName.isBlank()) {
                    continue;
                }
                String normalizedGroup = groupName.trim();
                orderedGroups.add(normalizedGroup);
                normalizedAssignments.put(partName.trim(), normalizedGroup);
            }
        }
        this.groupNames = new ArrayList<>(orderedGroups);
        this.partToGroup = new LinkedHashMap<>(normalizedAssignments);
    }

    public List<String> getGroupNames() {
        return new ArrayList<>(groupNames);
    }

    public Map<String, String> getPartToGroup() {
        return new LinkedHashMap<>(partToGroup);
    }
}
