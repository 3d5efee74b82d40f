package com.peldavik.common.authorization;

/** Access filters that need no rules. */
public final class AccessFilters {

    /**
     * One stateless instance, returned by every allowAll call.
     */
    private static final AccessFilter ALLOW_ALL = resource -> true;

    private AccessFilters() {
    }

    /** Lets every resource pass, e.g. for requests of services. */
    public static AccessFilter allowAll() {
        return ALLOW_ALL;
    }
}
