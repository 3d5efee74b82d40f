/*
 * Turns a TaskDescriptor into a runnable TaskExecution for the maintenance framework. The
 * constructor stores the shared services and builds two long-lived pieces: a CopyTaskFactory, and
 * a FilePlacementEnforcer for single-file work that is not tied to any descriptor. createTask
 * checks the descriptor, refreshes the first target volume when the type has one, then switches on
 * the task type. Each case builds a base task carrying a type-specific progress recorder, plus a
 * concrete task whose helpers are bound to that base. Both are wrapped in a TaskExecutionImpl.
 * getSupportedTaskTypes advertises the types, and that set must agree with the switch.
 */
package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.client.ClientConnection;
import com.peldavik.client.JniFileOperations;
import com.peldavik.client.MaintenanceJniClient;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.lookup.RemoteMaintenanceClientProvider;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.ContextExecutorService;
import com.peldavik.http.HttpClient2;
import com.peldavik.catchup.CatchUpTask;
import com.peldavik.catchup.VolumesCatchUpTask;
import com.peldavik.f.checkfiles.CheckFilesTask;
import com.peldavik.f.cleanup.CleanupProgress;
import com.peldavik.f.cleanup.CleanupVolumeTask;
import com.peldavik.f.convertfiles.ConvertFilesTask;
import com.peldavik.copy.CopyFilesProgressTracker;
import com.peldavik.copy.CopyJobFactory;
import com.peldavik.copy.CopyTaskFactory;
import com.peldavik.copy.RemoteFileDeleter;
import com.peldavik.copy.RetryDispatcher;
import com.peldavik.deletion.DeleteDirectoryTask;
import com.peldavik.deletion.DeleteProgress;
import com.peldavik.f.deletion.FileSizeSink;
import com.peldavik.f.deletion.FileSizeStore;
import com.peldavik.f.deletion.VolumeDeletionTask;
import com.peldavik.f.deletion.VolumeFileCleaner;
import com.peldavik.f.deletion.VolumeFileScanner;
import com.peldavik.f.maintenance.FstrimTask;
import com.peldavik.f.maintenance.TaskProgressDecorator;
import com.peldavik.makedevice.MakeDeviceTask;
import com.peldavik.makedevice.MakeDeviceTaskProgress;
import com.peldavik.placement.EnforcePlacementTask;
import com.peldavik.f.reaccount.ReaccountProgressReporter;
import com.peldavik.f.reaccount.ReaccountTask;
import com.peldavik.f.retention.RetentionCleanupTask;
import com.peldavik.maintenance.rollout.ReleaseRolloutTask;
import com.peldavik.maintenance.rollout.VolumeUpdateTask;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.maintenance.rpc.LocalStorageTarget;
import com.peldavik.maintenance.rpc.VolumeRequestLimiter;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.f.scrub2.ScrubProgressCounter;
import com.peldavik.f.scrub2.ScrubTask;
import com.peldavik.f.volumeprogress.FileProgressRecorder;
import com.peldavik.f.volumeprogress.LongRunningOperationTracker;
import com.peldavik.f.volumeprogress.PlacementProgressRecorder;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.metadata.MetadataRequests;
import com.peldavik.metadata.OutOfQuotaChecker;
import com.peldavik.metadata.MetadataStore;
import com.peldavik.metadata.accounting2.AccountingService;
import com.peldavik.metadata.layout.LayoutValidator;
import com.peldavik.metadata.policy.PolicyProcessor;
import com.peldavik.metadata.copy.CopyScheduler;
import com.peldavik.metadata.volume.VolumeBackend;
import com.peldavik.metadata.volume.VolumeManager;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.rpc.ChannelFactory;
import com.peldavik.rpc.ChannelFactoryManager;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Create maintenance tasks from task descriptors.
 */
public class TaskFactory2 implements TaskFactory {

    /**
     * Upper bound handed to VolumesCatchUpTask for CATCH_UP_METADATA_DEVICE; read through get()
     * each time a task is created, so a changed value affects only tasks created afterwards.
     * Default is 10.
     */
    private static final IntegerConstant taskParallelVolumeDatabaseSyncLimit =
        new IntegerConstant("task.parallelVolumeDatabaseSyncLimit", 10);

    /**
     * Every type createTask can build. The switch below must have a case for each entry, otherwise
     * the default branch throws UnsupportedOperationException for a type this set advertises.
     */
    private static final Set<TaskType> volumeTaskTypes =
        Collections.unmodifiableSet(EnumSet.of(
            TaskType.CATCH_UP_DATA_DEVICE, TaskType.CATCH_UP_METADATA_DEVICE,
            TaskType.CHECK_FILES_IN_VOLUME, TaskType.CLEANUP_VOLUME, TaskType.CONVERT_FILES_IN_VOLUME,
            TaskType.COPY_FILES, TaskType.DELETE_FILES_IN_VOLUME, TaskType.DRAIN_DATA_DEVICE,
            TaskType.ENFORCE_VOLUME_FILE_PLACEMENT,
            TaskType.ERASE_VOLUME,
            TaskType.ERASE_SNAPSHOT,
            TaskType.FSTRIM_DEVICE, TaskType.MAKE_DEVICE,
            TaskType.REACCOUNT_VOLUME, TaskType.REGENERATE_DATA_DEVICE, TaskType.RELEASE_ROLLOUT,
            TaskType.RETENTION_CLEANUP_VOLUME, TaskType.SCRUB_VOLUME, TaskType.UPDATE_VOLUME
        )
    );

    /**
     * Field names do not match their types (a DeviceManager called clock, a PolicyProcessor called
     * taskLogger); go by the type when wiring a new task.
     */
    private final VolumeManager metadataSession;
    /**
     * Passed only to VolumesCatchUpTask and FstrimTask. The DeviceManager used by ERASE_SNAPSHOT
     * is fetched through metadataSession instead.
     */
    private final DeviceManager clock;
    /**
     * Together with volumeMetadataLookup, this goes into each MetadataRequests built in this
     * class, both in the constructor and in every createTask case.
     */
    private final MetadataStore volumeDatabase;
    private final ClusterContext taskContext;
    private final PolicyProcessor taskLogger;
    /**
     * Handed to nearly every helper, to the copy factory, to MakeDeviceTask and to the final
     * TaskExecutionImpl, so all parts of one execution work against the same executor.
     */
    private final MaintenanceTaskExecutor deviceRegistry;
    /**
     * Used only when building the CopyJobFactory for COPY_FILES.
     */
    private final ContextExecutorService databaseSynchronizer;
    /**
     * Never used directly; it is wrapped in a JniFileOperations bound to the task or to the
     * single-file name.
     */
    private final MaintenanceJniClient clientFactory;
    private final LocalRequestLimiter volumeMetadataLookup;
    private final ChannelFactory channelFactory;
    /**
     * rpcClient and rpcSettings reach only the CopyJobFactory. channelFactory also goes to the
     * CopyTaskFactory.
     */
    private final ChannelFactoryManager rpcClient;
    private final ClientConnection rpcSettings;
    private final ServiceClientFactory deviceCache;
    private final FileAccessCapabilityFactory storageConfig;
    /**
     * ChunkSource handed to each ReplicaSetOperations. The other ChunkSource, fileMover, goes to
     * each MaintenanceDispatcher instead, so swapping the two changes which helper gets which
     * source.
     */
    private final com.peldavik.maintenance.rpc.ChunkSource placementPolicy;
    private final RemoteMaintenanceClientProvider deviceStatusProvider;
    private final com.peldavik.maintenance.rpc.ChunkSource fileMover;
    /**
     * Read only by the MAKE_DEVICE case.
     */
    private final String nodeName;
    /**
     * Given only to EnforcePlacementTask, for the placement and device-drain cases, and to
     * CheckFilesTask.
     */
    private final AccountingService fileStateStore;
    /**
     * Passed only to the CopyJobFactory.
     */
    private final VolumeRequestLimiter copyFilesSettingsLookup;
    /**
     * A metadata.ops.RemoteFileDeleter, a different type from the copy.RemoteFileDeleter built in
     * createTask. It is wrapped by each of those, and ERASE_VOLUME receives it directly.
     */
    private final com.peldavik.metadata.ops.RemoteFileDeleter placementLookup;

    /**
     * Long-lived enforcer for single-file maintenance, bound to SINGLE_FILE_MAINTENANCE_NAME
     * rather than to a descriptor.
     */
    private final FilePlacementEnforcer taskRunner;

    /**
     * Used only by the COPY_FILES case, so every copy task shares the tracker, scheduler and retry
     * dispatcher given at construction.
     */
    private final CopyTaskFactory copyFilesTaskFactory;

    /**
     * Five parameters are not kept as fields: layoutValidator, httpClient, copyScheduler,
     * outOfQuotaChecker and retryDispatcher. They feed only the CopyTaskFactory built below, so a
     * new task type that needs one of them must add a field.
     */
    public TaskFactory2(
        VolumeManager metadataSession, DeviceManager clock,
        MetadataStore volumeDatabase, ClusterContext taskContext,
        PolicyProcessor taskLogger,
        MaintenanceTaskExecutor deviceRegistry,
        ContextExecutorService databaseSynchronizer,
        MaintenanceJniClient clientFactory,
        LocalRequestLimiter volumeMetadataLookup,
        ChannelFactory channelFactory, ChannelFactoryManager rpcClient, ClientConnection rpcSettings,
        LayoutValidator layoutValidator,
        ServiceClientFactory deviceCache, FileAccessCapabilityFactory storageConfig,
        com.peldavik.maintenance.rpc.ChunkSource placementPolicy,
        RemoteMaintenanceClientProvider deviceStatusProvider,
        com.peldavik.maintenance.rpc.ChunkSource fileMover, String nodeName,
        AccountingService fileStateStore, HttpClient2 httpClient, CopyScheduler copyScheduler,
        OutOfQuotaChecker outOfQuotaChecker,
        VolumeRequestLimiter copyFilesSettingsLookup, com.peldavik.metadata.ops.RemoteFileDeleter placementLookup,
        RetryDispatcher retryDispatcher) {
        this.metadataSession = metadataSession;
        this.clock = clock;
        this.volumeDatabase = volumeDatabase;
        this.taskContext = taskContext;
        this.taskLogger = taskLogger;
        this.deviceRegistry = deviceRegistry;
        this.databaseSynchronizer = databaseSynchronizer;
        this.clientFactory = clientFactory;
        this.volumeMetadataLookup = volumeMetadataLookup;
        this.channelFactory = channelFactory;
        this.rpcClient = rpcClient;
        this.rpcSettings = rpcSettings;
        this.deviceCache = deviceCache;
        this.storageConfig = storageConfig;
        this.placementPolicy = placementPolicy;
        this.deviceStatusProvider = deviceStatusProvider;
        this.fileMover = fileMover;
        this.nodeName = nodeName;
        this.fileStateStore = fileStateStore;
        this.copyFilesSettingsLookup = copyFilesSettingsLookup;
        this.placementLookup = placementLookup;

        // One tracker is shared by the copy task factory and all single-file helpers built below,
        // so their long-running operations are recorded in the same place.
        LongRunningOperationTracker operationTracker = new LongRunningOperationTracker();
        // This is the only place the constructor-only parameters are used. Their order here must
        // match the CopyTaskFactory constructor.
        copyFilesTaskFactory = new CopyTaskFactory(
            metadataSession,
            layoutValidator,
            taskContext,
            channelFactory,
            deviceRegistry,
            clientFactory,
            httpClient, copyScheduler, operationTracker, outOfQuotaChecker,
            retryDispatcher);

        // The single-file helpers are built with the fixed name SINGLE_FILE_MAINTENANCE_NAME and 0
        // instead of a task, because they are not bound to any descriptor. Per-task helpers are
        // built inside createTask instead.
        ReplicaSetOperations replicaOps = new ReplicaSetOperations(
            FilePlacementEnforcer.SINGLE_FILE_MAINTENANCE_NAME,
            0, operationTracker,
            deviceCache,
            taskContext,
            storageConfig,
            this.placementPolicy,
            deviceRegistry);
        // This one MetadataRequests is shared by the RemoteFileDeleter inside the dispatcher and
        // by the enforcer, so both issue requests under the single-file name.
        MetadataRequests metadata =
            new MetadataRequests(FilePlacementEnforcer.SINGLE_FILE_MAINTENANCE_NAME, 0,
                                 operationTracker, volumeDatabase, volumeMetadataLookup);

        // The same LocalStorageTarget instance goes to the chunk fetch dispatcher and to the
        // enforcer so both act on one target.
        LocalStorageTarget localTarget = new LocalStorageTarget();
        // Combines three parts: a RemoteFileDeleter over the shared metadata and placementLookup,
        // the single-file replicaOps, and the shared localTarget. The enforcer then receives this
        // dispatcher together with the same replicaOps and localTarget.
        ChunkFetchDispatcher dispatcher = new ChunkFetchDispatcher(
            new RemoteFileDeleter(FilePlacementEnforcer.SINGLE_FILE_MAINTENANCE_NAME,
                                  operationTracker, placementLookup, metadata, deviceRegistry),
            replicaOps,
            localTarget);

        // Built once per factory and reused; exposed through getTaskRunner.
        taskRunner = new FilePlacementEnforcer(metadata,
                                               replicaOps,
                                               dispatcher,
                                               new JniFileOperations(FilePlacementEnforcer.SINGLE_FILE_MAINTENANCE_NAME, 0,
                                                                     operationTracker, clientFactory),
                                               localTarget,
                                               new MaintenanceDispatcher(FilePlacementEnforcer.SINGLE_FILE_MAINTENANCE_NAME, 0,
                                                                         operationTracker, deviceStatusProvider,
                                                                         taskContext, fileMover, deviceRegistry),
                                               deviceRegistry);
    }

    @Override
    public Set<TaskType> getSupportedTaskTypes() {
        // Returns the same unmodifiable instance on every call, so callers can neither add nor
        // remove types.
        return volumeTaskTypes;
    }

    /**
     * The same enforcer instance is returned on every call. Any state it keeps is therefore shared
     * by all single-file operations going through this factory.
     */
    public FilePlacementEnforcer getTaskRunner() {
        return taskRunner;
    }

    /**
     * Builds the base task (which owns the progress recorder) and the concrete task, then wraps
     * both. Every helper built per case is bound to that case's base task so progress and
     * cancellation go to the right task.
     */
    @Override
    public TaskExecution createTask(StatusComponentWrapper wrapper,
                                    TaskDescriptor taskDescriptor,
                                    ByteString maintenanceId,
                                    TaskProgress taskProgress) {
        // Device-level types and DELETE_FILES_IN_VOLUME may name any number of volumes; every
        // other type must name exactly one. Checked only when assertions are enabled.
        assert (taskDescriptor.getTaskType() == TaskType.CATCH_UP_METADATA_DEVICE
                || taskDescriptor.getTaskType() == TaskType.FSTRIM_DEVICE
                || taskDescriptor.getTaskType() == TaskType.MAKE_DEVICE
                || taskDescriptor.getTaskType() == TaskType.RELEASE_ROLLOUT
                || taskDescriptor.getTaskType() == TaskType.DELETE_FILES_IN_VOLUME
                || taskDescriptor.getRestrictToVolumesCount() == 1)
                : "Invalid volume target count.";

        // The first clause makes this hold for every type except CATCH_UP_METADATA_DEVICE, so in
        // practice only that type is checked for having exactly one device, and it always passes
        // for other types.
        assert (taskDescriptor.getTaskType() != TaskType.CATCH_UP_METADATA_DEVICE
                || taskDescriptor.getTaskType() == TaskType.FSTRIM_DEVICE
                || taskDescriptor.getTaskType() == TaskType.MAKE_DEVICE
                || taskDescriptor.getTaskType() == TaskType.RELEASE_ROLLOUT
                || taskDescriptor.getTaskType() == TaskType.DELETE_FILES_IN_VOLUME
                || taskDescriptor.getRestrictToDevicesCount() == 1)
                : "Invalid device target count.";

        // Device-level types skip the volume check because they need not name a volume. All other
        // types, including DELETE_FILES_IN_VOLUME, read volume index 0 here, so an empty volume
        // list fails before any task is built.
        if (taskDescriptor.getTaskType() != TaskType.CATCH_UP_METADATA_DEVICE
                && taskDescriptor.getTaskType() != TaskType.FSTRIM_DEVICE
                && taskDescriptor.getTaskType() != TaskType.MAKE_DEVICE
                && taskDescriptor.getTaskType() != TaskType.RELEASE_ROLLOUT) {
            // Refreshes only the first listed volume. A DELETE_FILES_IN_VOLUME descriptor naming
            // volumes [A, B] refreshes A only. When the list is empty, the call at index 0 fails
            // before any task exists.
            metadataSession.refreshVolume(taskDescriptor.getRestrictToVolumesBytes(0));
        }

        // Both are set in every case that breaks. The default case throws instead, so the
        // constructor call at the end never sees them unset.
        MaintenanceTask baseTask;
        // Typed as CopyTask because every concrete task below is assigned here and handed to
        // TaskExecutionImpl.
        final CopyTask task;
        // Per-task helpers are built fresh on each call, so two tasks of the same type never share
        // a MetadataRequests, dispatcher or LocalStorageTarget.
        switch (taskDescriptor.getTaskType()) {
            // Uses a PlacementProgressRecorder. The build order follows the dependencies: metadata
            // must exist before the RemoteFileDeleter, and the deleter and replicaOps must exist
            // before the ChunkFetchDispatcher.
            case ENFORCE_VOLUME_FILE_PLACEMENT: {
                final CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new PlacementProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                LocalStorageTarget localTarget = new LocalStorageTarget();
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                ReplicaSetOperations replicaOps =
                        new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig,
                                placementPolicy, deviceRegistry);
                MaintenanceDispatcher dispatcher = new MaintenanceDispatcher(baseTask,
                        deviceStatusProvider, taskContext, fileMover, deviceRegistry);
                JniFileOperations fileOps = new JniFileOperations(baseTask, clientFactory);
                RemoteFileDeleter remoteDeleter
                    = new RemoteFileDeleter(baseTask, placementLookup, metadata, deviceRegistry);
                ChunkFetchDispatcher chunkFetch
                    = new ChunkFetchDispatcher(remoteDeleter, replicaOps, localTarget);
                // The task receives localTarget directly and also indirectly through chunkFetch,
                // and it gets the same metadata and replicaOps the fetch path uses.
                task = new EnforcePlacementTask(cursorMaintenanceTask, localTarget, metadata, replicaOps,
                    chunkFetch, taskContext, taskLogger, fileOps, dispatcher, fileStateStore);
                break;
            }
            // Both device types use the same placement task wiring as volume placement. As in
            // ENFORCE_VOLUME_FILE_PLACEMENT, the fetch dispatcher and the task share one
            // LocalStorageTarget.
            case DRAIN_DATA_DEVICE:
            case REGENERATE_DATA_DEVICE: {
                final CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new PlacementProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                LocalStorageTarget localTarget = new LocalStorageTarget();
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                ReplicaSetOperations replicaOps =
                        new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig,
                                placementPolicy, deviceRegistry);
                MaintenanceDispatcher dispatcher = new MaintenanceDispatcher(baseTask,
                        deviceStatusProvider, taskContext, fileMover, deviceRegistry);
                JniFileOperations fileOps = new JniFileOperations(baseTask, clientFactory);
                // cursorMaintenanceTask and baseTask are the same object here, so this deleter is
                // bound exactly as in ENFORCE_VOLUME_FILE_PLACEMENT.
                RemoteFileDeleter remoteDeleter
                    = new RemoteFileDeleter(cursorMaintenanceTask, placementLookup, metadata, deviceRegistry);
                ChunkFetchDispatcher chunkFetch
                    = new ChunkFetchDispatcher(remoteDeleter, replicaOps, localTarget);
                task = new EnforcePlacementTask(cursorMaintenanceTask, localTarget, metadata, replicaOps,
                    chunkFetch, taskContext, taskLogger, fileOps, dispatcher, fileStateStore);
                break;
            }
            // Uses a FileProgressRecorder and needs only metadata and file operations; no replica,
            // dispatcher or fetch helpers are built.
            case RETENTION_CLEANUP_VOLUME: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new FileProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                JniFileOperations fileOps = new JniFileOperations(baseTask, clientFactory);
                task = new RetentionCleanupTask(cursorMaintenanceTask, metadata, fileOps);
                break;
            }
            // Uses a ScrubProgressCounter. Each helper is created inline and bound to baseTask.
            case SCRUB_VOLUME: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new ScrubProgressCounter(taskProgress));
                baseTask = cursorMaintenanceTask;
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                // Argument order matters because several parameters are helper types built with
                // the same base task: metadata, replica operations, context, policy processor,
                // file operations, then dispatcher.
                task = new ScrubTask(
                    cursorMaintenanceTask, metadata,
                    new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig,
                            placementPolicy, deviceRegistry),
                    taskContext, taskLogger,
                    new JniFileOperations(baseTask, clientFactory),
                    new MaintenanceDispatcher(baseTask, deviceStatusProvider,
                            taskContext, fileMover, deviceRegistry)
                );
                break;
            }
            // Shares ScrubProgressCounter with SCRUB_VOLUME but gets no JniFileOperations. It is
            // not among the device-level types exempted above, so it must name one volume and that
            // volume is refreshed.
            case CATCH_UP_DATA_DEVICE: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new ScrubProgressCounter(taskProgress));
                baseTask = cursorMaintenanceTask;
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                task = new CatchUpTask(
                    cursorMaintenanceTask, metadata,
                    new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig,
                            placementPolicy, deviceRegistry),
                    taskContext, taskLogger,
                    new MaintenanceDispatcher(baseTask, deviceStatusProvider,
                            taskContext, fileMover, deviceRegistry)
                );
                break;
            }
            // Device-level type, so there is no cursor or maintenance id. The parallel sync limit
            // is read from the constant at this point.
            case CATCH_UP_METADATA_DEVICE: {
                // A plain MaintenanceTask with a TaskVolumeProgressRecorder. maintenanceId is not
                // passed, so it is ignored for this type.
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor,
                    new TaskVolumeProgressRecorder(taskProgress));
                baseTask = tempTask;
                // The limit comes from the constant's current value. For example, with the default
                // of 10 the task receives 10, and a later change affects only tasks created after
                // it.
                task = new VolumesCatchUpTask(
                    tempTask,
                    new MetadataRequests(baseTask, volumeDatabase, volumeMetadataLookup),
                    clock,
                    taskParallelVolumeDatabaseSyncLimit.get()
                );
                break;
            }
            // Uses a TaskProgressDecorator and no maintenanceId.
            case FSTRIM_DEVICE: {
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor,
                    new TaskProgressDecorator(taskProgress));
                baseTask = tempTask;
                // FstrimTask takes the DeviceManager before the base task, the reverse of the
                // other constructors here.
                task = new FstrimTask(clock, tempTask);
                break;
            }
            // Uses a MakeDeviceTaskProgress. This is the only case that uses nodeName.
            case MAKE_DEVICE: {
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor,
                    new MakeDeviceTaskProgress(taskProgress));
                baseTask = tempTask;
                // deviceRegistry is passed here as well as to TaskExecutionImpl, so the task and
                // its wrapper use one executor.
                task = new MakeDeviceTask(tempTask, nodeName, deviceRegistry);
                break;
            }
            // Uses DeleteProgress on a cursor task. The assertion above allows any number of
            // volumes, but only the first one was refreshed.
            case DELETE_FILES_IN_VOLUME: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new DeleteProgress(taskProgress));
                baseTask = cursorMaintenanceTask;
                task = new DeleteDirectoryTask(cursorMaintenanceTask,
                    new MetadataRequests(baseTask, volumeDatabase,
                        volumeMetadataLookup), new JniFileOperations(baseTask, clientFactory));
                break;
            }
            // A plain MaintenanceTask with a FileSizeSink, so maintenanceId is not used.
            // placementLookup is passed directly instead of being wrapped in a RemoteFileDeleter.
            case ERASE_VOLUME: {
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor, new FileSizeSink(taskProgress));
                baseTask = tempTask;
                task = new VolumeDeletionTask(
                    tempTask,
                    new MetadataRequests(baseTask, volumeDatabase, volumeMetadataLookup),
                    new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig, placementPolicy, deviceRegistry),
                    placementLookup
                );
                break;
            }
            // Uses a FileSizeStore on a cursor task. The scanner and the cleaner below both act on
            // the volume at index 0.
            case ERASE_SNAPSHOT: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new FileSizeStore(taskProgress));
                baseTask = cursorMaintenanceTask;
                // Looks up the volume at index 0, which was already checked above. The scanner and
                // the cleaner share this volume and the same metadata requests.
                VolumeBackend volume = metadataSession.getDeviceManager()
                    .getBackend(baseTask.getTaskDescriptor().getRestrictToVolumesBytes(0));
                // Shared by the scanner, the fetch deleter, the cleaner and the scan task, so all
                // their requests go through one object bound to this task.
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                ReplicaSetOperations replicaOps =
                        new ReplicaSetOperations(baseTask, deviceCache, taskContext, storageConfig,
                                placementPolicy, deviceRegistry);
                // Builds its own ChunkFetchDispatcher with a fresh LocalStorageTarget that nothing
                // else here receives.
                VolumeFileScanner fileScanner = new VolumeFileScanner(
                    volume, cursorMaintenanceTask, metadata,
                    new MaintenanceDispatcher(baseTask, deviceStatusProvider,
                            taskContext, fileMover, deviceRegistry),
                    new ChunkFetchDispatcher(
                        new RemoteFileDeleter(baseTask, placementLookup, metadata, deviceRegistry),
                        replicaOps,
                        new LocalStorageTarget()
                    ));
                // The composite handler passes each file id to the scanner and then to the
                // cleaner. The scanner is also passed separately as its own argument.
                task = new VolumeScanTask(
                    cursorMaintenanceTask,
                    new CompositeFileIdIndexHandler(
                        fileScanner,
                        new VolumeFileCleaner(volume, cursorMaintenanceTask, metadata)
                    ),
                    fileScanner, metadata, taskContext, taskLogger);
                break;
            }
            // Builds a CopyFilesProgressTracker before the base task exists, because the tracker
            // becomes that task's progress recorder.
            case COPY_FILES: {
                // The progress tracker and the code below read only job 0, so a descriptor with
                // any other job count is not supported. Checked only when assertions are enabled.
                assert ( taskDescriptor.hasCopyFilesSettings()
                         && taskDescriptor.getCopyFilesSettings().getJobCount() == 1 );
                // Read from job 0 only. With assertions off and no jobs, this index fails with an
                // exception before any task is built.
                boolean doNotFailOnModifiedFiles = taskDescriptor.getCopyFilesSettings().getJob(0).getDoNotFailOnModifiedFiles();
                // The tracker wraps taskProgress and receives the job-0 flag at construction, so
                // changing the flag needs a new task.
                CopyFilesProgressTracker progressTracker = new CopyFilesProgressTracker(taskProgress, doNotFailOnModifiedFiles);
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, progressTracker);
                baseTask = cursorMaintenanceTask;
                MetadataRequests metadata = new MetadataRequests(
                    baseTask, volumeDatabase, volumeMetadataLookup
                );
                // One instance serves both the ChunkFetchDispatcher and the CopyJobFactory, so
                // fetch and copy see the same replica operations.
                ReplicaSetOperations replicaOps = new ReplicaSetOperations(
                    baseTask, deviceCache, taskContext, storageConfig, placementPolicy, deviceRegistry);
                // Goes through the shared copy factory so the copy task uses the tracker,
                // scheduler and retry dispatcher set up in the constructor. The same replicaOps
                // goes both into the fetch dispatcher and to the job factory.
                task = copyFilesTaskFactory.createTask(
                    cursorMaintenanceTask,
                    new CopyJobFactory(
                        baseTask,
                        metadata,
                        new JniFileOperations(baseTask, clientFactory),
                        new MaintenanceDispatcher(baseTask, deviceStatusProvider,
                                taskContext, fileMover, deviceRegistry),
                        new ChunkFetchDispatcher(
                            new RemoteFileDeleter(baseTask, placementLookup, metadata, deviceRegistry),
                            replicaOps, new LocalStorageTarget()
                        ),
                        replicaOps,
                        channelFactory, rpcClient, rpcSettings,
                        deviceRegistry,
                        databaseSynchronizer,
                        copyFilesSettingsLookup), metadata);
                break;
            }
            // Uses a TaskProgressRecorder. ReleaseRolloutTask gets only the base task, and no
            // volume refresh ran for this type.
            case RELEASE_ROLLOUT: {
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor,
                    new TaskProgressRecorder(taskProgress));
                baseTask = tempTask;
                task = new ReleaseRolloutTask(tempTask);
                break;
            }
            // A plain MaintenanceTask with a ReaccountProgressReporter, so maintenanceId is
            // unused; only metadata requests are attached.
            case REACCOUNT_VOLUME: {
                MaintenanceTask tempTask = new MaintenanceTask(taskDescriptor, new ReaccountProgressReporter(taskProgress));
                baseTask = tempTask;
                task = new ReaccountTask(
                    tempTask,
                    new MetadataRequests(baseTask, volumeDatabase, volumeMetadataLookup)
                );
                break;
            }
            // Uses a FileProgressRecorder on a cursor task and attaches only metadata requests.
            case UPDATE_VOLUME: {
                CursorMaintenanceTask cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor,
                    maintenanceId, new FileProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                VolumeUpdateTask volumeUpdateTask = new VolumeUpdateTask(
                    cursorMaintenanceTask,
                    new MetadataRequests(baseTask, volumeDatabase, volumeMetadataLookup)
                );
                task = volumeUpdateTask;
                break;
            }
            // These cases have no braces, so they share one scope. cursorMaintenanceTask, metadata
            // and dispatcher are declared here and reassigned in the cases that follow. Adding
            // braces needs new declarations in each case.
            case CLEANUP_VOLUME:
                // Uses CleanupProgress. The MetadataRequests is bound to cursorMaintenanceTask,
                // which is the same object as baseTask.
                CursorMaintenanceTask cursorMaintenanceTask =
                        new CursorMaintenanceTask(taskDescriptor, maintenanceId,
                                new CleanupProgress(taskProgress));
                baseTask = cursorMaintenanceTask;
                task = new CleanupVolumeTask(cursorMaintenanceTask, new MetadataRequests(cursorMaintenanceTask,
                        volumeDatabase, volumeMetadataLookup));
                break;
            // Uses a FileProgressRecorder. One LocalStorageTarget goes to the fetch dispatcher and
            // also straight to CheckFilesTask.
            case CHECK_FILES_IN_VOLUME:
                cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor, maintenanceId,
                        new FileProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                LocalStorageTarget localTarget = new LocalStorageTarget();
                MetadataRequests metadata = new MetadataRequests(
                        cursorMaintenanceTask, volumeDatabase, volumeMetadataLookup);
                ReplicaSetOperations replicaSetOperations =
                        new ReplicaSetOperations(baseTask, deviceCache, taskContext,
                                storageConfig, placementPolicy, deviceRegistry);
                MaintenanceDispatcher dispatcher = new MaintenanceDispatcher(baseTask,
                        deviceStatusProvider, taskContext, fileMover, deviceRegistry);
                JniFileOperations fileOps = new JniFileOperations(baseTask, clientFactory);
                RemoteFileDeleter remoteDeleter = new RemoteFileDeleter(baseTask,
                    placementLookup, metadata, deviceRegistry);
                ChunkFetchDispatcher chunkFetch = new ChunkFetchDispatcher(
                    remoteDeleter, replicaSetOperations, localTarget);
                // Argument order differs from EnforcePlacementTask: localTarget follows fileOps
                // here instead of coming second.
                task = new CheckFilesTask(
                    cursorMaintenanceTask, metadata, replicaSetOperations, chunkFetch,
                    taskContext, taskLogger, fileOps, localTarget, dispatcher, fileStateStore);
                break;
            // Reuses the variables declared in CHECK_FILES_IN_VOLUME. It gets its own fresh
            // LocalStorageTarget that no other helper sees, and no replica or fetch helpers.
            case CONVERT_FILES_IN_VOLUME:
                cursorMaintenanceTask = new CursorMaintenanceTask(taskDescriptor, maintenanceId,
                        new FileProgressRecorder(taskProgress));
                baseTask = cursorMaintenanceTask;
                metadata = new MetadataRequests(cursorMaintenanceTask, volumeDatabase, volumeMetadataLookup);
                dispatcher = new MaintenanceDispatcher(baseTask, deviceStatusProvider, taskContext,
                        fileMover, deviceRegistry);
                task = new ConvertFilesTask(cursorMaintenanceTask, metadata, new LocalStorageTarget(), dispatcher);
                break;
            // Reached only for types missing from the supported set. The assert checks that the
            // set and this switch agree.
            default:
                // With assertions on, a type listed in the supported set but missing a case fails
                // here with an AssertionError. Without assertions, it reaches the exception below.
                assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
                throw new UnsupportedOperationException();
        }

        // The wrapper receives both objects: baseTask carries the descriptor and progress
        // recorder, and task carries the type-specific work. deviceRegistry is shared with the
        // helpers built above.
        return new TaskExecutionImpl(wrapper, baseTask, task, deviceRegistry);
    }
}
