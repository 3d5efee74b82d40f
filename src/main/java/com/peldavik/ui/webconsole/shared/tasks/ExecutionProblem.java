/*
 * Summarises why task operations could not run, grouped by cause: offline, full, defective,
 * unmounted, unregistered or busy devices, volumes with no primary or that are deleted,
 * unavailable services, and remote clusters. Each cause has an operation count and a list of the
 * long device ids or String uuids involved. Three further lists give per-volume, per-device and
 * per-service counts as CounterByRpcTarget entries. The Builder collects all of this by setting
 * counts and appending ids one at a time, and build hands the builder's lists over as they are.
 * Lists that never received an element stay null, which the three has methods check for.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class ExecutionProblem implements Serializable {
private static final long serialVersionUID = 1L;
/**
 * Each cause pairs a count with a list of affected ids; the two are set independently and nothing
 * checks that they agree, so 5 operations may be recorded against 2 device ids.
 */
private int operationsForOfflineDevice;
private List<Long> offlineDeviceIds;
private int operationsForFullDevice;
private List<Long> fullDeviceIds;
private int operationsForDefectiveDevice;
private List<Long> defectiveDeviceIds;
private int operationsForUnmountedDevice;
private List<Long> unmountedDeviceIds;
private int operationsForUnregisteredDevice;
private List<Long> unregisteredDeviceIds;
private int operationsForBusyDevice;
private List<Long> busyDeviceIds;
private int operationsForNoPrimaryVolume;
private List<String> noPrimaryVolumeUuids;
private int operationsForDeletedVolume;
private List<String> deletedVolumeUuids;
private int operationsForUnavailableService;
private List<String> unavailableServiceUuids;
private int operationsForRemoteCluster;
private List<String> remoteCluster;
/**
 * Per-target breakdowns: each CounterByRpcTarget pairs an identifier with a count. Entries are
 * appended in call order and never merged, so adding the same identifier twice leaves two entries.
 */
private List<CounterByRpcTarget> operationCountPerVolumeUuidList;
private List<CounterByRpcTarget> operationCountPerDeviceIdList;
private List<CounterByRpcTarget> operationCountPerServiceUuidList;
/**
 * Leaves every count 0 and every list null.
 */
@Deprecated public ExecutionProblem() {}
/**
 * Counts are plain setters and lists grow one element per add call; a list field stays null until
 * its first add.
 */
public static class Builder {
private int operationsForOfflineDevice;
private List<Long> offlineDeviceIds;
private int operationsForFullDevice;
private List<Long> fullDeviceIds;
private int operationsForDefectiveDevice;
private List<Long> defectiveDeviceIds;
private int operationsForUnmountedDevice;
private List<Long> unmountedDeviceIds;
private int operationsForUnregisteredDevice;
private List<Long> unregisteredDeviceIds;
private int operationsForBusyDevice;
private List<Long> busyDeviceIds;
private int operationsForNoPrimaryVolume;
private List<String> noPrimaryVolumeUuids;
private int operationsForDeletedVolume;
private List<String> deletedVolumeUuids;
private int operationsForUnavailableService;
private List<String> unavailableServiceUuids;
private int operationsForRemoteCluster;
private List<String> remoteCluster;
private List<CounterByRpcTarget> operationCountPerVolumeUuidList;
private List<CounterByRpcTarget> operationCountPerDeviceIdList;
private List<CounterByRpcTarget> operationCountPerServiceUuidList;
/**
 * Replaces any earlier value rather than adding to it: calling with 3 then 4 leaves 4.
 */
public Builder operationsForOfflineDevice(int operationsForOfflineDevice) {
this.operationsForOfflineDevice = operationsForOfflineDevice;
return this;
}
/**
 * Creates the list with Guava's Lists.newArrayList on first use, then appends the boxed long;
 * duplicates are kept, so adding 7 twice stores [7, 7].
 */
public Builder addOfflineDeviceId(long elem) {
if (this.offlineDeviceIds == null) {
this.offlineDeviceIds = Lists.newArrayList();}
this.offlineDeviceIds.add(elem);
return this;
}
public Builder operationsForFullDevice(int operationsForFullDevice) {
this.operationsForFullDevice = operationsForFullDevice;
return this;
}
/**
 * Same lazy creation as addOfflineDeviceId; each device list is separate, so one id may appear
 * under several causes.
 */
public Builder addFullDeviceId(long elem) {
if (this.fullDeviceIds == null) {
this.fullDeviceIds = Lists.newArrayList();}
this.fullDeviceIds.add(elem);
return this;
}
public Builder operationsForDefectiveDevice(int operationsForDefectiveDevice) {
this.operationsForDefectiveDevice = operationsForDefectiveDevice;
return this;
}
public Builder addDefectiveDeviceId(long elem) {
if (this.defectiveDeviceIds == null) {
this.defectiveDeviceIds = Lists.newArrayList();}
this.defectiveDeviceIds.add(elem);
return this;
}
public Builder operationsForUnmountedDevice(int operationsForUnmountedDevice) {
this.operationsForUnmountedDevice = operationsForUnmountedDevice;
return this;
}
public Builder addUnmountedDeviceId(long elem) {
if (this.unmountedDeviceIds == null) {
this.unmountedDeviceIds = Lists.newArrayList();}
this.unmountedDeviceIds.add(elem);
return this;
}
public Builder operationsForUnregisteredDevice(int operationsForUnregisteredDevice) {
this.operationsForUnregisteredDevice = operationsForUnregisteredDevice;
return this;
}
public Builder addUnregisteredDeviceId(long elem) {
if (this.unregisteredDeviceIds == null) {
this.unregisteredDeviceIds = Lists.newArrayList();}
this.unregisteredDeviceIds.add(elem);
return this;
}
public Builder operationsForBusyDevice(int operationsForBusyDevice) {
this.operationsForBusyDevice = operationsForBusyDevice;
return this;
}
public Builder addBusyDeviceId(long elem) {
if (this.busyDeviceIds == null) {
this.busyDeviceIds = Lists.newArrayList();}
this.busyDeviceIds.add(elem);
return this;
}
/**
 * Volume causes use String uuids instead of long ids; the count is again replaced, not summed.
 */
public Builder operationsForNoPrimaryVolume(int operationsForNoPrimaryVolume) {
this.operationsForNoPrimaryVolume = operationsForNoPrimaryVolume;
return this;
}
/**
 * Lazily creates the list; a null elem is stored as a null entry since ArrayList accepts null.
 */
public Builder addNoPrimaryVolumeUuid(String elem) {
if (this.noPrimaryVolumeUuids == null) {
this.noPrimaryVolumeUuids = Lists.newArrayList();}
this.noPrimaryVolumeUuids.add(elem);
return this;
}
public Builder operationsForDeletedVolume(int operationsForDeletedVolume) {
this.operationsForDeletedVolume = operationsForDeletedVolume;
return this;
}
public Builder addDeletedVolumeUuid(String elem) {
if (this.deletedVolumeUuids == null) {
this.deletedVolumeUuids = Lists.newArrayList();}
this.deletedVolumeUuids.add(elem);
return this;
}
public Builder operationsForUnavailableService(int operationsForUnavailableService) {
this.operationsForUnavailableService = operationsForUnavailableService;
return this;
}
public Builder addUnavailableServiceUuid(String elem) {
if (this.unavailableServiceUuids == null) {
this.unavailableServiceUuids = Lists.newArrayList();}
this.unavailableServiceUuids.add(elem);
return this;
}
public Builder operationsForRemoteCluster(int operationsForRemoteCluster) {
this.operationsForRemoteCluster = operationsForRemoteCluster;
return this;
}
/**
 * Appends one entry per call to remoteCluster, the list counterpart of operationsForRemoteCluster.
 */
public Builder addRemoteCluster(String elem) {
if (this.remoteCluster == null) {
this.remoteCluster = Lists.newArrayList();}
this.remoteCluster.add(elem);
return this;
}
/**
 * Breakdown entries are kept in call order; getOperationCountPerVolumeUuidList returns them as
 * added.
 */
public Builder addOperationCountPerVolumeUuid(CounterByRpcTarget elem) {
if (this.operationCountPerVolumeUuidList == null) {
this.operationCountPerVolumeUuidList = Lists.newArrayList();}
this.operationCountPerVolumeUuidList.add(elem);
return this;
}
public Builder addOperationCountPerDeviceId(CounterByRpcTarget elem) {
if (this.operationCountPerDeviceIdList == null) {
this.operationCountPerDeviceIdList = Lists.newArrayList();}
this.operationCountPerDeviceIdList.add(elem);
return this;
}
/**
 * Last of the three breakdown lists; like the others it is null until the first add.
 */
public Builder addOperationCountPerServiceUuid(CounterByRpcTarget elem) {
if (this.operationCountPerServiceUuidList == null) {
this.operationCountPerServiceUuidList = Lists.newArrayList();}
this.operationCountPerServiceUuidList.add(elem);
return this;
}
/**
 * Lists are handed over, not copied: adds on this builder after build also change this instance's
 * lists. The exception is a list that was still null at build time, since the instance keeps that
 * null.
 */
public ExecutionProblem build() {
return new ExecutionProblem(this);
}
}
/**
 * Copies all 23 fields straight across, ten count and list pairs plus the three breakdown lists.
 */
public ExecutionProblem(Builder builder) {
this.operationsForOfflineDevice = builder.operationsForOfflineDevice;
this.offlineDeviceIds = builder.offlineDeviceIds;
this.operationsForFullDevice = builder.operationsForFullDevice;
this.fullDeviceIds = builder.fullDeviceIds;
this.operationsForDefectiveDevice = builder.operationsForDefectiveDevice;
this.defectiveDeviceIds = builder.defectiveDeviceIds;
this.operationsForUnmountedDevice = builder.operationsForUnmountedDevice;
this.unmountedDeviceIds = builder.unmountedDeviceIds;
this.operationsForUnregisteredDevice = builder.operationsForUnregisteredDevice;
this.unregisteredDeviceIds = builder.unregisteredDeviceIds;
this.operationsForBusyDevice = builder.operationsForBusyDevice;
this.busyDeviceIds = builder.busyDeviceIds;
this.operationsForNoPrimaryVolume = builder.operationsForNoPrimaryVolume;
this.noPrimaryVolumeUuids = builder.noPrimaryVolumeUuids;
this.operationsForDeletedVolume = builder.operationsForDeletedVolume;
this.deletedVolumeUuids = builder.deletedVolumeUuids;
this.operationsForUnavailableService = builder.operationsForUnavailableService;
this.unavailableServiceUuids = builder.unavailableServiceUuids;
this.operationsForRemoteCluster = builder.operationsForRemoteCluster;
this.remoteCluster = builder.remoteCluster;
this.operationCountPerVolumeUuidList = builder.operationCountPerVolumeUuidList;
this.operationCountPerDeviceIdList = builder.operationCountPerDeviceIdList;
this.operationCountPerServiceUuidList = builder.operationCountPerServiceUuidList;
}
/**
 * 0 when the builder never set it, which cannot be told apart from an explicit 0.
 */
public int getOperationsForOfflineDevice() {
return operationsForOfflineDevice;
}
/**
 * Returns null, not an empty list, when no offline device id was added; every list getter here
 * behaves the same way.
 */
public List<Long> getOfflineDeviceIds() {
return offlineDeviceIds;
}
public int getOperationsForFullDevice() {
return operationsForFullDevice;
}
public List<Long> getFullDeviceIds() {
return fullDeviceIds;
}
public int getOperationsForDefectiveDevice() {
return operationsForDefectiveDevice;
}
public List<Long> getDefectiveDeviceIds() {
return defectiveDeviceIds;
}
public int getOperationsForUnmountedDevice() {
return operationsForUnmountedDevice;
}
public List<Long> getUnmountedDeviceIds() {
return unmountedDeviceIds;
}
public int getOperationsForUnregisteredDevice() {
return operationsForUnregisteredDevice;
}
public List<Long> getUnregisteredDeviceIds() {
return unregisteredDeviceIds;
}
public int getOperationsForBusyDevice() {
return operationsForBusyDevice;
}
public List<Long> getBusyDeviceIds() {
return busyDeviceIds;
}
public int getOperationsForNoPrimaryVolume() {
return operationsForNoPrimaryVolume;
}
public List<String> getNoPrimaryVolumeUuids() {
return noPrimaryVolumeUuids;
}
public int getOperationsForDeletedVolume() {
return operationsForDeletedVolume;
}
public List<String> getDeletedVolumeUuids() {
return deletedVolumeUuids;
}
public int getOperationsForUnavailableService() {
return operationsForUnavailableService;
}
public List<String> getUnavailableServiceUuids() {
return unavailableServiceUuids;
}
public int getOperationsForRemoteCluster() {
return operationsForRemoteCluster;
}
public List<String> getRemoteCluster() {
return remoteCluster;
}
public List<CounterByRpcTarget> getOperationCountPerVolumeUuidList() {
return operationCountPerVolumeUuidList;
}
/**
 * True only when at least one per-volume counter is present; null and empty both give false. The
 * builder never stores an empty list, so false right after build means no counter was added.
 */
public boolean hasOperationCountPerVolumeUuidList() {
return operationCountPerVolumeUuidList != null 
&& operationCountPerVolumeUuidList.isEmpty() == false;
}
public List<CounterByRpcTarget> getOperationCountPerDeviceIdList() {
return operationCountPerDeviceIdList;
}
/**
 * Same null-or-empty test for the per-device breakdown.
 */
public boolean hasOperationCountPerDeviceIdList() {
return operationCountPerDeviceIdList != null 
&& operationCountPerDeviceIdList.isEmpty() == false;
}
public List<CounterByRpcTarget> getOperationCountPerServiceUuidList() {
return operationCountPerServiceUuidList;
}
/**
 * Same test for the per-service breakdown, so callers can skip it without a null check.
 */
public boolean hasOperationCountPerServiceUuidList() {
return operationCountPerServiceUuidList != null 
&& operationCountPerServiceUuidList.isEmpty() == false;
}
}
