package com.peldavik.systemstate;

import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.constants.TimeConstant;
import com.peldavik.maintenance.progress.TaskProgressInterpreter;
import com.peldavik.mrc.scrub.TaskTypes;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState.State;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static java.lang.String.format;

/**
 * Determines if a proposed task is sufficiently similar to one of the task records present.
 */
public class TaskSkipChecker
{
    /**
     * Indicates that any pending task of the same type and of this priority or higher 
     * prevents scheduling a task.
     */
    private int minPriority;
    /**
     * Indicates that a task of the same type must not have recently finished.
     */
    private long finishedWindowMs;
    /**
     * Indicates that a canceled task of the same type prevents fast rescheduling.
     */
    private long canceledWindowMs;
    /**
     * Indicates that a failed task of the same type prevents fast rescheduling.
     */
    private long failedWindowMs;
    /**
     * Indicates a failed task that prevents fast rescheduling.
     */
    private boolean checkLastAttemptFailure;
    /**
     * Reference time in ms for all window checks; must be set before findSkipReason.
     */
    private long currentTimeMs;
    /**
     * Any task pending and the same type and of higher or the same priority prevents
     * fast rescheduling.
     */
    private final Collection taskTypes;
    /**
     * Any pending task of this types prevents re-scheduling.
     */
    private Set conflictingTypes;
    
    /**
     * Default time of how long a canceled task prevents re-scheduling of the same
     * task.
     */
    public final static TimeConstant CANCELED_TASK_ACTIVE_DURATION = new TimeConstant(
            "healthManager.canceledTaskActiveDuration", 1L, TimeUnit.HOURS);

    private static final TimeConstant RETRY_ON_ERROR_GRACE_PERIOD = new TimeConstant(
            "healthManager.retryOnErrorTaskGracePeriod", 24L, TimeUnit.HOURS);

    /**
     * Marks a disabled window; the with-setters assert a positive value, while the swap-setters
     * also accept NO_WINDOW to switch a check off again.
     */
    private static final long NO_WINDOW = -1;
    
    /**
     * Single-type variant; taskTypes then is an EnumSet of that one type.
     */
    public TaskSkipChecker(MAINTENANCEDATAMODEL.TaskType taskType, int priority)
    {
        this(EnumSet.of(taskType), priority);
    }
    
    public TaskSkipChecker(Collection taskTypes, int priority)
    {
        this.taskTypes = taskTypes;
        this.minPriority = priority;
        // by default, we do no canceled/finished/failed check
        finishedWindowMs = NO_WINDOW;
        canceledWindowMs = NO_WINDOW;
        failedWindowMs = NO_WINDOW;
        conflictingTypes = Collections.emptySet();
    }

    /**
     * Whether there is at least one supported task type.
     */
    public boolean anyTypeSupported()
    {
        for (MAINTENANCEDATAMODEL.TaskType type : (Collection<MAINTENANCEDATAMODEL.TaskType>) taskTypes) {
            if (TaskTypes.isTopLevelTaskType(type)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the minimum priority required for a pending task to prevent rescheduling.
     * @return the previous minimum priority
     */
    public int swapMinPriority(int priority)
    {
        int oldPriority = this.minPriority;
        this.minPriority = priority;
        return oldPriority;
    }
        
    /**
     * Prevents a task from being scheduled if a task with the same type was finished within
     * the specified window.
     */
    public TaskSkipChecker withFinishedWindow(long windowMs)
    {
        assert windowMs > 0;
        this.finishedWindowMs = windowMs;
        return this;
    }

    /**
     * Sets the window for preventing scheduling as long as a similar task was finished.
     * @return the previous finich window value
     */
    public long swapFinishedWindow(long windowMs)
    {
        long oldWindowMs = this.finishedWindowMs;
        this.finishedWindowMs = windowMs;
        return oldWindowMs;
    }

    /** Prevents a task from being scheduled if a task with the same type was canceled within
     * the default window */
    public TaskSkipChecker withDefaultCanceledWindow()
    {
        canceledWindowMs = CANCELED_TASK_ACTIVE_DURATION.getInMs();
        return this;
    }
    
    /** The default rules: a task with the same type that was canceled or failed within the
     * default windows prevents scheduling */
    public TaskSkipChecker withDefaultRules()
    {
        return withDefaultCanceledWindow().withDefaultFailedWindow();
    }

    /** Prevents a task from being scheduled if a task with the same type failed within
     * the default window */
    public TaskSkipChecker withDefaultFailedWindow()
    {
        return withFailedWindow(RETRY_ON_ERROR_GRACE_PERIOD.getInMs());
    }

    /**
     * Prevents the rescheduling of a task as long as a task of one of the
     * given types is pending.
     */
    public TaskSkipChecker withConflictingTypes(Set types)
    {
        this.conflictingTypes = types;
        return this;
    }
    
    /** Prevents a task from being scheduled if a task with the same type failed within
     * the specified window */
    public TaskSkipChecker withFailedWindow(long windowMs)
    {
        assert windowMs > 0;
        this.failedWindowMs = windowMs;
        return this;
    }
    
    /**
     * Sets the window for preventing scheduling as long as a similar task failed.
     * @return previous window size
     */
    public long swapFailedWindow(long windowMs)
    {
        long oldWindowMs = this.failedWindowMs;
        this.failedWindowMs = windowMs;
        return oldWindowMs;
    }

    /**
     * The most recently scheduled task of this type must not have failed.
     */
    public TaskSkipChecker enableLastAttemptCheck()
    {
        this.checkLastAttemptFailure = true;
        return this;
    }
    
    /**
     * Sets the current time. This MUST be done before the first call to
     * findSkipReason().
     */
    public void setCurrentTime(long currentTimeMs) 
    {
        this.currentTimeMs = currentTimeMs;
    }

    /**
     * Checks in the given task records for a matching candidate that prevents
     * rescheduling a task with the parameters specified.
     * @param taskStates the task records to check
     * @return the reason to skip scheduling, or null if the task should be scheduled
     */
    String findSkipReason(Collection taskStates)
    {
        // A time of zero trips this assert, so setCurrentTime must run first; every window check
        // below compares against this value.
        assert currentTimeMs > 0 : "current time not set";
        
        TaskRecord lastAttemptRecord = null;
        for (TaskRecord candidate : (Collection<TaskRecord>) taskStates) {
            // Conflicting types are checked before the own-type filter, so a pending task of a
            // conflicting type blocks even if it is not one of taskTypes.
            if (conflictingTypes.contains(candidate.getTaskType()) && !isTerminated(candidate)) {
                return format("--> Skip: Task id %s of a conflicting task type is currently pending", candidate.getId());
            }
            
            if (!taskTypes.contains(candidate.getTaskType())) {
                continue;
            }
            // A pending task of the same type but below minPriority does not block; it still takes
            // part in the last-attempt and window checks below.
            if (!isTerminated(candidate) && isHighPriority(candidate)) {
                return format("--> Skip: Task id %s of the same type and priority is currently pending", candidate.getId());
            }
            
            // Keeps the candidate with the latest end timestamp; on equal timestamps the first one
            // seen stays.
            if (lastAttemptRecord == null || lastAttemptRecord.getEndTimestampMs() < candidate.getEndTimestampMs()) {
                lastAttemptRecord = candidate;
            }
            
            // The order of finished, canceled and failed checks only decides which reason is
            // reported when several windows would match the same candidate.
            if (finishedRecently(candidate)) {
                return format("--> Skip: Task id %s of the same type has recently been finished successfully", candidate.getId());
            }
            if (canceledRecently(candidate)) {
                return format("--> Skip: Task id %s of the same type has recently been canceled", candidate.getId());
            }
            if (failedRecently(candidate)) {
                return format("--> Skip: Task id %s of the same type failed recently", candidate.getId());
            }
        }

        // Runs only after all records are seen, since the latest attempt is known only then; null
        // when no record of the own types exists.
        if (lastAttemptFailed(lastAttemptRecord)) {
            return format("--> Skip: Last attempted task id %s failed", lastAttemptRecord.getId());
        }
        return null;
    }
    
    private boolean isHighPriority(TaskRecord candidate)
    {
        return candidate.getTaskPriority() >= minPriority;
    }
    
    private boolean isTerminated(TaskRecord state)
    {
        return state.isTerminated();
    }
    
    private boolean finishedRecently(TaskRecord candidate)
    {
        if (finishedWindowMs == NO_WINDOW) {
            return false;
        }
        if (candidate.getTaskState() != MAINTENANCEDATAMODEL.TaskState.State.FINISHED) {
            return false;
        }
        // A finished task that needs attention does not count as a recent success, so it does not
        // delay a new run.
        if (TaskProgressInterpreter.needsAttention(candidate)) {
            return false;
        }
        // Window is exclusive at its end: with end at 1000 and a 500 ms window, time 1499 skips
        // and 1500 does not.
        return currentTimeMs < candidate.getEndTimestampMs() + finishedWindowMs;
    }

    private boolean canceledRecently(TaskRecord candidate)
    {
        if (canceledWindowMs == NO_WINDOW) {
            return false;
        }
        if (candidate.getTaskState() != MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            return false;
        }
        return currentTimeMs < candidate.getEndTimestampMs() + canceledWindowMs;
    }
    
    private boolean failedRecently(TaskRecord candidate)
    {
        if (failedWindowMs == NO_WINDOW) {
            return false;
        }
        if (!candidate.isFailed()) {
            return false;
        }
        // Only failures that need attention hold off a retry; other failed records are ignored
        // here.
        if (!TaskProgressInterpreter.needsAttention(candidate)) {
            return false;
        }

        return currentTimeMs < candidate.getEndTimestampMs() + failedWindowMs;
    }
    
    private boolean lastAttemptFailed(TaskRecord candidate)
    {
        if (!checkLastAttemptFailure) {
            return false;
        }
        if (candidate == null) {
            return false;
        }
        return candidate.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.FAILED;
    }
}
