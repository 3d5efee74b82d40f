/*
 * Runs the format workflow for one device inside a WorkflowTask keyed "makedevice/" plus the task
 * id. A caller must poll finish until the task ends; finish then sends the completion listener
 * either success or a failure string. The failure reason is the workflow's own error when it has
 * one, otherwise a generic message built from the task's error.
 */
package com.peldavik.makedevice;

import com.peldavik.common.device.BlockDevice;
import com.peldavik.common.device.WorkflowTask;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MAINTENANCEDATAMODEL.MakeDeviceSettings;

public class DeviceJob {
	/**
	 * The device path fills the first and fourth slots, so the message ends with a retry hint
	 * naming the device, for example "sudo wipefs -a /dev/sdb".
	 */
	private static final String failureFormat = "Failed to format device %s on server %s (reason: %s). "
	        + "In order to retry, please execute a 'sudo wipefs -a %s'.";

	private final Callback<Void, String> completionListener;
	private final String devicePath;
	private final WorkflowTask task;
	private final DeviceFormatWorkflow workflow;
	private final String serverName;
	private final String serviceUuid;
	private final String taskKey;
	/**
	 * Set once a result has been reported; the assert in finish catches a second call.
	 */
	private boolean finished;

    DeviceJob(String taskId, String serverName,
	        MakeDeviceSettings makeDeviceSettings, Callback<Void, String> completionListener) {
		this.serverName = serverName;
		this.serviceUuid = makeDeviceSettings.getServiceUuid();
		this.devicePath = makeDeviceSettings.getDevicePath();
        // For example, task id 42 gives "makedevice/42", which also prefixes the workflow's log
        // lines.
        taskKey = "makedevice/" + taskId;
		this.workflow = new DeviceFormatWorkflow(taskKey, makeDeviceSettings,
		        new BlockDevice(makeDeviceSettings.getDevicePath()));
		this.task = new WorkflowTask(taskKey, workflow, false);
		this.completionListener = completionListener;
	}

	String getStatusMessage() {
		return task.getProgressDescription();
	}

	/**
	 * Returns false while the task is still running; once it returns true, the listener has
	 * received exactly one onFailure or onSuccess.
	 */
	boolean finish() {
		assert !finished;

		if (!task.isFinished()) {
			return false;
		}

		if (getFailureReason() != null) {
			Logging.logMessage(Logging.LEVEL_INFO, this, "%s: workflow for %s finished %s", taskKey,
		            devicePath, getFailureReason());
			// The device path is prepended so that failures from several devices in one log can be
			// told apart.
			completionListener.onFailure(devicePath + ": " + getFailureReason());
			finished = true;
			return true;
		}
		completionListener.onSuccess(null);
		finished = true;
		return true;
	}

	/**
	 * Returns the workflow's error if there is one, otherwise a failure
	 * message built from the task's error message. Returns null if neither
	 * reported an error.
	 */
	private String getFailureReason() {
		if (workflow.getError() != null) {
			return workflow.getError();
		}
		return describeFailure(task.getErrorMessage());
	}

	String describeStatus() {
		return task.getProgressDescription();
	}

	private String describeFailure(String failureReason) {
		if (failureReason == null) {
			return null;
		}
		Logging.logMessage(Logging.LEVEL_ERROR, this,
		        "Failed to make device %s a Peldavik device due to: %s", devicePath,
		        failureReason);
		// The task's raw error is only logged here; the caller receives a generic message that
		// points at the service logs instead.
		return formatFailure(
		        "Make device command ran into an issue. Please check service '"
		                + serviceUuid + "' logs for the cause of failure.");
	}

	private String formatFailure(String message) {
		return String.format(failureFormat, devicePath, serverName, message,
		        devicePath);
	}

	String getDeviceName() {
		return devicePath;
	}
}
