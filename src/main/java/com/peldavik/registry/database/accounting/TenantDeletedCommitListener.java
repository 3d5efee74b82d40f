/*
 * Commit callback that deleteTenant attaches: after the deleting transaction commits, each
 * listener registered on the owning manager gets onTenantChanged with the removed tenant id.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.registry.database.CommitListener;
import com.peldavik.replication.log.LogSequenceNumber;

class TenantDeletedCommitListener implements CommitListener
{
    final String tenantId;
    final TenantConfigManager owner;

    TenantDeletedCommitListener(final TenantConfigManager owner, final String tenantId) {
        this.owner = owner;
        this.tenantId = tenantId;
    }

    @Override
    public void onCommit(final LogSequenceNumber lsn) {
        // Deletion is reported through the same onTenantChanged call as creation and update.
        for (TenantChangeListener listener : this.owner.listeners) {
            listener.onTenantChanged(this.tenantId);
        }
    }
}
