/*
 * Each refresh first fails device and volume tasks whose target no longer suits their type,
 * because a device lost the needed content or has the wrong status, or a volume's erasure flag no
 * longer matches. It then walks every task record in one cache transaction. Queued root tasks that
 * are not suspended are activated and split into sub tasks. Other tasks outside their maintenance
 * window are preempted or held back. The remaining running and queued tasks are sorted, and the
 * first task reached for a target claims it, so later running tasks on that target are preempted
 * and later queued ones stay waiting. The resulting task descriptions and the refresh time are
 * published through volatile fields that the status getters return.
 */
package com.peldavik.registry.database.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.common.copy.CopyJobInfo;
import com.peldavik.health.maintenance.MaintenanceConfigValidator;
import com.peldavik.health.maintenance.MaintenanceWindowEvaluator;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.systemstate.AbstractVolume;
import com.peldavik.systemstate.CacheTransaction;
import com.peldavik.systemstate.DeviceContentView;
import com.peldavik.systemstate.DeviceView;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL.PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;
import com.peldavik.registry.configuration.ConfigurationSource;
import com.peldavik.statusserver.TaskStatusSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Scheduler that selects and preempts {@link MaintenanceTask tasks} based on
 * task priorities.
 */
public class TaskScheduler implements TaskStatusSource {

    static final String SCHEDULER_NAME = "TaskScheduler";

    static final ByteString SCHEDULER_NAME_BYTES =
            ByteString.copyFromUtf8(SCHEDULER_NAME);

    /**
     * Arguments in order are task id, type name, priority, target and state name. The reason form
     * appends the latest scheduling reason in quotes, e.g. "id:7 SCRUB p:3 target:v1 >> " followed
     * by the state name and " - 'reason'".
     */
    private static final String TASK_DESCRIPTION_FORMAT =
            "id:%s %s p:%d target:%s >> %s";
    private static final String TASK_DESCRIPTION_WITH_REASON_FORMAT =
            TASK_DESCRIPTION_FORMAT + " - '%s'";

    /**
     * Device statuses under which CLEANUP_TYPES tasks are failed as inaccessible. This set must
     * stay declared above DEVICE_INACCESSIBLE_MESSAGE, which embeds its text, because static
     * initializers run in textual order.
     */
    private final static Set<DIRDATAMODEL.StorageDevice.Status> UNAVAILABLE_DEVICE_STATUSES =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
                    DIRDATAMODEL.StorageDevice.Status.OFFLINE,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE));


    /**
     * Statuses in which regenerate and drain tasks may stay. A device in any other status fails
     * them with DEVICE_INVALID_MODE_MESSAGE, which embeds this set's text and so must be declared
     * after it.
     */
    private final static Set<DIRDATAMODEL.StorageDevice.Status> INVALID_MODE_STATUSES =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.Status.DECOMMISSIONED,
                    DIRDATAMODEL.StorageDevice.Status.DRAIN,
                    DIRDATAMODEL.StorageDevice.Status.REGENERATE));

    /**
     * Used both as the root task's failure reason and inside the audit event when addSubTasks
     * produces no sub task.
     */
    private final static String NO_SUB_TASK_MESSAGE = "Nothing to run: no volume or device of the task's targets "
            + "takes a task of this type.";

    /**
     * Each function field maps a task to an audit event carrying one fixed message.
     * messageFunction returns a raw Function, which is why every such field needs the unchecked
     * suppression.
     */
    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent> noSubTaskFunction =
            messageFunction(ByteString.copyFromUtf8(NO_SUB_TASK_MESSAGE));

    /**
     * Each type set below pairs with the message and function declared right after it, and
     * checkTaskPreconditionsForDevice or checkTaskPreconditionsForVolume tests the set against a
     * task's type.
     */
    private final static Set<TaskType> CATCH_UP_DATA_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.CATCH_UP_DATA_DEVICE));

    private final static ByteString DATA_DEVICE_UNAVAILABLE_MESSAGE =
            ByteString.copyFromUtf8("Target data device became unavailable.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask,
            DIRDATAMODEL.AuditEvent> dataDeviceUnavailableFunction =
            messageFunction(DATA_DEVICE_UNAVAILABLE_MESSAGE);

    private final static Set<TaskType> CATCH_UP_METADATA_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.CATCH_UP_METADATA_DEVICE));

    private final static ByteString METADATA_DEVICE_UNAVAILABLE_MESSAGE =
            ByteString.copyFromUtf8("Target metadata device "
                                    + "became unavailable.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            metadataDeviceUnavailableFunction =
            messageFunction(METADATA_DEVICE_UNAVAILABLE_MESSAGE);

    /**
     * REBALANCE_DATA_DEVICE is in this set as well as in REBALANCE_TYPES. Because the device
     * checks form an else-if chain, a rebalance on an OFFLINE device is failed as inaccessible,
     * and the ONLINE check is never reached for it.
     */
    private final static Set<TaskType> CLEANUP_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.CLEANUP_DATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.CLEANUP_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.CLEANUP_REGISTRY_DEVICE));

    private final static ByteString DEVICE_INACCESSIBLE_MESSAGE =
            ByteString.copyFromUtf8("Target device inaccessible (service " +
                                    "unavailable or mode " +
                                    UNAVAILABLE_DEVICE_STATUSES
                                    + ").");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            deviceInaccessibleFunction =
            messageFunction(DEVICE_INACCESSIBLE_MESSAGE);

    private final static Set<TaskType> REGENERATE_DRAIN_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_DATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.REGENERATE_REGISTRY_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_DATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_METADATA_DEVICE,
                    MAINTENANCEDATAMODEL.TaskType.DRAIN_REGISTRY_DEVICE));

    private final static ByteString DEVICE_INVALID_MODE_MESSAGE =
            ByteString.copyFromUtf8("Target device not in valid" +
                                    " mode " + INVALID_MODE_STATUSES
                                    + ".");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            invalidModeFunction =
            messageFunction(DEVICE_INVALID_MODE_MESSAGE);

    /**
     * FSTRIM tasks are only allowed to continue on a device in status OFFLINE.
     */
    private final static Set<TaskType> FSTRIM_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.FSTRIM_DEVICE));

    private final static ByteString DEVICE_NOT_OFFLINE_MESSAGE =
            ByteString.copyFromUtf8("Target device not in mode OFFLINE.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            notOfflineFunction =
            messageFunction(DEVICE_NOT_OFFLINE_MESSAGE);

    /**
     * This holds the same single type as REBALANCE_DATA_TYPES. This one drives the ONLINE check,
     * while REBALANCE_DATA_TYPES picks the stop path in preemptTask.
     */
    private final static Set<TaskType> REBALANCE_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE));

    private final static ByteString DEVICE_NOT_ONLINE_MESSAGE =
            ByteString.copyFromUtf8("Target device not in mode ONLINE.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            notOnlineFunction =
            messageFunction(DEVICE_NOT_ONLINE_MESSAGE);

    private final static Set<TaskType> ERASE_VOLUME_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUMES,
                    MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME));

    private final static ByteString VOLUME_NOT_DELETED_MESSAGE =
            ByteString.copyFromUtf8("Target volume is not going to " +
                                    "be deleted anymore.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            notDeletedFunction =
            messageFunction(VOLUME_NOT_DELETED_MESSAGE);

    /**
     * Contains every task type except the two erase types, root types included. On a volume marked
     * for erasure, tasks of these types are failed as being deleted.
     */
    private final static Set<TaskType> NON_ERASE_TYPES =
            Collections.unmodifiableSet(
                    EnumSet.complementOf(
                            EnumSet.of(
                                    MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUMES,
                                    MAINTENANCEDATAMODEL.TaskType.ERASE_VOLUME)
                    ));

    private final static ByteString VOLUME_BEING_DELETED_MESSAGE =
            ByteString.copyFromUtf8("Target volume is being deleted.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            beingDeletedFunction =
            messageFunction(VOLUME_BEING_DELETED_MESSAGE);

    /**
     * Selects the special preemption path in preemptTask, which audits a settings-expired event
     * whatever scheduling reason was passed.
     */
    private final static Set<TaskType> REBALANCE_DATA_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE));

    private final static ByteString SETTINGS_EXPIRED_MESSAGE =
            ByteString.copyFromUtf8("Task settings expired.");

    @SuppressWarnings("unchecked")
    private final static Function<MaintenanceTask, DIRDATAMODEL.AuditEvent>
            settingsExpiredFunction =
            messageFunction(SETTINGS_EXPIRED_MESSAGE);

    /**
     * Types that may be duplicates. These can run in parallel for the
     * same target.
     */
    static final Set<TaskType> NON_DUPLICATE_TYPES =
            Collections.unmodifiableSet(
                    EnumSet.of(
                            TaskType.MAKE_DEVICE,
                            TaskType.COPY_FILES,
                            TaskType.DELETE_FILES_IN_VOLUME));

    /**
     * Task order; the scheduler processes tasks sorted by its reverse.
     */
    static final Comparator<MaintenanceTask> REVERSE_ORDER =
            new TaskPriorityComparator();

    /**
     * Read at the start of every refresh and again for each task in resolveTask, so
     * maintenance-window checks use the configuration current at that moment.
     */
    private final ConfigurationSource healthConfigSource;
    /**
     * Receives the latest health manager config on each refresh.
     */
    private final MaintenanceConfigValidator taskCounts;

    /**
     * Per-type tallies rebuilt on every refresh. resetCounts stores 0 for each non-root type;
     * incrementCount and decrementCount depend on that, because they unbox the stored value and a
     * missing key would throw NullPointerException.
     */
    private final EnumMap<TaskType, Integer> queuedCounts;
    private final EnumMap<TaskType, Integer> activeCounts;
    private final EnumMap<TaskType, Integer> completedCounts;

    /**
     * These are null until the first refreshTasks completes. After that, each refresh replaces
     * them with new lists that are never changed once assigned, so a reader on another thread sees
     * either the previous complete list or the new one.
     */
    private volatile Collection<String> tasks;
    private volatile Collection<String> errorMessages;
    private volatile Collection<String> waitingTasks;

    /**
     * Milliseconds from Clock, written last in refreshTasks after the three collections. It stays
     * 0 before any refresh.
     */
    private volatile long refreshTime;

    /**
     * The count maps start empty; refreshTasks fills them through resetCounts before any
     * increment.
     */
    public TaskScheduler(ConfigurationSource healthConfigSource) {
        this.healthConfigSource = healthConfigSource;
        this.taskCounts = new MaintenanceConfigValidator();

        this.queuedCounts = new EnumMap<>(TaskType.class);
        this.activeCounts = new EnumMap<>(TaskType.class);
        this.completedCounts = new EnumMap<>(TaskType.class);
    }

    @Override
    public long getRefreshTime() {
        return this.refreshTime;
    }

    @Override
    public Collection<String> getTasks() {
        return this.tasks;
    }

    @Override
    public Collection<String> getWaitingTasks() {
        return this.waitingTasks;
    }

    @Override
    public Collection<String> getErrorMessages() {
        return this.errorMessages;
    }

    /**
     * Refreshes the scheduler state: fails tasks whose preconditions no
     * longer hold, preempts running tasks that yield to higher priority
     * tasks for the same target and starts queued tasks.
     */
    void refreshTasks() throws ErrorResponseException {
        // Fetched again on every refresh, so configuration changes take effect without building a
        // new scheduler.
        this.taskCounts.setHealthManagerConfig(
                this.healthConfigSource.getHealthManagerConfig());

        // Counts are recomputed from scratch each refresh rather than adjusted from the previous
        // one.
        resetCounts();

        // Check that active tasks meet their preconditions.
        checkDevicePreconditions();

        // Collects descriptions of tasks that are preempted or held back outside their maintenance
        // window; published through getTasks.
        Collection<String> activeTasks = new ArrayList<>();
        // Collects descriptions of tasks started by startNextQueuedTask; published through
        // getWaitingTasks.
        Collection<String> waitingTasks = new ArrayList<>();

        // Collects queued tasks that could not start in this pass, whether from a precondition
        // violation or an already claimed target, plus anything left in queuedTasks.
        Collection<String> errorMessages = new ArrayList<>();

        // Need to keep track of the highest priority task per target to
        // compute the queue.
        Set<String> targetNames = new HashSet<>();

        // Holds one list per non-root type. startNextQueuedTask takes entries from the front of a
        // type's list, and anything still left after the pass is reported in errorMessages.
        Map<TaskType, List<TaskRecord>> queuedTasks = new EnumMap<>(TaskType.class);
        for (TaskType taskType : TaskType.values()) {
            if (!TaskTypes.isRootType(taskType)) {
                queuedTasks.put(taskType, new ArrayList<>());
            }
        }

        // One transaction covers the whole pass and is committed once at the end.
        // try-with-resources closes it even when an ErrorResponseException propagates, and in that
        // case the commit is skipped.
        try (CacheTransaction cacheTransaction =
                     SystemStateProvider.getSystemStateView()) {
            List<MaintenanceTask> restoredTasks = new ArrayList<>();
            for (TaskRecord currentTask : cacheTransaction.getAllTasks()) {
                // A queued non-root task restricted to exactly one volume that the transaction
                // cannot find is failed as being deleted and skipped. Tasks restricted to zero or
                // several volumes are not checked here.
                if (!TaskTypes.isRootType(currentTask.getTaskType()) &&
                        currentTask.isQueued() &&
                        currentTask.getRestrictToVolumesList().size() ==
                        1 &&
                        cacheTransaction.getVolume(
                                currentTask.getRestrictToVolumesList()
                                        .get(0)) == null) {
                    // The task is restricted to a non-existing volume,
                    // fail it.
                    failOnPrecondition(cacheTransaction, currentTask,
                            beingDeletedFunction);
                    continue;
                }
                // Root tasks and tasks outside their window come back null, having already been
                // handled inside resolveTask. Any other task comes back only if it is running or
                // queued.
                MaintenanceTask restoredTask =
                        resolveTask(cacheTransaction, currentTask,
                                activeTasks);
                if (restoredTask != null) {
                    assert !TaskTypes.isRootType(restoredTask.getTaskType());
                    restoredTasks.add(restoredTask);
                    // From here on the counts use the loaded task's state when there is one, and
                    // the raw record otherwise.
                    currentTask = restoredTask;
                }
                // Only scheduled or rescheduled non-root tasks count as queued, and of those,
                // pausing or canceling ones also count as active.
                if (!TaskTypes.isRootType(currentTask.getTaskType())) {
                    if (currentTask.isScheduled() ||
                            currentTask.isRescheduled()) {
                        incrementCount(queuedCounts,
                                currentTask.getTaskType());

                        if (currentTask.isPausing() ||
                                currentTask.isCanceling()) {
                            incrementCount(activeCounts,
                                    currentTask.getTaskType());
                        }
                    }
                }
            }

            // Sort the restored tasks. This allows to schedule task for each
            // target without having to check the priority of a new task
            // against all other tasks for that target.
            restoredTasks.sort(REVERSE_ORDER.reversed());

            // The first task reached for a target claims it in targetNames, while
            // NON_DUPLICATE_TYPES skip the claim entirely. For example, if running tasks A then B
            // share target t, A adds t, B's add returns false and B is preempted. Two running
            // COPY_FILES tasks on t would both continue.
            for (MaintenanceTask activeTask : restoredTasks) {
                TaskType activeTaskType = activeTask.getTaskType();
                if (activeTask.isRunning()) {
                    // There is only one active task per target besides
                    // NON_DUPLICATE_TYPES.
                    if (!NON_DUPLICATE_TYPES.contains(activeTaskType) &&
                            !targetNames.add(activeTask.getTarget())) {
                        // There is another higher priority task running, so
                        // stop this task and move it to queue.
                        MaintenanceTask preemptedTask =
                                preemptTask(cacheTransaction, activeTask,
                                        PersistentTaskState.SchedulingReason.HAS_HIGHER_PRIORITY_TASK,
                                        activeTasks);
                        // A preempted task that ended up terminated or queued frees one queued
                        // slot of its type, and a waiting task of the same type may start in its
                        // place. Otherwise it is still winding down and counts as active.
                        if (preemptedTask.isTerminated() ||
                                preemptedTask.isQueued()) {
                            // The active task was terminated or moved to
                            // waiting again.
                            decrementCount(queuedCounts, activeTaskType);
                            startNextQueuedTask(cacheTransaction,
                                    activeTaskType, waitingTasks, queuedTasks);
                        }
                        else {
                            incrementCount(activeCounts, activeTaskType);
                        }
                    }
                }
                else {
                    // restoredTasks holds only running or queued tasks because resolveTask filters
                    // the rest, so this branch is the queued case.
                    assert activeTask.isQueued() : activeTask;

                    // A failed check leaves the task queued and skips the target claim below, so a
                    // later queued task for the same target can still start.
                    try {
                        TaskPreconditions.checkPreconditions(activeTask,
                                cacheTransaction);
                    } catch (ErrorResponseException e) {
                        // Keep the task queued and record the violation.
                        activeTask.setSchedulingReason(
                                PersistentTaskState.SchedulingReason.PRECONDITION_VIOLATION);
                        errorMessages.add(describeTask(activeTask));

                        continue;
                    }

                    // The short-circuit means NON_DUPLICATE_TYPES never add their target and never
                    // block later tasks. Starting persists the delta returned by start(), and
                    // completedCounts counts the tasks started in this pass.
                    if (NON_DUPLICATE_TYPES.contains(activeTaskType) ||
                            targetNames.add(activeTask.getTarget())) {
                        cacheTransaction.persist(activeTask, activeTask.start());
                        incrementCount(completedCounts, activeTaskType);
                    }
                    else {
                        // A higher priority task already exists for this
                        // target.
                        activeTask.setSchedulingReason(
                                PersistentTaskState.SchedulingReason.HAS_HIGHER_PRIORITY_TASK);
                        errorMessages.add(describeTask(activeTask));
                    }
                }
            }
            // The commit also covers tasks whose scheduling reason was only set; an exception from
            // any earlier step skips it.
            cacheTransaction.commit();
        }

        // Entries still left in the per-type queues are reported in errorMessages.
        for (List<TaskRecord> queue : queuedTasks.values()) {
            for (TaskRecord queuedTask : queue) {
                errorMessages.add(describeTask(queuedTask));
            }
        }

        // Published only after the transaction finishes. An exception earlier leaves the previous
        // lists and refreshTime in place.
        this.tasks = activeTasks;
        this.waitingTasks = waitingTasks;
        this.errorMessages = errorMessages;

        this.refreshTime = Clock.currentTimeMillis();
    }

    /**
     * Puts an explicit 0 for each non-root type in all three maps so that incrementCount never
     * unboxes null. Root types get no entry.
     */
    private void resetCounts() {
        for (TaskType otherTask : TaskType.values()) {
            if (!TaskTypes.isRootType(otherTask)) {
                queuedCounts.put(otherTask, 0);
                activeCounts.put(otherTask, 0);
                completedCounts.put(otherTask, 0);
            }
        }
    }

    /**
     * Returns the task to schedule, or null. A root task is activated and split into sub tasks
     * when it is queued and not suspended, then null is returned so it never claims a target. A
     * window-restricted task outside its window is preempted if running, or tagged
     * NOT_IN_MAINTENANCE_WINDOW and listed in activeTasks if queued, then null. Any other task is
     * returned only if it loads and is running or queued.
     */
    private MaintenanceTask resolveTask(
            CacheTransaction cacheTransaction,
            TaskRecord taskRecord,
            Collection<String> activeTasks) throws ErrorResponseException {
        if (TaskTypes.isRootType(taskRecord.getTaskType())) {
            MaintenanceTask restoredTask = cacheTransaction.getTask(taskRecord);
            // addSubTasks returns at once when the root already lists sub tasks, so activating
            // again adds no duplicates.
            if (restoredTask.isQueued() && !restoredTask.isSuspended()) {
                restoredTask.activate();
                addSubTasks(cacheTransaction, restoredTask);
            }
            return null;
        }

        GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig
                managerConfig = this.healthConfigSource.getHealthManagerConfig();
        if (taskRecord.isRestrictedToMaintenanceWindow() &&
                !MaintenanceWindowEvaluator.mayRunNow(taskRecord,
                        managerConfig)) {
            // Preempt or hold back the task if it is outside of its
            // maintenance window.
            if (taskRecord.isRunning()) {
                preemptTask(cacheTransaction, taskRecord,
                        PersistentTaskState.SchedulingReason.NOT_IN_MAINTENANCE_WINDOW,
                        activeTasks);
            }
            else if (taskRecord.isQueued()) {
                MaintenanceTask restoredTask =
                        cacheTransaction.getTask(taskRecord);
                // The queued state is tested again on the loaded task before setting the reason,
                // but its description is added to activeTasks either way.
                if (restoredTask.isQueued()) {
                    restoredTask.setSchedulingReason(
                            PersistentTaskState.SchedulingReason.NOT_IN_MAINTENANCE_WINDOW);
                }
                activeTasks.add(describeTask(restoredTask));
            }
            return null;
        }

        MaintenanceTask restoredTask = cacheTransaction.getTask(taskRecord);
        // A task that is missing or in any other state yields null and is not scheduled in this
        // pass.
        return restoredTask != null &&
               (restoredTask.isRunning() ||
                restoredTask.isQueued()) ? restoredTask : null;
    }

    /**
     * The sub tasks of an activated root task: one queued task of its per-volume type for each volume
     * it names, or of its type for the device's kind for each device it names (and each kind of
     * content the device holds), with its id under the root task's (e.g. 0000000001.0000000001), its
     * descriptor and owner; a root task naming neither runs on all volumes, a scrub of devices on all
     * volumes (or those it names) restricted to those devices. MAKE_DEVICES gets one MAKE_DEVICE per
     * make-device setting, RELEASE_ROLLOUTS one RELEASE_ROLLOUT for its service, COPY_FILES_BATCH one
     * COPY_FILES per job. A root task whose targets give no sub task ends failed, saying so.
     */
    private static void addSubTasks(CacheTransaction cacheTransaction, MaintenanceTask rootTask) {
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = rootTask.getTaskDescriptor();
        // A root task that already lists sub tasks is left unchanged.
        if (rootTask.hasSubTasks()) {
            return;
        }
        // Candidate types for the per-device sub tasks below. For each device content, the first
        // of these that DEVICE_TASK_TYPES allows for that content's kind is used.
        Set<TaskType> related = TaskTypes.relatedTypes(descriptor.getTaskType());
        List<MAINTENANCEDATAMODEL.TaskDescriptor.Builder> subTasks = new ArrayList<>();
        if (descriptor.getTaskType() == TaskType.MAKE_DEVICES) {
            // one per device to make (its settings name the service that makes it)
            for (MAINTENANCEDATAMODEL.MakeDeviceSettings settings : descriptor.getMakeDeviceSettingsList()) {
                // Copies the whole root descriptor and replaces its settings list by this single
                // entry, so three settings give three MAKE_DEVICE sub tasks that each carry one.
                subTasks.add(descriptor.toBuilder().setTaskType(TaskType.MAKE_DEVICE).clearMakeDeviceSettings()
                        .addMakeDeviceSettings(settings));
            }
        } else if (descriptor.getTaskType() == TaskType.RELEASE_ROLLOUTS) {
            // the root's settings name the one service to update
            if (descriptor.hasReleaseRolloutSettings()) {
                subTasks.add(descriptor.toBuilder().setTaskType(TaskType.RELEASE_ROLLOUT));
            }
        } else if (descriptor.getTaskType() == TaskType.COPY_FILES_BATCH) {
            // one per job, run where the job's volume is (the source's, or the destination's of a copy
            // from outside), carrying that job alone; volumes named keep only the jobs of those volumes
            for (MAINTENANCEDATAMODEL.CopyFilesSettings.Job job : descriptor.getCopyFilesSettings().getJobList()) {
                // The volume a job runs on is read from the job's copy id as UTF-8 text.
                String volume = new CopyJobInfo(job).getCopyId().toStringUtf8();
                // With no volumes named, every job is kept. With volumes [v1] named, a job whose
                // volume is v2 is dropped.
                if (descriptor.getRestrictToVolumesCount() == 0 || descriptor.getRestrictToVolumesList().contains(volume)) {
                    subTasks.add(descriptor.toBuilder().setTaskType(TaskType.COPY_FILES).clearRestrictToVolumes()
                            .addRestrictToVolumes(volume)
                            .setCopyFilesSettings(descriptor.getCopyFilesSettings().toBuilder().clearJob().addJob(job)));
                }
            }
        } else if (descriptor.getRestrictToDevicesCount() == 0 || descriptor.getTaskType() == TaskType.SCRUB) {
            // (a scrub of devices scrubs each volume, restricted to the files on those devices)
            TaskType type = null;
            List<String> volumes = new ArrayList<>();
            // toVolumeTaskType throws IllegalArgumentException for a type with no volume form.
            // type then stays null and the addAll is skipped, so no volume sub tasks are made,
            // though device sub tasks below may still be.
            try {
                type = TaskTypes.toVolumeTaskType(descriptor.getTaskType());
                volumes.addAll(descriptor.getRestrictToVolumesList());
            } catch (IllegalArgumentException e) {
                // a type without volume tasks
            }
            // Applies only when no volume is named: all volumes are taken, except that an erase
            // type keeps only volumes carrying an erasure request timestamp.
            if (type != null && volumes.isEmpty()) {
                // no volume named: all volumes of the system (to erase: those marked for erasure)
                for (AbstractVolume volume : cacheTransaction.getVolumes()) {
                    if (!ERASE_VOLUME_TYPES.contains(type) || volume.hasErasureRequestTimestamp()) {
                        volumes.add(volume.getUuid());
                    }
                }
            }
            // When type is null the list is empty here, so no sub task is ever built with a null
            // type.
            for (String volume : volumes) {
                subTasks.add(descriptor.toBuilder().setTaskType(type).clearRestrictToVolumes()
                        .addRestrictToVolumes(volume));
            }
        }
        // Runs after every branch above, once for each named device. A device the transaction
        // cannot find contributes nothing. Each content of a device adds at most one sub task, so
        // a device holding data and metadata contents can add two.
        for (long deviceId : descriptor.getRestrictToDevicesList()) {
            DeviceView device = cacheTransaction.getDeviceView(deviceId);
            for (DeviceContentView content : device == null ? List.<DeviceContentView>of() : device.getContents()) {
                for (TaskType type : related) {
                    // A device kind without an entry in DEVICE_TASK_TYPES allows no type.
                    if (DEVICE_TASK_TYPES.getOrDefault(content.getServiceOrDeviceType(), EnumSet.noneOf(TaskType.class))
                            .contains(type)) {
                        subTasks.add(descriptor.toBuilder().setTaskType(type).clearRestrictToDevices()
                                .addRestrictToDevices(deviceId));
                        break;
                    }
                }
            }
        }
        List<String> subTaskIds = new ArrayList<>();
        for (MAINTENANCEDATAMODEL.TaskDescriptor.Builder subTask : subTasks) {
            // Each id is the root id, a dot, and a 1-based counter padded to ten digits, so the
            // third sub task of root R gets R.0000000003.
            String subTaskId = rootTask.getTaskId() + "." + String.format("%010d", subTaskIds.size() + 1);
            // Each sub task is persisted with a null delta. clearSubTaskId drops any sub task id
            // copied over from the root descriptor.
            cacheTransaction.persist(rootTask.newSubTask(subTask.setTaskId(subTaskId).clearSubTaskId().build()), null);
            subTaskIds.add(subTaskId);
        }
        // The ids are set on the root only when at least one sub task was persisted.
        if (!subTaskIds.isEmpty()) {
            rootTask.setSubTasks(subTaskIds);
        } else {
            // nothing to run: the root ends at once rather than staying scheduled
            rootTask.fail(NO_SUB_TASK_MESSAGE);
            cacheTransaction.recordAuditEvent(noSubTaskFunction.apply(rootTask));
        }
    }

    /** The device task types by the kind of device they run on (as TaskRecord.getTarget names it). */
    private static final Map<DIRTYPES.ServiceOrDeviceType, Set<TaskType>> DEVICE_TASK_TYPES = Map.of(
            DIRTYPES.ServiceOrDeviceType.DATA_DEVICE, EnumSet.of(TaskType.CLEANUP_DATA_DEVICE,
                    TaskType.DRAIN_DATA_DEVICE, TaskType.REBALANCE_DATA_DEVICE, TaskType.REGENERATE_DATA_DEVICE,
                    TaskType.CATCH_UP_DATA_DEVICE, TaskType.FSTRIM_DEVICE),
            DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE, EnumSet.of(TaskType.CLEANUP_METADATA_DEVICE,
                    TaskType.DRAIN_METADATA_DEVICE, TaskType.REGENERATE_METADATA_DEVICE,
                    TaskType.CATCH_UP_METADATA_DEVICE, TaskType.REBALANCE_METADATA_DEVICES),
            DIRTYPES.ServiceOrDeviceType.DIR_DEVICE, EnumSet.of(TaskType.CLEANUP_REGISTRY_DEVICE,
                    TaskType.DRAIN_REGISTRY_DEVICE, TaskType.REGENERATE_REGISTRY_DEVICE));

    /**
     * Starts the first task waiting in the list for this type, persists the start, and records it
     * in waitingTasks. An empty list leaves everything unchanged. Entries are cast to
     * MaintenanceTask, so only MaintenanceTask instances may be placed in these lists.
     */
    private void startNextQueuedTask(CacheTransaction cacheTransaction,
                                     TaskType otherTaskType,
                                     Collection<String> waitingTasks,
                                     Map<TaskType, List<TaskRecord>> queuedTasks) {
        if (queuedTasks.get(otherTaskType).isEmpty()) {
            // no other task to start.
            return;
        }
        MaintenanceTask nextQueuedTask =
                (MaintenanceTask)queuedTasks.get(otherTaskType).remove(0);
        cacheTransaction.persist(nextQueuedTask,
                nextQueuedTask.start());
        waitingTasks.add(describeTask(nextQueuedTask));
    }

    /**
     * Loads the task and stops it only if the record says it is running. REBALANCE_DATA_DEVICE is
     * stopped with false and audited as settings expired; other types go through
     * preemptActiveTask, which passes true and lists the task in activeTasks. The loaded task is
     * returned in every case so the caller can check its state after the stop.
     */
    private MaintenanceTask preemptTask(CacheTransaction cacheTransaction,
                                        TaskRecord taskRecord,
                                        PersistentTaskState
                                                .SchedulingReason schedulingReason,
                                        Collection<String> activeTasks) {
        MaintenanceTask preemptedTask =
                cacheTransaction.getTask(taskRecord);
        if (taskRecord.isRunning()) {
            if (REBALANCE_DATA_TYPES.contains(taskRecord.getTaskType())) {
                ProgressDeltaUtil progressDiff =
                        preemptedTask.stop(schedulingReason,
                                false);
                // The audit event is recorded before the stopped task is persisted.
                cacheTransaction.recordAuditEvent(settingsExpiredFunction.apply(preemptedTask));
                cacheTransaction.persist(preemptedTask, progressDiff);
            }
            else {
                preemptActiveTask(cacheTransaction, preemptedTask,
                        schedulingReason,
                        activeTasks);
            }
        }

        return preemptedTask;
    }

    /**
     * Stops a running task with the given reason, persists the resulting progress delta, and adds
     * its description to activeTasks. The description carries the reason when the task reports it
     * as the latest.
     */
    private void preemptActiveTask(
            CacheTransaction cacheTransaction,
            MaintenanceTask activeTask,
            PersistentTaskState.SchedulingReason schedulingReason,
            Collection<String> activeTasks) {
        assert activeTask.isRunning() :
                "Only active tasks can be preempted: " + activeTask;
        ProgressDeltaUtil progressDiff =
                activeTask.stop(schedulingReason, true);
        cacheTransaction.persist(activeTask, progressDiff);
        activeTasks.add(describeTask(activeTask));
    }

    /**
     * Checks devices first, then volumes, in its own transaction, which is committed before
     * refreshTasks opens its main one.
     */
    private void checkDevicePreconditions() throws ErrorResponseException {
        try (CacheTransaction cacheTransaction =
                     SystemStateProvider.getSystemStateView()) {
            for (DeviceView currentDevice :
                    cacheTransaction.getDevices()) {
                checkTaskPreconditionsForDevice(cacheTransaction,
                        currentDevice);
            }
            for (AbstractVolume volume :
                    cacheTransaction.getVolumes()) {
                checkTaskPreconditionsForVolume(cacheTransaction,
                        volume);
            }
            cacheTransaction.commit();
        }
    }

    /**
     * Handles two cases, each confirmed on a reloaded volume before failing: a non-erase task on a
     * volume marked for erasure, and an erase task on a volume no longer marked. A null reload
     * stops checking the remaining tasks of that volume.
     */
    private void checkTaskPreconditionsForVolume(
            CacheTransaction cacheTransaction,
            AbstractVolume currentVolume) {
        for (TaskRecord currentTask : currentVolume.getTasks()) {
            // Check erase volume task precondition. If the volume is marked
            // to be erased, stop all other tasks as they will
            // not have effect.
            if (currentVolume.hasErasureRequestTimestamp() &&
                    NON_ERASE_TYPES.contains(
                            currentTask.getTaskType())) {
                // The volume is reloaded only when the cached view suggests a failure, and the
                // reloaded view is kept for the tasks that follow in this loop.
                currentVolume =
                        cacheTransaction.reloadVolume(currentVolume);
                if (currentVolume == null) {
                    break;
                }
                if (currentVolume.hasErasureRequestTimestamp()) {
                    // The task is not needed anymore.
                    failOnPrecondition(cacheTransaction, currentTask,
                            beingDeletedFunction);
                }
            }
            else if (!currentVolume.hasErasureRequestTimestamp() &&
                ERASE_VOLUME_TYPES.contains(currentTask.getTaskType())) {
                currentVolume = cacheTransaction.reloadVolume(currentVolume);
                if (currentVolume == null) {
                    break;
                }
                if (!currentVolume.hasErasureRequestTimestamp()) {
                    // The task does not make sense anymore.
                    failOnPrecondition(cacheTransaction, currentTask, notDeletedFunction);
                }
            }
        }
    }

    /**
     * Branches are tried in order and only the first matching one handles a task. Each is
     * confirmed on a freshly reloaded device before failing, the reloaded view replaces
     * currentDevice for the following tasks, and a null reload stops the loop.
     */
    private void checkTaskPreconditionsForDevice(
            CacheTransaction cacheTransaction,
            DeviceView currentDevice) {
        for (TaskRecord currentTask : currentDevice.getTaskList()) {
            // A data catch-up task needs the device to still hold data content.
            if (!currentDevice.hasContent(
                    DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE) &&
                    CATCH_UP_DATA_TYPES.contains(
                            currentTask.getTaskType())) {
                currentDevice = cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (!currentDevice.hasContent(
                        DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE)) {
                    // The task does not make sense anymore.
                    failOnPrecondition(cacheTransaction, currentTask,
                            dataDeviceUnavailableFunction);
                }
            }
            else if (!currentDevice.hasContent(
                    DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE) &&
                    CATCH_UP_METADATA_TYPES.contains(
                            currentTask.getTaskType())) {
                currentDevice = cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (!currentDevice.hasContent(
                        DIRDATAMODEL.DeviceContent.ContentType.METADATA_DEVICE)) {
                    failOnPrecondition(cacheTransaction, currentTask,
                            metadataDeviceUnavailableFunction);
                }
            }
            else if (!INVALID_MODE_STATUSES.contains(
                    currentDevice.getDeviceStatus()) &&
                    REGENERATE_DRAIN_TYPES.contains(
                            currentTask.getTaskType())) {
                // Regenerate and drain tasks survive only while the device is DECOMMISSIONED,
                // DRAIN or REGENERATE.
                currentDevice =
                        cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (!INVALID_MODE_STATUSES.contains(
                        currentDevice.getDeviceStatus())) {
                    failOnPrecondition(cacheTransaction, currentTask,
                            invalidModeFunction);
                }
            }
            else if (UNAVAILABLE_DEVICE_STATUSES.contains(
                    currentDevice.getDeviceStatus()) &&
                    CLEANUP_TYPES.contains(currentTask.getTaskType())) {
                // May have changed since the last refresh.
                currentDevice =
                        cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (UNAVAILABLE_DEVICE_STATUSES.contains(
                        currentDevice.getDeviceStatus())) {
                    failOnPrecondition(cacheTransaction, currentTask,
                            deviceInaccessibleFunction);
                }
            }
            else if (currentDevice.getDeviceStatus() !=
                    DIRDATAMODEL.StorageDevice.Status.OFFLINE &&
                    FSTRIM_TYPES.contains(currentTask.getTaskType())) {
                // May have changed since the last refresh.
                currentDevice =
                        cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (currentDevice.getDeviceStatus() !=
                        DIRDATAMODEL.StorageDevice.Status.OFFLINE) {
                    failOnPrecondition(cacheTransaction, currentTask,
                            notOfflineFunction);
                }
            }
            else if (currentDevice.getDeviceStatus() !=
                    DIRDATAMODEL.StorageDevice.Status.ONLINE &&
                    REBALANCE_TYPES.contains(currentTask.getTaskType())) {
                // A rebalance on a device that is not ONLINE and not in
                // UNAVAILABLE_DEVICE_STATUSES, for example one in DRAIN, reaches this branch.
                currentDevice =
                        cacheTransaction.reloadDevice(currentDevice);
                if (currentDevice == null) {
                    break;
                }
                if (currentDevice.getDeviceStatus() !=
                        DIRDATAMODEL.StorageDevice.Status.ONLINE) {
                    failOnPrecondition(cacheTransaction, currentTask,
                            notOnlineFunction);
                }
            }
        }
    }

    /**
     * Does nothing when the task cannot be loaded or is no longer unfinished, so a finished task
     * is neither stopped nor audited again. Otherwise it stops the task with
     * PRECONDITION_VIOLATION and false, records the audit event built from the task, and then
     * persists the delta.
     */
    private void failOnPrecondition(CacheTransaction cacheTransaction,
                                    TaskRecord currentTask, Function<MaintenanceTask, DIRDATAMODEL.AuditEvent> errorMessage) {
        assert !currentTask.isRootTask() :
                "Root tasks are not supported here: " + currentTask;

        MaintenanceTask preemptedTask =
                cacheTransaction.getTask(currentTask);
        if (preemptedTask == null ||
                !preemptedTask.isUnfinished()) {
            return;
        }
        ProgressDeltaUtil progressDiff = preemptedTask.stop(
                PersistentTaskState.SchedulingReason.PRECONDITION_VIOLATION,
                false);
        cacheTransaction.recordAuditEvent(errorMessage.apply(preemptedTask));
        cacheTransaction.persist(preemptedTask, progressDiff);
    }

    /**
     * Wraps a fixed message in a ConstantMessageFunction and returns it as a raw Function. The
     * typed fields it is assigned to are covered by the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private static Function messageFunction(ByteString message) {
        return new ConstantMessageFunction(message);
    }

    /**
     * Throws NullPointerException for a type with no entry, because the stored Integer is unboxed;
     * resetCounts provides entries for all non-root types.
     */
    private static void incrementCount(
            EnumMap<TaskType, Integer> counts, TaskType taskType) {
        counts.put(taskType, counts.get(taskType) + 1);
    }

    /**
     * There is no floor at zero, so a decrement without a matching increment leaves a negative
     * count.
     */
    private static void decrementCount(
            EnumMap<TaskType, Integer> counts, TaskType taskType) {
        counts.put(taskType, counts.get(taskType) - 1);
    }

    /**
     * The reason suffix is used only when the latest scheduling reason is non-null.
     */
    private static String describeTask(TaskRecord task) {
        if (task.getLatestSchedulingReason() == null) {
            return String.format(TASK_DESCRIPTION_FORMAT,
                    task.getId(),
                    task.getTaskType().name(),
                    task.getTaskPriority(),
                    task.getTarget(),
                    task.getTaskState().name());
        } else {
            return String.format(TASK_DESCRIPTION_WITH_REASON_FORMAT,
                    task.getId(),
                    task.getTaskType().name(),
                    task.getTaskPriority(),
                    task.getTarget(),
                    task.getTaskState().name(),
                    task.getLatestSchedulingReason());
        }
    }

    /**
     * True when no limit is set (maxCount 0 or negative), when nothing is added, or when the sum
     * fits. For example, (3, 2, 5) gives true, (4, 2, 5) gives false and (9, 2, 0) gives true.
     */
    private static boolean isWithinLimit(int currentCount,
                                         int extraCount,
                                         int maxCount) {
        return maxCount <= 0 ||
               extraCount == 0 ||
               currentCount + extraCount <= maxCount;
    }
}
