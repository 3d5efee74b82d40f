package com.peldavik.metadata;

import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.google.common.base.Preconditions;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.maintenance.DistributionSchemas;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema.CodingMethod;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCDATAMODEL.SegmentOrBuilder;
import com.peldavik.proto.MRCDATAMODEL.StorageLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stores information about a file's layout.
 */
public class FileLayoutMetadata implements Cloneable {

    /**
     * Device-reference threshold at which a layout counts as complex; getOptimizedFileLayout
     * returns such layouts unchanged.
     */
    static final IntegerConstant complexLayoutDeviceRefCount = new IntegerConstant(
            "metadata.complexLayoutDeviceReferenceCount", 50);

    private MRCDATAMODEL.FileLayout layout;

    public FileLayoutMetadata(MRCDATAMODEL.FileLayout layout) {
        this.layout = layout;
    }

    public MRCDATAMODEL.FileLayout getFileLayout() {
        return layout;
    }

    public long getFileLayoutVersion() {
        // A missing layout reports version 0.
        return this.layout == null ? 0 : this.layout.getVersion();
    }

    /**
     * Returns the given device ids together with the device ids of all stripes of the segment
     * except the stripe identified by the given index.
     * @param devices device ids which are included in the result.
     */
    public Collection getDevicesOutsideStripe(Collection devices, int segmentIndex,
                                              int stripeIndex) {
        Collection allDeviceIds = new HashSet(devices);
        if (layout == null) {
            return allDeviceIds; //nothing to do
        }
        // Throws if segmentIndex is out of range; only a null layout is handled.
        MRCDATAMODEL.Segment segment = layout.getSegment(segmentIndex);
        for (int i = 0; i < segment.getStripeCount(); ++i) {
            if (i != stripeIndex) {
                MRCDATAMODEL.ReplicaSet stripe = segment.getStripe(i);
                allDeviceIds.addAll(stripe.getDeviceIdList());
            }
        }
        return allDeviceIds;
    }

    /**
     * Returns list of all device ids in the segment.
     */
    public List getSegmentDevices(int segmentIndex) {
        // Unlike most accessors this one does not check for a null layout.
        MRCDATAMODEL.Segment segment = layout.getSegment(segmentIndex);
        return allDeviceIds(segment);
    }

    /**
     * Counts how often each device is referenced in the complete file layout.
     */
    public Map countDeviceReferences() {
        if (layout == null) {
            // Returns null, not an empty map, when there is no layout; callers must handle both.
            return null;
        }
        Map deviceRefCount = new HashMap();
        for (MRCDATAMODEL.Segment s : layout.getSegmentList()) {
            for (MRCDATAMODEL.ReplicaSet stripe : s.getStripeList()) {
                for (long deviceId : stripe.getDeviceIdList()) {
                    // A device listed in several stripes or segments is counted once per listing,
                    // e.g. two stripes holding device 7 give 7 -> 2.
                    deviceRefCount.put(deviceId,
                            (Long) deviceRefCount.getOrDefault(deviceId, 0L) + 1L);
                }
            }
        }
        return deviceRefCount;
    }

    public int getSegmentCount() {
        return (layout != null) ? layout.getSegmentCount() : 0;
    }

    public MRCDATAMODEL.Segment getSegmentAtOffset(long offset) {
        final int index = findSegmentIndexByOffset(offset);
        if (index < 0) {
            return null;
        }
        return getSegmentAt(index);
    }

    public MRCDATAMODEL.Segment getSegmentAt(int index) {
        // Negative indexes are not range-checked and reach getSegment.
        if (layout != null && layout.getSegmentCount() > index) {
            return layout.getSegment(index);
        }
        return null;
    }

    public List getStripeDeviceIds(int segmentIndex, int stripeIndex) {
        MRCDATAMODEL.ReplicaSet stripe = getStripe(segmentIndex, stripeIndex);
        if (stripe == null) {
            return null;
        }
        return stripe.getDeviceIdList();
    }

    public MRCDATAMODEL.ReplicaSet getStripe(int segmentIndex, int stripeIndex) {
        return getStripeOrNull(getSegmentAt(segmentIndex), stripeIndex);
    }

    public int findSegmentIndexByOffset(long offset) {
        if (layout != null) {
            for (int i = 0; i < layout.getSegmentCount(); ++i) {
                MRCDATAMODEL.Segment s = layout.getSegmentList().get(i);
                // Matches only exact start offsets; an offset inside a segment but not at its
                // start gives -1.
                if (s.getStartOffset() == offset) {
                    return i;
                }
            }
        }
        return -1;
    }

    public Set getAllDeviceIds() {
        Set deviceIds = new HashSet();
        if (layout == null) {
            return deviceIds;
        }
        for(MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
            for(MRCDATAMODEL.ReplicaSet stripe : segment.getStripeList()) {
                deviceIds.addAll(stripe.getDeviceIdList());
            }
        }
        return deviceIds;
    }

    /**
     * Get a list of all devices of this file handle.
     */
    public List filterAllDevices(DeviceDirectory deviceDirectoryClient) {
        if (layout == null) {
            return Collections.emptyList();
        }
        List deviceIds = new ArrayList();
        for(MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
            for(MRCDATAMODEL.ReplicaSet stripe : segment.getStripeList()) {
                deviceIds.addAll(stripe.getDeviceIdList());
            }
        }
        return deviceDirectoryClient.resolveDevices(deviceIds);
    }

    /**
     * Returns a new file layout with the devices of each stripe reordered. The order of devices
     * in a stripe is randomized based on the passed seed.
     */
    MRCDATAMODEL.FileLayout getOptimizedFileLayout(long seed, DeviceDirectory deviceClient) {
        if (layout == null) {
            return null;
        }

        if (isComplexLayout()) {
            // Too many device references: return the layout unchanged.
            return layout;
        }

        // Same seed and same layout give the same device order, so the result is reproducible.
        Random rng = new Random(seed);
        MRCDATAMODEL.FileLayout.Builder outputFileLayout = layout.toBuilder();

        for (int segmentIndex = 0; segmentIndex < layout.getSegmentCount(); ++segmentIndex) {
            MRCDATAMODEL.Segment.Builder segment = layout.getSegment(segmentIndex).toBuilder();
            Map hostNameReferenceCount = new HashMap();
            Map deviceNameReferenceCount = new HashMap();
            List slots = new ArrayList();
            // Counts are shared across all stripes of one segment and reset per segment.
            for (int stripeIndex = 0; stripeIndex < segment.getStripeCount(); ++stripeIndex) {
                MRCDATAMODEL.ReplicaSet.Builder stripe = segment.getStripeBuilder(stripeIndex);
                // With assertions disabled an empty stripe resolves to no devices and gets no
                // slot, leaving it untouched.
                assert (stripe.getDeviceIdList().size() > 0) :
                        "Empty replica set in layout: " + layout;
                List devices = new ArrayList();
                for (DeviceInfo deviceInfo : deviceClient.resolveDevices(stripe.getDeviceIdList())){
                    hostNameReferenceCount.put(deviceInfo.getHost(),
                            (Integer) hostNameReferenceCount.getOrDefault(deviceInfo.getHost(), 0) + 1);
                    devices.add(deviceInfo);
                }
                RequestTrace.logLine("DynamicFileMetadta:getOptFileLayout:getDevStatus");

                if (!devices.isEmpty()) {
                    // randomize the device order once
                    Collections.shuffle(devices, rng);
                    RequestTrace.logLine("DynamicFileMetadta:getOptFileLayout:shuffleDevices");
                    slots.add(new PlacementOrder(stripeIndex, stripe, devices,
                            deviceNameReferenceCount, hostNameReferenceCount));
                }
            }

            // fill stripes in the sorted order of the slots
            while (!slots.isEmpty()) {
                // Re-sorted after every fill because PlacementOrder ordering reads the shared
                // reference counts, which fillStripe can change.
                Collections.sort(slots);
                PlacementOrder p = (PlacementOrder) slots.remove(0);
                p.fillStripe(segment);
                RequestTrace.logLine("DynamicFileMetadta:getOptFileLayout:sortStripe");
            }
            outputFileLayout.setSegment(segmentIndex, segment);
            RequestTrace.logLine("DynamicFileMetadta:getOptFileLayout:addSegment");
        }
        return outputFileLayout.build();
    }

    /**
     * Checks whether the layout references at least the configured number of devices.
     */
    boolean isComplexLayout() {

        int deviceRefCount = 0;
        // Requires a non-null layout; getOptimizedFileLayout checks this first.
        for (MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
            for (MRCDATAMODEL.ReplicaSet replicaSet : segment.getStripeList()) {
                deviceRefCount += replicaSet.getDeviceIdCount();
                // Stops early once the threshold is reached; with the default 50, a layout of 17
                // stripes of 3 devices is complex at the 17th stripe.
                if (deviceRefCount >= FileLayoutMetadata.complexLayoutDeviceRefCount.get()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return (Shallow) copy.
     */
    protected FileLayoutMetadata copy() {
        // Shares the immutable proto; all mutators replace the field instead of changing it in
        // place.
        return new FileLayoutMetadata(layout);
    }

    private void setSegment(int segmentIndex, MRCDATAMODEL.Segment.Builder segment) {
        if (layout == null) {
            return;
        }
        // Every change made through this path bumps the file layout version by one.
        layout = layout.toBuilder().setVersion(layout.getVersion() + 1)
                .setSegment(segmentIndex, segment).build();
    }

    /**
     * Replaces the list of replica devices for a stripe without marking it for catch-up.
     */
    public void setStripeDevices(int segmentIndex, int stripeNr, Collection deviceIds) {
        updateStripe(null, null, segmentIndex, stripeNr, deviceIds, false);
    }

    /**
     * Update list of device ids and set a new stripe version.
     */
    public GLOBALCONFIGURATION.FailureDomainType updateStripe(DeviceDirectory deviceClient,
                                                    MRCDATAMODEL.StorageLayout defaultStorageLayout,
                                                    int segmentIndex, int stripeNr,
                                                    Collection deviceIds, boolean markCatchUp) {
        // Throws if the segment index is out of range because getSegmentAt returns null.
        MRCDATAMODEL.Segment.Builder segment = getSegmentAt(segmentIndex).toBuilder();
        MRCDATAMODEL.ReplicaSet.Builder stripe =
                segment.getStripe(stripeNr).toBuilder().clearDeviceId().addAllDeviceId(deviceIds);
        // The stripe version changes on every device update so version-checked catch-up clears for
        // the old devices no longer match.
        stripe.setVersion(stripe.getVersion() + 1);
        if (markCatchUp) {
            stripe.setRequiresCatchUp(true);
            segment.setRequiresCatchUp(true);
        }
        segment.setStripe(stripeNr, stripe);

        // The spread is only recomputed when both a device directory and a default layout are
        // given; setStripeDevices passes neither, so the old spread stays.
        if (deviceClient != null && defaultStorageLayout != null) {
            updateSegmentSpread(deviceClient, segment.hasStorageLayout()
                            ? segment.getStorageLayout() : defaultStorageLayout,
                    segment, stripeNr);
        }
        setSegment(segmentIndex, segment);
        return segment.hasEffectiveFailureDomainSpread() ?
                segment.getEffectiveFailureDomainSpread() : null;
    }

    public boolean hasPendingCatchUp() {
        if (layout == null) {
            return false;
        }
        for (MRCDATAMODEL.Segment segment : layout.getSegmentList()) {
            if (segment.getRequiresCatchUp()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the requires_catch_up flag for all stripes in the segment.
     *
     * @return True if the catch up bit was set, false if it was already set.
     */
    public boolean markSegmentCatchUp(long segStartOffset) {
        if (layout == null) {
            return false;
        }
        final int segNr = findSegmentIndexByOffset(segStartOffset);
        if (segNr < 0) {
            return false;
        }
        boolean changed = false;
        MRCDATAMODEL.Segment.Builder segment = getSegmentAt(segNr).toBuilder();
        for (int i = 0; i < segment.getStripeCount(); i++) {
            MRCDATAMODEL.ReplicaSet.Builder stripe = segment.getStripeBuilder(i);
            // changed tracks whether any flag was newly set, so the layout is only rebuilt when
            // something differs.
            if (!stripe.getRequiresCatchUp()) {
                changed = true;
            }
            stripe.setRequiresCatchUp(true);
        }
        if (!segment.getRequiresCatchUp()) {
            changed = true;
        }
        segment.setRequiresCatchUp(true);
        if (changed) {
            // Unlike setSegment, this does not bump the layout version.
            layout = layout.toBuilder().setSegment(segNr, segment).build();
        }
        return changed;
    }

    /**
     * Clears the requires_catch_up flag for all stripes in the segment.
     *
     * @return True if the catch up bit was cleared, false if it was not set.
     */
    public boolean clearCatchUp(long segStartOffset) {
        if (layout == null) {
            return false;
        }
        final int segNr = findSegmentIndexByOffset(segStartOffset);
        if (segNr < 0) {
            return false;
        }
        MRCDATAMODEL.Segment segment = getSegmentAt(segNr);
        // Clears every stripe without version checks by passing null versions.
        List<Integer> changedStripes = new ArrayList<>(segment.getStripeCount());
        for (int i = 0; i < segment.getStripeCount(); i++) {
            changedStripes.add(i);
        }
        return clearStripeCatchUp(segNr, changedStripes, null);
    }

    /**
     * Clear the pending catch-up flags for the given stripes of that segment, if the stripe's
     * version matches the supplied version. The flag is deleted for the segment when no stripe
     * is marked for catch-up anymore.
     *
     * @param versions If null, stripe versions are not checked.
     * @return True if an update has been made, false otherwise.
     */
    public boolean clearStripeCatchUp(int segNr, List changedStripes, List versions) {
        // Each versions entry belongs to the stripe at the same position in changedStripes.
        assert (versions == null || changedStripes.size() == versions.size());
        if (layout == null) {
            return false;
        }
        boolean changed = false;
        MRCDATAMODEL.Segment.Builder segment = layout.getSegment(segNr).toBuilder();
        for (int i = 0; i < changedStripes.size(); ++i) {
            MRCDATAMODEL.ReplicaSet.Builder stripe = segment.getStripeBuilder((Integer) changedStripes.get(i));
            // A stripe whose version moved on since the caller read it keeps its catch-up flag.
            if ((versions == null
                    || stripe.getVersion() == ((long) versions.get(i)))
                    && stripe.getRequiresCatchUp()) {
                stripe.clearRequiresCatchUp();
                changed = true;
            }
        }
        if (!changed) {
            return false;
        }
        for (MRCDATAMODEL.ReplicaSet.Builder r : segment.getStripeBuilderList()) {
            // If any stripe still needs catch-up, the stripe changes are saved but the segment
            // flag stays set.
            if (r.getRequiresCatchUp()) {
                // only if all stripes are caught up we remove the segment catch-up bit
                layout = layout.toBuilder().setSegment(segNr, segment).build();
                return true;
            }
        }
        segment.clearRequiresCatchUp();
        // No version bump here either; the catch-up flag changes do not alter the layout version.
        layout = layout.toBuilder().setSegment(segNr, segment).build();
        return true;
    }

    /**
     * Exchange the devices of stripes within the given segment and mark them in the file layout
     * as needing a catch up. Changes are not persisted by this method.
     *
     * @param replicaUpdates are the updated list of replicas. The map key is the stripe index
     *                      and the values are the replacement devices for the stripe.
     * @return the new effective failure domain spread of the segment, or null if there is none.
     */
    public GLOBALCONFIGURATION.FailureDomainType reassignStripeDevices(
            DeviceDirectory deviceClient, MRCDATAMODEL.StorageLayout defaultStorageLayout,
            int segNo, Map replicaUpdates) {
        // Throws if segNo is out of range because getSegmentAt returns null.
        MRCDATAMODEL.Segment.Builder segment = getSegmentAt(segNo).toBuilder();
        // Replacing devices is only supported for Reed-Solomon coded segments
        Preconditions.checkArgument(segment.hasStorageLayout() ?
                segment.getStorageLayout().getDistribution().getCodingMethod() ==
                        FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON :
                defaultStorageLayout.getDistribution().getCodingMethod() ==
                FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON);
        for (Map.Entry<Integer, Collection> replicaUpdate
                : (Set<Map.Entry<Integer, Collection>>) replicaUpdates.entrySet()) {
            int stripeIndex = replicaUpdate.getKey();
            MRCDATAMODEL.ReplicaSet replicaSet = segment.getStripe(stripeIndex);
            segment.setStripe(stripeIndex,
                    replicaSet.toBuilder()
                            .setVersion(replicaSet.getVersion() + 1)
                            .clearDeviceId()
                            .addAllDeviceId(replicaUpdate.getValue())
                            .setRequiresCatchUp(true));
        }
        GLOBALCONFIGURATION.FailureDomainType result = computeFailureDomainSpread(
                deviceClient.resolveDevices(allDeviceIds(segment)),
                DistributionSchemas.getDataStripeCount((segment.hasStorageLayout()
                        ? segment.getStorageLayout() : defaultStorageLayout).getDistribution()));
        if (result == null) {
            segment.clearEffectiveFailureDomainSpread();
        } else {
            segment.setEffectiveFailureDomainSpread(result);
        }
        // The segment flag is set even if replicaUpdates is empty.
        segment.setRequiresCatchUp(true);
        setSegment(segNo, segment);
        return result;
    }

    /**
     * Get the failure domain spread for the given segment.
     * The result is already minimized for all stripes in the segment.
     * @return failure domain type or null, if no spread for any domain is guaranteed.
     */
    public GLOBALCONFIGURATION.FailureDomainType getEffectiveFailureDomainSpread(
            int segmentIndex) {
        MRCDATAMODEL.Segment segment = getSegmentAt(segmentIndex);
        return segment != null && segment.hasEffectiveFailureDomainSpread() ?
                segment.getEffectiveFailureDomainSpread() : null;
    }

    public GLOBALCONFIGURATION.FailureDomainType getFileFailureDomainSpread() {
        MRCDATAMODEL.FileLayout fl = getFileLayout();
        if (fl == null || fl.getSegmentList().isEmpty()) {
            return null;
        }
        // Starts at the last, widest domain type and narrows to the minimum over all segments; one
        // segment without a spread makes the whole file null.
        GLOBALCONFIGURATION.FailureDomainType minDomain =
                 GLOBALCONFIGURATION.FailureDomainType.values()[GLOBALCONFIGURATION.FailureDomainType.values().length - 1];
        for(MRCDATAMODEL.Segment segment : fl.getSegmentList()) {
            if (!segment.hasEffectiveFailureDomainSpread()) {
                return null;
            }
            minDomain = minDomain(minDomain, segment.getEffectiveFailureDomainSpread());
        }
        return minDomain;
    }

    /**
     * This recomputes the failure domain for a segment.
     * @return true if the effective failure domain has changed, false if not.
     */
    static boolean updateFailureDomainSpread(DeviceDirectory deviceClient,
                                             MRCDATAMODEL.StorageLayout defaultStorageLayout,
                                             MRCDATAMODEL.Segment.Builder segment) {
        GLOBALCONFIGURATION.FailureDomainType oldSpread = segment.hasEffectiveFailureDomainSpread() ?
                segment.getEffectiveFailureDomainSpread() : null;
        MRCDATAMODEL.StorageLayout layout = segment.hasStorageLayout() ?
                segment.getStorageLayout() : defaultStorageLayout;
        if (layout.getDistribution().getCodingMethod() ==
                FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON) {
            // The stripe index is only used in case of none replication.
            updateSegmentSpread(deviceClient, layout, segment, -1);
        } else {
            for (int stripeIndex = 0; stripeIndex < segment.getStripeCount(); ++stripeIndex) {
                updateSegmentSpread(deviceClient, layout, segment, stripeIndex);
            }
        }
        GLOBALCONFIGURATION.FailureDomainType newSpread = segment.hasEffectiveFailureDomainSpread() ?
                segment.getEffectiveFailureDomainSpread() : null;
        // Enum identity comparison; null to null counts as unchanged.
        return oldSpread != newSpread;
    }

    boolean usesReedSolomon(MRCDATAMODEL.StorageLayout defaultStorageLayout, int segmentIndex) {
        MRCDATAMODEL.FileLayout fileLayout = getFileLayout();
        MRCDATAMODEL.Segment segment = fileLayout.getSegment(segmentIndex);
        MRCDATAMODEL.StorageLayout storageLayout = segment.hasStorageLayout() ?
                segment.getStorageLayout() : defaultStorageLayout;
        return storageLayout.getDistribution().getCodingMethod() ==
                FILEDATAMODEL.DistributionSchema.CodingMethod.REED_SOLOMON;
    }

    static void updateSegmentSpread(DeviceDirectory deviceClient,
                                    MRCDATAMODEL.StorageLayout storageLayout,
                                    MRCDATAMODEL.Segment.Builder segment,
                                    int stripeIndex) {
        FILEDATAMODEL.DistributionSchema.CodingMethod codingMethod =
                storageLayout.getDistribution().getCodingMethod();
        int replicationFactor = storageLayout.getReplicationFactor();
        GLOBALCONFIGURATION.FailureDomainType result;
        switch (codingMethod) {
            case NONE: {
                // For replicated storage each stripe is considered independently.
                // If the replica set size differs from the replication factor, or there are
                // fewer than three replicas, no failure domain spread is guaranteed.
                List replicaSet = stripeDeviceIds(segment, stripeIndex);
                // A replication factor of 0 skips this check and always computes the spread, e.g.
                // factor 3 with only 2 devices gives null.
                if (replicationFactor > 0
                        && (replicaSet.size() != replicationFactor || replicationFactor < 3)) {
                    result = null;
                } else {
                    result = computeFailureDomainSpread(deviceClient.resolveDevices(replicaSet),
                            DistributionSchemas.getDataStripeCount(storageLayout.getDistribution()));
                }
                // Only when this stripe's spread changed are all other stripes recomputed, since
                // the segment value is the minimum across stripes.
                if (result != (segment.hasEffectiveFailureDomainSpread() ?
                        segment.getEffectiveFailureDomainSpread() : null)) {
                    // We have to recompute the min domain for each stripe.
                    for (int stripe = 0;
                         stripe < segment.getStripeCount() && result != null;
                         ++stripe) {
                        if (stripe != stripeIndex) {
                            GLOBALCONFIGURATION.FailureDomainType stripeSpread = computeFailureDomainSpread(
                                    deviceClient.resolveDevices(stripeDeviceIds(segment, stripe)),
                                    DistributionSchemas.getDataStripeCount(storageLayout.getDistribution()));
                            result = minDomain(result, stripeSpread);
                        }
                    }
                }
                break;
            }
            case REED_SOLOMON:
                // The spread depends on all segment devices.
                List segmentDeviceIds = allDeviceIds(segment);
                result = computeFailureDomainSpread(deviceClient.resolveDevices(segmentDeviceIds),
                        DistributionSchemas.getDataStripeCount(storageLayout.getDistribution()));
                break;
            default:
                throw new UnsupportedOperationException("Unsupported coding method: " + codingMethod);
        }
        if (result == null) {
            segment.clearEffectiveFailureDomainSpread();
        } else {
            segment.setEffectiveFailureDomainSpread(result);
        }
    }

    /**
     * Tries the widest domain type first and steps down one level each time a device has no domain
     * of that type or a domain holds more than maxReplicasPerDomain devices; e.g. with a limit of
     * 1, two devices in one rack but different machines yields MACHINE.
     */
    static GLOBALCONFIGURATION.FailureDomainType computeFailureDomainSpread(
            Collection deviceIds, int maxReplicasPerDomain) {
        assert maxReplicasPerDomain > 0;
        // At most one device, no failure domain guarantees
        if (deviceIds.size() <= 1) {
            return null;
        }
        GLOBALCONFIGURATION.FailureDomainType minDomain =
                GLOBALCONFIGURATION.FailureDomainType.values()[GLOBALCONFIGURATION.FailureDomainType.values().length - 1];
        Map<String, Integer> failureDomainMap = new HashMap<>();
        // Stepping below MACHINE sets minDomain to null and ends the loop, meaning no domain is
        // guaranteed.
        while (minDomain != null) {
            for (DeviceInfo deviceInfo : (Collection<DeviceInfo>) deviceIds) {
                final DIRREGISTRY.FailureDomainInfo failureDomain = deviceInfo.getFailureDomain(minDomain);
                int failureDomainCount;
                if (failureDomain == null
                        || (failureDomainCount = failureDomainMap.getOrDefault(failureDomain.getName(), 0) + 1)
                                > maxReplicasPerDomain) {
                    failureDomainMap.clear();
                    minDomain = minDomain == GLOBALCONFIGURATION.FailureDomainType.MACHINE ? null :
                            GLOBALCONFIGURATION.FailureDomainType.forNumber(minDomain.getNumber() - 1);
                    break;
                }
                failureDomainMap.put(failureDomain.getName(), failureDomainCount);
            }
            // A non-empty map means every device passed at this level; the map is cleared on each
            // failure.
            if (!failureDomainMap.isEmpty()) {
                return minDomain;
            }
        }
        // no failure domains
        return minDomain;
    }

    public static GLOBALCONFIGURATION.FailureDomainType minDomain(
            GLOBALCONFIGURATION.FailureDomainType minDomain,
            GLOBALCONFIGURATION.FailureDomainType domain) {
        // Takes the narrower of two domain types by enum number; null on either side wins, since
        // no guarantee beats any guarantee.
        return minDomain == null || domain == null ? null :
                GLOBALCONFIGURATION.FailureDomainType.forNumber(Math.min(minDomain.getNumber(),
                domain.getNumber()));
    }

    private static List allDeviceIds(MRCDATAMODEL.SegmentOrBuilder segment) {
        // Keeps duplicates in stripe order, unlike getAllDeviceIds, which returns a set.
        List allDeviceIds = new ArrayList();
        for (int i = 0; i < segment.getStripeCount(); ++i) {
            MRCDATAMODEL.ReplicaSet stripe = segment.getStripe(i);
            allDeviceIds.addAll(stripe.getDeviceIdList());
        }
        return allDeviceIds;
    }

    private static List stripeDeviceIds(MRCDATAMODEL.SegmentOrBuilder segment,
                                        int stripeIndex) {
        MRCDATAMODEL.ReplicaSet stripe = getStripeOrNull(segment, stripeIndex);
        if (stripe == null) {
            return null;
        }
        return stripe.getDeviceIdList();
    }

  /**
   * Return a stripe by index or null if the index is out of range.
   */
  private static MRCDATAMODEL.ReplicaSet getStripeOrNull(
          MRCDATAMODEL.SegmentOrBuilder segment, int stripeIndex) {
    // Negative indexes are not rejected here and reach getStripe.
    if (segment.getStripeCount() > stripeIndex) {
      return segment.getStripe(stripeIndex);
    }
    return null;
  }

    @Override
    protected Object clone() {
        return copy();
    }
}
