package com.peldavik.mrc.scrub;

import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * The hierarchy of maintenance task types. A root type (e.g. DRAIN_DEVICE, SCRUB, the plural
 * *_VOLUMES types) only spawns subtasks, one per device or volume, and runs on no service itself;
 * its subtasks do the work.
 */
public final class TaskTypes {

    /**
     * Keyed by child, so each type has at most one parent; a second parent() call for the same
     * child would replace the first.
     */
    private static final Map<TaskType, TaskType> PARENTS = new EnumMap<>(TaskType.class);

    /** The per-volume subtask types. */
    private static final Set<TaskType> VOLUME_TASK_TYPES = Collections.unmodifiableSet(EnumSet.of(
            TaskType.CLEANUP_VOLUME, TaskType.SCRUB_VOLUME, TaskType.ERASE_VOLUME, TaskType.ERASE_SNAPSHOT,
            TaskType.ENFORCE_VOLUME_FILE_PLACEMENT, TaskType.COPY_FILES, TaskType.CHECK_FILES_IN_VOLUME,
            TaskType.UPDATE_VOLUME, TaskType.REACCOUNT_VOLUME, TaskType.RETENTION_CLEANUP_VOLUME,
            TaskType.DELETE_FILES_IN_VOLUME, TaskType.CONVERT_FILES_IN_VOLUME));

    static {
        // A child may itself be a parent (CATCH_UP_DATA, ENFORCE_FILE_PLACEMENT), which makes
        // chains of more than one level.
        parent(TaskType.CLEANUP, TaskType.CLEANUP_DATA_DEVICE, TaskType.CLEANUP_METADATA_DEVICE,
                TaskType.CLEANUP_REGISTRY_DEVICE, TaskType.CLEANUP_VOLUME);
        parent(TaskType.DRAIN_DEVICE, TaskType.DRAIN_DATA_DEVICE, TaskType.DRAIN_METADATA_DEVICE,
                TaskType.DRAIN_REGISTRY_DEVICE);
        parent(TaskType.REBALANCE_DATA_DEVICES, TaskType.REBALANCE_DATA_DEVICE);
        parent(TaskType.REBALANCE_METADATA, TaskType.REBALANCE_METADATA_DEVICES);
        parent(TaskType.REGENERATE_DEVICE, TaskType.REGENERATE_DATA_DEVICE, TaskType.REGENERATE_METADATA_DEVICE,
                TaskType.REGENERATE_REGISTRY_DEVICE);
        parent(TaskType.CATCH_UP, TaskType.CATCH_UP_DATA, TaskType.CATCH_UP_METADATA);
        // CATCH_UP_DATA_DEVICE sits two levels down: CATCH_UP to CATCH_UP_DATA to
        // CATCH_UP_DATA_DEVICE.
        parent(TaskType.CATCH_UP_DATA, TaskType.CATCH_UP_DATA_DEVICE);
        parent(TaskType.CATCH_UP_METADATA, TaskType.CATCH_UP_METADATA_DEVICE);
        parent(TaskType.SCRUB, TaskType.SCRUB_VOLUME);
        parent(TaskType.FSTRIM, TaskType.FSTRIM_DEVICE);
        parent(TaskType.MAKE_DEVICES, TaskType.MAKE_DEVICE);
        parent(TaskType.ERASE_VOLUMES, TaskType.ERASE_VOLUME);
        parent(TaskType.ERASE_SNAPSHOTS, TaskType.ERASE_SNAPSHOT);
        parent(TaskType.ENFORCE_PLACEMENT, TaskType.ENFORCE_FILE_PLACEMENT, TaskType.ENFORCE_VOLUME_PLACEMENT,
                TaskType.ENFORCE_REGISTRY_PLACEMENT);
        parent(TaskType.ENFORCE_FILE_PLACEMENT, TaskType.ENFORCE_VOLUME_FILE_PLACEMENT);
        parent(TaskType.RELEASE_ROLLOUTS, TaskType.RELEASE_ROLLOUT);
        parent(TaskType.COPY_FILES_BATCH, TaskType.COPY_FILES);
        parent(TaskType.CHECK_FILES_IN_VOLUMES, TaskType.CHECK_FILES_IN_VOLUME);
        parent(TaskType.UPDATE_VOLUMES, TaskType.UPDATE_VOLUME);
        parent(TaskType.REACCOUNT_VOLUMES, TaskType.REACCOUNT_VOLUME);
        parent(TaskType.RETENTION_CLEANUP_VOLUMES, TaskType.RETENTION_CLEANUP_VOLUME);
        parent(TaskType.DELETE_FILES_IN_VOLUMES, TaskType.DELETE_FILES_IN_VOLUME);
        parent(TaskType.CONVERT_FILES_IN_VOLUMES, TaskType.CONVERT_FILES_IN_VOLUME);
    }

    private TaskTypes() {
    }

    /**
     * Records the parent of each child; calls are only made in the static block, before any
     * lookup.
     */
    private static void parent(TaskType parent, TaskType... children) {
        for (TaskType child : children) {
            PARENTS.put(child, parent);
        }
    }

    /** A type that only spawns subtasks. */
    public static boolean isRootType(TaskType type) {
        // True for any type that appears as a parent, including middle types such as
        // CATCH_UP_DATA.
        return PARENTS.containsValue(type);
    }

    /**
     * A type that has subtasks of its own (e.g. CATCH_UP_DATA, REGENERATE_DEVICE, FSTRIM), as a
     * device's task lookups ask it: a device keeps the tasks that do the work on it (FSTRIM_DEVICE,
     * CLEANUP_DATA_DEVICE, ...), not those that only spawn them.
     */
    public static boolean hasSubtasks(TaskType type) {
        return PARENTS.containsValue(type);
    }

    /** A type that is started by itself, not spawned by another task. */
    public static boolean isTopLevelTaskType(TaskType type) {
        // Types that never appear as a child count as top level, including types missing from the
        // table.
        return !PARENTS.containsKey(type);
    }

    /** The type and all the types of the subtasks it spawns, directly or through its subtasks. */
    public static Set<TaskType> relatedTypes(TaskType type) {
        // Example: CATCH_UP gives CATCH_UP, CATCH_UP_DATA, CATCH_UP_METADATA, CATCH_UP_DATA_DEVICE
        // and CATCH_UP_METADATA_DEVICE; a type with no subtasks gives only itself.
        Set<TaskType> related = EnumSet.of(type);
        for (TaskType candidate : TaskType.values()) {
            // Walks up each candidate's ancestor chain; this ends only because the table has no
            // cycles.
            for (TaskType p = PARENTS.get(candidate); p != null; p = PARENTS.get(p)) {
                if (p == type) {
                    related.add(candidate);
                    break;
                }
            }
        }
        return related;
    }

    /** The per-volume task type among the type and its subtasks. */
    public static TaskType toVolumeTaskType(TaskType type) {
        // EnumSet iterates in declaration order, so the first per-volume type in that order wins.
        // Example: ENFORCE_PLACEMENT reaches ENFORCE_VOLUME_FILE_PLACEMENT through
        // ENFORCE_FILE_PLACEMENT.
        for (TaskType related : relatedTypes(type)) {
            if (VOLUME_TASK_TYPES.contains(related)) {
                return related;
            }
        }
        // Types with no per-volume subtask, such as DRAIN_DEVICE or FSTRIM, end here.
        throw new IllegalArgumentException("No volume task type for " + type);
    }
}
