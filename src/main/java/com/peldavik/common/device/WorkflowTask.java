package com.peldavik.common.device;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.util.Subprocess;

import java.util.Collection;

/**
 * Runs a {@link Workflow} on a thread of its own, started at construction: from the initial step
 * it runs each step's command, hands its output to the workflow and goes on to the next step,
 * until a terminal step. A command that exits with a code its step does not accept fails the
 * task; with undoOnFailure the workflow's undo steps then run, else the task ends there.
 */
public class WorkflowTask {

    private final String name;
    private final Workflow workflow;
    private final boolean undoOnFailure;
    /**
     * One Subprocess serves every step; only the task's thread uses it.
     */
    private final Subprocess subprocess = new Subprocess();

    private volatile int currentStep;
    private volatile boolean finished;
    private volatile String errorMessage;

    public WorkflowTask(String name, Workflow workflow, boolean undoOnFailure) {
        this.name = name;
        this.workflow = workflow;
        this.undoOnFailure = undoOnFailure;
        // Set before the thread starts, so getProgressDescription works at once and the thread
        // sees the value.
        this.currentStep = workflow.initialStep();
        // The thread starts inside the constructor, so the workflow must be ready when passed in.
        // As a daemon, it does not keep the JVM alive.
        Thread thread = new Thread(this::run, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        try {
            while (!workflow.isTerminal(currentStep)) {
                String command = workflow.getCommand(currentStep);
                if (command != null) {
                    Logging.logMessage(Logging.LEVEL_INFO, this, "%s: %s: %s", name,
                            workflow.describeStep(currentStep), command);
                    subprocess.run(command);
                    int exitCode = subprocess.waitFor();
                    String output = subprocess.getOutput();
                    // Called before the exit code is checked, so the workflow also sees failed
                    // commands.
                    workflow.onCommandResult(currentStep, output, exitCode);
                    Collection accepted = workflow.getAcceptedExitCodes(currentStep);
                    // Accepted codes are matched by contains on the boxed exit code, so they must
                    // be Integers. For example, a Long 1 does not match.
                    if (accepted == null ? exitCode != 0 : !accepted.contains(exitCode)) {
                        // Only the first failure's message is kept; failures of later undo steps
                        // do not replace it.
                        if (errorMessage == null) {
                            errorMessage = String.format("'%s' failed with exit code %d: %s",
                                    command, exitCode, output.trim());
                        }
                        Logging.logMessage(Logging.LEVEL_ERROR, this, "%s: %s", name, errorMessage);
                        if (!undoOnFailure) {
                            // The task ends at the failed step, so getProgressDescription keeps
                            // describing that step.
                            return;
                        }
                        currentStep = workflow.undoStep(currentStep);
                        // Skips nextStep: the undo step is checked for terminal before it runs.
                        continue;
                    }
                }
                currentStep = workflow.nextStep(currentStep);
            }
        } catch (Throwable e) {
            errorMessage = e.toString();
            Logging.logError(Logging.LEVEL_ERROR, this, e);
        } finally {
            // Set in finally, so isFinished turns true on every way out, a throwable included.
            finished = true;
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /** The error of the first failed command, null if none failed. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String getProgressDescription() {
        return workflow.describeStep(currentStep);
    }
}
