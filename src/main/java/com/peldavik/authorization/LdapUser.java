/*
 * Holds one LDAP user whose fields are set by a Builder that writes straight into a single
 * LdapUser instance, so build returns that same object rather than a copy. Lists start empty and
 * grow only through the builder. mergeNullOrEmptyFields then completes a user from a second entry,
 * field by field. Getters hand out the live lists, so a change a caller makes shows up in the
 * user.
 */
package com.peldavik.authorization;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One user entry read from an LDAP directory. Unset single values are null; unset lists are empty.
 */
public class LdapUser {
    private String userName;
    private String userIdentifier;
    private String userRole;
    private String mail;
    private String accessKeyId;
    private String accessKeySecret;
    private String accessKeyExpiration;
    private String defaultGroupId;
    private String userDn;
    /**
     * Each list starts empty and is never null, so mergeNullOrEmptyFields and callers can use
     * isEmpty without a null check.
     */
    private List<String> customDefaultGroupIds = new ArrayList<>();
    private List<String> memberOfGroups = new ArrayList<>();
    private List<String> legacyTenantIds = new ArrayList<>();
    private List<String> adminTenantIds = new ArrayList<>();
    private List<String> memberTenantIds = new ArrayList<>();

    /**
     * Only the Builder creates users.
     */
    private LdapUser() {
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIdentifier() {
        return userIdentifier;
    }

    public String getUserRole() {
        return userRole;
    }

    public String getMail() {
        return mail;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getAccessKeyExpiration() {
        return accessKeyExpiration;
    }

    public String getDefaultGroupId() {
        return defaultGroupId;
    }

    public String getUserDn() {
        return userDn;
    }

    public List<String> getCustomDefaultGroupIds() {
        return customDefaultGroupIds;
    }

    public List<String> getMemberOfGroups() {
        return memberOfGroups;
    }

    public List<String> getLegacyTenantIds() {
        return legacyTenantIds;
    }

    public List<String> getAdminTenantIds() {
        return adminTenantIds;
    }

    public List<String> getMemberTenantIds() {
        return memberTenantIds;
    }

    /**
     * Fills every field of this user that is null or empty from the other entry of the same user;
     * fields set here are kept.
     */
    public void mergeNullOrEmptyFields(LdapUser other) {
        // For strings, null and "" both count as unset, so an empty attribute value is replaced.
        // Example: mail "" here and "m1" in other gives "m1"; mail "m2" here stays "m2" whatever
        // other holds.
        userName = Strings.isNullOrEmpty(userName) ? other.userName : userName;
        userIdentifier = Strings.isNullOrEmpty(userIdentifier) ? other.userIdentifier : userIdentifier;
        userRole = Strings.isNullOrEmpty(userRole) ? other.userRole : userRole;
        mail = Strings.isNullOrEmpty(mail) ? other.mail : mail;
        accessKeyId = Strings.isNullOrEmpty(accessKeyId) ? other.accessKeyId : accessKeyId;
        accessKeySecret = Strings.isNullOrEmpty(accessKeySecret) ? other.accessKeySecret : accessKeySecret;
        accessKeyExpiration = Strings.isNullOrEmpty(accessKeyExpiration)
                ? other.accessKeyExpiration : accessKeyExpiration;
        defaultGroupId = Strings.isNullOrEmpty(defaultGroupId) ? other.defaultGroupId : defaultGroupId;
        userDn = Strings.isNullOrEmpty(userDn) ? other.userDn : userDn;
        // A list is taken from other only when this one is empty, and then as a copy, so later
        // changes to either user's list do not affect the other. Lists are never combined element
        // by element: groups [g1] here and [g2, g3] in other stay [g1].
        customDefaultGroupIds = customDefaultGroupIds.isEmpty()
                ? new ArrayList<>(other.customDefaultGroupIds) : customDefaultGroupIds;
        memberOfGroups = memberOfGroups.isEmpty() ? new ArrayList<>(other.memberOfGroups) : memberOfGroups;
        legacyTenantIds = legacyTenantIds.isEmpty() ? new ArrayList<>(other.legacyTenantIds) : legacyTenantIds;
        adminTenantIds = adminTenantIds.isEmpty() ? new ArrayList<>(other.adminTenantIds) : adminTenantIds;
        memberTenantIds = memberTenantIds.isEmpty() ? new ArrayList<>(other.memberTenantIds) : memberTenantIds;
    }

    @Override
    public String toString() {
        // Shows only the name, DN and groups; the access key secret and the other fields are left
        // out.
        return "LdapUser{" + userName + ", dn " + userDn + ", groups " + memberOfGroups + "}";
    }

    public static class Builder {
        /**
         * Every setter writes to this one instance. Calling build twice returns the same user, and
         * setting a field after build changes that user.
         */
        private final LdapUser user = new LdapUser();

        public Builder userName(String userName) {
            user.userName = userName;
            return this;
        }

        public Builder userIdentifier(String userIdentifier) {
            user.userIdentifier = userIdentifier;
            return this;
        }

        public Builder userRole(String userRole) {
            user.userRole = userRole;
            return this;
        }

        public Builder mail(String mail) {
            user.mail = mail;
            return this;
        }

        public Builder accessKeyId(String accessKeyId) {
            user.accessKeyId = accessKeyId;
            return this;
        }

        public Builder accessKeySecret(String accessKeySecret) {
            user.accessKeySecret = accessKeySecret;
            return this;
        }

        public Builder accessKeyExpiration(String accessKeyExpiration) {
            user.accessKeyExpiration = accessKeyExpiration;
            return this;
        }

        public Builder defaultGroupId(String defaultGroupId) {
            user.defaultGroupId = defaultGroupId;
            return this;
        }

        public Builder userDn(String userDn) {
            user.userDn = userDn;
            return this;
        }

        /**
         * Each call adds one group, null or duplicate included, without any check.
         */
        public Builder addMemberOfGroup(String group) {
            user.memberOfGroups.add(group);
            return this;
        }

        /** A null collection (attribute absent or without values) adds nothing. */
        public Builder addAllCustomDefaultGroupIds(Collection<String> ids) {
            addAll(user.customDefaultGroupIds, ids);
            return this;
        }

        public Builder addAllLegacyTenantIds(Collection<String> ids) {
            addAll(user.legacyTenantIds, ids);
            return this;
        }

        public Builder addAllAdminTenantIds(Collection<String> ids) {
            addAll(user.adminTenantIds, ids);
            return this;
        }

        public Builder addAllMemberTenantIds(Collection<String> ids) {
            addAll(user.memberTenantIds, ids);
            return this;
        }

        /**
         * Accepts null so callers can pass an attribute's values directly. Elements are added in
         * iteration order, with duplicates kept.
         */
        private static void addAll(List<String> target, Collection<String> values) {
            if (values != null) {
                target.addAll(values);
            }
        }

        /**
         * Nothing is validated; any field never set stays null, and any list never filled stays
         * empty.
         */
        public LdapUser build() {
            return user;
        }
    }
}
