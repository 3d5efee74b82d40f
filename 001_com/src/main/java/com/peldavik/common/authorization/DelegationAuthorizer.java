package com.peldavik.common.authorization;

import com.peldavik.foundation.Clock;

/**
 * Checks on the credentials a request carries on behalf of a user.
 */
public final class DelegationAuthorizer {

    private DelegationAuthorizer() {
    }

    /** A validity end of 0 (not set) never expires; otherwise it must lie in the future. */
    public static boolean isNotExpired(long validUntilMs) {
        return validUntilMs <= 0 || validUntilMs > Clock.currentTimeMillis();
    }
}
