/*
 * Holds one LDAP group as an immutable value assembled through its Builder. build copies the
 * member list collected so far, so later addGroupMember calls on the same builder do not change
 * groups already built.
 */
package com.peldavik.authorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One group entry read from an LDAP directory: its name (CN), its group id and its members.
 */
public class LdapGroup {
    private final String groupName;
    private final String groupId;
    private final List<String> groupMembers;

    private LdapGroup(Builder builder) {
        this.groupName = builder.groupName;
        this.groupId = builder.groupId;
        // The list is copied and wrapped unmodifiable, so callers of getGroupMembers cannot change
        // the group. Members keep the order they were added in, duplicates included.
        this.groupMembers = Collections.unmodifiableList(new ArrayList<>(builder.groupMembers));
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupId() {
        return groupId;
    }

    public List<String> getGroupMembers() {
        return groupMembers;
    }

    @Override
    public String toString() {
        return "LdapGroup{" + groupName + ", id " + groupId + ", members " + groupMembers + "}";
    }

    public static class Builder {
        private String groupName;
        private String groupId;
        /**
         * Members are stored as given; null or repeated values are not filtered.
         */
        private final List<String> groupMembers = new ArrayList<>();

        public Builder groupName(String groupName) {
            this.groupName = groupName;
            return this;
        }

        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }

        public Builder addGroupMember(String member) {
            groupMembers.add(member);
            return this;
        }

        public LdapGroup build() {
            return new LdapGroup(this);
        }
    }
}
