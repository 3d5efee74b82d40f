/*
 * Records three separate permissions for ordinary users: setting the setuid bit, changing the file
 * owner and changing the group. Each is a nullable Boolean, so a policy can leave any of them
 * unstated. The ...AsPrimitive getters read an unstated permission as false.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * Defines which privileged operations ordinary users may perform.
 *
 */
public class OrdinaryUserPrivilegePolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean canSetSuid;

    private Boolean canChown;

    private Boolean canChgrp;

    /**
     * Each setter accepts null to leave that permission unstated. The setters do not affect one
     * another, and the last call for a field wins.
     */
    public static class Builder {

        private Boolean canSetSuid;

        private Boolean canChown;

        private Boolean canChgrp;

        public Builder canSetSuid(Boolean canSetSuid) {
            this.canSetSuid = canSetSuid;
            return this;
        }

        public Builder canChown(Boolean canChown) {
            this.canChown = canChown;
            return this;
        }

        public Builder canChgrp(Boolean canChgrp) {
            this.canChgrp = canChgrp;
            return this;
        }

        public OrdinaryUserPrivilegePolicy build() {
            return new OrdinaryUserPrivilegePolicy(this);
        }

    }

    public OrdinaryUserPrivilegePolicy() {
    }

    public OrdinaryUserPrivilegePolicy(Builder builder) {
        this.canSetSuid = builder.canSetSuid;
        this.canChown = builder.canChown;
        this.canChgrp = builder.canChgrp;
    }

    public Boolean getCanSetSuid() {
        return canSetSuid;
    }

    /**
     * Null maps to false, so an unset permission and an explicit false look the same through this
     * getter and the two like it below.
     */
    public boolean getCanSetSuidAsPrimitive() {
        return canSetSuid == null ? false : canSetSuid;
    }

    public Boolean getCanChown() {
        return canChown;
    }

    public boolean getCanChownAsPrimitive() {
        return canChown == null ? false : canChown;
    }

    public Boolean getCanChgrp() {
        return canChgrp;
    }

    public boolean getCanChgrpAsPrimitive() {
        return canChgrp == null ? false : canChgrp;
    }
}
