package com.peldavik.registry;

import com.google.common.base.Predicate;
import com.peldavik.proto.USERDATAMODEL;

/** Picks the users with the SUPER_USER role, whom ReplicaCountMonitor mails its alerts to. */
class RetryTaskVisitor implements Predicate<USERDATAMODEL.UserConfiguration> {

    RetryTaskVisitor(ReplicaCountMonitor monitor) {
    }

    /**
     * A user matches when any one of its roles is SUPER_USER.
     */
    @Override
    public boolean apply(USERDATAMODEL.UserConfiguration user) {
        return user.getRoleList().contains(USERDATAMODEL.UserRole.SUPER_USER);
    }
}
