/*
 * Holds the registry's in-memory view of devices, device contents grouped by type, services
 * grouped by type, volumes and maintenance tasks, together with the replica database, settings and
 * sequence-number source. One constructor shares every collection with a cache, so both objects
 * see the same instances; the other builds empty concurrent collections, creating a set only for
 * supported content and service types. Read accessors return unmodifiable live views, so callers
 * see later changes but cannot make them. Task walks iterate the sorted key set and look each key
 * up in the task index, skipping keys that have no record.
 */
package com.peldavik.systemstate;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.maintenance.TaskId;
import com.peldavik.db.replication.DeviceId;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.publisher.DynamicDevicePublisher;
import com.peldavik.proto.DIRDATAMODEL.DeviceContent.ContentType;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRTYPES.DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Holds the services, devices, volumes and maintenance tasks known to the registry.
 */
public abstract class SystemState {

    protected final ReplicaStatus database;

    protected final MaintenanceSettings settings;

    protected final ReplicaStateMonitor sequenceTracker;

    /**
     * Keyed by device id, as looked up by getDevice.
     */
    protected final ConcurrentMap<Long, DeviceStore> devices;

    /**
     * Holds an entry only for supported content types; getContentsOfType checks support first, so
     * it never reads a missing entry.
     */
    protected final EnumMap<ContentType, Set<DeviceStore>> deviceContents;

    protected final ConcurrentMap<String, ServiceRecord> services;

    /**
     * As with deviceContents, only supported service types have a set.
     */
    protected final EnumMap<ServiceType, Set<Service>> serviceRegistrations;

    /**
     * Keyed by volume name, as looked up by getVolume.
     */
    protected final ConcurrentMap<String, LiveVolume> volumes;

    protected final MaintenanceTaskIndex tasks;

    /**
     * Sorted task ids that drive visitTasks; records themselves live in tasks, so a key may lack a
     * record.
     */
    protected final SortedSet<TaskId> taskKeys;

    /**
     * Source of the latest database sequence number.
     */
    protected final DynamicDevicePublisher sequenceSource;

    /**
     * Copy state from the cache.
     */
    protected SystemState(SystemStateCache cache) {
        // Field assignment shares the same collection objects, so changes made through the cache
        // or this state are visible to both.
        database = cache.database;
        settings = cache.settings;
        sequenceTracker = cache.sequenceTracker;

        devices = cache.devices;
        deviceContents = cache.deviceContents;
        services = cache.services;
        serviceRegistrations = cache.serviceRegistrations;
        volumes = cache.volumes;

        tasks = cache.tasks;
        taskKeys = cache.taskKeys;
        sequenceSource = cache.sequenceSource;
    }

    /**
     * Starts with an empty state.
     */
    protected SystemState(
            ReplicaStatus database,
            MaintenanceSettings settings,
            ReplicaStateMonitor sequenceTracker,
            DynamicDevicePublisher sequenceSource
    ) {
        this.database = database;
        this.settings = settings;
        this.sequenceTracker = sequenceTracker;
        this.sequenceSource = sequenceSource;
        // A skip-list map keeps keys sorted, so getDevices iterates in ascending device id.
        devices = new ConcurrentSkipListMap<>();
        deviceContents = new EnumMap<>(DIRDATAMODEL.DeviceContent.ContentType.class);
        for (DIRDATAMODEL.DeviceContent.ContentType type : DIRDATAMODEL.DeviceContent.ContentType.values()) {
            // Unsupported types get no entry at all, rather than an empty set.
            if (DeviceContentView.isSupportedContentType(type)) {
                deviceContents.put(type, new ConcurrentSkipListSet<>());
            }
        }

        services = new ConcurrentSkipListMap<>();
        serviceRegistrations = new EnumMap<>(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.class);
        for (DIRDATAMODEL.NetworkServiceRegistration.ServiceType type : DIRDATAMODEL.NetworkServiceRegistration.ServiceType.values()) {
            if (Service.isSupportedServiceType(type)) {
                // Service sets are hash-based, so getServicesOfType has no fixed order, unlike the
                // sorted device content sets.
                serviceRegistrations.put(type, ConcurrentHashMap.newKeySet());
            }
        }

        volumes = new ConcurrentSkipListMap<>();
        tasks = new MaintenanceTaskIndex();
        taskKeys = new ConcurrentSkipListSet<>();
    }

    /**
     * Gets the ids of the replica set devices in the database. These ids may be used to retrieve
     * device details through {@link #getDevice}.
     */
    public Collection getDeviceIds() {
        // Ids come from the database's replica set, not from the devices map, so getDevice can
        // return null for some of them.
        Collection replicaSetDevices = database.getReplicaSetDevices();
        Collection deviceIds = new ArrayList(replicaSetDevices.size());
        for (DeviceId deviceId : (Collection<DeviceId>) replicaSetDevices) {
            deviceIds.add(deviceId.getDeviceId());
        }
        return deviceIds;
    }

    public DeviceView getDevice(long deviceId) {
        // Returns null when no device with this id is held.
        return (DeviceView) devices.get(deviceId);
    }

    public Iterable getDevicesByIds(Collection deviceIds) {
        return new DeviceIterable(this, deviceIds);
    }

    public Collection<DeviceView> getDevices() {
        // Live view: later additions to the map show up through it.
        return Collections.unmodifiableCollection(devices.values());
    }

    /**
     * @return The entries recorded for the given content type, or an empty set if the type is not supported.
     */
    public Collection getContentsOfType(DIRDATAMODEL.DeviceContent.ContentType contentType) {
        // Returns a fresh empty set for unsupported types, whose map entry does not exist.
        if (! DeviceContentView.isSupportedContentType(contentType)) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableCollection((Collection) deviceContents.get(contentType));
    }

    public AbstractVolume getVolume(String volumeName) {
        return (AbstractVolume) volumes.get(volumeName);
    }

    public Collection<AbstractVolume> getVolumes() {
        return Collections.unmodifiableCollection(volumes.values());
    }

    public Service getService(String serviceName) {
        return (Service) services.get(serviceName);
    }

    public Collection<Service> getServices() {
        return Collections.unmodifiableCollection(services.values());
    }

    /**
     * @return The services of the given type, or an empty set if the type is not supported.
     */
    public Collection<Service> getServicesOfType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType serviceType) {
        if (! Service.isSupportedServiceType(serviceType)) {
            return Collections.emptySet();
        }

        return Collections.unmodifiableCollection(serviceRegistrations.get(serviceType));
    }

    public boolean isUpToDate(long currentSequenceNumber) {
        // Each call asks the publisher for the latest number: at sequence 42 the state is up to
        // date for 40 or 42 but not for 43.
        return getSequenceNumber().getSequenceNo() >= currentSequenceNumber;
    }

    public boolean isMaintenanceEnabled() {
        return settings.isMaintenanceEnabled();
    }

    public DIRTYPES.DatabaseSequenceNumber getSequenceNumber() {
        return sequenceSource.getLatestSequenceNumber();
    }

    public TaskRecord getTask(TaskId taskId) {
        return tasks.getTask(taskId);
    }

    public Collection<TaskRecord> getTasks() {
        return tasks.getAllTasks();
    }

    /**
     * Passes the tasks from the given task id on to the bucket, in key order,
     * until the bucket asks to stop.
     */
    public void visitTasks(TaskId lastExecutedTaskId, TaskVisitor bucket) {
        // A key is visited when no last task is given or when it is greater than or equal to the
        // last one, so the last executed task itself is offered again.
        for (TaskId taskId : taskKeys) {
            if ((lastExecutedTaskId == null) || (lastExecutedTaskId.compareTo(taskId) <= 0)) {
                TaskEntry record = tasks.getTask(taskId);
                if (record != null) {
                    // The visitor returns true to stop the walk early.
                    if (bucket.accept(record)) {
                        break;
                    }
                }
            }
        }
    }

    public List getTaskKeys() {
        // Returns a snapshot copy, so later key changes do not affect the list.
        return taskKeys.isEmpty() ? Collections.emptyList() : new ArrayList(taskKeys);
    }

    /**
     * Like {@link #visitTasks}, but walks the given task keys and skips ignored ones.
     */
    public void visitTasksFrom(SortedSet shardedTaskKeys, TaskId lastExecutedTaskId, TaskVisitor bucket) {
        for (TaskId taskId : (SortedSet<TaskId>) shardedTaskKeys) {
            // Root task ids are skipped here but not in visitTasks; otherwise the filtering
            // matches.
            if (taskId.isRoot()) {
                continue;
            }
            if ((lastExecutedTaskId == null) || (lastExecutedTaskId.compareTo(taskId) <= 0)) {
                TaskEntry record = tasks.getTask(taskId);
                if (record != null) {
                    if (bucket.accept(record)) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Describes all tasks with the given checker.
     */
    public String describeTasks(TaskSkipChecker checker) {
        return checker.findSkipReason(tasks.getAllTasks());
    }

    public boolean hasTasksOfType(MAINTENANCEDATAMODEL.TaskType taskType) {
        // Only tasks the index lists as active for this type count.
        return ! tasks.getActiveTaskIds(taskType).isEmpty();
    }

    @Override
    public String toString() {
        // Counts are read one after another without a lock, so under concurrent changes they may
        // not form a single consistent snapshot.
        return String.format(
                "SystemState: Services: %d, Devices: %d, Volumes: %d, Tasks: %d",
                services.size(),
                devices.size(),
                volumes.size(),
                tasks.getAllTasks().size());
    }
}
