/*
 * Receives each accounted entry of one volume's session during collectVolumeUsages and files it
 * into that volume's usage message. handle lets the collector turn the key and statistics into an
 * entity usage, then appends it to the repeated field chosen by the index kind. Entries therefore
 * accumulate in the shared builder in the order the session delivers them.
 */
package com.peldavik.metadata.accounting2;

import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.metadata.volume.AccessSession;
import com.peldavik.metadata.volume.VolumeStatistics;
import com.peldavik.metadata.accounting.AccountingValue;
import com.peldavik.metadata.accounting.EntryHandler;
import com.peldavik.metadata.accounting.IndexKind;

class UsageEntryVisitor implements EntryHandler {

    /**
     * The builder is owned by the caller and filled in place; the caller builds it only after
     * applyUsageUpdate returns.
     */
    final VolumeUsageCollector collector;
    final AccessSession session;
    final MRCMANAGEMENT.VolumeUsage.Builder usageBuilder;

    UsageEntryVisitor(VolumeUsageCollector collector, AccessSession session,
            MRCMANAGEMENT.VolumeUsage.Builder usageBuilder) {
        this.collector = collector;
        this.session = session;
        this.usageBuilder = usageBuilder;
    }

    @Override
    public void handle(IndexKind indexKind, byte[] key, VolumeStatistics statistics) {
        // Entries equal to the empty value add nothing to the message, so only accounted keys
        // appear in it.
        if (AccountingValue.EMPTY.equals(statistics)) {
            // this key was not accounted
            return;
        }
        MRCMANAGEMENT.VolumeUsage.EntityUsage.Builder entityUsageBuilder =
                collector.buildEntityUsage(indexKind, key, statistics, session);
        switch (indexKind) {
            case VOLUME_UNLINKED_FILES:
                usageBuilder.addUnlinkedFileUsage(entityUsageBuilder);
                break;
            case FAILURE_DOMAIN:
                usageBuilder.addFailureDomainUsage(entityUsageBuilder);
                break;
            case DEVICE:
                usageBuilder.addDeviceUsage(entityUsageBuilder);
                break;
            case EXTERNAL:
                usageBuilder.addExternalStorageUsage(entityUsageBuilder);
                break;
            case GROUP:
                usageBuilder.addGroupUsage(entityUsageBuilder);
                break;
            case USER:
                usageBuilder.addUserUsage(entityUsageBuilder);
                break;
            default:
                // Any other kind aborts the pass; the exception is not an ErrorResponseException,
                // so collectVolumeUsages rethrows it instead of skipping the volume.
                throw new UnsupportedOperationException("Unsupported accounting type: " + indexKind);
        }
    }

}
