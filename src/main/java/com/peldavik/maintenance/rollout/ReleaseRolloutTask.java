package com.peldavik.maintenance.rollout;

import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskCallback;
import com.peldavik.util.Subprocess;

/**
 * Updates the release installed on this service's host. The upgrade is an outside step: the
 * host's package upgrade command is taken from a setting and run through the command runner the
 * device tools use. There is no built-in command; without one the task fails.
 */
public class ReleaseRolloutTask implements CopyTask {

    /**
     * The default is empty, so start() fails the task until a command is configured.
     */
    static final StringConstant UPGRADE_COMMAND =
            new StringConstant("releaseRollout.upgradeCommand", "");

    private final MaintenanceTask task;
    private final Subprocess commandRunner = new Subprocess();
    private volatile String status = "Not started.";

    public ReleaseRolloutTask(MaintenanceTask task) {
        this.task = task;
    }

    /** The command blocks until the upgrade is done, so it runs on a thread of its own. */
    @Override
    public void start(TaskCallback callback) {
        String command = UPGRADE_COMMAND.get();
        // An empty setting ends the task at once with a failure message, and no thread is started.
        if (command.isEmpty()) {
            callback.finish("No release upgrade command is configured (setting "
                    + "releaseRollout.upgradeCommand).");
            return;
        }
        Thread runner = new Thread(new UpgradeRunner(this, command, callback),
                "ReleaseRollout-" + task.getTaskRunId());
        // The thread is a daemon, so an upgrade command that hangs does not keep the JVM from
        // exiting.
        runner.setDaemon(true);
        runner.start();
    }

    /**
     * This runs on the runner thread, and every path ends in exactly one callback call.
     */
    final void runUpgrade(String command, TaskCallback callback) {
        // status is volatile because describe() reads it from other threads while the runner
        // writes it.
        status = "Running: " + command;
        Logging.logMessage(Logging.LEVEL_INFO, this, "release rollout task %s runs %s", task.getTaskRunId(), command);
        try {
            commandRunner.startAndWait(command);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and an interrupted run is abandoned rather than
            // failed.
            Thread.currentThread().interrupt();
            status = "Interrupted.";
            callback.abandon("Release upgrade was interrupted.");
            return;
        } catch (Exception e) {
            // startAndWait reports a failed command with an IOException.
            status = "Failed: " + e.getMessage();
            callback.finish("Release upgrade failed: " + e.getMessage());
            return;
        }
        status = "Done.";
        callback.finish(null);
    }

    @Override
    public String describe(boolean verbose) {
        // The verbose form appends the command's output after an HTML line break.
        return verbose ? status + "<br>\n" + commandRunner.getOutput() : status;
    }

    /** Runs the upgrade command and reports its end. */
    static class UpgradeRunner implements Runnable {
        final ReleaseRolloutTask owner;
        final String command;
        final TaskCallback callback;

        UpgradeRunner(ReleaseRolloutTask owner, String command, TaskCallback callback) {
            this.owner = owner;
            this.command = command;
            this.callback = callback;
        }

        @Override
        public void run() {
            owner.runUpgrade(command, callback);
        }
    }
}
