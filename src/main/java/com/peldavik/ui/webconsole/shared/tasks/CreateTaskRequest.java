/*
 * Carries what is needed to create a task: its type, optional rebalance, make-device and copy-file
 * settings, optional lists of devices and volumes it is restricted to, and a comment. Callers set
 * only the parts they need on the nested Builder, and every unset field stays null. Make-device
 * settings accumulate one entry per add call, while the two restriction lists are taken whole from
 * the caller.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CreateTaskRequest implements Serializable {
private static final long serialVersionUID = 1L;
private TaskInfo.TaskType taskType;
private RebalanceSettings rebalanceSettings;
private List<MakeDeviceSettings> makeDeviceSettings;
private CopyFileSettings copyFileSettings;
private List<Long> restrictedToDevices;
private List<String> restrictedToVolumes;
private String comment;
public static class Builder {
private TaskInfo.TaskType taskType;
private RebalanceSettings rebalanceSettings;
private List<MakeDeviceSettings> makeDeviceSettings;
private CopyFileSettings copyFileSettings;
private List<Long> restrictedToDevices;
private List<String> restrictedToVolumes;
private String comment;
public Builder taskType(TaskInfo.TaskType taskType) {
this.taskType = taskType;
return this;
}
public Builder rebalanceSettings(RebalanceSettings rebalanceSettings) {
this.rebalanceSettings = rebalanceSettings;
return this;
}
/**
 * The list is created on the first add and keeps call order; with no adds getMakeDeviceSettings
 * returns null, not an empty list.
 */
public Builder addMakeDeviceSettings(MakeDeviceSettings makeDeviceSettings) {
if (this.makeDeviceSettings == null) {
this.makeDeviceSettings = new ArrayList<>();}
this.makeDeviceSettings.add(makeDeviceSettings);
return this;
}
public Builder copyFileSettings(CopyFileSettings copyFileSettings) {
this.copyFileSettings = copyFileSettings;
return this;
}
/**
 * Replaces any earlier list and keeps the caller's reference; passing null leaves no device
 * restriction stored.
 */
public Builder restrictToDevices(List<Long> restrictedToDevices) {
this.restrictedToDevices = restrictedToDevices;
return this;
}
public Builder restrictToVolumes(List<String> restrictedToVolumes) {
this.restrictedToVolumes = restrictedToVolumes;
return this;
}
public Builder comment(String comment) {
this.comment = comment;
return this;
}
public CreateTaskRequest build() {
return new CreateTaskRequest(this);
}
}
/**
 * Leaves every field null; the Builder-taking constructor is private, so build is the only way to
 * fill one in.
 */
public CreateTaskRequest() {}
private CreateTaskRequest(Builder builder) {
this.taskType = builder.taskType;
this.rebalanceSettings = builder.rebalanceSettings;
this.makeDeviceSettings = builder.makeDeviceSettings;
this.copyFileSettings = builder.copyFileSettings;
this.restrictedToDevices = builder.restrictedToDevices;
this.restrictedToVolumes = builder.restrictedToVolumes;
this.comment = builder.comment;
}
public TaskInfo.TaskType getTaskType() {
return taskType;
}
public RebalanceSettings getRebalanceSettings() {
return rebalanceSettings;
}
public List<Long> getRestrictedToDevices() {
return restrictedToDevices;
}
public List<String> getRestrictedToVolumes() {
return restrictedToVolumes;
}
public List<MakeDeviceSettings> getMakeDeviceSettings() {
return makeDeviceSettings;
}
public CopyFileSettings getCopyFileSettings() {
return copyFileSettings;
}
public String getComment() {
return comment;
}
}
