/*
 * Keeps one volume's running usage, in total and split by user, group, device, failure domain,
 * volume snapshot and external storage, each in a concurrent map of EntityUsage. Updates arrive
 * either as a stored VolumeUsage through applyUsage or as a live report through applyMrcUsage;
 * both merge per entity and return the resulting deltas as a UsageChanges that the registry folds
 * into tenant and global totals. drainUsage negates everything when the volume is removed, and
 * needsSync with markSynced decide when toProto should be written out again.
 */
package com.peldavik.registry.database.usage;

import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.google.protobuf.ByteString;
import com.peldavik.proto.ACCOUNTINGDATAMODEL.Usage;
import com.peldavik.proto.ACCOUNTINGDATAMODEL.VolumeUsage;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.common.placement.failuredomain.FailureDomain;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Collects accounting data for a single volume and information to determine when to sync the data
 * to the database.
 */
public class VolumeUsageCache {
    private final ByteString volumeId;
    private final EntityUsage totalUsage;
    private final ConcurrentMap<ByteString, EntityUsage> userUsages;
    private final ConcurrentMap<ByteString, EntityUsage> groupUsages;
    private final ConcurrentMap<ByteString, EntityUsage> deviceUsages;
    private final ConcurrentMap<ByteString, EntityUsage> failureDomainUsages;
    /**
     * Snapshot usage is merged like the other dimensions, but its deltas are never put into a
     * UsageChanges, so it affects only this cache.
     */
    private final ConcurrentMap<ByteString, EntityUsage> volumeSnapshotUsages;
    private final ConcurrentMap<ByteString, EntityUsage> externalStorageUsages;

    /**
     * Volatile, so a read from another thread sees the latest value an update wrote; the two
     * timestamps below have no such guarantee.
     */
    private volatile long catchUpRequiredFileCount;
    /**
     * Time of the newest update applied; both apply methods advance it and toProto serializes it.
     */
    private long lastUpdateTimestampMs;
    /**
     * Time as of the last write-out; needsSync measures the gap from here to
     * lastUpdateTimestampMs.
     */
    private long lastSyncTimestampMs;

    VolumeUsageCache(ByteString volumeId) {
    	this.volumeId = volumeId;
        totalUsage = EntityUsage.FACTORY.apply(null);

        userUsages = new ConcurrentHashMap<>();
        groupUsages = new ConcurrentHashMap<>();
        deviceUsages = new ConcurrentHashMap<>();
        failureDomainUsages = new ConcurrentHashMap<>();
        volumeSnapshotUsages = new ConcurrentHashMap<>();
        externalStorageUsages = new ConcurrentHashMap<>();
    }

    /**
     * Returns the id given at construction; AccountingRegistry's factories pass the tenant id
     * here, and getVolumeCachesForTenant filters on it.
     */
    public ByteString getTenantId() {
        return volumeId;
    }

    /**
     * These getters return the live maps and views rather than copies, so callers see later merges
     * and drains as they happen.
     */
    public Collection<EntityUsage> getUserUsages() {
    	return userUsages.values();
    }
    
    public Collection<EntityUsage> getGroupUsages() {
    	return groupUsages.values();
    }
    
    public EntityUsage getTotalUsage() {
    	return totalUsage;
    }
    
    public Map<ByteString, EntityUsage> getFailureDomainUsages() {
    	return failureDomainUsages;
    }
    
    public Map<ByteString, EntityUsage> getExternalStorageUsages() {
    	return externalStorageUsages;
    }
    
    public EntityUsage getExternalStorageUsage(ByteString storageId) {
    	return externalStorageUsages.get(storageId);
    }
    
    public long getCatchUpRequiredFileCount() {
        return catchUpRequiredFileCount;
    }
    
    public Map<ByteString, EntityUsage> getVolumeSnapshotUsages() {
        return volumeSnapshotUsages;
    }

    public EntityUsage getUserUsage(ByteString userId) {
    	return userUsages.get(userId);
    }
    
    public EntityUsage getGroupUsage(ByteString groupId) {
    	return groupUsages.get(groupId);
    }

    /**
     * Serializes the whole cache; iteration over the concurrent maps is weakly consistent, so an
     * update running at the same time may be only partly included.
     */
    public VolumeUsage toProto() {
        VolumeUsage.Builder builder = VolumeUsage.newBuilder()
                .setTotalUsage(totalUsage.toUsageBuilder())
                .setLastUpdateTimestampMs(lastUpdateTimestampMs);

        for (Map.Entry<ByteString, EntityUsage> entry : userUsages.entrySet()) {
            builder.addUserUsage(toEntityUsageBuilder(entry));
        }
        for (Map.Entry<ByteString, EntityUsage> entry : groupUsages.entrySet()) {
            builder.addGroupUsage(toEntityUsageBuilder(entry));
        }
        for (Map.Entry<ByteString, EntityUsage> entry : deviceUsages.entrySet()) {
            builder.addDeviceUsage(toEntityUsageBuilder(entry));
        }
        for (Map.Entry<ByteString, EntityUsage> entry : failureDomainUsages.entrySet()) {
            builder.addFailureDomainUsage(toEntityUsageBuilder(entry));
        }
        for (Map.Entry<ByteString, EntityUsage> entry : volumeSnapshotUsages.entrySet()) {
            builder.addVolumeSnapshotUsage(toEntityUsageBuilder(entry));
        }
        for (Map.Entry<ByteString, EntityUsage> entry : externalStorageUsages.entrySet()) {
            builder.addExternalStorageUsage(toEntityUsageBuilder(entry));
        }
        return builder.build();
    }

    /**
     * A live key-set view, so ids appear and disappear as devices are merged and drained.
     */
    Collection<ByteString> getDeviceIds() {
        return deviceUsages.keySet();
    }

    UsageChanges applyUsage(VolumeUsage volumeUsage) {
        // A null snapshot applies only a null total usage and no entity deltas; timestamps,
        // snapshot usages and the catch-up count stay as they were.
        if (volumeUsage == null) {
            return new UsageChanges(totalUsage.applyVolumeUsage((Usage) null),
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList());
        }
        // Both timestamps take the snapshot's time, so needsSync returns false right after loading
        // because the gap is zero.
        lastSyncTimestampMs = lastUpdateTimestampMs = volumeUsage.getLastUpdateTimestampMs();
        mergeEntityUsages(volumeSnapshotUsages, volumeUsage.getVolumeSnapshotUsageList());
        catchUpRequiredFileCount = volumeUsage.getCatchUpRequiredFileCount();
        // Unlike applyMrcUsage, entities missing from the snapshot are kept, since
        // mergeEntityUsages never drains anything.
        return new UsageChanges(totalUsage.applyVolumeUsage(volumeUsage.getTotalUsage()),
                mergeEntityUsages(userUsages, volumeUsage.getUserUsageList()),
                mergeEntityUsages(groupUsages, volumeUsage.getGroupUsageList()),
                mergeEntityUsages(deviceUsages, volumeUsage.getDeviceUsageList()),
                mergeEntityUsages(failureDomainUsages, volumeUsage.getFailureDomainUsageList()),
                mergeEntityUsages(externalStorageUsages, volumeUsage.getExternalStorageUsageList()));
    }

    UsageChanges applyMrcUsage(MRCMANAGEMENT.VolumeUsage volumeUsage,
                               long timestampMs) {
        // Only the update time moves here, so the gap to lastSyncTimestampMs grows until needsSync
        // reports it and markSynced closes it.
        lastUpdateTimestampMs = timestampMs;
        // The report's unlinked file usage list feeds the volume snapshot map.
        mergeMrcEntityUsages(volumeSnapshotUsages, volumeUsage.getUnlinkedFileUsageList());
        catchUpRequiredFileCount = volumeUsage.getCatchUpRequiredFileCount();
        return new UsageChanges(totalUsage.applyVolumeUsage(volumeUsage.getTotalUsage()),
                mergeMrcEntityUsages(userUsages, volumeUsage.getUserUsageList()),
                mergeMrcEntityUsages(groupUsages, volumeUsage.getGroupUsageList()),
                mergeMrcEntityUsages(deviceUsages, volumeUsage.getDeviceUsageList()),
                mergeMrcEntityUsages(failureDomainUsages, volumeUsage.getFailureDomainUsageList()),
                mergeMrcEntityUsages(externalStorageUsages, volumeUsage.getExternalStorageUsageList()));
    }

    UsageChanges drainUsage() {
        // The check runs only with assertions enabled; without them an empty total is simply
        // negated.
        assert !totalUsage.isEmpty() :
                "Empty usage cache entry was not properly purged: " + totalUsage.toString();

        drainAllEntities(volumeSnapshotUsages);
        // Every map is emptied and each removed entry's negated usage becomes a delta, so folding
        // the result into tenant and global totals subtracts what this volume had contributed.
        return new UsageChanges(totalUsage.negate(),
                drainAllEntities(userUsages), drainAllEntities(groupUsages),
                drainAllEntities(deviceUsages), drainAllEntities(failureDomainUsages),
                drainAllEntities(externalStorageUsages));
    }

    /**
     * Strictly greater: with a 12 hour period, lastSync at 0 and lastUpdate at 12h gives false
     * while 13h gives true, after which AccountingRegistry calls markSynced and returns toProto
     * for writing.
     */
    boolean needsSync(long maxSyncAgeMs) {
        return (lastUpdateTimestampMs - lastSyncTimestampMs) > maxSyncAgeMs;
    }

    void markSynced() {
        lastSyncTimestampMs = lastUpdateTimestampMs;
    }

    private static VolumeUsage.EntityUsage.Builder toEntityUsageBuilder(
            Map.Entry<ByteString, EntityUsage> entry) {
        return VolumeUsage.EntityUsage.newBuilder()
                .setEntityBytes(entry.getKey())
                .setUsage(entry.getValue().toUsageBuilder());
    }

    private static Collection<UsageDelta> mergeEntityUsages(
            Map<ByteString, EntityUsage> usages,
            Collection<VolumeUsage.EntityUsage> entityUsages) {
        Collection<UsageDelta> deltas = new ArrayList<>();
        for (VolumeUsage.EntityUsage entityUsage : entityUsages) {
            // computeIfAbsent creates a fresh entry for a first-seen entity, so its delta is
            // computed from nothing; a null delta is skipped.
            UsageDelta delta = usages.computeIfAbsent(entityUsage.getEntityBytes(), EntityUsage.FACTORY)
                    .applyVolumeUsage(entityUsage.getUsage());
            if (delta != null) {
                deltas.add(delta);
            }
        }
        return deltas;
    }

    private static Collection<UsageDelta> mergeMrcEntityUsages(
            Map<ByteString, EntityUsage> usages,
            Collection<MRCMANAGEMENT.VolumeUsage.EntityUsage> entityUsages) {
        Collection<UsageDelta> deltas = new ArrayList<>();
        // The set collects every entity id present in the report; map entries outside it are
        // drained afterwards.
        Set<ByteString> obsolete = new HashSet<>();
        for (MRCMANAGEMENT.VolumeUsage.EntityUsage entityUsage : entityUsages) {
            obsolete.add(entityUsage.getEntityBytes());
            UsageDelta delta = usages.computeIfAbsent(entityUsage.getEntityBytes(), EntityUsage.FACTORY)
                    .applyVolumeUsage(entityUsage.getUsage());
            if (delta != null) {
                deltas.add(delta);
            }
        }
        // Entities absent from the report are dropped with negated deltas: map {a,b,c} and report
        // {a,b} drains c. An empty report leaves the set empty, which drainEntities treats as
        // drain all, so every entry goes.
        deltas.addAll(drainEntities(usages, obsolete));
        return deltas;
    }

    private static Collection<UsageDelta> drainAllEntities(Map<ByteString, EntityUsage> usages) {
        return drainEntities(usages, Collections.<ByteString>emptySet());
    }

    /**
     * An empty set means remove every key; otherwise only keys outside the set are removed.
     */
    private static Collection<UsageDelta> drainEntities(Map<ByteString, EntityUsage> usages,
            Set<ByteString> obsolete) {
        Collection<UsageDelta> deltas = new ArrayList<>();
        // Keys are copied into a list first because both keySet and Sets.difference are live views
        // of the map that the loop modifies.
        for (ByteString key : new ArrayList<>(obsolete.isEmpty() ? usages.keySet() :
                Sets.difference(usages.keySet(), obsolete))) {
            // Each removed entry is negated so its usage is subtracted from the aggregates; null
            // deltas are skipped.
            UsageDelta delta = usages.remove(key).negate();
            if (delta != null) {
                deltas.add(delta);
            }
        }
        return deltas;
    }

    /**
     * Returns the accounting data as human-readable String.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Last Update Received: "
                + IsoTimestamp.getIsoTimestampWithSeconds(lastUpdateTimestampMs) +"\n");
        sb.append("Last Sync to Database: "
                + IsoTimestamp.getIsoTimestampWithSeconds(lastSyncTimestampMs) + "\n");
        // Read once into a local so the check and the printed value come from the same volatile
        // read.
        long ccFiles = catchUpRequiredFileCount;
        if (ccFiles != 0) {
        	sb.append("Catch Up Required File Count: " + ccFiles + "\n");
        }
        // Entries with zero files are skipped here and for external storage below, so the text
        // lists only dimensions that hold files.
        for (Map.Entry<ByteString, EntityUsage> entry : failureDomainUsages.entrySet()) {
        	long files = entry.getValue().getFileCount();
        	if (files == 0) {
        		continue;
        	}
        	sb.append("Failure Domain " + failureDomainName(entry.getKey()) + ": " + files + "\n");
        }
        for (Map.Entry<ByteString, EntityUsage> entry : externalStorageUsages.entrySet()) {
        	long files = entry.getValue().getFileCount();
        	if (files == 0) {
        		continue;
        	}
        	sb.append("External Storage " + entry.getKey().toStringUtf8() + ": "
        			+ files + ", "
        			+ UnitFormatter.formatBinaryBytes(entry.getValue().getLogicalBytes())
        			+ "\n");
        }
        sb.append(totalUsage.toString());
        return sb.toString();
    }

    private static String failureDomainName(ByteString bytes) {
    	// The key is read as a big-endian int from its first four bytes; a negative value prints
    	// as NONE, any other goes through the failure domain type enum.
    	final int domainType = Ints.fromByteArray(bytes.toByteArray());
    	return domainType < 0 ? FailureDomain.NONE.name() :
    		FailureDomain.getForType(GLOBALCONFIGURATION.FailureDomainType.forNumber(domainType)).name();
    }
    
}
