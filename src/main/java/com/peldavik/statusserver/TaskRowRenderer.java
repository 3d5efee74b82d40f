/*
 * Appends one two-cell HTML row per task execution to a builder it shares with
 * TaskStatusPage.render, which hands an instance to the buffer's forEachItem. The left cell holds
 * the task type, "@" and the id, plus escaped device and volume restriction lists when non-empty;
 * the right cell comes from the page's describeTask with this renderer's enhanced flag.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;

import java.util.Arrays;
import java.util.function.Consumer;

class TaskRowRenderer implements Consumer<TaskExecution>{
    final StringBuilder builder;
    final boolean enhanced;
    final TaskStatusPage page;
    TaskRowRenderer(TaskStatusPage parent, StringBuilder builder, boolean enhanced) {
        this.page = parent;
        this.builder = builder;
        this.enhanced = enhanced;
    }

    public void appendRow(TaskExecution task) {
        final TaskState state = task.getStatus().getTaskState();
        final TaskId taskId = new TaskId(state.getTask().getTaskId());

        builder.append("<tr class=\"mainTable\"><td>");
        builder.append(state.getTask().getTaskType() + "@" + taskId);
        if ( ! state.getTask().getRestrictToDevicesList().isEmpty()) {
            builder.append("<br>Restrict to devices: "+ HtmlEscapers.htmlEscaper().escape(
                    Arrays.toString(state.getTask().getRestrictToDevicesList().toArray())));
        }
        if ( ! state.getTask().getRestrictToVolumesList().isEmpty()) {
            builder.append("<br>Restrict to volumes: "+ HtmlEscapers.htmlEscaper().escape(
                    Arrays.toString(state.getTask().getRestrictToVolumesList().toArray())));
        }
        builder.append("</td><td>");
        // describeTask throws for QUEUED or PREEMPTING tasks, so such a task in the buffer aborts
        // the page render at this point.
        builder.append(page.describeTask(taskId, state, task.getCopyTask(), enhanced));
        builder.append("</td></tr>");
    }

    public void accept(TaskExecution task) {
        appendRow(task);
    }
}
