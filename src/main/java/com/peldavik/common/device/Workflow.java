package com.peldavik.common.device;

import java.util.Collection;

/**
 * A sequence of shell commands run on a device by a {@link WorkflowTask}. Steps are numbered by
 * the workflow; after each step the task asks for the next one, or, when the step's command
 * failed, for the step that undoes what was done so far.
 */
public interface Workflow {

    /**
     * The task checks isTerminal before running any step, this one included. Undo steps run
     * through the same loop, so their commands are checked and may fail in turn.
     */
    int initialStep();

    /** The step after the given one, once it succeeded. */
    int nextStep(int currentStep);

    /** The step that undoes the work after the given one failed. */
    int undoStep(int currentStep);

    /** The shell command of the step, null if the step runs none. */
    String getCommand(int currentStep);

    /** The exit codes the step's command succeeds with, null for 0 only. */
    Collection getAcceptedExitCodes(int currentStep);

    /** Called with the output and exit code of each command run. */
    void onCommandResult(int completedStep, String outputString, int exitCode);

    /** A readable description of what the step does. */
    String describeStep(int currentStep);

    /** Whether the workflow ends at the step. */
    boolean isTerminal(int currentStep);
}
