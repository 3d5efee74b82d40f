/*
 * Holds the shared clients and settings of one maintenance task and builds from them what a copy
 * job needs: the Peldavik source location, metadata clients for a location, and directory mappers.
 * A location with no registries reuses the local channel factory and JNI client, while one with
 * registries gets its own channel factory and JNI client. checkAndRun puts a job behind an access
 * check. For run-as-user jobs on a Peldavik source, it builds a metadata client for the source and
 * sets directory flags either directly on inode 1 or after looking up the path prefix, and the
 * outcome travels through chained callbacks to the caller. Jobs that do not run as a user, and
 * sources that are not Peldavik, succeed at once.
 */
package com.peldavik.copy;

import com.peldavik.proto.RPC;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.rpc.RetryOptions;
import com.google.protobuf.ByteString;
import com.peldavik.client.ClientConnection;
import com.peldavik.client.JniClientAdapter;
import com.peldavik.client.JniFileOperations;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.PathConstants;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.CopyLocation;
import com.peldavik.common.copy.CopyType;
import com.peldavik.common.copy.LocationType;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.ids.VolumeId;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.maintenance.ChunkFetchDispatcher;
import com.peldavik.maintenance.MaintenanceDispatcher;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.copyfiles.CopyLocationService;
import com.peldavik.copyfiles.CopyOperations;
import com.peldavik.copyfiles.DirectoryMapper;
import com.peldavik.copyfiles.MrcMetadataClient;
import com.peldavik.copyfiles.PeldavikCopyLocation;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenance.rpc.VolumeRequestLimiter;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior;
import com.peldavik.proto.MRCEXTENDEDServiceClient;
import com.peldavik.proto.MRCLOWLEVELServiceClient;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;

import java.util.Arrays;
import java.util.Collection;

/** Factory that creates source and destination clients for copy jobs. */
public class CopyJobFactory {
    /**
     * The task's run id; it names the remote JNI client and is passed as the job id to every
     * location and metadata client built here.
     */
    private final String jobId;
    /** Access to metadata servers */
    private final MetadataRequests metadataClient;
    /**
     * Local JNI file operations, used for locations without registries and for the Peldavik source
     * location.
     */
    private final JniFileOperations client;
    private final MaintenanceDispatcher factory;
    private final ChunkFetchDispatcher destinationFactory;
    private final ReplicaSetOperations fileAccess;
    private final ChannelFactory channelFactory;
    /**
     * The task's tracker of long-running operations, shared by every metadata client and remote
     * file-operations object built here.
     */
    private final LongRunningOperationTracker storageClient;
    private final VolumeRequestLimiter volumeCache;
    /**
     * Used only when building file operations for a remote cluster.
     */
    private final int taskPriority;

    // For creating alternate JniClients on demand
    private final ClientConnection clientBuilder;
    /**
     * Supplies a channel factory for a set of registries, for locations on another cluster.
     */
    private final ChannelFactoryManager channelPool;
    private final MaintenanceTaskExecutor rpcChannels;
    private final ContextExecutorService executor;

    public CopyJobFactory(MaintenanceTask task,
            MetadataRequests metadataClient, JniFileOperations client,
            MaintenanceDispatcher factory,
            ChunkFetchDispatcher destinationFactory, ReplicaSetOperations fileAccess,
            ChannelFactory channelFactory, ChannelFactoryManager channelPool,
            ClientConnection clientBuilder, MaintenanceTaskExecutor rpcChannels,
            ContextExecutorService executor, VolumeRequestLimiter volumeCache) {
        this.jobId = task.getTaskRunId();
        this.taskPriority = task.getTaskDescriptor().getTaskPriority();
        this.metadataClient = metadataClient;
        this.client = client;
        this.factory = factory;
        this.destinationFactory = destinationFactory;
        this.fileAccess = fileAccess;
        this.channelFactory = channelFactory;
        this.channelPool = channelPool;
        this.clientBuilder = clientBuilder;
        this.rpcChannels = rpcChannels;
        this.executor = executor;
        this.volumeCache = volumeCache;
        // Read from the task's progress tracker once at construction, so every client built by
        // this factory reports to that same tracker object.
        this.storageClient = task.getProgressTracker().getLongRunningOperations();
    }

    /**
     * Builds the Peldavik source location from settings.getSource() and the shared clients.
     */
    PeldavikCopyLocation createCopyLocation(CopyJobInfo settings,
        LocalStorageTarget targetFileDetails) {
        // Each call builds a new location; targetFileDetails is passed through, so the caller and
        // the location hold the same object.
        return new PeldavikCopyLocation(
                this.jobId,
                settings.getSource(),
                targetFileDetails,
                rpcChannels,
                metadataClient,
                fileAccess,
                factory,
                destinationFactory,
                client);
    }

    /**
     * For cloud destinations the metadata client is built for the source volume, since a cloud
     * side has no Peldavik volume.
     */
    public MrcMetadataClient createDestination(CopyJobInfo settings) throws ErrorResponseException {
        CopyLocation location = settings.getDestination();
        // Example: an S3 destination yields a client built from settings.getSource() with the
        // job's create behavior.
        switch (location.getLocationType()) {
        case S3:
        case AZURE:
            location = settings.getSource();
            // fall through
        case PELDAVIK:
            return createDestinationClient(settings.getCreateBehavior(), location);
        // Reached for any destination type other than S3, AZURE or PELDAVIK; the message names the
        // destination's type.
        default:
            throw new UnsupportedOperationException(
                "Unknown destination type: " + location.getLocationType());
        }
    }

    /**
     * With no registries, the local channel factory and JNI client are used. Otherwise a separate
     * JNI client is built for the remote cluster, and its volume key is made unique with
     * remoteKey.
     */
    private MrcMetadataClient createDestinationClient(
        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.DestinationFileSettings.CreateBehavior createBehavior,
        CopyLocation location) throws ErrorResponseException {
        // The UUID bytes are read as UTF-8 to form both the volume key and the id used by the
        // metadata service clients.
        final VolumeId volumeId = new VolumeId(location.getVolumeUuid().toStringUtf8());

        String volumeUuid;
        ChannelFactory channelFactory;
        Collection registries = location.getRegistries();
        JniFileOperations fileOperations;
        // An empty registry list means the local cluster, so no new connections are made and the
        // key is the plain UUID.
        if (registries.isEmpty()) {
            volumeUuid = volumeId.toString();
            channelFactory = this.channelFactory;
            fileOperations = client;
        } else {
            volumeUuid = remoteKey(registries, volumeId.toString());
            // Each call asks clientBuilder for an adapter and wraps it in a new
            // MaintenanceJniClient and JniFileOperations.
            channelFactory = channelPool.getChannelFactory(location.getRegistries());
            JniClientAdapter clientAdapter = clientBuilder.createAdapter("CopyFiles",
                Arrays.asList(channelFactory.getRegistryAddresses()),
                channelFactory.getSSLOptions());
            // The remote client retries forever, as do the metadata clients below, so failures
            // show up as delays rather than errors.
            clientAdapter.setRetryBehavior(RetryOptions.RetryBehavior.INFINITELY);

            MaintenanceJniClient jniClient = new MaintenanceJniClient("JNI Client " + jobId, clientAdapter,
                rpcChannels, null, executor);
            fileOperations = new JniFileOperations(jobId, taskPriority, storageClient, jniClient);
        }

        // Both service clients are addressed by the bare volume id, even when volumeUuid carries
        // the remote prefix.
        ConnectionFactory connectionFactory = new ConnectionFactory(channelFactory);
        ProgressReporter pr = new ProgressReporter(connectionFactory);
        MRCLOWLEVELServiceClient low = pr.createLowLevelClient(volumeId, RetryOptions.RetryBehavior.INFINITELY);
        MRCEXTENDEDServiceClient ext = pr.createExtendedClient(volumeId, RetryOptions.RetryBehavior.INFINITELY);
        // The key, the chosen file operations and both retrying service clients are bundled into
        // one metadata client.
        return new MrcMetadataClient(this.jobId, volumeUuid, registries, location, createBehavior,
            rpcChannels, low, ext, fileOperations, volumeCache, storageClient);
    }

    /**
     * Builds a mapper for volumeId that uses this factory's rpcChannels; tempFilesOnly and userId
     * are passed through as given.
     */
    DirectoryMapper createDirectoryMapper(String volumeId, CopyLocationService client,
        CopyOperations copyOperations, boolean tempFilesOnly, ByteString userId) {
        return new DirectoryMapper(
            volumeId,
            rpcChannels,
            client,
            copyOperations,
            tempFilesOnly,
            userId
        );
    }

    /** Make sure that the current user has the right permissions. */
    static void checkAndRun(CopyJobInfo settings, CopyJobFactory factory, Callback<Void, RPC.RPCHeader.ErrorResponse> callback){
        // Jobs not run as a user skip every check, and the callback completes on the calling
        // thread before this method returns.
        if (!settings.isRunAsUser()) {
            callback.onSuccess(null);
            return;
        }
        // Only COPY and MOVE may run as a user.
        assert settings.getCopyType() != CopyType.RECODE
            && settings.getCopyType() != CopyType.CLOUD_TO_PELDAVIK
            && settings.getCopyType() != CopyType.PELDAVIK_TO_CLOUD
            : "Recode, Push, Pull tasks cannot be run as user";
        // CheckAccessCallback holds the settings, the caller's callback and this factory, and
        // receives the outcome of the access check.
        CopyJobFactory.runAsSuperUser(settings, factory, new CheckAccessCallback(settings, callback, factory));
    }

    /**
     * Checks the user's access on the source location if it is a Peldavik volume.
     */
    private static void runAsSuperUser(CopyJobInfo settings, CopyJobFactory jobFactory,
        Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
        CopyLocation location = settings.getSource();
        // Any source type other than PELDAVIK succeeds at once without building a client.
        if (location.getLocationType() != LocationType.PELDAVIK) {
            callback.onSuccess(null);
            return;
        }

        try {
            // The client is built for the source location, so a source with registries gets a new
            // remote JNI client here.
            MrcMetadataClient dstClient =
                jobFactory.createDestinationClient(settings.getCreateBehavior(), settings.getSource());
            // MOVE adds 0x40 to the base flags, because it also needs to remove source files.
            int flags = 33;
            if (settings.getCopyType() == CopyType.MOVE) {
                // The OR keeps the base bits, so MOVE passes 33 | 0x40 and every other type passes
                // 33.
                flags = flags | 0x40;
            }

            CopyJobFactory.writeToDestination(location.getPathPrefix(),
                location.getSnapshotVersion(), flags, dstClient, callback);
        } catch (ErrorResponseException e) {
            // Errors from building the client are reported through the callback rather than
            // thrown, so the caller learns of them the same way as other failures.
            callback.onFailure(e.getErrorResponse());
        }
    }

    private static void writeToDestination(ByteString pathPrefix, Long volumeSnapshotVersion,
        int flags, MrcMetadataClient dstClient, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {

        // An empty prefix or ROOT is treated as the root inode, 1, without doing a lookup.
        if (pathPrefix.equals(PathConstants.ROOT) || pathPrefix.isEmpty()) {
            // The root path is passed as relativePath, so any error message names the root path.
            createOnDestination(Long.valueOf(1L), PathConstants.ROOT, flags, dstClient,
                callback);
        } else {
            assert dstClient != null;
            // The lookup result goes to WriteToDestinationCallback, which carries the prefix,
            // flags, client and the caller's callback.
            dstClient.lookupRootDirectory(pathPrefix, volumeSnapshotVersion,
                new WriteToDestinationCallback(pathPrefix, flags, dstClient, callback));
        }
    }

    /**
     * Any failure from setDirectoryFlags reaches the caller as an invalid-arguments error about
     * the path.
     */
    static void createOnDestination(Long rootInode, ByteString relativePath, int flags,
        MrcMetadataClient dstClient, Callback<Void, RPC.RPCHeader.ErrorResponse> callback) {
      // relativePath is used only to build the error text in ReadAccessCallback; rootInode and
      // flags go to the metadata call.
      dstClient.setDirectoryFlags(rootInode, flags,
                new ReadAccessCallback(callback, relativePath, dstClient));
    }

    /**
     * Example: registries [a, b] and name v give "remote:a:b;v".
     */
    private static String remoteKey(Collection registries, String name){
        // Registries are joined in the collection's iteration order, so the same registries in
        // another order give a different key.
        return "remote:" + String.join(":", registries) + ";" + name;
    }
}
