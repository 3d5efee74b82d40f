/*
 * Commit callback that updateTenant attaches to its transaction: after the commit it tells every
 * listener registered on the owning manager that this tenant changed.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.registry.database.CommitListener;
import com.peldavik.replication.log.LogSequenceNumber;

class TenantChangedCommitListener implements CommitListener
{
    final String tenantId;
    final TenantConfigManager owner;

    TenantChangedCommitListener(final TenantConfigManager owner, final String tenantId) {
        this.owner = owner;
        this.tenantId = tenantId;
    }

    @Override
    public void onCommit(final LogSequenceNumber lsn) {
        // The owner's list is read at commit time, not when the callback is created.
        for (TenantChangeListener listener : this.owner.listeners) {
            listener.onTenantChanged(this.tenantId);
        }
    }
}
