package com.peldavik.common.authorization;

/** Decides which tenant resources a request may see. */
public interface AccessFilter {

    /**
     * Returns true when the request may see the given resource.
     */
    boolean matches(TenantResource resource);
}
