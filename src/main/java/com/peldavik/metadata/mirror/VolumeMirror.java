/*
 * Drives mirroring of one local volume on one device from the remote volume named in its
 * registered async replication source. start looks the volume up, builds the operation, source,
 * checkpoint preprocessor, async delete task, registration and log applier, and passes them to
 * StorageContext.startMirroring. stop cancels the current connection task and marks the
 * coordinator disconnected. When revocation is forwarded, stop also unregisters this mirror with
 * the remote service. The mirroring flag, remoteVolumeUuid and mrcClient change only inside the
 * synchronized start and stop paths, while the connection task is volatile and handled without the
 * lock.
 */
package com.peldavik.metadata.mirror;

import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.ClusterInfo;
import com.peldavik.db.task.CancellableTask;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.FatalErrorHandler;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.metadata.VolumeStream;
import com.peldavik.metadata.accounting.StorageContext;
import com.peldavik.metadata.accounting.VolumeDatabase;
import com.peldavik.metadata.asyncdelete.AsyncDeleteTask;
import com.peldavik.metadata.filestub.FileStubResolver;
import com.peldavik.metadata.ops.FileForgetter;
import com.peldavik.metadata.volume.ExternalStorageLocations;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.MRCMANAGEMENT.UnregisterVolumeMirrorRequest;
import com.peldavik.proto.MRCMANAGEMENT.UnregisterVolumeMirrorResponse;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.rpc.ChannelFactoryManager;

/**
 * Represents the mirror link from a source volume to a destination volume on a
 * metadata service instance.
 */
public class VolumeMirror {

    private final MetadataStoreProvider backendFactory;
    private final StorageContext mirrorCoordinator;

    private final DeleteListener dataStore;
    private final FileForgetter metadataHandler;

    /**
     * A replication channel factory to create a new replication channel to the
     * source.
     *
     * The source is a MRC.
     */
    private final ChannelFactoryManager channelFactories;
    private final ExternalStorageLocations storageLocations;

    private final long deviceId;
    /**
     * Package-visible so that UnregisterCallback can name the local volume in its log message.
     */
    final ByteString volumeUuidBytes;

    private final VolumeStream volumeLookup;
    private final FileStubResolver mirrorScheduler;
    /**
     * True between a successful startMirror and the next stopMirror. It makes a second start and a
     * stop of an idle mirror return false.
     */
    private boolean mirroring;

    /**
     * Nullable during teardown.
     */
    private VolumeBackend volumeBackend; // null if no backend exists for this
                                         // device volume pair.
    private final VolumeDatabase backendSettings;

    /**
     * Set from the async replication source on each start and left in place after stop. Both
     * unregisterVolumeMirror and UnregisterCallback read it.
     */
    String remoteVolumeUuid;
    /**
     * Taken from the VolumeSource at start. Cleared on stop only after any unregister RPC has been
     * sent through it.
     */
    private MRCMANAGEMENTServiceClient mrcClient;

    /**
     * Volatile because setConnection, clearConnection and hasConnection run without the lock.
     */
    private volatile CancellableTask mirrorConnection;

    public VolumeMirror(long deviceId, ByteString volumeUuidBytes,
            StorageContext mirrorCoordinator,
            VolumeStream volumeLookup,
            FileStubResolver mirrorScheduler,
            ExternalStorageLocations storageLocations,
            ChannelFactoryManager channelFactories,
            MetadataStoreProvider backendFactory,
            DeleteListener dataStore,
            FileForgetter metadataHandler) {
        this.deviceId = deviceId;
        this.volumeUuidBytes = volumeUuidBytes;
        this.mirrorCoordinator = mirrorCoordinator;
        this.volumeLookup = volumeLookup;
        this.mirrorScheduler = mirrorScheduler;
        this.storageLocations = storageLocations;
        this.channelFactories = channelFactories;
        this.backendFactory = backendFactory;
        this.dataStore = dataStore;
        this.metadataHandler = metadataHandler;
        // The lease check in isMirrorActive goes through this database, taken from the
        // coordinator.
        this.backendSettings = mirrorCoordinator.getVolumeDatabase();
    }

    public ByteString getVolumeUuidBytes() {
        return volumeUuidBytes;
    }

    /**
     * start and stop take the lock and then call private methods that take it again, which Java's
     * reentrant monitors allow.
     */
    public synchronized boolean start(Callback callback) {
        assert callback != null;
        return startMirror(callback);
    }

    public synchronized boolean stop(boolean forwardLeaseRevocation) {
        return stopMirror(forwardLeaseRevocation);
    }

    public synchronized boolean isMirroring() {
        return mirroring;
    }

    public static boolean hasAsyncReplicationSource(
            DIRVOLUMES.RegisteredVolume volume) {
        // A null volume counts as having no source, so a lookup result can be passed in directly.
        if (volume == null) {
            return false;
        }
        return volume.hasAsyncReplicationSource();
    }

    public long getDeviceId() {
        return deviceId;
    }

    private synchronized boolean startMirror(Callback callback) {
        assert this.volumeBackend != null;

        // Returns false with no side effects here and at the missing-source check below. A true
        // return means the pieces were handed to the coordinator.
        if (mirroring) {
            return false;
        }

        final String localVolumeUuid = volumeUuidBytes.toStringUtf8();

        final DIRVOLUMES.RegisteredVolume volume = volumeLookup
                .getVolume(volumeUuidBytes);
        if (!hasAsyncReplicationSource(volume)) {
            return false;
        }

        remoteVolumeUuid = volume.getAsyncReplicationSource()
                .getRemoteVolumeUuid();

        Logging.logMessage(
                6,
                this,
                "(d:%d) Restarting mirroring for volume %s (%s) from %s",
                deviceId,
                volumeUuidBytes.toStringUtf8(),
                callback != null ? "backend creation" : "primary change",
                TextFormat.shortDebugString(volume.getAsyncReplicationSource()));
        /*
         * create volume source.
         */
        final MirrorOperation mirrorOperation = new MirrorOperation(
                volume.getAsyncReplicationSource());
        final VolumeSource volumeSource = VolumeSource.create(
                volume.getAsyncReplicationSource(), channelFactories,
                storageLocations);
        // The preprocessor and the delete task both receive the current volumeBackend, which is
        // why startMirror asserts that it is non-null.
        final MirroringCheckpointPreprocessor preProcessor = new MirroringCheckpointPreprocessor(
                mirrorOperation, remoteVolumeUuid, volumeUuidBytes,
                volumeBackend, volume.getReplicaDeviceIdsList());

        final AsyncDeleteTask deleteTask = new AsyncDeleteTask(
                localVolumeUuid, remoteVolumeUuid, dataStore,
                mirrorScheduler, volumeBackend);

        // The registration below and the later unregisterVolumeMirror both reach the remote
        // through this same client.
        mrcClient = volumeSource.getClient();
        final VolumeRegistration registration = new VolumeRegistration(
                mrcClient, volumeUuidBytes, ClusterInfo.getClusterUuid(), remoteVolumeUuid);

        final MirrorLogApplier applier = new MirrorLogApplier(
                mirrorOperation,
                volumeUuidBytes, volume.getAsyncReplicationSource()
                        .getRemoteVolumeUuidBytes(), backendFactory, dataStore,
                metadataHandler, registration);
        mirrorCoordinator.startMirroring(volumeSource, applier, preProcessor,
                volume.getReplicaDeviceIdsList(), callback, deleteTask);
        // Set only after startMirroring returns, so an exception there leaves the mirror marked as
        // not mirroring.
        mirroring = true;
        return true;
    }

    /**
     * Set the VolumeBackend. The previously set backend must have been closed.
     */
    public void setVolumeBackend(VolumeBackend volumeBackend) {
        // Accepts a first backend, the same instance again, or a replacement once the old one
        // reports closed. Unlike start and stop, this method is not synchronized.
        assert this.volumeBackend == null
                || this.volumeBackend == volumeBackend
                || this.volumeBackend.isClosed() : "Previous VolumeBackend has not been closed.";
        this.volumeBackend = volumeBackend;
    }

    public boolean isMirrorActive() {
        try {
            // Without the lease the mirror is never active. With the lease, it is active exactly
            // when a connection task is present.
            if (!backendSettings.isLeaseHeld()) {
                return false;
            }
        } catch (ErrorResponseException ex) {
            // A RETRY error leaves the lease state unknown, so the started flag answers instead.
            // Any other error goes to FatalErrorHandler, and if that returns, the connection check
            // still decides.
            if (ex.getErrorType() == RPC.ErrorType.RETRY) {
                return isMirroring();
            }
            FatalErrorHandler.handle(ex);
        }
        return hasConnection();
    }

    public void setConnection(CancellableTask connection) {
        this.mirrorConnection = connection;
    }

    public void clearConnection() {
        this.mirrorConnection = null;
    }

    public boolean hasConnection() {
        return mirrorConnection != null;
    }

    private synchronized boolean stopMirror(boolean forwardLeaseRevocation) {
        if (!mirroring) {
            return false;
        }
        mirrorScheduler.stop();
        // Read once into a local so that the null check and cancel see the same task even if
        // clearConnection runs meanwhile.
        CancellableTask pConnection = mirrorConnection;
        if (pConnection != null) {
            // The reason text tells a revoked link from a suspended one. The field itself is not
            // cleared here.
            pConnection.cancel(forwardLeaseRevocation ? "Mirror has been disconnected"
                    : "Mirroring is suspended");
        }
        mirrorCoordinator.setDisconnected(forwardLeaseRevocation);
        if (forwardLeaseRevocation) {
            // Must run before mrcClient is nulled below, because the RPC is sent through it.
            unregisterVolumeMirror();
        }
        mrcClient = null;
        mirroring = false;
        return true;
    }

    private void unregisterVolumeMirror() {
        // The outcome is handled asynchronously by UnregisterCallback, which only logs failures.
        // The request names the remote volume as the volume and this volume as its mirror.
        final RpcControl callerControl = RpcControl
                .create(MRCMANAGEMENT.UnregisterVolumeMirrorResponse
                        .getDefaultInstance());
        callerControl.setDefaultExecutorListener(new UnregisterCallback(this));
        mrcClient.unregisterVolumeMirror(
                MRCMANAGEMENT.UnregisterVolumeMirrorRequest
                        .newBuilder()
                        .setVolumeUuid(remoteVolumeUuid)
                        .setMirrorVolumeUuidBytes(volumeUuidBytes)
                        .build(), callerControl);

    }

}
