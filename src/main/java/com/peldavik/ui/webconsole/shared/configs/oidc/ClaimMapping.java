/*
 * Holds the names of the token claims (or similar source keys) to read for each user attribute in
 * an OpenID Connect login setup, one nullable string per attribute. Instances are made through the
 * nested Builder, either from scratch or by copying an existing mapping with toBuilder, changing
 * some values and calling build. No method changes a field after construction. Every field has a
 * plain getter that may return null and an OrDefault getter that turns null into an empty string.
 */
package com.peldavik.ui.webconsole.shared.configs.oidc;

import java.io.Serializable;

public class ClaimMapping implements Serializable {
    private static final long serialVersionUID = 1L;
    private String username;
    private String userId;
    private String email;
    private String role;
    private String primaryGroup;
    private String memberOfGroups;
    private String adminOfTenants;
    private String memberOfTenants;

    /**
     * Builder fields start as null. Each setter returns the same builder so calls can be chained.
     * build copies the current values into a new ClaimMapping, so one builder can produce several
     * instances, and later setter calls do not affect instances already built.
     */
    public static class Builder {
        private String username;
        private String userId;
        private String email;
        private String role;
        private String primaryGroup;
        private String memberOfGroups;
        private String adminOfTenants;
        private String memberOfTenants;

        public Builder() {
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder email(String email) {
            this.email = email;
            return this;
        }

        public Builder role(String role) {
            this.role = role;
            return this;
        }

        public Builder primaryGroup(String primaryGroup) {
            this.primaryGroup = primaryGroup;
            return this;
        }

        public Builder memberOfGroups(String memberOfGroups) {
            this.memberOfGroups = memberOfGroups;
            return this;
        }

        public Builder adminOfTenants(String adminOfTenants) {
            this.adminOfTenants = adminOfTenants;
            return this;
        }

        public Builder memberOfTenants(String memberOfTenants) {
            this.memberOfTenants = memberOfTenants;
            return this;
        }

        public ClaimMapping build() {
            return new ClaimMapping(this);
        }
    }

    /**
     * Leaves all eight fields null, so every plain getter returns null and every OrDefault getter
     * returns "".
     */
    @Deprecated
    public ClaimMapping() {
    }

    /**
     * Copies the builder's values as they are, with no checks, so any attribute left unset stays
     * null.
     */
    public ClaimMapping(Builder builder) {
        this.username = builder.username;
        this.userId = builder.userId;
        this.email = builder.email;
        this.role = builder.role;
        this.primaryGroup = builder.primaryGroup;
        this.memberOfGroups = builder.memberOfGroups;
        this.adminOfTenants = builder.adminOfTenants;
        this.memberOfTenants = builder.memberOfTenants;
    }

    public String getUsername() {
        return username;
    }
    /**
     * Every OrDefault getter follows the same rule. For example, a mapping built with only email
     * set returns that value from getEmailOrDefault and "" from getUsernameOrDefault.
     */
    public String getUsernameOrDefault() {
        return (username != null) ? username : "";
    }
    public String getUserId() {
        return userId;
    }
    public String getUserIdOrDefault() {
        return (userId != null) ? userId : "";
    }

    public String getEmail() {
        return email;
    }
    public String getEmailOrDefault() {
        return (email != null) ? email : "";
    }

    public String getRole() {
        return role;
    }
    public String getRoleOrDefault() {
        return (role != null) ? role : "";
    }
    
    public String getPrimaryGroup() {
        return primaryGroup;
    }
    public String getPrimaryGroupOrDefault() {
        return (primaryGroup != null) ? primaryGroup : "";
    }
   
    public String getMemberOfGroups() {
        return memberOfGroups;
    }
    /**
     * Applies the same null-to-empty rule to memberOfGroups.
     */
    public String getMemberOfGroupsOfDefault() {
        return (memberOfGroups != null) ? memberOfGroups : "";
    }


    public String getAdminOfTenants() {
        return adminOfTenants;
    }
    public String getAdminOfTenantsOrDefault() {
        return (adminOfTenants != null) ? adminOfTenants : "";
    }

    public String getMemberOfTenants() {
        return memberOfTenants;
    }
    public String getMemberOfTenantsOrDefault() {
        return (memberOfTenants != null) ? memberOfTenants : "";
    }

    /**
     * Copies all eight current values into a fresh builder. For example,
     * mapping.toBuilder().role(r).build() yields a new mapping that differs only in role and
     * leaves this one unchanged.
     */
    public Builder toBuilder() {
        return new Builder()
                .username(this.username)
                .userId(this.userId)
                .email(this.email)
                .role(this.role)
                .primaryGroup(this.primaryGroup)
                .memberOfGroups(this.memberOfGroups)
                .adminOfTenants(this.adminOfTenants)
                .memberOfTenants(this.memberOfTenants);
    }
}
