/*
 * Keeps the repository's view of data devices, built from streamed placement responses passed to
 * update, and answers ClusterContext queries from it. A DeviceStatusRenewer gets this repository
 * and a single-thread scheduled executor; start starts the renewer and stop shuts that executor
 * down. update merges a complete or incremental response into a new DeviceDirectory, rebuilds or
 * re-points the DeviceSet of devices matching placementRule, and publishes both through volatile
 * fields along with the sequence number and time. Readers ask the renewer to renew when it is not
 * fresh and then return the current fields. checkUpToDate rejects callers whose sequence number is
 * ahead of the last applied one.
 */
package com.peldavik.metadata.devicestatus;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.RPC;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceDirectory;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.DeviceInfoBuilder;
import com.peldavik.common.device.DeviceSet;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.common.placement.rules.ConstraintBuilder;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Gauge;
import com.peldavik.proto.DIRDATAMODEL.NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice.Status;
import com.peldavik.proto.DIRREGISTRY.DeviceInfoForPlacement;
import com.peldavik.proto.DIRREGISTRY.StreamDevicesForPlacementResponse;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Function;

/**
 * Keeps a snapshot of the data devices known to the registry and of those
 * that are suitable for placement.
 */
public class DeviceStatusRepository implements ClusterContext {
    /**
     * The gauge is set to the wall-clock milliseconds of each completed update.
     */
    private static final Gauge RENEW_METRIC = new Gauge("/device_status/renew",
            Metrics.MetricDescription.Unit.MILLISECONDS,
            "Timestamp of the last successful device status renewal by this service.");
    /**
     * The same raw Function is handed to every DeviceDirectory built in update.
     */
    private static final Function DATA_DEVICE_MAPPER = ClusterContext.unknownDeviceFactory(
            DIRTYPES.ServiceOrDeviceType.DATA_DEVICE);

    /**
     * The executor has one thread, named "M-devrpo-<n>", and routes uncaught exceptions to
     * FatalErrorHandler's handler.
     */
    private final ScheduledExecutorService renewExecutor =
            Executors.newSingleThreadScheduledExecutor(new
                    ThreadFactoryBuilder()
                    .setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                    .setNameFormat("M-devrpo-%d").build());
    private final DeviceStatusRenewer renewer;
    private final ConstraintBuilder placementRule;

    /**
     * These fields are volatile so that reader threads see the latest reference. update replaces
     * whole objects instead of mutating them, except for the updateDirectory call on an unchanged
     * DeviceSet.
     */
    private volatile DeviceDirectory snapshot;
    private volatile DeviceSet suitableDevices;
    private volatile DIRTYPES.DatabaseSequenceNumber lastSequenceNumber;
    private volatile long lastUpdate;
    /**
     * These are the ids marked available or used by the previous update. They let an incremental
     * update carry those flags forward for devices that the response leaves out.
     */
    private volatile Set<Long> availableDeviceIds = new HashSet<>();
    private volatile Set<Long> usedDeviceIds = new HashSet<>();

    /**
     * placementRule decides which devices go into suitableDevices.
     */
    public DeviceStatusRepository(String clientName,
            DIRREGISTRYServiceClient dirClient, ConstraintBuilder<
                    DeviceInfo> placementRule) {
        this.placementRule = placementRule;
        this.snapshot = DeviceDirectory.EMPTY;
        this.suitableDevices = DeviceSet.EMPTY;
        this.renewer = new DeviceStatusRenewer(clientName, dirClient, this,
                renewExecutor);
    }

    @Override
    public void start() {
        renewer.start();
    }


    /**
     * Only the renewal executor is shut down here; the fields keep their last values.
     */
    @Override
    public void stop() {
        renewExecutor.shutdown();
    }

    /** Blocks until the first device snapshot has been received. */
    public void awaitReady() {
        renewer.awaitReady();
    }

    @Override
    public void renew() {
        renewer.renew();
    }

    /** Updates the snapshot with the devices of a complete or incremental
     * response. */
    void update(DIRREGISTRY.StreamDevicesForPlacementResponse response,
            boolean complete) {
        // suitableChanged controls whether a new DeviceSet is built or the existing one is only
        // pointed at the new directory.
        boolean suitableChanged;
        final SortedMap<Long, DeviceInfo> updated = new TreeMap<>();
        final List<DeviceInfo> placeable  = new ArrayList<>();
        if (complete ||
                response.getDeviceIdWithoutDataContent() != 0) {
            // A complete response, or one that names a device without data
            // content, always rebuilds the set of suitable devices.
            suitableChanged = true;
        } else {
            suitableChanged = false;
        }
        // invalid holds the ids of devices that were suitable and no longer match, and included
        // holds every id present in this response. Both keep the carry-forward loops from bringing
        // back stale entries.
        final Set<Long> invalid = new TreeSet<>();
        final Set<Long> included = new TreeSet<>();
        // service uuids of unsuitable devices that still hold file references
        final Set<String> usedDevices = new HashSet<>();
        final Set<String> available = new HashSet<>();
        final Set<Long> availableIds = new HashSet<>();
        final Set<Long> usedIds = new HashSet<>();
        for (DIRREGISTRY.DeviceInfoForPlacement device : response
                .getDeviceList()) {
            // A fresh DeviceInfo is built from each registry record. resolveAddresses supplies
            // null addresses for decommissioned devices.
            DeviceInfoBuilder info = DeviceInfo.builder()
                    .setHost(new ServerContext(
                            device.getServiceUuid()))
                    .setDeviceKey(new DeviceTarget(
                            device.getDeviceId(),
                            DIRTYPES.ServiceOrDeviceType.DATA_DEVICE))
                    .setAddresses(resolveAddresses(device))
                    .setStatus(device.getMode())
                    .setHardwareType(device.getHardwareType())
                    .setTags(device.getTags().getTagsList())
                    .setAvailable(device.getIsAvailable())
                    .setTotalBytes(device.getCapacityBytes())
                    .setObjectLoaderFetchingBytes(device.getObjectLoaderFetchingBytes())
                    .setVolumeCount(device.getVolumeDatabaseCount())
                    .mergeFailureDomains(device.getFailureDomainInfoList());

            // Used bytes are set only when the record carries them; otherwise the builder keeps
            // its own default.
            if (device.hasUsedBytes()) {
                info.setUsedBytes(device.getUsedBytes());
            }

            DeviceInfo deviceInfo = info.build();

            // Availability comes only from the response flag. The host string feeds the
            // directory's available set, and the id feeds the set kept for the next incremental
            // update.
            if (device.getIsAvailable()) {
                available.add(deviceInfo.getHost().toString());
                availableIds.add(device.getDeviceId());
            }

            updated.put(device.getDeviceId(), deviceInfo);
            included.add(device.getDeviceId());

            // Any matching device sets suitableChanged, even one that was already suitable. So any
            // response that contains a placeable device rebuilds the DeviceSet.
            if (placementRule.matches(deviceInfo)) {
                suitableChanged = true;
                if (!suitableDevices.contains(deviceInfo)) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, this,
                            "Data Device %s is now suitable for placement",
                            deviceInfo.getDeviceKey());
                }
                placeable.add(deviceInfo);
            } else {
                // A device that drops out of the current DeviceSet forces a rebuild and is
                // recorded in invalid.
                if (suitableDevices.contains(deviceInfo)) {
                    suitableChanged = true;
                    Logging.logMessage(Logging.LEVEL_DEBUG, this, "Data Device %s"
                            + " is no longer suitable for placement",
                            deviceInfo.getDeviceKey());
                    invalid.add(deviceInfo.getDeviceKey().getDeviceId());
                }
                // Only unsuitable devices with file references count as used; a suitable device is
                // never added here.
                if (device.getFileReferenceCount() > 0) {
                    usedDevices.add(deviceInfo.getHost().toString());
                    usedIds.add(device.getDeviceId());
                }
            }
        }

        // Copy remaining devices in case this is an incremental update.
        if (!complete) {
            // On an incremental update, previously suitable devices stay placeable unless the
            // response lists them or names them as without data content. For example, with
            // suitable {1,2,3}, a response that lists device 2 as unsuitable and names 3 leaves
            // only 1 carried over.
            for (DeviceInfo d : suitableDevices) {
                if (!invalid.contains(d.getDeviceKey().getDeviceId())
                        && !included.contains(d.getDeviceKey().getDeviceId())
                        && response.getDeviceIdWithoutDataContent() !=
                        d.getDeviceKey().getDeviceId()) {
                    placeable.add(d);
                }
            }
            // Devices of the previous snapshot that the response did not mention are kept as they
            // were, with their available and used flags taken from the previous id sets.
            for (DeviceInfo d : snapshot.getDevices()) {
                if (!included.contains(d.getDeviceKey().getDeviceId())
                        && response.getDeviceIdWithoutDataContent() !=
                        d.getDeviceKey().getDeviceId()) {
                    updated.put(d.getDeviceKey().getDeviceId(), d);
                    if (availableDeviceIds.contains(d.getDeviceKey().getDeviceId())) {
                        available.add(d.getHost().toString());
                        availableIds.add(d.getDeviceKey().getDeviceId());
                    }
                    if (usedDeviceIds.contains(d.getDeviceKey().getDeviceId())) {
                        usedDevices.add(d.getHost().toString());
                        usedIds.add(d.getDeviceKey().getDeviceId());
                    }
                }
            }
        }

        DeviceDirectory directory = new DeviceDirectory(
                updated, usedDevices, available, DATA_DEVICE_MAPPER);

        // Without a change in suitability, the existing DeviceSet is kept and only given the new
        // directory.
        if (suitableChanged) {
            suitableDevices = new DeviceSet(placeable, directory);
        } else {
            suitableDevices.updateDirectory(directory);
        }

        // The snapshot is published after suitableDevices, and the id sets after the snapshot. The
        // fields are written one by one, so a reader can briefly see a mix of old and new values.
        snapshot = directory;
        availableDeviceIds = availableIds;
        usedDeviceIds = usedIds;
        // The stored sequence number is what checkUpToDate compares callers against.
        lastSequenceNumber = response.getVersionLogSequenceNumber();
        lastUpdate = Clock.currentTimeMillis();
        RENEW_METRIC.set(lastUpdate);
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        // The renew request comes first; the return value is whatever snapshot is current at the
        // moment of return.
        if (!renewer.isFresh()) {
            renewer.renew();
        }
        return snapshot.getDevices();
    }

    @Override
    public Collection<DeviceInfo> getSuitableDevices() {
        if (!renewer.isFresh()) {
            renewer.renew();
        }
        return suitableDevices;
    }

    @Override
    public long getLastUpdate() {
        // Unlike the other getters, this one returns the stored time without asking for a renewal.
        return this.lastUpdate;
    }

    @Override
    public DeviceSet getDeviceSet() {
        if (!renewer.isFresh()) {
            renewer.renew();
        }
        return suitableDevices;
    }

    @Override
    public DeviceInfo getDevice(long deviceId) {
        if (!renewer.isFresh()) {
            renewer.renew();
        }
        return snapshot.getDevice(deviceId);
    }

    @Override
    public DeviceDirectory getDeviceDirectory() {
        if (!renewer.isFresh()) {
            renewer.renew();
        }
        return snapshot;
    }

    @Override
    public void checkUpToDate(DIRTYPES.DatabaseSequenceNumber versionNumber)
            throws ErrorResponseException {

        if (!renewer.isFresh()) {
            renewer.renew();
        }
        // A RETRY error is thrown when the local sequence number is behind the caller's. With
        // local (epoch 3, seq 10), a caller at (3, 12) gets RETRY, while a caller at (2, 50)
        // passes, because the older epoch loses.
        if (compareSequenceNumbers(lastSequenceNumber, versionNumber) < 0) {
            throw new ErrorResponseException(RPC.ErrorType.RETRY,
                    "DeviceStatusRepository is not up-to-date.");
        }
    }

    /**
     * After a reset the sequence number is the protobuf default, so a caller with a higher number
     * gets RETRY until the next update stores a new one.
     */
    public void reset() {
        renewer.reset();
        lastSequenceNumber = DIRTYPES.DatabaseSequenceNumber
                .getDefaultInstance();
    }

    /**
     * The epoch decides first, and sequence numbers are compared only within the same epoch; the
     * result is -1, 0 or 1.
     */
    static int compareSequenceNumbers(DIRTYPES.DatabaseSequenceNumber a,
            DIRTYPES.DatabaseSequenceNumber b) {
        if (a.getEpochNo() < b.getEpochNo()) {
            return -1;
        }

        if (a.getEpochNo() == b.getEpochNo()) {
            return Long.compare(a.getSequenceNo(), b.getSequenceNo());
        }

        // The assert is checked only when assertions are enabled; 1 is returned either way.
        assert a.getEpochNo() > b.getEpochNo();
        return 1;
    }

    /**
     * Returns null for decommissioned devices, and otherwise one InetAddress per endpoint. An
     * endpoint that cannot be parsed is skipped, and it trips the assertion when assertions are
     * enabled.
     */
    private static List<InetAddress> resolveAddresses(DIRREGISTRY.DeviceInfoForPlacement device) {
        List<InetAddress> inetEndpoints = null;
        if (device.getMode() !=
                DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED) {
            inetEndpoints = new ArrayList<>();
            for (DIRDATAMODEL.NetworkEndpoint endpoint : device
                    .getNetworkEndpointList()) {
                try {
                    inetEndpoints
                            .add(InetAddress.getByName(endpoint.getIpAddress()));
                } catch (UnknownHostException e) {
                    assert false : "Malformed network endpoint '" + endpoint
                            .getIpAddress() + "': " + e;
                }
            }
        }
        return inetEndpoints;
    }
}
