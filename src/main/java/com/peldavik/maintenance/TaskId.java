package com.peldavik.maintenance;

import java.util.Arrays;

/**
 * Id of a maintenance task: the root task's number followed by one number per sub task level.
 * The string form joins the numbers, each zero-padded to the same width, with '.', so the task
 * records' keys sort in TaskId order and a root task's string is the key prefix of its sub
 * tasks (e.g. "0000000007" and "0000000007.0000000002").
 */
public class TaskId implements Comparable<TaskId> {

    private static final String SEPARATOR = ".";
    private static final String PART_FORMAT = "%010d";

    private final long[] parts;

    public TaskId(long[] parts) {
        if (parts.length == 0) {
            throw new IllegalArgumentException("Empty task id");
        }
        // Copied so that later changes to the caller's array do not alter the id.
        this.parts = parts.clone();
    }

    /** @throws IllegalArgumentException if the string is no task id */
    public TaskId(String taskId) {
        this(parseParts(taskId));
    }

    /** @return the task id the string holds, or null if it holds none (also for null or "") */
    public static TaskId parse(String taskId) {
        if (taskId == null || taskId.isEmpty()) {
            return null;
        }
        try {
            return new TaskId(taskId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long[] parseParts(String taskId) {
        // Limit -1 keeps trailing empty fields, so "7." is refused instead of read as 7.
        final String[] fields = taskId.split("\\.", -1);
        final long[] result = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].isEmpty()) {
                throw new IllegalArgumentException("Invalid task id " + taskId);
            }
            try {
                // parseLong accepts a leading '+'; a '-' gives a negative value, which is refused
                // below.
                result[i] = Long.parseLong(fields[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid task id " + taskId, e);
            }
            if (result[i] < 0) {
                throw new IllegalArgumentException("Invalid task id " + taskId);
            }
        }
        return result;
    }

    public boolean isRoot() {
        return parts.length == 1;
    }

    public TaskId getRootTaskId() {
        return isRoot() ? this : new TaskId(new long[]{parts[0]});
    }

    /** @return the id of the task this one is a sub task of, or null for a root task */
    public TaskId getSuperTaskId() {
        return isRoot() ? null : new TaskId(Arrays.copyOf(parts, parts.length - 1));
    }

    /** @return the root task id following this task's root task */
    public TaskId next() {
        // Sub task parts are dropped: the next of 7.2 is 8.
        return new TaskId(new long[]{parts[0] + 1});
    }

    @Override
    public int compareTo(TaskId other) {
        // Lexicographic, with a prefix first: 7 < 7.2 < 8.
        return Arrays.compare(parts, other.parts);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TaskId && Arrays.equals(parts, ((TaskId) other).parts);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(parts);
    }

    @Override
    public String toString() {
        final StringBuilder result = new StringBuilder();
        for (long part : parts) {
            if (result.length() > 0) {
                result.append(SEPARATOR);
            }
            // The padding gives equal widths only up to 10 digits; longer numbers are written in
            // full.
            result.append(String.format(PART_FORMAT, part));
        }
        return result.toString();
    }
}
