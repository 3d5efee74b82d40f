/*
 * Turns a task descriptor and its saved progress into a TaskExecution that pairs a
 * MaintenanceTask, which holds the descriptor and progress tracker, with the CopyTask that does
 * the work. The database field decides the mode. The data-service constructor leaves it null, so
 * createTask uses its own switch and getSupportedTaskTypes reports SUPPORTED_TASK_TYPES. The
 * registry constructor sets it, so every call goes through createRegistryTask and
 * REGISTRY_TASK_TYPES. Each mode reads only the fields its own constructor assigns, and the other
 * mode's fields stay null. Most registry tasks refresh the database status before their handler is
 * built, and the metadata-device and volume-placement tasks get a new VolumeRebalanceTask from
 * createTaskHandler.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.filecapability.FileAccessCapabilityFactory;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.f.maintenance.FstrimTask;
import com.peldavik.f.maintenance.TaskProgressDecorator;
import com.peldavik.makedevice.MakeDeviceTask;
import com.peldavik.makedevice.MakeDeviceTaskProgress;
import com.peldavik.rebalance.RebalanceTaskProgress;
import com.peldavik.rebalance.RebalanceTask;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.TargetResolver;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.maintenance.placement.RegistryDeviceTask;
import com.peldavik.maintenance.placement.VolumeCopier;
import com.peldavik.maintenance.placement.VolumeRebalanceTask;
import com.peldavik.maintenance.placement.VolumeScanner;
import com.peldavik.maintenance.rollout.ReleaseRolloutTask;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.registry.certificate.VolumeRegistryService;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.placement.PlacementService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the task object and its helpers for each supported maintenance task type.
 * Builds the executable form of each supported maintenance task type: the data service's tasks,
 * or, when made with the registry's constructor, the registry's.
 */
public class MaintenanceTaskFactory implements TaskFactory {

    /**
     * Data-service constructor: stores what the data-device cases need and never assigns database,
     * so the factory stays in data-service mode and every registry-mode field stays null.
     */
    public MaintenanceTaskFactory(
                DeviceManager deviceRegistrar,
                Map deviceById,
                MaintenanceTaskExecutor taskExecutor,
                LocalRequestLimiter dataRequestLimiter,
                RegistryClientFactory registryClient,
                TargetResolver targetResolver,
                ChunkSource registryRequestLimiter,
                ProgressReporter stripeProvider,
                ChunkSource volumeRequestLimiter,
                ServiceClientFactory serviceClientFactory,
                FileAccessCapabilityFactory capabilityFactory,
                ChunkSource deviceRequestLimiter,
                String nodeName) {
        super();
        this.deviceRegistrar = deviceRegistrar;
        this.deviceById = deviceById;
        this.taskExecutor = taskExecutor;
        this.dataRequestLimiter = dataRequestLimiter;
        this.registryClient = registryClient;
        this.targetResolver = targetResolver;
        this.registryRequestLimiter = registryRequestLimiter;
        this.stripeProvider = stripeProvider;
        this.volumeRequestLimiter = volumeRequestLimiter;
        this.serviceClientFactory = serviceClientFactory;
        this.capabilityFactory = capabilityFactory;
        this.deviceRequestLimiter = deviceRequestLimiter;
        this.nodeName = nodeName;
    }

    @Override
    public Set getSupportedTaskTypes() {
        // Example: a factory built by the registry constructor with a non-null database reports
        // the nine registry types, including DRAIN_METADATA_DEVICE, while a data-service factory
        // reports the five data types.
        return database != null ? REGISTRY_TASK_TYPES : SUPPORTED_TASK_TYPES;
    }

    /**
     * Pairs a task holding descriptor and progress with its runner and wraps both for execution.
     */
    @Override
    public TaskExecution createTask(
                StatusComponentWrapper statusWrapper,
                MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor,
                ByteString continuationCursor,
                MAINTENANCEDATAMODEL.TaskProgress progressProto) {
        // The mode check comes first, so in registry mode statusWrapper, continuationCursor and
        // progressProto all go to createRegistryTask, and no data-service field is read.
        if (database != null) {
            return createRegistryTask(statusWrapper, taskDescriptor, continuationCursor, progressProto);
        }
        // task is the object TaskExecutionImpl keeps for descriptor, progress and cursor, and
        // copyTask does the work. Every case that does not throw must set both, because the
        // compiler rejects a read of an unassigned local at the return.
        MaintenanceTask task;
        CopyTask copyTask;
        // keyedTask is used only by the cleanup case and progress by the others; each case copies
        // its object into task.
        KeyedTask keyedTask;
        MaintenanceTask progress;
        switch (taskDescriptor.getTaskType()) {
        // Only cleanup uses KeyedTask, which keeps a continuation cursor; the others start from
        // the base task.
        case CLEANUP_DATA_DEVICE :
            // Device tasks act on exactly one device, checked only with assertions enabled.
            assert taskDescriptor
                .getRestrictToDevicesCount()
                == 1 : "Invalid target device count.";
            // The same KeyedTask is the first argument to CleanupTask, ReplicaOperations and
            // StorageDeviceLookup, so all three share one task object with its cursor and
            // CleanupProgress.
            keyedTask = new KeyedTask(taskDescriptor, continuationCursor,
                new com.peldavik.f.cleanup.CleanupProgress(progressProto));
            task = keyedTask;
            copyTask = new com.peldavik.f.cleanup.CleanupTask(
                        keyedTask,
                        dataRequestLimiter,
                        new com.peldavik.mrc.placement.ReplicaOperations(
                            keyedTask,
                            stripeProvider,
                            new com.peldavik.registryclient.StorageDeviceLookup(
                                keyedTask,
                                registryClient,
                                targetResolver,
                                registryRequestLimiter,
                                taskExecutor),
                            volumeRequestLimiter,
                            taskExecutor),
                        deviceRegistrar,
                        deviceById);
            break;
        case REBALANCE_DATA_DEVICE :
            assert taskDescriptor
                .getRestrictToDevicesCount()
                == 1 : "Invalid target device count.";
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new RebalanceTaskProgress(progressProto));
            // Example: a descriptor with rebalance settings gets a policy built from those
            // settings, and one without them gets the shared RebalancePolicy.DEFAULT, so the
            // variable is never left unset.
            RebalancePolicy rebalancePolicy;
            // Settings in the descriptor override RebalancePolicy.DEFAULT.
            if (progress.getTaskDescriptor().hasRebalanceSettings()) {
                rebalancePolicy = new RebalancePolicy(
                            progress
                        .getTaskDescriptor()
                        .getRebalanceSettings());
            } else {
                rebalancePolicy = RebalancePolicy.DEFAULT;
            }
            task = progress;
            // One lookup and one DeviceRegistry are shared by replica operations, replica set
            // operations and the task, so all see the same device view.
            com.peldavik.registryclient.StorageDeviceLookup storageLookup
                = new com.peldavik.registryclient.StorageDeviceLookup(
                    task,
                    registryClient,
                    targetResolver,
                    registryRequestLimiter,
                    taskExecutor);
            // The registry starts with an empty map, so until a device list has loaded, getDevice
            // returns placeholder data devices rather than null.
            DeviceRegistry devices = new DeviceRegistry(storageLookup);
            // Unlike the cleanup case, which builds its lookup inline and has no DeviceRegistry,
            // rebalance also builds ReplicaSetOperations and passes the device view to the task
            // itself.
            copyTask = new RebalanceTask(
                        task,
                        rebalancePolicy,
                        dataRequestLimiter,
                        new com.peldavik.mrc.placement.ReplicaOperations(
                            task,
                            stripeProvider,
                            storageLookup,
                            volumeRequestLimiter,
                            taskExecutor),
                        new ReplicaSetOperations(
                            task,
                            serviceClientFactory,
                            devices,
                            capabilityFactory,
                            deviceRequestLimiter,
                            taskExecutor),
                        deviceRegistrar,
                        deviceById,
                        devices);
            break;
        case FSTRIM_DEVICE :
            assert taskDescriptor
                .getRestrictToDevicesCount()
                == 1 : "Invalid target device count.";
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new TaskProgressDecorator(progressProto));
            task = progress;
            // FSTRIM gets only the device manager and its task. No lookup, limiter or executor is
            // built for it.
            copyTask = new FstrimTask(
                        deviceRegistrar,
                        progress);
            break;
        // Make-device and rollout tasks take no device count check.
        case MAKE_DEVICE :
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new MakeDeviceTaskProgress(progressProto));
            task = progress;
            // nodeName is passed to no other case. taskExecutor is the same executor that the
            // execution below receives.
            copyTask = new MakeDeviceTask(
                        progress,
                        nodeName,
                        taskExecutor);
            break;
        case RELEASE_ROLLOUT :
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new TaskProgressRecorder(progressProto));
            task = progress;
            copyTask = new com.peldavik.maintenance.rollout.ReleaseRolloutTask(
                        progress);
            break;
        // Reaching here with a type listed as supported means a case is missing; the assertion
        // catches that mismatch.
        default :
            assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
            // With assertions disabled the check above is skipped, and an unhandled type still
            // fails here instead of returning an execution.
            throw new UnsupportedOperationException();
        }
        // Both the task and the work object are handed over together with the factory's executor,
        // so callers get one TaskExecution per descriptor.
        return new TaskExecutionImpl(
                statusWrapper,
                task,
                copyTask,
                taskExecutor);
    }

    /**
     * Data-service collaborators, assigned only by the first constructor. In registry mode they
     * stay null, and createTask never reaches them because it returns early.
     */
    private DeviceManager deviceRegistrar;
    private Map deviceById;
    private MaintenanceTaskExecutor taskExecutor;
    private LocalRequestLimiter dataRequestLimiter;
    private RegistryClientFactory registryClient;
    private TargetResolver targetResolver;
    private ChunkSource registryRequestLimiter;
    private ProgressReporter stripeProvider;
    private ChunkSource volumeRequestLimiter;
    private ServiceClientFactory serviceClientFactory;
    private FileAccessCapabilityFactory capabilityFactory;
    private ChunkSource deviceRequestLimiter;
    private String nodeName;
    /**
     * Must list exactly the types handled in createTask.
     */
    private static final Set SUPPORTED_TASK_TYPES
        = Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.CLEANUP_DATA_DEVICE,
                MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE,
                MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE,
                MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE,
                MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));

    /**
     * Read through get() in createTaskHandler each time a handler is built, once for the copier
     * and once for the scanner.
     */
    private static final IntegerConstant PARALLEL_VOLUMES_LIMIT
            = new IntegerConstant("task.parallelVolumesProcessingLimit", 10);

    /**
     * Types that run without refreshing the database status first.
     */
    private static final Set IMMEDIATE_TASK_TYPES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));

    /**
     * Every type that createTask handles; it must stay in step with the switch cases.
     */
    private static final Set REGISTRY_TASK_TYPES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL.TaskType.DRAIN_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_REGISTRY_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_PLACEMENT,
                    MAINTENANCEDATAMODEL.TaskType.REBALANCE_METADATA_DEVICES,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_REGISTRY_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));

    /**
     * Registry-mode state, assigned only by the second constructor. database also acts as the mode
     * flag that getSupportedTaskTypes and createTask check.
     */
    private ReplicaStatus database;
    private DeviceManager settings;
    private ReplicaSetService deviceMonitor;
    private VolumeRegistryService registry;
    private ProgressReporter cache;
    private ClusterContext monitor;
    private PlacementService volumeRegistry;
    private VolumeConfigFactory metadataRegistry;
    private MaintenanceTaskExecutor maintenance;
    private String tenant;

    /**
     * Registry constructor: a non-null database switches the factory into registry mode, and
     * tenant later goes to MakeDeviceTask where the data-service mode passes nodeName.
     */
    public MaintenanceTaskFactory(ReplicaStatus database, DeviceManager settings,
            ReplicaSetService deviceMonitor, VolumeRegistryService registry,
            ProgressReporter cache, ClusterContext monitor, PlacementService volumeRegistry,
            VolumeConfigFactory metadataRegistry,
            MaintenanceTaskExecutor maintenanceTaskExecutor, String tenant) {
        this.database = database;
        this.settings = settings;
        this.deviceMonitor = deviceMonitor;
        this.registry = registry;
        this.cache = cache;
        this.monitor = monitor;
        this.volumeRegistry = volumeRegistry;
        this.metadataRegistry = metadataRegistry;
        this.maintenance = maintenanceTaskExecutor;
        this.tenant = tenant;
    }

    private TaskExecution createRegistryTask(StatusComponentWrapper taskProgress,
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationData,
            MAINTENANCEDATAMODEL.TaskProgress restartProgress) {

        // The database refresh is not needed for tasks that can execute immediately.
        if (!taskDescriptor.hasTaskType()
                || !IMMEDIATE_TASK_TYPES.contains(taskDescriptor.getTaskType())) {
            // Example: an FSTRIM_DEVICE, MAKE_DEVICE or RELEASE_ROLLOUT descriptor skips this
            // refresh, while a DRAIN_METADATA_DEVICE descriptor, or one with no task type set,
            // refreshes before any handler is built.
            database.refreshDatabaseStatus();
        }

        // Each case must assign both handlers exactly once; they are final, so the compiler
        // enforces this.
        final CopyTask taskHandler;
        final MaintenanceTask taskDurabilityHandler;

        // No case reads continuationData, so each task built here reports the base task's empty
        // cursor.
        MaintenanceTask maintenanceTask;
        switch (taskDescriptor.getTaskType()) {
            case DRAIN_REGISTRY_DEVICE:
            // Both registry-device types fall through to the same construction, and the descriptor
            // they carry is the only difference between them.
            case REGENERATE_REGISTRY_DEVICE:
                // Registry device tasks resume from the progress they are restarted with.
                maintenanceTask = new MaintenanceTask(taskDescriptor, new TaskProgressRecorder(restartProgress));
                taskHandler = new RegistryDeviceTask(maintenanceTask,
                        deviceMonitor);
                taskDurabilityHandler = maintenanceTask;
                break;
            case DRAIN_METADATA_DEVICE:
            case REBALANCE_METADATA_DEVICES:
            case REGENERATE_METADATA_DEVICE:
                // Metadata device tasks start from empty progress and ignore restartProgress.
                maintenanceTask
                        = new MaintenanceTask(taskDescriptor, new TaskVolumeProgressRecorder(MAINTENANCEDATAMODEL.TaskProgress.getDefaultInstance()));
                // The three metadata-device types share createTaskHandler and a volume-level
                // progress recorder, so apart from the descriptor they are built the same way.
                taskHandler = createTaskHandler(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            // Built exactly like the metadata-device group, with fresh empty progress and its own
            // handler from createTaskHandler.
            case ENFORCE_VOLUME_PLACEMENT:
                maintenanceTask = new MaintenanceTask(taskDescriptor,
                        new TaskVolumeProgressRecorder(MAINTENANCEDATAMODEL.TaskProgress.getDefaultInstance()));
                taskHandler = createTaskHandler(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            case FSTRIM_DEVICE:
                // Unlike the volume cases, restartProgress seeds this recorder, and FstrimTask
                // gets settings, the device manager from the registry constructor.
                maintenanceTask = new MaintenanceTask(taskDescriptor, new TaskProgressDecorator(restartProgress));
                taskHandler = new FstrimTask(settings, maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            case MAKE_DEVICE:
                maintenanceTask = new MaintenanceTask(taskDescriptor, new MakeDeviceTaskProgress(restartProgress));
                // maintenance is the registry constructor's executor, the same one that the
                // execution below receives.
                taskHandler = new MakeDeviceTask(maintenanceTask, tenant,
                            maintenance);
                taskDurabilityHandler = maintenanceTask;
                break;
            case RELEASE_ROLLOUT:
                maintenanceTask = new MaintenanceTask(taskDescriptor, new TaskProgressRecorder(restartProgress));
                taskHandler = new ReleaseRolloutTask(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            // Reached only for types missing from the supported set; the assert checks that the
            // two lists agree.
            default:
                // As in createTask, a type outside the switch still ends in
                // UnsupportedOperationException when assertions are off.
                assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
                throw new UnsupportedOperationException();
        }

        // taskDurabilityHandler always refers to the same object as maintenanceTask. Declaring it
        // final lets the compiler check that each case sets it exactly once.
        return new TaskExecutionImpl(taskProgress,
                               taskDurabilityHandler,
                               taskHandler,
                               maintenance);
    }

    /**
     * Each call builds a new copier and scanner. Both are bounded by the same parallel volume
     * limit, which defaults to 10.
     */
    private VolumeRebalanceTask createTaskHandler(MaintenanceTask taskDurabilityHandler) {
        // cache is the registry constructor's ProgressReporter and monitor its ClusterContext.
        // Only the copier takes the cluster context.
        VolumeCopier volumeCopier
                = new VolumeCopier(cache, maintenance, monitor, PARALLEL_VOLUMES_LIMIT.get());
        VolumeScanner volumeScanner
                = new VolumeScanner(cache, maintenance, PARALLEL_VOLUMES_LIMIT.get());

        // The task receives the same monitor instance as the copier, and the scanner and copier it
        // gets are new objects that no other task shares.
        return new VolumeRebalanceTask(taskDurabilityHandler, registry,
                monitor, volumeCopier, volumeRegistry, metadataRegistry, volumeScanner);
    }
}
