/*
 * Process-wide map from a list state's memory key to the expanded groups, detail-open groups and
 * expanded entries last set for that list. A list reopened without these values in its place state
 * can restore them from here. getInstance creates the single instance on its first call, and the
 * ListState setters update one field of an entry, then store the entry back with set.
 */
package com.peldavik.ui.webconsole.client.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Singleton;

/**
 * In memory cache/map for information which we want to share between user actions.
 * 
 */
@Singleton
public class ListStateMemory {
    private static ListStateMemory INSTANCE;

    /**
     * key = memory key of the list state
     */
    private Map<String, MemoryEntry> map = new HashMap<>();

    /**
     * Holds the three lists by reference as passed to the setters, so later changes to a passed
     * list show up here; any list not yet set stays null.
     */
    public static class MemoryEntry {
        @Nullable
        private List<String> expandedGroups;
        @Nullable
        private List<String> groupsWithOpenDetails;
        @Nullable
        private List<String> expandedEntries;

        @Nullable
        public List<String> getExpandedGroups() {
            return expandedGroups;
        }

        @Nullable
        public List<String> getGroupsWithOpenDetails() {
            return groupsWithOpenDetails;
        }

        @Nullable
        public List<String> getExpandedEntries() {
            return expandedEntries;
        }

        public void setExpandedGroups(List<String> expandedNodes) {
            this.expandedGroups = expandedNodes;
        }

        public void setExpandedEntries(List<String> expandedEntries) {
            this.expandedEntries = expandedEntries;
        }

        public void setGroupsWithOpenDetails(List<String> expandedGroupDetails) {
            this.groupsWithOpenDetails = expandedGroupDetails;
        }
    }

    private ListStateMemory() {
    }

    public static ListStateMemory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ListStateMemory();
        }
        return INSTANCE;
    }

    @Nullable
    public MemoryEntry get(String key) {
        return map.get(key);
    }

    public void set(String key, MemoryEntry memoryEntry) {
        map.put(key, memoryEntry);
    }


}
