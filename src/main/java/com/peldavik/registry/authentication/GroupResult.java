package com.peldavik.registry.authentication;

import java.util.List;

/**
 * The groups a directory user belongs to: the primary group (null if not found) and all groups,
 * the primary one first.
 */
class GroupResult {
    private final String primaryGroup;
    private final List groups;

    /**
     * Both values are kept as given, including a null primary group.
     */
    GroupResult(String primaryGroup, List groups) {
        this.primaryGroup = primaryGroup;
        this.groups = groups;
    }

    String getPrimaryGroup() {
        return primaryGroup;
    }

    List getGroups() {
        return groups;
    }
}
