package com.peldavik.copy;

/**
 * Outcome of copying one file, handed by the per-file copy tasks to the copy task: a TaskUpdate on
 * success, a TaskFailure or DispatchFailure (or another subclass) on failure.
 */
public abstract class TaskResult {
}
