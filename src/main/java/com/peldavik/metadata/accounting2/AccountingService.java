package com.peldavik.metadata.accounting2;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.accounting.AccountingStreamer;
import com.peldavik.metadata.volume.BucketRequest;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.rpc.RpcContext;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Publishes the usage of the volumes of this service to the accounting streams: a new stream gets
 * the usage of all volumes, then every publication interval (see
 * {@link PublicationIntervalTracker}) the usage of the volumes that changed. Volumes are marked as
 * changed when a maintenance task finished on them (updateVolumes) or when their backend was
 * requested for the first time; a change of the accounted usage sends all volumes.
 */
public class AccountingService extends UpdateSender implements AccountingStreamer, BucketRequest {

    private final VolumeUsageCollector collector;
    private final PublicationIntervalTracker intervalTracker;
    private final ScheduledExecutorService executor;
    private final SubscriptionManager subscriptions;
    /** Volumes whose usage is to be published with the next interval. Guarded by this. */
    private Set<ByteString> changedVolumes = new HashSet<>();

    public AccountingService(VolumeUsageCollector collector, PublicationIntervalTracker intervalTracker,
                             ScheduledExecutorService executor) {
        super(MRCMANAGEMENT.GetAccountingResponse.getDefaultInstance());
        this.collector = collector;
        this.intervalTracker = intervalTracker;
        this.executor = executor;
        this.subscriptions = new SubscriptionManager("accounting", executor);
        // Publication is a chain of single schedules rather than a fixed rate, so each interval is
        // computed again from the tracker.
        executor.schedule(this::publish, intervalTracker.computeInterval(), TimeUnit.MILLISECONDS);
    }

    @Override
    public void startStream(String streamId, RpcContext rpcContext) {
        // The stream is registered with this sender; its first message comes from
        // buildDefaultMessage, with all volumes.
        subscriptions.publish(streamId, rpcContext, this, null);
    }

    /** Publishes the usage of the given volumes with the next interval. */
    public synchronized void updateVolumes(Set<ByteString> volumeUuids) {
        // Guarded by this, like the swap in publish(), so no added volume is lost between two
        // publications.
        changedVolumes.addAll(volumeUuids);
    }

    @Override
    public void onVolumeRequested(ByteString volumeId) {
        // The first request of a volume's backend marks it changed, so its usage goes out with the
        // next interval.
        updateVolumes(Collections.singleton(volumeId));
    }

    /** The usage of all volumes of this service, collected when asked for. */
    public Supplier<Collection<MRCMANAGEMENT.VolumeUsage>> getUsageData() {
        // The collector reads an empty set as all volumes.
        return () -> collector.collectVolumeUsages(Collections.emptySet());
    }

    private void publish() {
        try {
            Set<ByteString> volumes;
            synchronized (this) {
                // The set is swapped under the lock: volumes marked while the usages are sent go
                // into the new set for the next interval.
                volumes = changedVolumes;
                changedVolumes = new HashSet<>();
            }
            // A change of the accounted usage sends all volumes; the changed volumes taken above
            // are then dropped, since they are among them.
            if (intervalTracker.hasChanges()) {
                send(subscriptions, null);
            } else if (!volumes.isEmpty()) {
                send(subscriptions, volumes);
            }
        } catch (Exception e) {
            // Failures are only logged, so the finally block still schedules the next publication.
            Logging.logError(Logging.LEVEL_WARN, this, e);
        } finally {
            // Once the executor is shut down, no further publication is scheduled and the chain
            // ends.
            if (!executor.isShutdown()) {
                executor.schedule(this::publish, intervalTracker.computeInterval(), TimeUnit.MILLISECONDS);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Message buildMessage(Object update) {
        // The update is the volume set taken in publish().
        return MRCMANAGEMENT.GetAccountingResponse.newBuilder()
                .addAllUsage(collector.collectVolumeUsages((Set<ByteString>) update)).build();
    }

    @Override
    public Message buildDefaultMessage() {
        return MRCMANAGEMENT.GetAccountingResponse.newBuilder()
                .addAllUsage(collector.collectVolumeUsages(Collections.emptySet())).build();
    }

    public void shutdown() {
        // Streams are cleared first, then the executor is stopped, which interrupts a publication
        // in progress.
        subscriptions.clear();
        executor.shutdownNow();
    }
}
