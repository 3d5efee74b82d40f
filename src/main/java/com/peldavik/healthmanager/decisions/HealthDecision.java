/*
 * Groups everything one health check decided into three read-only collections: tasks to start,
 * device changes and snapshots to delete. The public constructors cover the combinations callers
 * use and fill each kind they omit with an empty list, so no getter returns null. They all
 * delegate to one private constructor that wraps each collection as unmodifiable.
 */
package com.peldavik.healthmanager.decisions;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * What one health check decided: tasks to start, device changes and snapshots to delete. The
 * health manager applies them together.
 */
public class HealthDecision {

    private final String name;
    private final Collection<HealthAction> taskActions;
    private final Collection<DeviceAction> deviceActions;
    private final Collection<SnapshotDeleteAction> snapshotActions;

    public HealthDecision(String name, HealthAction... taskActions) {
        // Arrays.asList over the varargs array: with no task arguments the list is empty, so new
        // HealthDecision("x") decides nothing.
        this(name, Arrays.asList(taskActions), Collections.<DeviceAction>emptyList(),
                Collections.<SnapshotDeleteAction>emptyList());
    }

    public HealthDecision(String name, Collection<DeviceAction> deviceActions) {
        this(name, Collections.<HealthAction>emptyList(), deviceActions,
                Collections.<SnapshotDeleteAction>emptyList());
    }

    public HealthDecision(String name, HealthAction taskAction, Collection<DeviceAction> deviceActions) {
        this(name, Collections.singletonList(taskAction), deviceActions,
                Collections.<SnapshotDeleteAction>emptyList());
    }

    public HealthDecision(String name, Collection<HealthAction> taskActions,
            Collection<DeviceAction> deviceActions) {
        this(name, taskActions, deviceActions, Collections.<SnapshotDeleteAction>emptyList());
    }

    public HealthDecision(String name, Collection<SnapshotDeleteAction> snapshotActions,
            HealthAction taskAction) {
        this(name, Collections.singletonList(taskAction), Collections.<DeviceAction>emptyList(),
                snapshotActions);
    }

    private HealthDecision(String name, Collection<HealthAction> taskActions,
            Collection<DeviceAction> deviceActions, Collection<SnapshotDeleteAction> snapshotActions) {
        this.name = name;
        // unmodifiableCollection gives a read-only view, not a copy, so later changes the caller
        // makes to its own collection still show through the getters.
        this.taskActions = Collections.unmodifiableCollection(taskActions);
        this.deviceActions = Collections.unmodifiableCollection(deviceActions);
        this.snapshotActions = Collections.unmodifiableCollection(snapshotActions);
    }

    public String getName() {
        return name;
    }

    public Collection<HealthAction> getTaskActions() {
        return taskActions;
    }

    public Collection<DeviceAction> getDeviceActions() {
        return deviceActions;
    }

    public Collection<SnapshotDeleteAction> getSnapshotActions() {
        return snapshotActions;
    }

    @Override
    public String toString() {
        // Each collection prints through its elements' toString(), e.g. "name: tasks [], devices
        // [device 7 -> ...], snapshots []".
        return name + ": tasks " + taskActions + ", devices " + deviceActions
                + ", snapshots " + snapshotActions;
    }
}
