/*
 * Describes one rule: identity and text fields, ordering and flags, a PolicyScope for where it
 * applies, and either a PolicyPreset or an explicit Policies bundle. Instances are built through
 * the nested Builder, which keeps the preset and the explicit bundle mutually exclusive. toBuilder
 * turns a rule back into a Builder so edited copies can be made. getPriorScope reduces the scope
 * to a single PriorScope level.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Immutable.
 */
public class PolicyRule implements Serializable {

    private static final long serialVersionUID = 1L;

    // Helping enum, which may be derived from the PolicyScope field {@code scope}, but it is more
    // handliable to have it here in this form.
    public enum PriorScope {
        GLOBAL_DEFAULT, GLOBAL, TENANT, VOLUME, FILE, CLIENT
    }

    /**
     * The Boolean and Integer fields are nullable. The matching AsPrimitive getters read null as
     * false or 0.
     */
    private Boolean enabled;
    private Boolean isDefault;
    private Integer orderingNumber;
    private String uuid;
    private String name;
    private String description;
    private String creator;
    private PolicyScope scope;
    private PolicyPreset policyPreset;
    private Policies policies;

    public static class Builder {

        private Boolean enabled;
        private Boolean isDefault;
        private Integer orderingNumber;
        private String uuid;
        private String name;
        private String description;
        private String creator;
        private PolicyScope scope;
        private PolicyPreset policyPreset;
        private Policies policies;

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder isDefault(Boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        public Builder orderingNumber(Integer orderingNumber) {
            this.orderingNumber = orderingNumber;
            return this;
        }

        public Builder uuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder creator(String creator) {
            this.creator = creator;
            return this;
        }

        public Builder scope(PolicyScope scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Setting a non-null preset clears any explicit policies, while passing null clears only
         * the preset and keeps the policies. Example: policies(p).policyPreset(x) builds a rule
         * with preset x and null policies.
         */
        public Builder policyPreset(PolicyPreset policyPreset) {
            this.policyPreset = policyPreset;
            if (policyPreset != null) {
                this.policies = null;
            }
            return this;
        }

        /**
         * Mirror of policyPreset: a non-null bundle clears the preset, so whichever non-null
         * setter runs last wins.
         */
        public Builder policies(Policies policies) {
            this.policies = policies;
            if (policies != null) {
                this.policyPreset = null;
            }
            return this;
        }

        public PolicyRule build() {
            return new PolicyRule(this);
        }

    }

    public PolicyRule() {
    }

    /**
     * Fields are copied by reference, including the scope and Policies objects, so the rule shares
     * them with the builder.
     */
    public PolicyRule(Builder builder) {
        this.enabled = builder.enabled;
        this.isDefault = builder.isDefault;
        this.orderingNumber = builder.orderingNumber;
        this.uuid = builder.uuid;
        this.name = builder.name;
        this.description = builder.description;
        this.creator = builder.creator;
        this.scope = builder.scope;
        this.policyPreset = builder.policyPreset;
        this.policies = builder.policies;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public boolean getEnabledAsPrimitive() {
        return enabled == null ? false : enabled;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public boolean getIsDefaultAsPrimitive() {
        return isDefault == null ? false : isDefault;
    }

    public Integer getOrderingNumber() {
        return orderingNumber;
    }

    public int getOrderingNumberAsPrimitive() {
        // A null ordering number reads as 0, indistinguishable from a rule explicitly numbered 0.
        return orderingNumber == null ? 0 : orderingNumber;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCreator() {
        return creator;
    }

    public PolicyScope getScope() {
        return scope;
    }

    public PolicyPreset getPolicyPreset() {
        return policyPreset;
    }

    public Policies getPolicies() {
        return policies;
    }

    /**
     * Checks, in order: a null scope or one whose getGlobalAsPrimitive() is true, then non-null
     * clients, files, volumes and tenants. The first match wins, so a scope with both files and
     * volumes yields FILE. Only the global branches consult isDefault. Example: a null scope with
     * isDefault true gives GLOBAL_DEFAULT, while a non-global scope with all four getters null
     * throws IllegalStateException.
     */
    public PriorScope getPriorScope() {
        if (scope == null) {
            return getIsDefaultAsPrimitive() ? PriorScope.GLOBAL_DEFAULT : PriorScope.GLOBAL;
        } else if (scope.getGlobalAsPrimitive()) {
            return getIsDefaultAsPrimitive() ? PriorScope.GLOBAL_DEFAULT : PriorScope.GLOBAL;
        } else if (scope.getClients() != null) {
            return PriorScope.CLIENT;
        } else if (scope.getFiles() != null) {
            return PriorScope.FILE;
        } else if (scope.getVolumes() != null) {
            return PriorScope.VOLUME;
        } else if (scope.getTenants() != null) {
            return PriorScope.TENANT;
        } else {
            throw new IllegalStateException("Unknown scope");
        }
    }

    /**
     * Copies every field so that build() yields a rule with the same contents. The preset is
     * applied before policies, so if both were non-null, the later policies call would clear the
     * preset.
     */
    public Builder toBuilder() {
        Builder builder = new Builder();

        builder.uuid(this.uuid);
        builder.enabled(this.enabled);
        builder.isDefault(this.isDefault);
        builder.orderingNumber(this.orderingNumber);
        builder.name(this.name);
        builder.description(this.description);
        builder.creator(this.creator);
        builder.scope(this.scope);
        builder.policyPreset(this.policyPreset);
        builder.policies(this.policies);

        return builder;
    }

}
