/*
 * Adds per-device make-device status to each progress snapshot once a MakeDeviceTask has
 * registered itself; until that happens, only the base progress is filled in.
 */
package com.peldavik.makedevice;

import com.peldavik.f.volumeprogress.TaskProgressRecorder;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;

public class MakeDeviceTaskProgress extends TaskProgressRecorder {
	private MakeDeviceTask makeDeviceTask;

	public MakeDeviceTaskProgress(TaskProgress progress) {
		super(progress);
	}

	public void setMakeDeviceTask(MakeDeviceTask makeDeviceTask) {
		assert makeDeviceTask != null;
		// A task may be registered only once, and never as null.
		assert this.makeDeviceTask == null;
		this.makeDeviceTask = makeDeviceTask;
	}

	@Override
	public synchronized TaskProgress.Builder fillProgress() {
		TaskProgress.Builder progressBuilder = super.fillProgress();
		// Before MakeDeviceTask.start has run, there is nothing to add.
		if (makeDeviceTask != null) {
			progressBuilder.setMakeDeviceProgress(makeDeviceTask.toProgressBuilder());
		}
		return progressBuilder;
	}
}
