/*
 * Builds one DeviceJob per MakeDeviceSettings in the task descriptor, all sharing a single
 * LogListener that writes failure lines into statusLog. start stores the callback, registers this
 * task with the progress tracker and schedules a PollTask after pollInterval. reportStatus hands
 * the collected failure text to the callback, or null when there is none. describe and
 * toProgressBuilder both render one "device: status" line per job.
 */
package com.peldavik.makedevice;

import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.MaintenanceTaskExecutor;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.proto.MAINTENANCEDATAMODEL.MakeDeviceProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.MakeDeviceSettings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

public class MakeDeviceTask implements CopyTask {

	private static final TimeConstant pollInterval = new TimeConstant(
        "makeDeviceTask.commandStatusPollMs", 500, TimeUnit.MILLISECONDS);

	/**
	 * Every job starts mapped to false; because this is a HashMap, the jobs appear in no fixed
	 * order in describe and in the progress text.
	 */
	final Map<DeviceJob, Boolean> deviceStatuses;
	private final MaintenanceTaskExecutor scheduler;
	private final MaintenanceTask task;
	private TaskCallback callback;
	/**
	 * Written directly by LogListener through package access.
	 */
	StringBuilder statusLog;

	public MakeDeviceTask(MaintenanceTask task, String serviceUuid,
	        MaintenanceTaskExecutor scheduler) {
		this.task = task;
		this.scheduler = scheduler;

		List<MakeDeviceSettings> makeDeviceSettingsList = task.getTaskDescriptor()
		        .getMakeDeviceSettingsList();
		this.deviceStatuses = new HashMap<>();
		this.statusLog = new StringBuilder();
		Callback<Void, String> completionListener = createLogListener();
		for (MakeDeviceSettings settings : makeDeviceSettingsList) {
			deviceStatuses.put(new DeviceJob(task.getTaskDescriptor().getTaskId(),
			        serviceUuid, settings, completionListener), false);
		}
	}
	
	private Callback<Void, String> createLogListener() {
	    return new LogListener(this);
	}

	@Override
	public void start(TaskCallback callback) {
		this.callback = callback;
		((MakeDeviceTaskProgress) task.getProgressTracker()).setMakeDeviceTask(this);

		schedulePoll();
	}

	/**
	 * Schedules one PollTask under this task's run id, delayed by the configured poll interval in
	 * milliseconds.
	 */
	final void schedulePoll() {
	    scheduler.scheduleTask(task.getTaskRunId(),
	            new PollTask(this), pollInterval.getInMs(), TimeUnit.MILLISECONDS);
	}

    final void reportStatus() {
        // start must have run first so that callback is set; an empty log means no device reported
        // a failure, so the callback receives null.
        callback.finish(statusLog.toString().isEmpty() ? null : statusLog.toString());
    }

	@Override
	public String describe(boolean longStatus) {
		StringBuilder sb = new StringBuilder();
		for (DeviceJob deviceJob : deviceStatuses.keySet()) {
			sb.append(deviceJob.getDeviceName()).append(": ")
			        .append(deviceJob.describeStatus()).append("\n");
		}
		return sb.toString();
	}

	@Override
	public void close() {
	}

	public MakeDeviceProgress.Builder toProgressBuilder() {
		MakeDeviceProgress.Builder builder = MakeDeviceProgress.newBuilder();
		StringBuilder statusText = new StringBuilder();
		for (Entry<DeviceJob, ?> jobToStatus : deviceStatuses.entrySet()) {
			statusText.append(jobToStatus.getKey().getDeviceName()).append(": ")
			        .append(jobToStatus.getKey().describeStatus()).append("\n");
		}
		builder.setStatus(statusText.toString());
		return builder;
	}
}
