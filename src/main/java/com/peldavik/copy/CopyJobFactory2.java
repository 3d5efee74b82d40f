/*
 * Holds the clients and trackers that every copy-worker dispatcher shares, and builds a new
 * CopyWorkerDispatcher on each call. Dispatchers differ only in the metadata channel, the access
 * context and the backend chosen for the given host UUID. It also exposes the channel factory's
 * registry addresses, which PeldavikToS3CopyTask copies into the copy location it builds.
 */
package com.peldavik.copy;

import com.google.protobuf.ByteString;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.AccessContext;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.rpc.ChannelFactory;

/**
 * Creates {@link CopyWorkerDispatcher}s that dispatch copies to a single copy worker.
 */
public class CopyJobFactory2 {
    private final LongRunningOperationTracker locationResolver;
    private final ClusterContext hostResolver;
    private final ChannelFactory channelFactory;
    private final HttpClient2 dataClient;
    private final VolumeManager metadataClient;
    private final CopyScheduler metadataAccess;

    public CopyJobFactory2(ChannelFactory channelFactory, VolumeManager metadataClient,
            ClusterContext hostResolver, HttpClient2 dataClient, CopyScheduler metadataAccess,
            LongRunningOperationTracker locationResolver) {
        this.locationResolver = locationResolver;
        this.hostResolver = hostResolver;
        this.metadataClient = metadataClient;
        this.channelFactory = channelFactory;
        this.dataClient = dataClient;
        this.metadataAccess = metadataAccess;
    }

    CopyWorkerDispatcher createJob(MetadataRequests metadataChannel, AccessContext cred,
            ByteString hostUUID) {
        // Precondition: the volume manager must already have a device manager, because the backend
        // for hostUUID is looked up from it on every call.
        assert metadataClient.getDeviceManager() != null;

        // Each call returns a fresh dispatcher, and the factory's fields are passed in by
        // reference and shared across all of them.
        return new CopyWorkerDispatcher(cred,
                metadataChannel,
                dataClient,
                locationResolver,
                hostResolver,
                channelFactory,
                metadataClient.getDeviceManager().getBackend(hostUUID),
                metadataAccess);
    }

    /**
     * Passes through the channel factory's list. PeldavikToS3CopyTask adds each entry to its
     * location builder once, at construction.
     */
    public String[] getRegistryAddresses() {
        return channelFactory.getRegistryAddresses();
    }
}
