/*
 * Holds the privilege options for ordinary users on a volume: extra privileged groups, optional
 * create and directory mode overrides, and whether chown, chgrp and setuid are allowed. One
 * constructor reads them from the global policies of a PolicyContext and falls back to null or
 * false when a policy message is absent. The other constructor takes only an ordinary-user
 * privilege policy.
 */
package com.peldavik.metadata.volume;

import com.peldavik.proto.POLICIESDATAMODEL;
import com.google.common.collect.Sets;
import com.peldavik.metadata.policy.PolicyContext;
import com.peldavik.proto.POLICIESDATAMODEL.OrdinaryUserPrivilegePolicy;
import com.peldavik.proto.POLICIESDATAMODEL.Policies;

import java.util.Collections;
import java.util.Set;

class PrivilegeSettings {
    /**
     * Raw Set of the ByteString group names. It is empty when the policy lists no groups, or when
     * the object is built from the ordinary-user policy alone.
     */
    Set privilegedGroups;

    Integer overrideCreateMode;
    Integer overrideDirectoryMode;

    boolean canChown;
    boolean canSetSuid;
    boolean canChgrp;

    public PrivilegeSettings(PolicyContext policies) {
        POLICIESDATAMODEL.Policies globalPolicies = policies.getPolicies();
        privilegedGroups = Sets.newHashSet(globalPolicies.getAdditionalPrivilegedGroupsSecurity().getGroupList().asByteStringList());
        // Stays null unless both the override message and its create-mode field are present, so
        // null means no override rather than mode 0.
        overrideCreateMode = globalPolicies.hasOverrideCreateMode() && globalPolicies.getOverrideCreateMode().hasOverrideCreateMode()
                ? globalPolicies.getOverrideCreateMode().getOverrideCreateMode() : null;
        overrideDirectoryMode = globalPolicies.hasOverrideCreateMode() && globalPolicies.getOverrideCreateMode().hasOverrideDirectoryMode()
                ? globalPolicies.getOverrideCreateMode().getOverrideDirectoryMode() : null;
        canChown = globalPolicies.hasOrdinaryUserPrivilege() ? globalPolicies.getOrdinaryUserPrivilege().getCanChown() : false;
        canChgrp = globalPolicies.hasOrdinaryUserPrivilege() ? globalPolicies.getOrdinaryUserPrivilege().getCanChgrp() : false;
        canSetSuid = globalPolicies.hasOrdinaryUserPrivilege() ? globalPolicies.getOrdinaryUserPrivilege().getCanSetSuid() : false;
    }

    /**
     * Leaves both mode overrides null, so callers see no override and only the three ordinary-user
     * flags are taken from the policy.
     */
    PrivilegeSettings(POLICIESDATAMODEL.OrdinaryUserPrivilegePolicy ordinaryUserPrivilege) {
        this.privilegedGroups = Collections.emptySet();
        this.canChown = ordinaryUserPrivilege.getCanChown();
        this.canChgrp = ordinaryUserPrivilege.getCanChgrp();
        this.canSetSuid = ordinaryUserPrivilege.getCanSetSuid();
    }
}
