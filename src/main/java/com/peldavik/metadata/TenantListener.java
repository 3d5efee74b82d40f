/*
 * Notified, without details, after each tenant stream update has been applied.
 */
package com.peldavik.metadata;

public interface TenantListener {
    void onTenantsChanged();
}
