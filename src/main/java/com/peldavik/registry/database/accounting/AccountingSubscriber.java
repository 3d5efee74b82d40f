/*
 * Keeps one accounting stream open for each registered metadata service while this replica is
 * primary. Both listener callbacks run subscribe under the object's lock, which compares the
 * registered services with the open streams, starts the missing ones and shuts down the rest. All
 * streams are built on the one single-thread executor and pass each response to record, which
 * writes it through the usage cache in a new batch.
 */
package com.peldavik.registry.database.accounting;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.UpdateListener;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.RetryOptions;
import com.peldavik.rpc.RpcTargets;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * While the registry database is primary here, takes in the accounting stream of each registered
 * metadata service (MRCMANAGEMENT streamAccounting: the usage of all its volumes first, then of the
 * volumes that changed) and records each volume's usage in the usage cache, each response in a
 * database transaction of its own. Told again when the service registrations change.
 */
public class AccountingSubscriber implements DatabaseListener, UpdateListener.TableListener {

    private final UsageCache usageCache;
    private final ServiceRegistrationQuery services;
    private final VolumeDatabase volumes;
    private final ChannelFactory channelFactory;
    /**
     * Built once, with a stream id taken from the registry uuid; every stream sends this same
     * request.
     */
    private final MRCMANAGEMENT.StreamAccountingRequest request;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setDaemon(true).setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                    .setNameFormat("R-accounting-%d").build());
    /** The open streams by metadata service uuid. Guarded by this. */
    private final Map<String, UsageStream> streams = new HashMap<>();
    /**
     * The role from the last onPrimaryChanged call; false until then, so subscribe opens nothing
     * before that call. Guarded by this.
     */
    private boolean primary;

    public AccountingSubscriber(UsageCache usageCache, ServiceRegistrationQuery services, VolumeDatabase volumes,
                                ChannelFactory channelFactory, String registryUuid) {
        this.usageCache = usageCache;
        this.services = services;
        this.volumes = volumes;
        this.channelFactory = channelFactory;
        this.request = MRCMANAGEMENT.StreamAccountingRequest.newBuilder()
                .setStreamId("accounting#" + registryUuid).build();
    }

    @Override
    public synchronized void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        primary = isPrimary;
        // When the role is lost, no services are collected, so subscribe shuts down and removes
        // every open stream.
        subscribe();
    }

    @Override
    public synchronized void onTableChanged(DIRDATAMODEL.TableHandle table) {
        // The changed table is ignored; any change makes subscribe compare all registered services
        // with the open streams again.
        subscribe();
    }

    /** Opens a stream at each registered metadata service, closes those of services gone or all when not primary. */
    private void subscribe() {
        // Example: with streams for a and b open and services b and c registered, c's stream is
        // started, a's is shut down and removed, and b's is kept.
        Set<String> metadataServices = new HashSet<>();
        if (primary) {
            for (DIRDATAMODEL.NetworkServiceRegistration service : services.findServices(
                    EnumSet.of(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.METADATA_SERVICE))) {
                metadataServices.add(service.getUuid());
                if (!streams.containsKey(service.getUuid())) {
                    UsageStream stream = new UsageStream(service.getUuid());
                    streams.put(service.getUuid(), stream);
                    stream.startStreaming(request);
                }
            }
        }
        // Removing through the iterator keeps the map's iteration valid while entries are dropped.
        for (Iterator<Map.Entry<String, UsageStream>> it = streams.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, UsageStream> entry = it.next();
            if (!metadataServices.contains(entry.getKey())) {
                entry.getValue().shutdown();
                it.remove();
            }
        }
    }

    /** Records the usage of the volumes the registry knows, in one transaction. */
    void record(Iterable<MRCMANAGEMENT.VolumeUsage> usages) {
        // Each call uses a batch of its own, and try-with-resources closes it even when the commit
        // is never reached.
        try (DatabaseTransaction t = usageCache.store.newBatch()) {
            for (MRCMANAGEMENT.VolumeUsage usage : usages) {
                DIRDATAMODEL.FilesystemVolume volume = volumes.getVolume(usage.getVolumeUuid());
                // Usage of a volume that the volume database does not know is dropped.
                if (volume != null) {
                    // The clock is read again for each usage, so the usages in one batch can carry
                    // different times.
                    usageCache.updateUsage(volume.getTenantIdBytes(), usage, Clock.currentTimeMillis(), t);
                }
            }
            t.commit();
        } catch (Exception e) {
            // Any failure, including a failed commit, is only logged and not rethrown, so the
            // stream that delivered the response never sees it.
            Logging.logMessage(Logging.LEVEL_INFO, this, "Recording the volume usage has failed: %s", e);
        }
    }

    /** The accounting stream of one metadata service. */
    private class UsageStream extends RefreshingService<MRCMANAGEMENT.StreamAccountingRequest,
            MRCMANAGEMENT.GetAccountingResponse> {
        private final String target;
        private final MRCMANAGEMENTServiceClient client;

        UsageStream(String serviceUuid) {
            super("accounting", serviceUuid, MRCMANAGEMENT.GetAccountingResponse.getDefaultInstance(), executor);
            target = RpcTargets.SERVICE_PREFIX + serviceUuid;
            // The channel has this one target and uses the ONCE_PER_TARGET retry behavior.
            client = new MRCMANAGEMENTServiceClient(channelFactory.createChannel(
                    Collections.singletonList(target), RetryOptions.RetryBehavior.ONCE_PER_TARGET));
        }

        @Override
        protected void sendStreamRequest(MRCMANAGEMENT.StreamAccountingRequest request, RpcControl control) {
            client.streamAccounting(request, control);
        }

        @Override
        protected void handleResponse(MRCMANAGEMENT.GetAccountingResponse response, boolean full) {
            // Full and incremental responses are recorded the same way; the full flag is not used.
            record(response.getUsageList());
        }

        @Override
        protected String getServiceDescription() {
            return target;
        }
    }
}
