package com.peldavik.systemstate;

/** Is handed the task records of a walk over the system state's tasks, in task id order. */
public interface TaskVisitor {

    /** @return true to stop the walk */
    boolean accept(TaskRecord task);
}
