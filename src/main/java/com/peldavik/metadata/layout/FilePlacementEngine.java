/*
 * Chooses storage devices for new file segments and plans repairs for the devices of existing
 * segments. createFile stores the layout on the inode and hands off to createSegment, which times
 * populateSegment; that method builds a FilePlacement context and a FailureDomainPlacer, then
 * draws one device per replica of each stripe. replaceStripes re-places failed stripes of
 * erasure-coded segments, and replaceStripeDevice swaps one device of a stripe.
 * planReplicaSetCorrection runs reconcileReplicaSet, relocateReplicas and optimizeReplicas in that
 * order; all three edit the same replica set and the same correction list. Placement results go to
 * placementAuditor, and failure-domain violations are counted per volume in
 * placementViolatedMetric.
 */
package com.peldavik.metadata.layout;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Preconditions;
import com.google.protobuf.TextFormat;
import com.peldavik.common.placement.CorrectionEntry;
import com.peldavik.common.placement.CorrectionList;
import com.peldavik.common.placement.CorrectionStatus;
import com.peldavik.common.placement.CorrectionType;
import com.peldavik.common.placement.rules.ConstraintBuilder;
import com.peldavik.common.placement.rules.DeviceCache;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.RequestTrace;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.DistributionSchemas;
import com.peldavik.metadata.EncryptionKeySource;
import com.peldavik.metadata.FileLayoutMetadata;
import com.peldavik.metadata.InodeMetadata;
import com.peldavik.metadata.StorageDescriptorBuilder;
import com.peldavik.metrics.Counter2;
import com.peldavik.metrics.LatencyHistogramMetric;
import com.peldavik.metrics.MetricTimer;
import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.peldavik.proto.VOLUMECONFIGURATION;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

public class FilePlacementEngine {

    public static final long ONE = 1L;

    /**
     * Labelled with volumeUuidPrefix plus the volume name and raised by 1.0 when a placer ends
     * compromised or when a correction ends with status PLACEMENT_VIOLATED.
     */
    private static final Counter2 placementViolatedMetric =
            new Counter2("/metadata/failure_domain_placement_violated",
                    Metrics.MetricDescription.Unit.NO_UNIT,
                    "Failure domain policy violated due to missing or insufficient"
                    + " suitable data devices");

    /**
     * Started and stopped around every createSegment call; the stop sits in a finally block, so
     * failed placements are measured too.
     */
    private static final LatencyHistogramMetric segmentPlacementLatencyMetric =
            new LatencyHistogramMetric("/metadata/segment_placement/latency",
                    "Time in us required to determine the placement of all replicas"
                            + " of a segment.",
                    LatencyHistogramMetric.COMPACT_BOUNDS_MICROS);

    /**
     * Label prefix for placementViolatedMetric; the volume name is appended directly after it.
     */
    private static final String volumeUuidPrefix = "volume-uuid=";

    /**
     * Read again on every call, so each placement sees the current DeviceSet and DeviceDirectory
     * rather than a copy held by the engine.
     */
    private final ClusterContext deviceSource;
    /**
     * Receives a record of each creation, stripe replacement, maintenance correction and
     * rebalance, including creations that failed, which are recorded with an empty device list.
     */
    private final FilePlacementPage placementAuditor;

    /**
     * One cache, created with the engine, that is handed to every FilePlacement built by
     * createPlacementContext.
     */
    final DeviceCache deviceCache;

    public FilePlacementEngine(ClusterContext deviceSource,
            FilePlacementPage placementAuditor) {
        this.deviceSource = deviceSource;
        this.placementAuditor = placementAuditor;
        deviceCache = new DeviceCache();
    }

    /**
     * Create a new file by picking file storage devices for each replica of
     * the first segment.
     */
    public StorageDescriptorBuilder createFile(SegmentLayoutConfig segmentLayoutConfig,
            InodeMetadata needsInodeWithFileLayout,
            InetAddress clientAddress,
            EncryptionKeySource keySource,
            long segmentStartOffset) {

        RequestTrace.logLine("FilePlacementEngine:createFile:getEffectiveConfig");

        // Checked only when assertions are enabled; the start offset also becomes the version of
        // the file layout and of every replica set in the segment.
        assert(segmentStartOffset > 0);

        // The inode gets this layout before createSegment runs, so createSegment's differsFrom
        // check compares the spec with its own layout, and the first segment gets no separate
        // storage layout.
        final FileLayoutSpec config = segmentLayoutConfig.newConfiguration();
        final MRCDATAMODEL.StorageLayout storageLayout = config.toStorageLayout();
        needsInodeWithFileLayout.setStorageLayout(storageLayout);

        // Creation parameters are copied only for MIXED creation; hasMixedSegmentCreation later
        // decides whether a segment may carry its own layout and whether segment storage is
        // ignored.
        if (segmentLayoutConfig.getSegmentCreationType()
                == MRCDATAMODEL.FileMetadata.SegmentCreationType.MIXED) {
            needsInodeWithFileLayout.setSegmentCreationParameters(
                    segmentLayoutConfig.getSegmentCreationParameters());
        }
        // Must be set before createSegment, because createSegment adds a segment key only when the
        // inode's encryption context is non-null.
        needsInodeWithFileLayout.setEncryptionContext(
                segmentLayoutConfig.getEncryptionContext());

        // The first segment sits at file offset 0 and is placed against an empty default layout,
        // so no devices of earlier segments need to be kept apart from it.
        final MRCDATAMODEL.FileLayout.Builder layout = MRCDATAMODEL.FileLayout.newBuilder()
                .setVersion(segmentStartOffset)
                .addSegment(createSegment(config, needsInodeWithFileLayout,
                        MRCDATAMODEL.FileLayout.getDefaultInstance(),
                        0,
                        clientAddress,
                        keySource,
                        segmentStartOffset));

        // Built only after placement has succeeded; a NOT_ENOUGH_RESOURCES error from
        // populateSegment leaves createFile before this point, although the inode has already been
        // changed above.
        StorageDescriptorBuilder result =
                new StorageDescriptorBuilder(keySource).withStorageLayout(storageLayout)
                        .withEncryptionContext(needsInodeWithFileLayout.getEncryptionContext())
                        .withFileLayout(layout)
                        .withIgnoreSegmentStorage(
                                needsInodeWithFileLayout.hasMixedSegmentCreation());

        RequestTrace.logLine("FilePlacementEngine:createFile:createSegment");

        return result;
    }

    /**
     * Assigns storage devices to a new segment. The segment gets its own
     * storage layout if the file supports it and the layout differs from the
     * file's.
     *
     * @param segmentSpecs an internal representation of the effective layout
     *                     configuration to use for the new segment.
     * @param needsInodeWithFileLayout the inode of the file.
     * */
    public MRCDATAMODEL.Segment.Builder createSegment(FileLayoutSpec segmentSpecs,
            InodeMetadata needsInodeWithFileLayout,
            MRCDATAMODEL.FileLayout fileLayout,
            long offsetInFile,
            InetAddress clientAddress,
            EncryptionKeySource keySource,
            long segmentStartOffset) {
        assert(segmentStartOffset > 0);

        final MetricTimer timer = segmentPlacementLatencyMetric.startTimer();
        final MRCDATAMODEL.Segment.Builder result = MRCDATAMODEL.Segment.newBuilder();
        try {
            // The given file layout is wrapped so that populateSegment can derive the placement
            // context from its devices.
            populateSegment(needsInodeWithFileLayout, new FileLayoutMetadata(fileLayout),
                    offsetInFile, clientAddress, segmentSpecs, result,
                    segmentStartOffset);
            // A new segment key is requested only for encrypted files; unencrypted segments carry
            // none.
            if (needsInodeWithFileLayout.getEncryptionContext() != null) {
                result.setSegmentEncryptionKey(keySource.createSegmentKey());
            }

            // A segment stores its own layout only when mixed creation is on and the spec really
            // differs, which keeps segments that match the file layout free of duplicate data.
            if (needsInodeWithFileLayout.hasMixedSegmentCreation()
                    && segmentSpecs.differsFrom(needsInodeWithFileLayout.getStorageLayout())) {
                result.setStorageLayout(segmentSpecs.toStorageLayout());
            }

            return result;
        } finally {
            timer.stop();
        }
    }

    /**
     * SneakyThrows lets the checked ErrorResponseException escape without a throws clause, so
     * callers of createSegment can receive it undeclared.
     */
    @SneakyThrows
    protected void populateSegment(InodeMetadata inode, FileLayoutMetadata fileLayout,
            long offset, InetAddress clientAddress, FileLayoutSpec segmentSpecs,
            MRCDATAMODEL.Segment.Builder segment, long segmentStartOffset) {
        final long length = segmentSpecs.getSegmentSizeBytes();
        final int replicaCount = segmentSpecs.getReplicationFactor();
        // A Reed-Solomon distribution with 4 data and 2 code stripes gives a stripeCount of 6; a
        // purely replicated layout is expected to give 1.
        final int stripeCount = segmentSpecs.getDistribution().getDataStripeCount()
                + segmentSpecs.getDistribution().getCodeStripeCount();
        final VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig =
                segmentSpecs.getPlacementConfiguration();

        // Zero or negative values fail here with IllegalArgumentException, before any device is
        // looked at.
        checkArgument(length > 0);
        checkArgument(replicaCount > 0);
        checkArgument(stripeCount > 0);

        RequestTrace.logLine("FilePlacementEngine:createSegment:calcStripeCountAndLength");

        // One snapshot of the device set serves both placer attempts and the device count shown in
        // the error message.
        DeviceSet deviceSet = deviceSource.getDeviceSet();

        // The context starts from the devices that filterAllDevices returns for the file's current
        // layout and directory; startSegment then opens the new offset with no devices already in
        // it.
        FilePlacement placement = createPlacementContext(
                fileLayout.filterAllDevices(deviceSource.getDeviceDirectory()));
        placement.configure(placementConfig, segmentSpecs.getDistribution());
        placement.startSegment(offset, Collections.emptyList());

        // The first attempt applies the configured required and forbidden tags (soften is false)
        // and a client address for local preference.
        FailureDomainPlacer placer = newFilePlacement(clientAddress, placement,
                placementConfig, deviceSet, false, segmentSpecs.getDistribution());

        RequestTrace.logLine("FilePlacementEngine:createSegment:getDeviceStatus");

        // Erasure coding needs a separate device for every replica of every stripe, for example 6
        // stripes x 2 replicas = 12; replication needs only replicaCount, for example 3, because
        // the placer is reset between stripes.
        boolean useErasureCoding = DistributionSchemas.isReedSolomon(segmentSpecs.getDistribution());
        int minStripesForPlacement = useErasureCoding ? stripeCount * replicaCount : replicaCount;
        boolean enoughDevices = placer.hasAtLeast(minStripesForPlacement);
        // The retry drops the tag constraints and is made only when the placement configuration
        // allows softening; the second placer replaces the first completely.
        if (!enoughDevices && placementConfig.getSoftenTagRequirements()) {
            placer = newFilePlacement(clientAddress, placement, placementConfig,
                    deviceSet, true, segmentSpecs.getDistribution());
            enoughDevices = placer.hasAtLeast(minStripesForPlacement);
        }

        RequestTrace.logLine("FilePlacementEngine:createSegment:calcSuitableDevices");
        // On failure the segment builder is still empty, because offset and length are set only
        // after this check.
        if (!enoughDevices) {
            final String errorMessage = "Could not create file "
                    + inode.getFileName().toStringUtf8()
                    + " at volume " + inode.getVolumeName().toStringUtf8()
                    + " because available storage devices do not match the requested "
                    + "stripe x replica configuration: " + stripeCount + " x " + replicaCount
                    + " [minimal required: " + minStripesForPlacement + "],"
                    + " got not enough suitable devices out of " + deviceSet.size()
                    + " available devices ["
                    + TextFormat.shortDebugString(placementConfig)
                    + "].";
            Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
            placementAuditor.recordCreate(placementConfig,
                    inode.getFileName(),
                    inode.getVolumeName(),
                    replicaCount,
                    stripeCount,
                    Collections.emptyList());
            throw new ErrorResponseException(RPC.ErrorType.NOT_ENOUGH_RESOURCES, errorMessage);
        }

        segment.setStartOffset(offset);
        segment.setLength(length);

        // Collects every chosen device across all stripes so that the audit record lists the full
        // selection.
        Collection<DeviceInfo> selectedDevices = new ArrayList<>();
        for (int stripe = 0; stripe < stripeCount; stripe++) {
            // Each replica set is versioned with the segment start offset, the same value
            // createFile uses for the file layout version.
            MRCDATAMODEL.ReplicaSet.Builder replicas = MRCDATAMODEL.ReplicaSet.newBuilder()
                    .setVersion(segmentStartOffset);
            for (int replica = 0; replica < replicaCount; replica++) {
                // hasAtLeast above is meant to guarantee a device here; with assertions off, a
                // null would fail with a NullPointerException on the next line.
                DeviceInfo device = placer.place();
                assert device != null : "Must be established before by checking "
                        + "DataFilePlacement.hasMinimalSuitableDeviceCount().";
                replicas.addDeviceId(device.getDeviceKey().getDeviceId());
                selectedDevices.add(device);
            }
            RequestTrace.logLine("FilePlacementEngine:createSegment:selectDevicesForStripe");

            // Replicated stripes reset the placer so the next stripe may reuse the same devices;
            // erasure-coded stripes keep accumulating so that every stripe lands on distinct
            // devices, matching the stripeCount x replicaCount minimum.
            if (!useErasureCoding) {
                placer.reset(Collections.emptyList());
            }

            segment.addStripe(replicas);
            RequestTrace.logLine("FilePlacementEngine:createSegment:addStripeToProto");
        }

        // A compromised placer had to break the failure-domain policy for at least one replica;
        // the segment is still created, and only the metric records it.
        if (placer.isCompromised()) {
            placementViolatedMetric.add(
                    volumeUuidPrefix + inode.getVolumeName().toStringUtf8(), 1.0);
        }
        placementAuditor.recordCreate(placementConfig,
                inode.getFileName(),
                inode.getVolumeName(),
                replicaCount,
                stripeCount,
                selectedDevices);

        // The effective spread is written only for erasure-coded segments or for 3 or more
        // replicas; with 1 or 2 replicas the field stays unset.
        GLOBALCONFIGURATION.FailureDomainType configuredSpread = null;
        if (useErasureCoding || replicaCount >= 3) {
            configuredSpread = placer.getFailureDomainType();
        }
        if (configuredSpread != null) {
            segment.setEffectiveFailureDomainSpread(configuredSpread);
        }
    }

    /**
     * Replace stripes within an existing segment of an erasure coded file. Placement
     * constraints specified in the {@code storageConfig} are considered.
     *
     * @param storageConfig parameters for assigning storage devices.
     * @param inode file meta-data and storage layout source of the file to replace
     *              stripes in.
     * @param fileLayout layout of the file
     * @param segmentNum segment from the file layout that contains the stripes to replace
     * @return map from each replaced stripe number to the device IDs of its new replicas
     */
    @SneakyThrows
    public Map replaceStripes(final FileLayoutSpec storageConfig,
                              InodeMetadata inode,
                              FileLayoutMetadata fileLayout,
                              int segmentNum,
                              List aFailedStripes,
                              DeviceDirectory devices) {
        // Fails with IllegalStateException for non-erasure-coded layouts, before any device
        // lookup.
        Preconditions.checkState(DistributionSchemas.isReedSolomon(storageConfig.getDistribution()),
                "Replace stripes operations only supported for EC files! Segment %s of file %s in volume %s is not an erasure coded according to its placement configuration %s, segment layout %s and file metadata %s",
               segmentNum, inode.getId(), inode.getVolumeName().toStringUtf8(), storageConfig, fileLayout.getSegmentAt(segmentNum), inode);

        // Collects the devices the new placement context is built from: first the devices of all
        // other segments, then those of the surviving stripes of this segment.
        final List<DeviceInfo> filterDevices = new ArrayList<>();
        // filter all devices of other segments
        for(int i=0; i < fileLayout.getSegmentCount(); i++) {
            if (i != segmentNum) {
                filterDevices.addAll(devices.getDevices(fileLayout.getSegmentDevices(i)));
            }
        }

        // Holds the device IDs of every stripe in this segment, failed ones included; every
        // candidate must be among these IDs, through withDeviceIds in both the strict and the
        // softened attempt.
        Set<Long> validDevices = new HashSet<>();
        // Devices of the surviving stripes; they open the segment in the placement context and are
        // the starting state of the placer.
        Collection needAtLeastOneOfTheseDevices = new ArrayList();
        MRCDATAMODEL.Segment layout = fileLayout.getSegmentAt(segmentNum);
        for (int stripeNumber = 0; stripeNumber < layout.getStripeCount(); stripeNumber ++ ) {
            List currentStripeDevices = fileLayout.getStripeDeviceIds(segmentNum, stripeNumber);
            validDevices.addAll(currentStripeDevices);

            // The raw list is searched with an Integer, so stripe numbers must be stored as
            // Integer values to count as failed.
            if(!aFailedStripes.contains(Integer.valueOf(stripeNumber))) {
                List<DeviceInfo> deviceInfos = devices.getDevices(currentStripeDevices);
                filterDevices.addAll(deviceInfos);
                needAtLeastOneOfTheseDevices.addAll(deviceInfos);
            }
        }

        FilePlacement placement = createPlacementContext(filterDevices);
        VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig = storageConfig.getPlacementConfiguration();
        placement.configure(placementConfig, storageConfig.getDistribution());
        placement.startSegment(layout.getStartOffset(), needAtLeastOneOfTheseDevices);

        // Every failed stripe needs a full replica set, for example a replication factor of 2 and
        // 3 failed stripes need at least 6 suitable devices.
        int minimalSuitableDevices = storageConfig.getReplicationFactor() * aFailedStripes.size();
        DeviceSet deviceSet = deviceSource.getDeviceSet();

        // Quota estimate per target device: at most one data stripe's share of the segment.
        long quotaPerToDeviceEstimate =
                Math.min(inode.getAllocatedBytes(), layout.getLength() / storageConfig.getDistribution().getDataStripeCount());

        // With the quota estimate above, for example 10 GiB allocated, a 12 GiB segment and 4 data
        // stripes give min(10, 3) = 3 GiB required on each candidate.
        FailureDomainPlacer placer = buildReplacementPlacement(placement, deviceSet, placementConfig,
                needAtLeastOneOfTheseDevices, /*allow softening?*/false, minimalSuitableDevices, validDevices,
                quotaPerToDeviceEstimate, storageConfig.getDistribution());
        // The softened retry drops the tag constraints but keeps the restriction to validDevices;
        // it is made only when the configuration allows softening.
        if (placer == null
                && placementConfig.getSoftenTagRequirements()) {
            placer = buildReplacementPlacement(placement, deviceSet, placementConfig,
                    needAtLeastOneOfTheseDevices, /*allow softening?*/true, minimalSuitableDevices, validDevices,
                    quotaPerToDeviceEstimate, storageConfig.getDistribution());
        }

        // A null placer means neither attempt found enough devices; the failure is logged, audited
        // with an empty device list and reported as NOT_ENOUGH_RESOURCES.
        if (placer == null) {
            final String errorMessage = "Could not replace stripe for file "
                    + inode.getFileName().toStringUtf8()
                    + " at volume " + inode.getVolumeName().toStringUtf8()
                    + " because available storage devices do not match the requested "
                    + "stripe x replica configuration: " + layout.getStripeCount() + " x " + storageConfig.getReplicationFactor()
                    + " [minimal required: " + minimalSuitableDevices + "],"
                    + " got not enough suitable devices out of " + deviceSet.size()
                    + " available devices ["
                    + TextFormat.shortDebugString(placementConfig)
                    + "].";
            Logging.logMessage(Logging.LEVEL_WARN, this, errorMessage);
            placementAuditor.recordCreate(placementConfig,
                    inode.getFileName(),
                    inode.getVolumeName(),
                    storageConfig.getReplicationFactor(),
                    layout.getStripeCount(),
                    Collections.emptyList());
            throw new ErrorResponseException(RPC.ErrorType.NOT_ENOUGH_RESOURCES, errorMessage);
        }

        // create a list of all devices to store them on the placementAuditor trail
        final List<DeviceInfo> allSelectedDevices = new ArrayList<>();
        // Keyed by the failed stripe numbers cast to Integer; a duplicate stripe number overwrites
        // the earlier entry, while the devices placed for both copies stay in allSelectedDevices.
        final Map<Integer, Collection<Long>> replacedStripes = new HashMap<>(aFailedStripes.size());
        // The loop index is a position in aFailedStripes, not a stripe number; the stripe number
        // is read from the list.
        for (int stripeNumber = 0; stripeNumber < aFailedStripes.size(); stripeNumber++) {
            Collection<Long> replacedDevices = new ArrayList<>(storageConfig.getReplicationFactor());
            replacedStripes.put((Integer) aFailedStripes.get(stripeNumber), replacedDevices);
            for (int replicationNumber = 0; replicationNumber < storageConfig.getReplicationFactor(); replicationNumber++) {
                // The placer is not reset between failed stripes, as in erasure-coded creation, so
                // every stripe draws from the same accumulating placement state.
                DeviceInfo device = placer.place();
                assert (device != null):
                    "Must be established before by checking "
                    + "DataFilePlacement.hasMinimalSuitableDeviceCount().";
                replacedDevices.add(device.getDeviceKey().getDeviceId());
                allSelectedDevices.add(device);
            }
        }
        // Compromise is counted once per call, after all failed stripes have been placed.
        if (placer.isCompromised()) {
            placementViolatedMetric.add(
                    volumeUuidPrefix + inode.getVolumeName().toStringUtf8(), 1.0);
        }
        // The audit uses the total stripe count of the segment, not the number of replaced
        // stripes.
        placementAuditor.recordCreate(placementConfig,
                inode.getFileName(),
                inode.getVolumeName(),
                storageConfig.getReplicationFactor(),
                layout.getStripeCount(),
                allSelectedDevices);

        return replacedStripes;
    }



    /**
     * @param fileLayout Layout spec of the file being examined.
     * @param needsInodeWithFileLayout inode of the file being examined.
     * @param layout the file's segment layout.
     * @param segmentNum the segment of the file being queried.
     * @param stripeNum the stripe whose replica set is being queried.
     * @param minimalQuota the minimal quota a new device must offer.
     * @param devices A DeviceDirectory to fetch metadata from.
     * @param placement optional existing placement to reuse
     * @return the corrections planned for the stripe's replica set.
     */
    @SneakyThrows
    public CorrectionList planReplicaSetCorrection(FileLayoutSpec fileLayout,
            InodeMetadata needsInodeWithFileLayout, FileLayoutMetadata layout, int segmentNum,
            int stripeNum, long minimalQuota,
            Collection<Long> optionalLocalDevices, DeviceDirectory devices, FilePlacement placement) {

        // Callers may pass in a placement that was configured earlier so that it is reused across
        // stripes; otherwise a fresh one is built from the file's filtered devices and configured
        // here.
        if (placement == null) {
            placement = createPlacementContext(
                    layout.filterAllDevices(devices));
            placement.configure(fileLayout.getPlacementConfiguration(),
                    fileLayout.getDistribution());
        }

        long currentSegmentOffset = placement.getSegmentOffset();
        long neededSegmentOffset = layout.getSegmentAt(segmentNum).getStartOffset();
        // startSegment is called only when the placement sits at another offset, so a reused
        // placement for the same segment keeps its accumulated state.
        if (currentSegmentOffset != neededSegmentOffset) {
            placement.startSegment(neededSegmentOffset,
                    devices.getDevices(layout.getSegmentDevices(segmentNum)));
        }

        final VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig =
                fileLayout.getPlacementConfiguration();
        // Placement for repairs applies minimalQuota, passes no client address, never softens
        // tags, and sets no space-utilization limit because 0.0F is ignored in buildFilePlacement.
        FailureDomainPlacer placer = newFilePlacementWithLimits(placement, placementConfig,
                deviceSource.getDeviceSet(),
                minimalQuota, 0.0F,
                fileLayout.getDistribution());

        int targetReplicaCount = fileLayout.getReplicationFactor();
        // A non-positive replication factor fails with IllegalStateException before any correction
        // is planned.
        checkState(targetReplicaCount > 0,
                "Invalid target replication factor %s for file %s, segment# %s, stripe# %s",
                targetReplicaCount, needsInodeWithFileLayout, segmentNum, stripeNum);

        MRCDATAMODEL.Segment segment = layout.getSegmentAt(segmentNum);

        // For erasure-coded files the devices of all sibling stripes are gathered, so that repairs
        // for this stripe stay off devices already holding another stripe.
        boolean useErasureCoding = DistributionSchemas.isReedSolomon(fileLayout.getDistribution());
        List<DeviceInfo> otherStripes;
        if (useErasureCoding) {
            List<Long> allOtherDeviceIds = new ArrayList<>();
            for(int i=0; i < segment.getStripeCount(); i++) {
                if (i != stripeNum) {
                    allOtherDeviceIds.addAll(segment.getStripe(i).getDeviceIdList());
                }
            }
            otherStripes = devices.getDevices(allOtherDeviceIds);
        } else {
            // Replicated files do not take the devices of other stripes into account.
            otherStripes = Collections.emptyList();
        }

        List<Long> stripeDevices = layout.getStripe(segmentNum, stripeNum).getDeviceIdList();
        // The stripe's current device count, taken before any phase edits the set; isDataLost uses
        // it later as the starting count.
        int targetDeviceCount = stripeDevices.size();

        // Mutable working set shared by all phases: reconcileReplicaSet, relocateReplicas and
        // optimizeReplicas each add and remove devices in it, and spare deletion below trims it.
        Set<DeviceInfo> currentReplicaSet = new HashSet<>(devices.getDevices(stripeDevices));
        CorrectionStatus status = CorrectionStatus.OK;
        List<CorrectionEntry> corrections = new ArrayList<>();

        //
        // Correct unusable devices. Possibly delete invalid devices.
        //
        int maxMetadataDeletions = reconcileReplicaSet(placer, targetReplicaCount,
                currentReplicaSet, otherStripes, corrections);

        //
        // Continue correcting if we have not run in an exceptional state.
        //
        if (targetReplicaCount - currentReplicaSet.size() > 0) {
            // Still below the target after reconciliation means no devices could be found;
            // relocation and optimization are skipped, and only spare deletion and the checks
            // below follow.
            status = CorrectionStatus.UNMATCHED_REPLICATION_FACTOR;
        } else if (placer.isCompromised()) {
            // A placer compromised during reconciliation also skips relocation and optimization.
            status = CorrectionStatus.PLACEMENT_VIOLATED;
        } else {
            //
            // Move devices from broken to well-behaved domains.
            //
            maxMetadataDeletions = relocateReplicas(placer, targetReplicaCount,
                    maxMetadataDeletions, currentReplicaSet, otherStripes, corrections);

            // Relocation may itself compromise the placer, which again stops optimization.
            if (placer.isCompromised()) {
                status = CorrectionStatus.PLACEMENT_VIOLATED;
            } else if (placer.hasCandidates()) {
                // Optimization runs only when candidates remain, and never when client-local
                // preference is combined with MACHINE failure domains.
                if (!(placementConfig.getPreferClientLocalDevice()
                        && placementConfig.getFailureDomainType()
                                == GLOBALCONFIGURATION.FailureDomainType.MACHINE)) {
                    //
                    // Optimize device selection.
                    //
                    maxMetadataDeletions = optimizeReplicas(placer, targetReplicaCount, maxMetadataDeletions,
                            currentReplicaSet, corrections);
                }
            }
        }

        //
        // Delete spare replicas after optimizing placement.
        //
        int remainingReplicaSetSize = targetReplicaCount - currentReplicaSet.size();
        // A negative value is the surplus: with a target of 3 and a set of 5, two devices are
        // removed, picked in HashSet iteration order.
        if (remainingReplicaSetSize < 0) {
            Iterator<DeviceInfo> iterator = currentReplicaSet.iterator();

            for (int i = 0; i < Math.abs(remainingReplicaSetSize); i++) {
                DeviceInfo toDelete = iterator.next();
                iterator.remove();

                // Unusable devices get a METADATA_DELETE while the budget from earlier phases
                // lasts; all others, and all after the budget is spent, get a plain DELETE.
                if (!toDelete.isUsable() && maxMetadataDeletions > 0) {
                    assert maxMetadataDeletions > 0;
                    --maxMetadataDeletions;
                    corrections.add(new CorrectionEntry(CorrectionType.METADATA_DELETE,
                            toDelete.getDeviceKey().getDeviceId()));
                } else {
                    corrections.add(new CorrectionEntry(CorrectionType.DELETE,
                            toDelete.getDeviceKey().getDeviceId()));
                }
            }
        }

        //
        // Finish correction status.
        //
        if (!corrections.isEmpty() && (status == CorrectionStatus.OK)) {
            // OK is raised to CORRECTABLE only when something is to be done; error statuses set
            // earlier are left unchanged.
            status = CorrectionStatus.CORRECTABLE;
        }

        // Counted once per planned correction, regardless of how many replicas broke the policy.
        if (status == CorrectionStatus.PLACEMENT_VIOLATED) {
            placementViolatedMetric.add(
                    volumeUuidPrefix + needsInodeWithFileLayout.getVolumeName().toStringUtf8(), 1.0);
        }

        //
        // Erasure coded stripes cannot be restored from a minority replica set.
        //
        boolean dataLost = isDataLost(targetDeviceCount, targetReplicaCount, corrections);
        // dataLost is computed for all files, but only erasure-coded ones throw; replicated files
        // get the flag inside the returned CorrectionList.
        if (useErasureCoding && dataLost) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_UNREADABLE,
                    "The data of the replica set is used as stripe in an erasure code cannot "
                            + "be restored from a minority replica set. If possible, it will be "
                            + "recoded from other stripes.");
        }

        CorrectionList correction = new CorrectionList(corrections, status, dataLost);
        correction.sortChanges();

        // Empty correction lists are not audited, so stripes that are already healthy leave no
        // record.
        if (!correction.isEmpty()) {
            placementAuditor.recordMaintenanceCorrection(placementConfig,
                            targetReplicaCount,
                            needsInodeWithFileLayout.getVolumeName(),
                            needsInodeWithFileLayout.getId(),
                            segmentNum,
                            stripeNum,
                            layout.getFileLayout(),
                            correction);
        }

        return correction;
    }

    /**
     * Replaces unusable replicas of the replica set and collects the resulting
     * corrections.
     *
     * @throws com.peldavik.foundation.ErrorResponseException ENTITY_UNREADABLE if all
     * replicas are located at decommissioned devices, MAJORITY_INACCESSIBLE if too many
     * replicas are unavailable, NOT_ENOUGH_RESOURCES if no suitable device is left.
     *
     * @return the maximal number of metadata deletions
     */
    private int reconcileReplicaSet(
            FailureDomainPlacer placer,
            int targetReplicaCount, Set<DeviceInfo> currentReplicaSet,
            List<DeviceInfo> otherStripes, List<CorrectionEntry> corrections)
            throws ErrorResponseException {

        // filterSelectable gives the replicas the placer will not keep; they are split by state:
        // still usable gives DELETE, decommissioned gives UNRECOVERABLE_DELETE, and otherwise
        // unusable gives METADATA_DELETE.
        Set<DeviceInfo> unusables = placer.filterSelectable(currentReplicaSet);

        List<CorrectionEntry> deletes = new ArrayList<>();
        List<CorrectionEntry> metadataDeletes = new ArrayList<>();
        List<CorrectionEntry> unrecoverables = new ArrayList<>();

        for (DeviceInfo unusable : unusables) {
            if (unusable.isUsable()) {
                deletes.add(new CorrectionEntry(CorrectionType.DELETE,
                        unusable.getDeviceKey().getDeviceId()));
            } else if (unusable.isDecommissioned()) {
                unrecoverables.add(new CorrectionEntry(CorrectionType.UNRECOVERABLE_DELETE,
                        unusable.getDeviceKey().getDeviceId()));
            } else {
                metadataDeletes.add(new CorrectionEntry(CorrectionType.METADATA_DELETE,
                        unusable.getDeviceKey().getDeviceId()));
            }
        }

        // Also true for an empty replica set, since 0 equals 0, so a stripe without devices fails
        // as ENTITY_UNREADABLE.
        if (unrecoverables.size() == currentReplicaSet.size()) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_UNREADABLE,
                    "The data of the replica set is not accessible. All replicas are "
                            + "located at decommissioned devices.");
        }

        /*
         * A majority of the replicas that are not decommissioned must remain accessible.
         */
        int remainingSafeDeviceCount = currentReplicaSet.size() - unrecoverables.size();
        // Example: 5 replicas with 1 decommissioned leave 4, a majority of 3 and a budget of 1;
        // two unavailable replicas then exceed it and throw MAJORITY_INACCESSIBLE. remaining is
        // positive here because the check above throws when all replicas are decommissioned.
        int maxMetadataDeletionCount = maxTolerableLoss(remainingSafeDeviceCount);
        if (!metadataDeletes.isEmpty() && maxMetadataDeletionCount < metadataDeletes.size()) {
            throw new ErrorResponseException(RPC.ErrorType.MAJORITY_INACCESSIBLE,
                    "The data of the replica set is not accessible due to data "
                            + "device unavailability.");
        }

        // Unselectable replicas leave the set before the reset, so the placer starts from the
        // surviving replicas plus the devices of the other stripes.
        currentReplicaSet.removeAll(unusables);
        /*
         * The placer starts from the devices of the other stripes and the remaining
         * replicas.
         */
        List<DeviceInfo> existingDevices = new ArrayList<DeviceInfo>();
        existingDevices.addAll(otherStripes);
        existingDevices.addAll(currentReplicaSet);
        placer.reset(existingDevices);

        List<CorrectionEntry> adds = new ArrayList<>();
        // Example: a target of 3 with 1 surviving replica gives 2 slots to fill.
        int neededDeviceCount =
                targetReplicaCount - currentReplicaSet.size();

        if (neededDeviceCount > 0) {
            for (int i = 0; i < neededDeviceCount; i++) {
                // placeWith may return one of the unselectable devices; that device then stays in
                // the set and its pending delete is dropped instead of an ADD being written.
                DeviceInfo d = placer.placeWith(unusables);
                // Running out of candidates ends filling early; the shortfall is seen by the
                // caller as UNMATCHED_REPLICATION_FACTOR.
                if (d == null) {
                    /*
                     * No device can be placed in this slot.
                     */
                    break;
                }

                currentReplicaSet.add(d);

                long deviceId = d.getDeviceKey().getDeviceId();
                if (unusables.contains(d)) {
                    removeDeviceEntry(deviceId, deletes);
                    removeDeviceEntry(deviceId, metadataDeletes);
                    removeDeviceEntry(deviceId, unrecoverables);
                } else {
                    adds.add(new CorrectionEntry(CorrectionType.ADD, deviceId));
                }
            }

            /*
             * If more devices were added than needed, drop pending deletions.
             */
            if (neededDeviceCount < adds.size()) {
                for (int i = 0; i < adds.size() - neededDeviceCount; i++) {
                    if (!metadataDeletes.isEmpty()) {
                        metadataDeletes.remove(metadataDeletes.size());
                    } else if (!deletes.isEmpty()) {
                        deletes.remove(deletes.size());
                    } else {
                        break;
                    }
                }
            }
        }

        // corrections are ordered by kind
        corrections.addAll(unrecoverables);
        corrections.addAll(metadataDeletes);
        corrections.addAll(adds);
        corrections.addAll(deletes);

        // Fails only when no replica survived and none could be placed; partial sets are returned
        // to the caller.
        if (currentReplicaSet.isEmpty()) {
            throw new ErrorResponseException(RPC.ErrorType.NOT_ENOUGH_RESOURCES,
                    "No suitable devices left to place file data.");
        }
        // Returns the full tolerable loss, not reduced by the metadata deletions already queued
        // here; later phases spend it further.
        return maxMetadataDeletionCount;
    }

    /**
     * Replicas that may be lost while a strict majority remains: 3 gives ceil(4/2)=2 and a loss of
     * 1, 4 gives 3 and 1, 5 gives 3 and 2, 1 gives 0.
     */
    static int maxTolerableLoss(int remaining) {
        assert remaining > 0;

        int minimalMajority = (int) Math.ceil((remaining + 1.0) / 2.0);
        return remaining - minimalMajority;
    }

    /**
     *  Move devices from broken to well-behaved domains and replace invalid devices.
     *
     *  @return the remaining number of metadata deletions
     */
    private int relocateReplicas(
            FailureDomainPlacer placer,
            int targetReplicaCount, int maxMetadataDeletes, Set<DeviceInfo> currentReplicaSet,
            List<DeviceInfo> otherStripes, List<CorrectionEntry> corrections) {
        // Callers reach this only with a full replica set and an uncompromised placer, both set in
        // planReplicaSetCorrection.
        assert currentReplicaSet.size() >= targetReplicaCount;
        assert !placer.isCompromised();

        int effectiveMaxMetadataDeletes = maxMetadataDeletes;
        // correctDomains gives the replicas that sit in the wrong failure domains; each is removed
        // below, and a replacement is drawn first whenever removing it would drop the set below
        // target.
        Set<DeviceInfo> availableDestinations = placer.correctDomains(currentReplicaSet, otherStripes);

        for (DeviceInfo d : availableDestinations) {
            // With a surplus the device is only removed; at exactly the target a new device is
            // added first, so the set never falls below the target.
            if (targetReplicaCount == currentReplicaSet.size()) {
                DeviceInfo targetDevice =
                        placer.placeWith(availableDestinations);
                // Without a destination the remaining relocations are dropped, and the already
                // queued corrections stay valid.
                if (targetDevice == null) {
                    assert (placer.isCompromised());
                    return effectiveMaxMetadataDeletes;
                }
                if (placer.isCompromised()) {
                    return effectiveMaxMetadataDeletes;
                }
                // Returning the device that is being moved would create an ADD and DELETE pair for
                // the same device, so it fails with IllegalStateException.
                checkState(!d.getDeviceKey().equals(targetDevice.getDeviceKey()),
                        "No-op device relocation is forbidden (correction list would not "
                        + "be minimal).");

                corrections.add(new CorrectionEntry(CorrectionType.ADD,
                        targetDevice.getDeviceKey().getDeviceId()));
                currentReplicaSet.add(targetDevice);
            }

            // Metadata deletions are spent only on unusable devices and only while budget remains;
            // the remaining budget is returned to the caller.
            if (!d.isUsable() && effectiveMaxMetadataDeletes > 0) {
                assert (effectiveMaxMetadataDeletes > 0);
                --effectiveMaxMetadataDeletes;

                corrections.add(new CorrectionEntry(CorrectionType.METADATA_DELETE,
                        d.getDeviceKey().getDeviceId()));
            } else {
                corrections.add(new CorrectionEntry(CorrectionType.DELETE,
                        d.getDeviceKey().getDeviceId()));
            }

            currentReplicaSet.remove(d);
        }

        return effectiveMaxMetadataDeletes;
    }

    private int optimizeReplicas(
            FailureDomainPlacer placer,
            int targetReplicaCount, int maxMetadataDeletes, Set<DeviceInfo> currentReplicaSet,
            List<CorrectionEntry> corrections) {
        assert currentReplicaSet.size() >= targetReplicaCount;
        assert !placer.isCompromised();

        // Replacements are collected apart from the set and added after the loop, so the iterator
        // never visits them and the set is not changed during iteration.
        List<DeviceInfo> goodDevices = Collections.emptyList();

        Iterator<DeviceInfo> iterator = currentReplicaSet.iterator();
        while (iterator.hasNext()) {
            DeviceInfo curDevice = iterator.next();
            long deviceId = curDevice.getDeviceKey().getDeviceId();

            // Evaluated on each pass because removals shrink the set; with a target of 3 and 4
            // devices, the first optimizable device is removed and later ones are replaced.
            boolean isOptimizing =
                    (targetReplicaCount < currentReplicaSet.size());
            boolean isOptimizable = placer.containsReplica(curDevice);

            if (isOptimizing && isOptimizable) {
                placer.removeReplica(curDevice);

                /* A pending add of this device is cancelled instead of deleting it. */
                if (!cancelPendingAdd(deviceId, corrections)) {
                    if (!curDevice.isUsable() && maxMetadataDeletes > 0) {
                        assert (maxMetadataDeletes > 0);
                        corrections.add(new CorrectionEntry(
                                CorrectionType.METADATA_DELETE, deviceId));
                        --maxMetadataDeletes;
                    } else {
                        corrections.add(new CorrectionEntry(
                                CorrectionType.DELETE, deviceId));
                    }
                }

                iterator.remove();
            } else if (isOptimizable) {
                DeviceInfo replacement =
                        placer.optimizeReplica(curDevice);
                // No better device exists, so the current one stays and the loop moves on.
                if (replacement == null) {
                    continue;
                }

                checkState(!curDevice.getDeviceKey().equals(replacement.getDeviceKey()),
                        "No-op optimizations are not permitted (corrections list must be minimal).");

                // When the replacement was queued for deletion earlier, that deletion is cancelled
                // instead of writing an ADD, so the device simply stays.
                if (!cancelPendingDelete(replacement.getDeviceKey().getDeviceId(), corrections)) {
                    corrections.add(new CorrectionEntry(
                            CorrectionType.ADD, replacement.getDeviceKey().getDeviceId()));
                }

                // Likewise, a device that was just added is dropped by cancelling its ADD rather
                // than queuing a DELETE.
                if (!cancelPendingAdd(deviceId, corrections)) {
                    corrections.add(new CorrectionEntry(
                            CorrectionType.DELETE, deviceId));
                }

                iterator.remove();
                if (goodDevices.isEmpty()) {
                    goodDevices = new ArrayList<>();
                }
                goodDevices.add(replacement);
            }
        }

        currentReplicaSet.addAll(goodDevices);
        return maxMetadataDeletes;
    }

    /**
     * @return Whether an add has been canceled.
     */
    private static boolean cancelPendingAdd(long deviceId,
            List<CorrectionEntry> currentCorrections) {
        // Only the first ADD for the device is removed; the list is searched from the start on
        // each call.
        for (int i = 0; i < currentCorrections.size(); ++i) {
            if (currentCorrections.get(i).getAction() == CorrectionType.ADD
                    && currentCorrections.get(i).getTargetDeviceId() == deviceId) {
                currentCorrections.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * @return Whether a delete has been canceled.
     */
    private static boolean cancelPendingDelete(long deviceId,
            List<CorrectionEntry> currentCorrections) {
        // Any of the three delete kinds counts; only the first matching entry is removed.
        for (int i = 0; i < currentCorrections.size(); ++i) {
            if (currentCorrections.get(i).getTargetDeviceId() == deviceId
                    && (currentCorrections.get(i).getAction()
                            == CorrectionType.DELETE
                    || currentCorrections.get(i).getAction()
                            == CorrectionType.METADATA_DELETE
                    || currentCorrections.get(i).getAction()
                            == CorrectionType.UNRECOVERABLE_DELETE)) {
                currentCorrections.remove(i);
                return true;
            }
        }

        return false;
    }

    /**
     * Swap a given (potentially bad) device with a new device.
     *
     * @return the new device, or null if no device was found.
     * @throws com.peldavik.foundation.ErrorResponseException
     * if the segment or {@code deviceToReplace} is not found.
     * */
    public DeviceInfo replaceStripeDevice(FileLayoutSpec fileLayoutSpec,
            InodeMetadata needsInodeWithFileLayout, FileLayoutMetadata layout, long offsetInFile, int stripeNumber,
            long deviceToReplace, float maxSpaceUtilization, long minimalAppendQuota) {
        // Uses the current device set from the cluster context; doReplaceStripeDevice takes it as
        // a parameter.
        return doReplaceStripeDevice(fileLayoutSpec, needsInodeWithFileLayout, layout, offsetInFile, stripeNumber,
                deviceToReplace, maxSpaceUtilization, deviceSource.getDeviceSet(), minimalAppendQuota);
    }

    @SneakyThrows
    private DeviceInfo doReplaceStripeDevice(FileLayoutSpec fileLayoutSpec,
            InodeMetadata needsInodeWithFileLayout, FileLayoutMetadata fileLayout, long offsetInFile, int stripeNumber,
            long deviceToReplace, float maxSpaceUtilization, DeviceSet deviceSet, long minimalAppendQuota) {

        // A missing segment and a stripe number past the segment's stripe count both report ENOENT
        // with the same message.
        MRCDATAMODEL.Segment currentSegment = fileLayout.getSegmentAtOffset(offsetInFile);
        if ((currentSegment == null) || (currentSegment.getStripeCount() <= stripeNumber)) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "file '%s:%d' has no segment at offset %d",
                    needsInodeWithFileLayout.getVolumeName().toStringUtf8(), needsInodeWithFileLayout.getId(),
                    offsetInFile);
        }

        // A segment with its own storage layout overrides the inode's, so segments created under
        // mixed creation are repaired with their own distribution.
        final MRCDATAMODEL.StorageLayout storageLayout = currentSegment.hasStorageLayout()
                ? currentSegment.getStorageLayout()
                : needsInodeWithFileLayout.getStorageLayout();

        final VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig =
                fileLayoutSpec.getPlacementConfiguration();
        int currentSegmentIndex = fileLayout.findSegmentIndexByOffset(offsetInFile);
        Set<Long> stripeDevices = new HashSet<>(currentSegment.getStripe(stripeNumber).getDeviceIdList());

        // The device may already have been swapped out by another operation; that case is reported
        // as ENOENT rather than treated as a no-op.
        if (!stripeDevices.contains(deviceToReplace)) {
            throw new ErrorResponseException(RPC.POSIXErrno.POSIX_ERROR_ENOENT,
                    "The device to replace is not in use anymore by this stripe.");
        }

        final DeviceDirectory devices = deviceSource.getDeviceDirectory();
        FilePlacement placement = createPlacementContext(
                fileLayout.filterAllDevices(devices));
        placement.configure(placementConfig, storageLayout.getDistribution());

        List<DeviceInfo> replicaSet;
        // For erasure coding the whole segment counts as the replica set, so the new device avoids
        // every stripe; replication counts only this stripe, while all segment devices still open
        // the segment in the placement context.
        if (DistributionSchemas.isReedSolomon(storageLayout.getDistribution())) {
            /*
             * EC file: all devices of the segment are in use.
             */
            List<Long> allDevices = fileLayout.getSegmentDevices(currentSegmentIndex);
            replicaSet = devices.getDevices(allDevices);
            placement.startSegment(offsetInFile, replicaSet);
        } else {
            /*
             * Classic replication: the devices of the given stripe are in use.
             */
            replicaSet = devices.getDevices(stripeDevices);
            placement.startSegment(offsetInFile, devices.getDevices(fileLayout.getSegmentDevices(currentSegmentIndex)));
        }
        // Takes the caller's space-utilization limit, unlike planReplicaSetCorrection, which
        // passes 0.0F.
        FailureDomainPlacer placer = newFilePlacementWithLimits(placement, placementConfig,
                deviceSet, minimalAppendQuota, maxSpaceUtilization, fileLayoutSpec.getDistribution());
        // The placer starts from the current replica set so that swapReplica can judge the
        // replacement against the devices that stay.
        placer.reset(replicaSet);

        // Try to replace whatever is currently at the specified device slot.
        DeviceInfo result = placer.swapReplica(devices.getDevice(deviceToReplace));
        // Only a successful swap is audited, as an ADD of the new device plus a DELETE of the old
        // one; a null result leaves no record.
        if (result != null) {
            placementAuditor.recordRebalance(placementConfig,
                        fileLayoutSpec.getReplicationFactor(),
                        needsInodeWithFileLayout.getVolumeName(),
                        needsInodeWithFileLayout.getId(),
                        currentSegmentIndex,
                        stripeNumber,
                        fileLayout.getFileLayout(),
                        new CorrectionList(Arrays.asList(
                            new CorrectionEntry(CorrectionType.ADD,
                                result.getDeviceKey().getDeviceId()),
                            new CorrectionEntry(CorrectionType.DELETE,
                                deviceToReplace)), false));
        }
        return result;
    }

    public FilePlacement createPlacementContext(
            List<DeviceInfo> stripeDevices) {
        // Every context shares this engine's deviceCache and starts from the given devices.
        return new FilePlacement(deviceCache, stripeDevices);
    }

    private static FailureDomainPlacer newFilePlacement(InetAddress clientAddress,
            FilePlacement placement,
            VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig,
            DeviceSet deviceSet, boolean soften, FILEDATAMODEL.DistributionSchema distributionSchema) {
        // Creation places without a quota or a utilization limit; only the tag softening and the
        // client address vary.
        return buildFilePlacement(clientAddress, placement, placementConfig, deviceSet,
                0, 0.0F, soften, distributionSchema);
    }

    private static FailureDomainPlacer newFilePlacementWithLimits(
            FilePlacement stripeDevices,
            VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig,
            DeviceSet deviceSet,
            long minimalAppendQuota,
            float maxSpaceUtilization,
            FILEDATAMODEL.DistributionSchema distributionSchema) {
        // Repair and rebalance paths never pass a client address and never soften tags.
        return buildFilePlacement(null, stripeDevices, placementConfig,
                deviceSet, minimalAppendQuota,
                maxSpaceUtilization, /*softenTagRequirements*/false, distributionSchema);
    }

    private static FailureDomainPlacer buildFilePlacement(InetAddress clientAddr,
            FilePlacement stripeDevices,
            VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig,
            DeviceSet deviceSet, long minimalQuota, float maxSpaceUtilization,
            boolean softenRequirements, FILEDATAMODEL.DistributionSchema distributionSchema) {

        // Softening is allowed only when the placement configuration permits it; checked only with
        // assertions on.
        assert (!softenRequirements || placementConfig.getSoftenTagRequirements());

        ConstraintBuilder constraints = null;
        // Softening drops both required and forbidden tags and keeps only the default constraints.
        if (softenRequirements) {
            constraints = new ConstraintBuilder().withDefaults();
        } else {
            constraints = new ConstraintBuilder().withDefaults()
                    .requireTags(placementConfig.getRequiredDeviceTags().getTagsList())
                    .forbidTags(placementConfig.getForbiddenDeviceTags().getTagsList());
        }

        // Zero or a negative value means no space-utilization limit.
        if (maxSpaceUtilization > 0.0F) {
            constraints.limitSpaceUtilization(maxSpaceUtilization);
        }

        GLOBALCONFIGURATION.FailureDomainType failureDomainType = placementConfig.getFailureDomainType();

        // The client address counts only with client-local preference and MACHINE failure domains;
        // otherwise null is passed, so placement ignores the client's location.
        return new FailureDomainPlacer(deviceSet,
                failureDomainType,
                constraints,
                stripeDevices,
                placementConfig.getPreferClientLocalDevice()
                        && failureDomainType == GLOBALCONFIGURATION.FailureDomainType.MACHINE ?
                        clientAddr
                        : null,
                minimalQuota,
                DistributionSchemas.getDataStripeCount(distributionSchema));
    }

    /**
     *
     * @return Returns null instead of failing if there are not enough devices
     * left.
     */
    private static FailureDomainPlacer buildReplacementPlacement(FilePlacement stripeDevices,
            DeviceSet deviceSet,
            VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig,
            Collection<DeviceInfo> toBePlaced, boolean softenRequirements,
            int minimalSuitableDevices, Set<Long> validDevices, long minimalQuota,
            FILEDATAMODEL.DistributionSchema distributionSchema) {

        // Same softening rule as buildFilePlacement.
        assert (!softenRequirements || placementConfig.getSoftenTagRequirements());

        ConstraintBuilder constraints = null;
        if (softenRequirements) {
            // Even when softened, the candidates stay limited to the given device IDs; only the
            // tag rules are dropped.
            constraints = new ConstraintBuilder().withDefaults().withDeviceIds(validDevices);
        } else {
            constraints = new ConstraintBuilder().withDefaults()
                    .requireTags(placementConfig.getRequiredDeviceTags().getTagsList())
                    .forbidTags(placementConfig.getForbiddenDeviceTags().getTagsList())
                    .withDeviceIds(validDevices);
        }

        // No client address is passed, so replacements are never placed by client locality.
        FailureDomainPlacer result = new FailureDomainPlacer(deviceSet,
                placementConfig.getFailureDomainType(),
                constraints, stripeDevices, null,
                minimalQuota,
                DistributionSchemas.getDataStripeCount(distributionSchema));

        // The reset puts the devices to place around in the placer before counting, so hasAtLeast
        // counts candidates left beside those devices.
        result.reset(toBePlaced);
        if (result.hasAtLeast(minimalSuitableDevices)) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Whether fewer replicas than a majority remain, counting the replicas removed
     * by metadata and unrecoverable deletions.
     */
    static boolean isDataLost(int currentDeviceCount, int targetReplicaCount, Collection<CorrectionEntry> corrections) {
        // The larger of the current count and the target sets the majority, so an under-replicated
        // stripe is judged against its target.
        int expected = Math.max(currentDeviceCount, targetReplicaCount);

        // Example: current 2, target 3 gives expected 3 and a threshold of 2; 2 < 2 is false, but
        // one queued METADATA_DELETE brings the count to 1 and data counts as lost. Current 1,
        // target 3 is lost at once.
        int durableMajorityThreshold = expected - maxTolerableLoss(expected);
        if (currentDeviceCount < durableMajorityThreshold) {
            return true;
        }

        // Only deletions that drop data without a copy lower the count; plain DELETEs and ADDs are
        // ignored.
        for (CorrectionEntry correction : corrections) {
            if ((correction.getAction() == CorrectionType.UNRECOVERABLE_DELETE)
                    || (correction.getAction() == CorrectionType.METADATA_DELETE)) {
                --currentDeviceCount;
            }
        }

        return (currentDeviceCount < durableMajorityThreshold);
    }

    /**
     * Removes the first entry for the device ID whatever its kind; reconcileReplicaSet calls it
     * once on each kind's own list.
     */
    private static void removeDeviceEntry(long deviceKey, List<CorrectionEntry> deviceSet) {
        for (int i = 0; i < deviceSet.size(); ++i) {
            if (deviceSet.get(i).getTargetDeviceId() == deviceKey) {
                deviceSet.remove(i);
                return;
            }
        }
    }
}
