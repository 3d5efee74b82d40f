/*
 * Builds the copy task for a copy-files maintenance task. resolveJob reads the task's single job
 * and validates it. When the destination names an external storage location, resolveJob looks it
 * up in a metadata transaction and writes its S3 or Azure URL and keys into the job. createTask
 * then picks the task class from the source and destination location types. The constructor builds
 * one CopyJobFactory2 that is shared by every task created here.
 */
package com.peldavik.copy;

import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.common.copy.LocationType;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.http.HttpClient2;
import com.peldavik.maintenance.CursorMaintenanceTask;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.layout.LayoutValidator;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.GLOBALCONFIGURATION.ExternalStorageLocation;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.util.ByteStrings;

public class CopyTaskFactory {

    /**
     * Field names don't follow their types: metadataStore holds the VolumeManager,
     * externalStorageClient the CopyJobFactory2, dispatchSettings the OutOfQuotaChecker and
     * clientIdentity the HttpClient2.
     */
    private final VolumeManager metadataStore;
    private final LayoutValidator locationStore;
    private final CopyJobFactory2 externalStorageClient;
    private final MaintenanceTaskExecutor taskRunner;
    private final MaintenanceJniClient clientFactory;
    private final OutOfQuotaChecker dispatchSettings;
    private final HttpClient2 clientIdentity;
    private final RetryDispatcher retryDispatcher;

    /**
     * Creates the tasks that copy files between the source and destination of a copy files job.
     */
    public CopyTaskFactory(final VolumeManager storage, final LayoutValidator locationStore, final ClusterContext clusterContext,
            final ChannelFactory channelFactory, final MaintenanceTaskExecutor taskRunner, final MaintenanceJniClient clientFactory,
            final HttpClient2 clientIdentity, final CopyScheduler scheduler, final LongRunningOperationTracker opTracker,
            final OutOfQuotaChecker dispatchSettings, final RetryDispatcher retryDispatcher) {
        metadataStore = storage;
        this.locationStore = locationStore;
        this.taskRunner = taskRunner;
        this.clientFactory = clientFactory;
        this.dispatchSettings = dispatchSettings;
        this.clientIdentity = clientIdentity;
        this.retryDispatcher = retryDispatcher;
        externalStorageClient =
                new CopyJobFactory2(channelFactory, storage, clusterContext, clientIdentity, scheduler, opTracker);
    }

    /**
     * Supported pairs are Peldavik to Peldavik, Peldavik to S3 or Azure, and S3 to Peldavik; any other
     * pair throws IllegalArgumentException.
     */
    public CopyTask createTask(final CursorMaintenanceTask task, final CopyJobFactory taskGroupFactory,
            final MetadataRequests metaData) {
        final CopyJobInfo job = resolveJob(task);
        final LocationType source = job.getSource().getLocationType();
        final LocationType dest = job.getDestination().getLocationType();
        // A fresh deleter is built for each task, wrapping a metadata-ops deleter over the shared
        // HTTP client.
        final RemoteFileDeleter deleter =
                new RemoteFileDeleter(task, new com.peldavik.metadata.ops.RemoteFileDeleter(clientIdentity), null, taskRunner);
        // The three branches don't overlap: for example, PELDAVIK to AZURE takes the second
        // branch, and S3 to S3 reaches the throw.
        if (source == LocationType.PELDAVIK && dest == LocationType.PELDAVIK) {
            return new FileCopyTask(task, job, taskGroupFactory, new JobVolumeContext(metadataStore, locationStore, job),
                    externalStorageClient, metaData, clientFactory, taskRunner, deleter);
        }
        if (source == LocationType.PELDAVIK && (dest == LocationType.S3 || dest == LocationType.AZURE)) {
            return new PeldavikToS3CopyTask(task, taskGroupFactory, new JobVolumeContext(metadataStore, locationStore, job),
                    externalStorageClient, metaData, taskRunner, deleter, dispatchSettings, job);
        }
        if (source == LocationType.S3 && dest == LocationType.PELDAVIK) {
            // The S3-to-Peldavik task gets the HTTP client and the retry dispatcher instead of a
            // JobVolumeContext and the deleter.
            return new CopyFilesTask(task, taskGroupFactory, clientIdentity, externalStorageClient, metaData, taskRunner,
                    retryDispatcher, job);
        }
        throw new IllegalArgumentException("Unsupported source and destination combination for CopyFilesTask");
    }

    /**
     * If the job uses an external storage location, then fill in the S3 bucket URL or Azure container URL and the
     * access keys from the storage location into the job data.
     *
     * @return the info object of the task's single job
     */
    CopyJobInfo resolveJob(final MaintenanceTask task) {
        final MAINTENANCEDATAMODEL.CopyFilesSettings settings = task.getTaskDescriptor().getCopyFilesSettings();
        // Only job 0 is read; the assertion states that the settings carry exactly one job.
        assert (settings.getJobCount() == 1) : "Expected a single job, but got: " + settings;
        final CopyJobInfo info = new CopyJobInfo(settings.getJob(0));
        info.validate();
        // Only the destination's external location is looked up; the source is used as given.
        final ByteString externalLocationId = info.getDestination().getExternalStorageLocationUuid();
        // A null or empty UUID means no external location, and the job is returned as validated.
        if (!ByteStrings.isNullOrEmpty(externalLocationId)) {
            // One-element arrays act as out-parameters. LocationCheckCallback writes the location
            // and the id from getOrCreateExternalLocationId into them, and they are read right
            // after runTransaction returns.
            final GLOBALCONFIGURATION.ExternalStorageLocation[] result = new GLOBALCONFIGURATION.ExternalStorageLocation[1];
            final int[] resultCode = new int[1];
            // The transaction runs against the source volume's UUID, even though the location
            // belongs to the destination.
            metadataStore.runTransaction(info.getSource().getVolumeUuid(),
                    new LocationCheckCallback(this, result, externalLocationId, info, resultCode));
            // The lookup required an S3 or Azure part, but this switch goes by the location type
            // field, and any other type value throws.
            switch (result[0].getLocationType()) {
            case S3:
                // The id from the transaction and the credentials are stored on the destination,
                // so the job carries them into whichever task createTask builds.
                info.getDestination().setS3Bucket(resultCode[0],
                        MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.S3Bucket.newBuilder().setUrl(result[0].getS3().getBucketUrl())
                                .setAccessKeyId(result[0].getS3().getAccessKeyId())
                                .setAccessKeySecret(result[0].getS3().getAccessKeySecret()).build());
                break;
            case AZURE:
                info.getDestination().setAzureContainer(resultCode[0], MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.AzureContainer.newBuilder()
                        .setUrl(result[0].getAzure().getContainerUrl()).setAccessKey(result[0].getAzure().getAccessKey()).build());
                break;
            default:
                throw new IllegalArgumentException("Unknown external storage location type " + result[0].getLocationType() + " for "
                        + info.getDestination());
            }
        }
        return info;
    }
}
