package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Class to track the expansion state of a list:
 * <ul>
 * <li>The {@link #expandedItemSetsByQualifierMap} holds the expanded groups per qualifier and the expanded
 * non-group items.
 * <li>The {@link #nonDefaultStateGroupMap} holds the groups whose number of shown entries differs from the default,
 * exported by {@link #getNonDefaultStateGroups()} as <i>groupId?count</i>.
 * </ul>
 */
public class ListExpansion {
    /**
     * Key under which non-group expanded items share the same map as group qualifiers, so a group
     * qualifier with this name would clash.
     */
    private static final String NONGROUP_ITEM_SET_QUALIFIER = "expandedNongroupEntries";
    private Set<String> readonlySetOfAllGroupIds;

    /**
     * Map of groups to the number of their shown entries, where it differs from the default. Null when not tracked.
     */
    @Nullable private Map<String, Integer> nonDefaultStateGroupMap;

    private Map<String, Set<String>> expandedItemSetsByQualifierMap;

    private Set<String> collapsedByDefaultGroups = new HashSet<>();

    public ListExpansion() {
        expandedItemSetsByQualifierMap = new HashMap<>();
    }

    /**
     * @param allGroupIds All group IDs.
     * @param groupEntriesMap Initial non default group state map or null.
     */
    public void setData(Set<String> allGroupIds, Map<String, Integer> groupEntriesMap) {
        // Both are stored by reference; a null map turns off non-default tracking until setData
        // gives a new one.
        this.readonlySetOfAllGroupIds = allGroupIds;
        this.nonDefaultStateGroupMap = groupEntriesMap;
    }

    public void setExpandedGroup(String qualifier, String group, boolean isExpanded) {
        Set<String> expandedMap = expandedItemSetsByQualifierMap.get(qualifier);
        if (expandedMap == null) {
            expandedMap = new HashSet<>();
        }
        // Puts the set back each time so a newly created set gets registered.
        expandedItemSetsByQualifierMap.put(qualifier, expandedMap);

        if (isExpanded) {
            expandedMap.add(group);
            // An explicit expand clears the collapsed-by-default mark, so the group falls back to
            // the given default count.
            collapsedByDefaultGroups.remove(group);

        } else {
            expandedMap.remove(group);
        }
    }

    public void setExpandedItems(Set<String> expandedNongroupEntries) {
        // Replaces the whole set by reference; later expansion changes go into the caller's set.
        expandedItemSetsByQualifierMap.put(NONGROUP_ITEM_SET_QUALIFIER, expandedNongroupEntries);
    }

    /**
     * Check by {@link #expandedItemSetsByQualifierMap} if any group or non-group item is expanded.
     * @param qualifier qualifier of the group set to check.
     * @return true if any group or non-group item is expanded.
     */
    public boolean isAnyGroupOrItemExpandedExpanded(String qualifier) {
        return isAnyGroupExpanded(qualifier) || isAnyItemExpanded();
    }

    /**
     * Check by {@link #expandedItemSetsByQualifierMap} if the qualifier set of groups exists and contains any value.
     * @param qualifier qualifier of the group set to check.
     * @return true if any group entry is expanded.
     */
    private boolean isAnyGroupExpanded(String qualifier) {
        Set<String> expandedItemSet = expandedItemSetsByQualifierMap.get(qualifier);
        return expandedItemSet != null && !expandedItemSet.isEmpty();
    }

    public boolean isAnyItemExpanded() {
        Set<String> expandedItemSet = expandedItemSetsByQualifierMap.get(NONGROUP_ITEM_SET_QUALIFIER);
        return expandedItemSet != null && !expandedItemSet.isEmpty();
    }

    public boolean isItemExpanded(String itemId) {
        Set<String> expandedItemSet = expandedItemSetsByQualifierMap.get(NONGROUP_ITEM_SET_QUALIFIER);
        return expandedItemSet == null ? false : expandedItemSet.contains(itemId);
    }

    /** Collapse all non-group items. */
    public void collapseItems() {
        expandedItemSetsByQualifierMap.remove(NONGROUP_ITEM_SET_QUALIFIER);
    }

    /**
     * Collapse the groups of the given qualifier and all non-group items. All known groups are marked as collapsed by
     * default, and {@link #nonDefaultStateGroupMap} is dropped.
     *
     * @param groupId The qualifier of the groups to collapse.
     * @return Entries of the dropped non default state map (groupId?count) whose group was not in the removed set.
     */
    public List<String> collapseGroupWithItems(String groupId) {
        expandedItemSetsByQualifierMap.remove(NONGROUP_ITEM_SET_QUALIFIER);

        if (readonlySetOfAllGroupIds != null && !readonlySetOfAllGroupIds.isEmpty()) {
            collapsedByDefaultGroups.addAll(readonlySetOfAllGroupIds);
        }

        // When no set existed for this qualifier, the result list stays empty even if the map had
        // entries.
        Set<String> expandedItemSet = expandedItemSetsByQualifierMap.remove(groupId);
        List<String> groupEntries = new ArrayList<>();
        if (nonDefaultStateGroupMap != null) {
            for (Map.Entry<String, Integer> entry : nonDefaultStateGroupMap.entrySet()) {
                if (expandedItemSet != null && !expandedItemSet.contains(entry.getKey())) {
                    // Encoded as groupId?count, e.g. "g1" with 5 becomes "g1?5".
                    groupEntries.add(entry.getKey() + "?" + entry.getValue());
                }
            }
        }

        // Drops tracking, so update and determine calls do nothing or return null until setData
        // runs again.
        nonDefaultStateGroupMap = null;

        return groupEntries;
    }

    /** @return All non default state group entries as groupId?count. */
    public List<String> getNonDefaultStateGroups() {
        List<String> groupEntries = new ArrayList<>();
        if (nonDefaultStateGroupMap != null) {
            for (Map.Entry<String, Integer> entry : nonDefaultStateGroupMap.entrySet()) {
                groupEntries.add(entry.getKey() + "?" + entry.getValue());
            }
        }
        return groupEntries;
    }

    public void updateNonDefaultStateGroupMapEntry(String qualifier, String groupId,
                                                   int defaultItemsCount, Integer updatedCount) {
        if (nonDefaultStateGroupMap == null) {
            return;
        }

        int groupDefaultCount = defaultItemsCount;
        // For a collapsed-by-default group the default is 0; if the given default was already 0,
        // any updated count counts as default and is not stored.
        if (collapsedByDefaultGroups.contains(groupId)) {
            // Group is collapsed by default, so the default count differs from the given one
            groupDefaultCount = defaultItemsCount != 0 ? 0 : updatedCount;
        }

        // Integer against int unboxes, so a null updatedCount throws here.
        if (updatedCount != groupDefaultCount) { // Only store non default counts
            nonDefaultStateGroupMap.put(groupId, updatedCount);

        } else {
            nonDefaultStateGroupMap.remove(groupId);
        }
    }

    /**
     * @param groupId Group ID to get the number of shown entries for.
     * @return The stored number of entries, 0 if the group is collapsed by default, otherwise null.
     */
    public Integer determineNumberOfEntriesToShowInGroup(String groupId) {
        // Null means no override; callers then use their own default count.
        if (nonDefaultStateGroupMap == null) {
            return null;
        }

        Integer groupedValue = nonDefaultStateGroupMap.get(groupId);
        if (groupedValue != null) {
            return groupedValue;

        } else if (collapsedByDefaultGroups.contains(groupId)) {
            return 0;
        }
        return null;
    }
}
