/*
 * Builds per-volume FileStubResolver objects that share one scheduled thread pool, one
 * RemoteStubClient and one LsnStore. The constructor creates the pool, whose size comes from a
 * configurable constant that defaults to 5. initStores then builds the stub client and LSN store
 * from a VolumeManager. createResolver hands these shared objects, together with the volume's uuid
 * and DataStore, to each new resolver, so initStores has to run first.
 */
package com.peldavik.metadata.filestub;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.protobuf.ByteString;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database2.DataStore;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.registry.service.RegistryClientFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class FileStubResolverFactory {

    private static final IntegerConstant threadPoolSize =
            new IntegerConstant("fileStubResolver.threadPoolSize", 5);

    private final ExternalStorageLocations metadataStore;
    private final CopyScheduler resourceRegistry;
    private final ScheduledExecutorService executor;
    private RemoteStubClient stubClient;
    private LsnStore lsnStore;

    public FileStubResolverFactory(RegistryClientFactory registryClientFactory, VolumeStream volumeStream,
                                   ExternalStorageLocations metadataStore, CopyScheduler copyScheduler) {
        this.metadataStore = metadataStore;
        this.resourceRegistry = copyScheduler;
        // Pool threads are named M-fstubres-0, M-fstubres-1 and so on, and an uncaught exception
        // in any of them goes to the FatalErrorHandler's handler.
        this.executor = Executors.newScheduledThreadPool(threadPoolSize.get(),
                new ThreadFactoryBuilder().setUncaughtExceptionHandler(FatalErrorHandler.getHandler())
                        .setNameFormat("M-fstubres-%d").build());
    }

    /**
     * Must be called before resolvers are created.
     */
    public void initStores(VolumeManager store) {
        this.stubClient = new RemoteStubClient(store);
        this.lsnStore = new LsnStore(store);
    }

    /**
     * Constructs a file stub resolver for volume.
     */
    public FileStubResolver createResolver(ByteString volumeUuid, DataStore dataStore) {
        // The assertion enforces the initStores-first order; it tests only stubClient because
        // initStores sets stubClient and lsnStore together.
        assert stubClient != null;
        return new FileStubResolver(volumeUuid, dataStore, executor, stubClient, lsnStore, metadataStore, resourceRegistry);
    }
}
