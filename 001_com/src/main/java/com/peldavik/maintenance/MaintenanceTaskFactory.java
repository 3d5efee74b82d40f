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
import com.peldavik.maintenance.rebalance.RebalanceProgress;
import com.peldavik.rebalance.RebalanceTask;
import com.peldavik.maintenance.rpc.ChunkSource;
import com.peldavik.maintenance.rpc.LocalRequestLimiter;
import com.peldavik.f.scrub.ReplicaSetOperations;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.TargetResolver;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the task object and its helpers for each supported maintenance task type.
 */
public class MaintenanceTaskFactory implements TaskFactory {

    public MaintenanceTaskFactory(
                DeviceManager clientContext0,
                Map deviceById0,
                MaintenanceTaskExecutor taskExecutor0,
                LocalRequestLimiter dataStore0,
                RegistryClientFactory registryClient0,
                TargetResolver rpcClient0,
                ChunkSource chunkSource0,
                ProgressReporter stripeProvider0,
                ChunkSource dataSource0,
                ServiceClientFactory taskStateStore0,
                FileAccessCapabilityFactory clock0,
                ChunkSource parityTarget0,
                String nodeName0) {
        super();
        clientContext = clientContext0;
        deviceById = deviceById0;
        taskExecutor = taskExecutor0;
        dataStore = dataStore0;
        registryClient = registryClient0;
        rpcClient = rpcClient0;
        chunkSource = chunkSource0;
        stripeProvider = stripeProvider0;
        dataSource = dataSource0;
        taskStateStore = taskStateStore0;
        clock = clock0;
        parityTarget = parityTarget0;
        nodeName = nodeName0;
    }

    @Override
    public Set getSupportedTaskTypes() {
        return SUPPORTED_TASK_TYPES;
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
        MaintenanceTask task;
        CopyTask copyTask;
        KeyedTask task2;
        MaintenanceTask progress;
        switch (taskDescriptor.getTaskType()) {
        // Only cleanup uses KeyedTask, which keeps a continuation cursor; the others start from
        // the base task.
        case CLEANUP_DATA_DEVICE :
            // Device tasks act on exactly one device, checked only with assertions enabled.
            assert taskDescriptor
                .getRestrictToDevicesCount()
                == 1 : "Invalid target device count.";
            task2 = new KeyedTask(taskDescriptor, continuationCursor,
                new com.peldavik.f.cleanup.CleanupProgress(progressProto));
            task = task2;
            copyTask = new com.peldavik.f.cleanup.CleanupTask(
                        task2,
                        dataStore,
                        new com.peldavik.mrc.placement.ReplicaOperations(
                            task2,
                            stripeProvider,
                            new com.peldavik.registryclient.StorageDeviceLookup(
                                task2,
                                registryClient,
                                rpcClient,
                                chunkSource,
                                taskExecutor),
                            dataSource,
                            taskExecutor),
                        clientContext,
                        deviceById);
            break;
        case REBALANCE_DATA_DEVICE :
            assert taskDescriptor
                .getRestrictToDevicesCount()
                == 1 : "Invalid target device count.";
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new RebalanceProgress(progressProto));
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
                    rpcClient,
                    chunkSource,
                    taskExecutor);
            DeviceRegistry devices = new DeviceRegistry(storageLookup);
            copyTask = new RebalanceTask(
                        task,
                        rebalancePolicy,
                        dataStore,
                        new com.peldavik.mrc.placement.ReplicaOperations(
                            task,
                            stripeProvider,
                            storageLookup,
                            dataSource,
                            taskExecutor),
                        new ReplicaSetOperations(
                            task,
                            taskStateStore,
                            devices,
                            clock,
                            parityTarget,
                            taskExecutor),
                        clientContext,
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
            copyTask = new FstrimTask(
                        clientContext,
                        progress);
            break;
        // Make-device and rollout tasks take no device count check.
        case MAKE_DEVICE :
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new MakeDeviceTaskProgress(progressProto));
            task = progress;
            copyTask = new MakeDeviceTask(
                        progress,
                        nodeName,
                        taskExecutor);
            break;
        case RELEASE_ROLLOUT :
            progress = new MaintenanceTask(
                    taskDescriptor,
                    new com.peldavik.maintenance.rollout.ReleaseRolloutProgress(progressProto));
            task = progress;
            copyTask = new com.peldavik.maintenance.rollout.ReleaseRolloutTask(
                        progress);
            break;
        // Reaching here with a type listed as supported means a case is missing; the assertion
        // catches that mismatch.
        default :
            assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
            throw new UnsupportedOperationException();
        }
        return new TaskExecutionImpl(
                statusWrapper,
                task,
                copyTask,
                taskExecutor);
    }

    private final DeviceManager clientContext;
    private final Map deviceById;
    private final MaintenanceTaskExecutor taskExecutor;
    private final LocalRequestLimiter dataStore;
    private final RegistryClientFactory registryClient;
    private final TargetResolver rpcClient;
    private final ChunkSource chunkSource;
    private final ProgressReporter stripeProvider;
    private final ChunkSource dataSource;
    private final ServiceClientFactory taskStateStore;
    private final FileAccessCapabilityFactory clock;
    private final ChunkSource parityTarget;
    private final String nodeName;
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

}
