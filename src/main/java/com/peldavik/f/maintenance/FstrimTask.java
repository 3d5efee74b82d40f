package com.peldavik.f.maintenance;

import com.peldavik.common.device.DeviceManager;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.util.Subprocess;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Discards the unused blocks of the task's one device (a solid state disk the health manager has
 * taken OFFLINE for it): fstrim on the device's directory, through the host command of the setting
 * below, like the other block-device tools. The trimmed bytes go into the task's progress.
 */
public class FstrimTask implements CopyTask {

    /**
     * The %s takes the device directory; sudo -n fails instead of waiting for a password prompt.
     */
    static final StringConstant FSTRIM_COMMAND =
            new StringConstant("fstrim.command", "sudo -n fstrim -v %s");

    /** fstrim -v reports "<dir>: <size> (<bytes> bytes) trimmed". */
    private static final Pattern TRIMMED = Pattern.compile("\\((\\d+) bytes\\) trimmed");

    private final DeviceManager devices;
    private final MaintenanceTask task;
    private final Subprocess commandRunner = new Subprocess();
    /**
     * Written by the runner thread and read from other threads through decorate and describe.
     */
    private volatile long trimmedBytes;
    private volatile String status = "Not started.";

    public FstrimTask(DeviceManager devices, MaintenanceTask task) {
        this.devices = devices;
        this.task = task;
        ((TaskProgressDecorator) task.getProgressTracker()).setDecorator(this);
    }

    /** The command blocks until the trim is done, so it runs on a thread of its own. */
    @Override
    public void start(TaskCallback callback) {
        // Only the first restricted device is trimmed; with none, the index lookup throws.
        long deviceId = task.getTaskDescriptor().getRestrictToDevices(0);
        File directory = devices.getDeviceDirectory(deviceId);
        // A device this service does not know ends the task with a message, and no command runs.
        if (directory == null) {
            callback.finish("Device " + deviceId + " is not a device of this service.");
            return;
        }
        Thread runner = new Thread(() -> trim(String.format(FSTRIM_COMMAND.get(), directory), callback),
                "Fstrim-" + task.getTaskRunId());
        // A daemon thread does not keep the JVM alive while fstrim still runs.
        runner.setDaemon(true);
        runner.start();
    }

    private void trim(String command, TaskCallback callback) {
        status = "Running: " + command;
        Logging.logMessage(Logging.LEVEL_INFO, this, "fstrim task %s runs %s", task.getTaskRunId(), command);
        try {
            commandRunner.startAndWait(command);
        } catch (InterruptedException e) {
            // The interrupt status is set again, and the task is abandoned rather than finished.
            Thread.currentThread().interrupt();
            status = "Interrupted.";
            callback.abandon("fstrim was interrupted.");
            return;
        } catch (Exception e) {
            // startAndWait reports a failed command with an IOException.
            status = "Failed: " + e.getMessage();
            callback.finish("fstrim failed: " + e.getMessage());
            return;
        }
        // E.g. "/data/d1: 1.2 GiB (1288490188 bytes) trimmed" gives 1288490188; with no match the
        // count stays 0 and the task still finishes.
        Matcher matcher = TRIMMED.matcher(commandRunner.getOutput());
        if (matcher.find()) {
            trimmedBytes = Long.parseLong(matcher.group(1));
        }
        status = "Done.";
        callback.finish(null);
    }

    /** Adds the trimmed bytes to the progress. */
    MAINTENANCEDATAMODEL.TaskProgress.Builder decorate(MAINTENANCEDATAMODEL.TaskProgress.Builder progress) {
        // Sets the bytes processed instead of adding to them; it stays 0 until the trim has
        // finished.
        progress.getFileProgressBuilder().setBytesProcessed(trimmedBytes);
        return progress;
    }

    @Override
    public String describe(boolean verbose) {
        return verbose ? status + "<br>\n" + commandRunner.getOutput() : status;
    }
}
