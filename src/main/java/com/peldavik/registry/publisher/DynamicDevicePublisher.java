/*
 * Streams data-device state for placement to subscribers held by a SubscriptionManager. Device
 * updates are passed to updateSender and then raise the stored sequence number when newer.
 * Periodic updates go out only while enabled is true, and enabled follows onPrimaryChanged. Losing
 * readiness clears all subscriptions. buildResponse puts the latest sequence number and all data
 * devices from contentProvider into one response, so setContentProvider must run before device
 * updates or builds.
 */
package com.peldavik.registry.publisher;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.Metrics;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.StorageDevice;
import com.peldavik.proto.DIRREGISTRY.StreamDevicesForPlacementResponse;
import com.peldavik.proto.DIRREGISTRY.StreamDevicesForPlacementResponse.Builder;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.registry.certificate.RegistryService;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.rpc.RpcContext;

import java.util.concurrent.ExecutorService;

public class DynamicDevicePublisher implements DatabaseListener, DeviceListener {
    /**
     * Counts periodic updates dropped after a non-retryable error.
     */
    private static final Counter3 skippedUpdatesMetric = new Counter3("/publisher/dynamic_device_update_skipped",
            Metrics.MetricDescription.Unit.NO_UNIT,
            "Number of times a dynamic device update was not published to metadata services");

    private final ReplicaStatus database;
    private final SubscriptionManager publisher;
    private final UpdateSender updateSender;
    /**
     * Checked only by asserts, so a missing provider is caught early only when assertions are
     * enabled.
     */
    RegistryService contentProvider;

    /**
     * False until the database reports this replica as primary.
     */
    private volatile boolean enabled;
    /**
     * Null until the first update; written only inside the synchronized updater and read without a
     * lock.
     */
    private volatile DIRTYPES.DatabaseSequenceNumber latestSequenceNumber;

    public DynamicDevicePublisher(ReplicaStatus database, ExecutorService executorService) {
        this.database = database;
        publisher = new SubscriptionManager("dynamic device", executorService);
        enabled = false;

        updateSender = new DynamicDeviceResponseBuilder(this, DIRREGISTRY.StreamDevicesForPlacementResponse.getDefaultInstance());
        // Registering here lets onPrimaryChanged and onRoleChanged reach this object from
        // construction on.
        database.addListener(this);
    }

    public void setContentProvider(RegistryService registry) {
        this.contentProvider = registry;
    }

    public void publish(String since, RpcContext context) {
        database.refreshDatabaseStatus();
        publisher.publish(since, context, updateSender, null);
    }

    public DIRTYPES.DatabaseSequenceNumber getLatestSequenceNumber() {
        DIRTYPES.DatabaseSequenceNumber result = latestSequenceNumber;
        // Callers get the default instance instead of null before any sequence number is known.
        return result == null ? DIRTYPES.DatabaseSequenceNumber.getDefaultInstance() : result;
    }

    @Override
    public void onDeviceUpdate(DIRDATAMODEL.StorageDevice content, DIRTYPES.DatabaseSequenceNumber devLogSeqNo) {
        assert contentProvider != null;
        updateSender.send(publisher, new DeviceUpdate(content, devLogSeqNo));
        // Recorded after the send and only if newer, so the stored number never moves backwards.
        updateLatestSequenceNumber(devLogSeqNo);
    }

    public void publishPeriodicUpdate() {
        try {
            if (enabled) {
                updateSender.sendPeriodic(publisher, null);
            }
        } catch (ErrorResponseException e) {
            // Non-transient failures drop this update instead of resetting the publisher.
            if (!ErrorClassifier.isRetryableException(e)) {
                skippedUpdatesMetric.increment();
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Did not publish periodic information about dynamic device information for placement to Metadata services, dropping update: %s", e);
            }
        }
    }

    @Override
    public void onPrimaryChanged(boolean enabled, DIRTYPES.DatabaseSequenceNumber devLogSeqNo) {
        this.enabled = enabled;
        // Disabling, or enabling with a null number, leaves the stored sequence number unchanged.
        if (enabled && devLogSeqNo != null) {
            updateLatestSequenceNumber(devLogSeqNo);
        }
    }

    @Override
    public void onRoleChanged(boolean ready) {
        if (!ready) {
            publisher.clear();
        }
    }

    public SubscriptionManager getPublisher() {
        return publisher;
    }

    final DIRREGISTRY.StreamDevicesForPlacementResponse buildResponse() {
        assert contentProvider != null;
        DIRREGISTRY.StreamDevicesForPlacementResponse.Builder dynamicDevicesForPlacement =
                DIRREGISTRY.StreamDevicesForPlacementResponse.newBuilder();
        // Reading the volatile field once keeps the null check and the set on the same value.
        DIRTYPES.DatabaseSequenceNumber dbSeqNo = latestSequenceNumber;
        if (dbSeqNo != null) {
            dynamicDevicesForPlacement.setVersionLogSequenceNumber(dbSeqNo);
        }
        // Only DATA_DEVICE content is added to the response.
        contentProvider.streamDevicesOfType(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE, dynamicDevicesForPlacement);
        return dynamicDevicesForPlacement.build();
    }

    /**
     * Orders by epoch, then by sequence within an epoch. Example: stored (2, 50) is replaced by
     * (3, 1) but kept against (2, 40) or (2, 50). Synchronizing stops two callers from overwriting
     * a higher value with a lower one.
     */
    private synchronized void updateLatestSequenceNumber(DIRTYPES.DatabaseSequenceNumber newSeqNum) {
        if (latestSequenceNumber == null ||
                latestSequenceNumber.getEpochNo() < newSeqNum.getEpochNo() ||
                (latestSequenceNumber.getEpochNo() == newSeqNum.getEpochNo() &&
                        latestSequenceNumber.getSequenceNo() < newSeqNum.getSequenceNo())) {

            latestSequenceNumber = newSeqNum;
        }
    }
}
