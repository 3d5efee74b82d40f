package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.google.protobuf.ByteString;
import com.peldavik.common.device.ClusterContext;
import com.peldavik.common.device.DeviceManager;
import com.peldavik.common.lookup.ProgressReporter;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.f.maintenance.FstrimTask;
import com.peldavik.f.maintenance.TaskProgressDecorator;
import com.peldavik.makedevice.MakeDeviceTask;
import com.peldavik.makedevice.MakeDeviceTaskProgress;
import com.peldavik.maintenance.placement.RegistryDeviceTask;
import com.peldavik.maintenance.placement.VolumeCopier;
import com.peldavik.maintenance.placement.VolumeRebalanceTask;
import com.peldavik.maintenance.placement.VolumeScanner;
import com.peldavik.maintenance.rollout.ReleaseRolloutProgress;
import com.peldavik.maintenance.rollout.ReleaseRolloutTask;
import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.f.volumeprogress.TaskVolumeProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.certificate.ReplicaSetService;
import com.peldavik.registry.certificate.VolumeRegistryService;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.VolumeConfigFactory;
import com.peldavik.registry.placement.PlacementService;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Builds the executable form of each supported maintenance task type.
 */
public class MaintenanceTaskFactory implements TaskFactory {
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
    private static final Set SUPPORTED_TASK_TYPES = Collections.unmodifiableSet(
            EnumSet.of(MAINTENANCEDATAMODEL.TaskType.DRAIN_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_REGISTRY_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.ENFORCE_VOLUME_PLACEMENT,
                    MAINTENANCEDATAMODEL.TaskType.REBALANCE_METADATA_DEVICES,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_REGISTRY_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.MAKE_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.RELEASE_ROLLOUT));

    private final ReplicaStatus database;
    private final DeviceManager settings;
    private final ReplicaSetService deviceMonitor;
    private final VolumeRegistryService registry;
    private final ProgressReporter cache;
    private final ClusterContext monitor;
    private final PlacementService volumeRegistry;
    private final VolumeConfigFactory metadataRegistry;
    private final MaintenanceTaskExecutor maintenance;
    private final String tenant;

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

    @Override
    public Set getSupportedTaskTypes() {
        return SUPPORTED_TASK_TYPES;
    }

    @Override
    public TaskExecution createTask(StatusComponentWrapper taskProgress,
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor, ByteString continuationData,
            MAINTENANCEDATAMODEL.TaskProgress restartProgress) {

        // The database refresh is not needed for tasks that can execute immediately.
        if (!taskDescriptor.hasTaskType()
                || !IMMEDIATE_TASK_TYPES.contains(taskDescriptor.getTaskType())) {
            database.refreshDatabaseStatus();
        }

        // Each case must assign both handlers exactly once; they are final, so the compiler
        // enforces this.
        final TaskHandler taskHandler;
        final MaintenanceTask taskDurabilityHandler;

        MaintenanceTask maintenanceTask;
        switch (taskDescriptor.getTaskType()) {
            case DRAIN_REGISTRY_DEVICE:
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
                taskHandler = createTaskHandler(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            case ENFORCE_VOLUME_PLACEMENT:
                maintenanceTask = new MaintenanceTask(taskDescriptor,
                        new TaskVolumeProgressRecorder(MAINTENANCEDATAMODEL.TaskProgress.getDefaultInstance()));
                taskHandler = createTaskHandler(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            case FSTRIM_DEVICE:
                maintenanceTask = new MaintenanceTask(taskDescriptor, new TaskProgressDecorator(restartProgress));
                taskHandler = new FstrimTask(settings, maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            case MAKE_DEVICE:
                maintenanceTask = new MaintenanceTask(taskDescriptor, new MakeDeviceTaskProgress(restartProgress));
                taskHandler = new MakeDeviceTask(maintenanceTask, tenant,
                            maintenance);
                taskDurabilityHandler = maintenanceTask;
                break;
            case RELEASE_ROLLOUT:
                maintenanceTask = new MaintenanceTask(taskDescriptor, new ReleaseRolloutProgress(restartProgress));
                taskHandler = new ReleaseRolloutTask(maintenanceTask);
                taskDurabilityHandler = maintenanceTask;
                break;
            // Reached only for types missing from the supported set; the assert checks that the
            // two lists agree.
            default:
                assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
                throw new UnsupportedOperationException();
        }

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
        VolumeCopier volumeCopier
                = new VolumeCopier(cache, maintenance, monitor, PARALLEL_VOLUMES_LIMIT.get());
        VolumeScanner volumeScanner
                = new VolumeScanner(cache, maintenance, PARALLEL_VOLUMES_LIMIT.get());

        return new VolumeRebalanceTask(taskDurabilityHandler, registry,
                monitor, volumeCopier, volumeRegistry, metadataRegistry, volumeScanner);
    }
}
