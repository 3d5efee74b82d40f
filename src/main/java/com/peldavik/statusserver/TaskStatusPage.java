/*
 * Serves the maintenance task status page: tasks passed to addTask are held in a recent buffer,
 * and each request rebuilds the whole HTML page from it. The page shows a six-column table of rows
 * from the StatusProviders given to the constructor, then one compact row per buffered task, then
 * a second table where TaskRowRenderer calls describeTask for a sorted property list per task. A
 * request to the page path plus "/enhanced" selects the enhanced view, which only changes the
 * statistics text taken from each task's CopyTask.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.RecentQueue;
import com.peldavik.maintenance.CopyTask;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskFileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskVolumeProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TracingRecord;
import com.peldavik.util.Codec;
import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TaskStatusPage extends StatusPage {

    /**
     * Read only in the constructor, so the capacity of an existing page's buffer is fixed when the
     * page is built.
     */
    private static final IntegerConstant bufferLimit = new IntegerConstant(
            "maintenance.statusServer.tasks.bufferLimit",
            10);
    /**
     * Start and end times show abbreviated month, two-digit day and 24-hour time, with no year.
     */
    private static final DateTimeFormatter timeFormat =DateTimeFormatter.ofPattern("MMM dd HH:mm:ss");
    private final StatusProvider[] sources;
    private final RecentQueue buffer;
    /**
     * providers may be empty; render then shows only the header row and buffered tasks in the
     * first table.
     */
    public TaskStatusPage(StatusProvider ... providers) {
        this.sources = providers;
        this.buffer = new RecentQueue(bufferLimit.get());
    }
    /**
     * render reads whatever the buffer holds at request time, iterating it twice.
     */
    public void addTask(TaskExecution task) {
        buffer.add(task);
    }

    @Override
    public void render(String target,
                           HttpServletRequest request,
                           HttpServletResponse response) {
        final StringBuilder html = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(html, getTitle());
        // The URI must match exactly apart from case, e.g. "/TASKS/Enhanced" selects the enhanced
        // view but "/tasks/enhanced/" does not; the link below always points to the other view.
        final boolean enhanced = request.getRequestURI().toString().equalsIgnoreCase(getPath() + "/enhanced");
        if (enhanced) {
            html.append("Task listing: ");
            html.append("<a href=\"" + getPath() + "\">simple</a><br><br>");
        } else {
            html.append("Task listing: ");
            html.append("<a href=\"" + getPath() + "/enhanced\">enhanced</a><br><br>");
        }

        html.append("<table class=\"mainTable\"><tr>\n");
        html.append("<th>request target</th>\n");
        html.append("<th>in-flight</th>\n");
        html.append("<th>limit</th>\n");
        html.append("<th>responses/s</th>\n");
        html.append("<th>overload-rejects/s</th>\n");
        html.append("<th>queue length</th></tr>\n");
        if (sources != null && sources.length > 0) {
            for(StatusProvider p : sources) {
                List<List<String>> rows = p.getRows();
                for(List<String> row : rows) {
                    // Each provider row is formatted with a cell count of 6, matching the six
                    // header cells above.
                    html.append(HtmlTable.formatRow(row, 6));
                }
            }
        }
        // Compact rows of task and progress protobuf text go into the same six-column table; items
        // are cast to TaskExecution, so the buffer must hold only those.
        buffer.forEachItem(item -> {
            TaskExecution task = (TaskExecution) item;
            html.append("<tr><td>");
            html.append(escapeHtml(String.valueOf(task.getStatus().getTaskState().getTask())));
            html.append("</td><td>");
            html.append(escapeHtml(String.valueOf(task.getStatus().getTaskState().getProgress())));
            html.append("</td></tr>");

        });
        html.append("</table>\n");
        html.append("<table class=\"mainTable\">\n");

        // A second pass over the same buffer writes the detailed rows into a separate table.
        buffer.forEachItem(new TaskRowRenderer(this, html, enhanced));

        html.append("</table>\n");
        html.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(response, html.toString());
    }

    /**
     * Keys go into a TreeMap, so rows come out in String order, e.g. "End time" before "Start
     * time". ct is always dereferenced for Statistics, so it must not be null.
     */
    final String describeTask(TaskId taskId, TaskState task, CopyTask ct, boolean enhanced) {
        final TaskProgress progress = task.getProgress();
        String color = "";
        // QUEUED and PREEMPTING are rejected with an exception; any state without a case gets an
        // empty colour value.
        switch (task.getTaskState()) {
            case CANCELED:
                color = "#F3F781";
                break;
            case CANCELING:
                color = "#F3F781";
                break;
            case FAILED:
                color = "#F78181";
                break;
            case FINISHED:
                color = "#006666";
                break;
            case RUNNING:
                color = "#BCF5A9";
                break;
            case SCHEDULED:
                color = "#CECEF6";
                break;
            case QUEUED:
            case PREEMPTING:
                throw new UnsupportedOperationException("Task must not be QUEUED at this point.");
            default:
                break;
        }

        Map<String, String> map = new TreeMap<>();
        String state = String.format("<div style=\"background-color:%s\">%s</div>", color, task.getTaskState().toString());
        map.put("State", state);

        // Each optional field is added only when its has-method reports it set, so a task without
        // progress data shows just State and Statistics, plus Super task, Sub tasks or Cursor
        // where those apply.
        if (progress.hasBeginTimestampMs()) {
            map.put("Start time",
                    IsoTimestamp.getIsoTimestamp(progress.getBeginTimestampMs(), timeFormat));
        }
        if (progress.hasEndTimestampMs()) {
            map.put("End time",
                    IsoTimestamp.getIsoTimestamp(progress.getEndTimestampMs(), timeFormat));
        }
        if (progress.hasErrorMessage()){
            // Free-text error messages are escaped so their characters render literally.
            map.put("Error", escapeHtml(progress.getErrorMessage()));
        }
        if (progress.hasSuperTaskProgress()){
            map.put("Sub-tasks processed",
                    Integer.toString(progress.getSuperTaskProgress().getSubTaskProcessed()));
        }
        if (progress.hasFileProgress()) {
            map.put("Files processed", formatFileProgress(progress.getFileProgress()));
            map.put("Bytes processed", UnitFormatter.formatBinaryBytes(progress.getFileProgress().getBytesProcessed()));
        }
        if (progress.hasVolumeProgress()) {
            map.put("Volumes processed", formatVolumeProgress(progress.getVolumeProgress()));
        }
        if (progress.hasScrubProgress()) {
            // Progress messages without their own formatter are shown as escaped String.valueOf
            // text inside pre, which keeps their line breaks.
            map.put("Scrubbed", "<pre>" + escapeHtml(String.valueOf(progress.getScrubProgress())) + "</pre>");
        }
        if (progress.hasPlacementProgress()) {
            map.put("Placing Progress", "<pre>" + escapeHtml(String.valueOf(progress.getPlacementProgress())) + "</pre>");
        }
        if (progress.hasEraseVolumeProgress()) {
            map.put("Volume file deletions", "<pre>" + escapeHtml(String.valueOf(progress.getEraseVolumeProgress())) + "</pre>");
        }
        if (progress.hasEraseSnapshotProgress()) {
            map.put("Snapshot file deletions", "<pre>" + escapeHtml(String.valueOf(progress.getEraseSnapshotProgress())) + "</pre>");
        }
        if (progress.hasCopyFilesProgress()) {
            map.put("File copies", "<pre>" + escapeHtml(String.valueOf(progress.getCopyFilesProgress())) + "</pre>");
        }
        if (progress.hasTracingRecord()) {
            final TracingRecord tr = progress.getTracingRecord();
            // Each tracing history is listed only when it has entries.
            if (tr.getCorrectionHistoryCount() > 0) {
                map.put("Latest corrections", HtmlTable.formatList(tr.getCorrectionHistoryList(), false));
            }
            if (tr.getErrorHistoryCount() > 0) {
                map.put("Latest errors", HtmlTable.formatList(tr.getErrorHistoryList(), false));
            }
            if (tr.getSkippedHistoryCount() > 0) {
                map.put("Latest skipped", HtmlTable.formatList(tr.getSkippedHistoryList(), false));
            }
        }

        if ( ! taskId.isRoot()) {
            map.put("Super task",taskId.getSuperTaskId().toString());
        }
        if ( ! task.getTask().getSubTaskIdList().isEmpty()) {
            map.put("Sub tasks", Arrays.toString(task.getTask().getSubTaskIdList().toArray()));
        }
        if ( ! task.getContinuationCursor().isEmpty()) {
            // The cursor is shown as Codec.encode of its bytes, and only when non-empty.
            map.put("Cursor", Codec.encode(task.getContinuationCursor().toByteArray()));
        }
        // The only entry affected by the enhanced flag, and the only one added unconditionally
        // besides State.
        map.put("Statistics", ct.describe(enhanced));

        return HtmlTable.formatMap(map, false);
    }

    private static String escapeHtml(String text) {
        return HtmlEscapers.htmlEscaper().escape(text);
    }

    /**
     * The total comes first, then a borderless table splitting it into five counts: filtered out,
     * OK, corrected, skipped and lost.
     */
    private String formatFileProgress(TaskFileProgress fp) {
        return Long.toString(fp.getFilesProcessed()) + "<br>" +
                "<table border=\"0\">" +
                "<tr><td>Filtered Out</td><td>" + Long.toString(fp.getFilesFilteredOut()) + "</td></tr>" +
                "<tr><td>OK</td><td>" + Long.toString(fp.getFilesOk()) + "</td></tr>" +
                "<tr><td>Corrected</td><td>" + Long.toString(fp.getFilesCorrected()) + "</td></tr>" +
                "<tr><td>Skipped</td><td>" + Long.toString(fp.getFilesSkipped()) + "</td></tr>" +
                "<tr><td>Lost</td><td>" + Long.toString(fp.getLostFileCount()) + "</td></tr>" +
                "</table>";
    }

    /**
     * Same layout for volumes: the processed total followed by nine breakdown counts.
     */
    private String formatVolumeProgress(TaskVolumeProgress vp) {
        return Long.toString(vp.getVolumesProcessed()) + "<br>" +
          "<table border=\"0\">" +
          "<tr><td>OK</td><td>" + Long.toString(vp.getVolumesOk()) + "</td></tr>" +
          "<tr><td>Corrected</td><td>" + Long.toString(vp.getVolumesCorrected()) + "</td></tr>" +
          "<tr><td>Placement rules violated</td><td>" + Long.toString(vp.getVolumesPlacementRulesViolated()) +
          "<tr><td>Unmatched replication factor</td><td>" + Long.toString(vp.getVolumesUnmatchedReplicationFactor()) +
          "<tr><td>Quorum violated</td><td>" + Long.toString(vp.getVolumesQuorumViolated()) +
          "<tr><td>Unknown on-disk metadata size</td><td>" + Long.toString(vp.getVolumesWithUnknownOnDiskMetadataSize()) +
          "<tr><td>Metadata service RPC error</td><td>" + Long.toString(vp.getVolumesWithMetadataServiceRpcError()) +
          "<tr><td>Unknown volume</td><td>" + Long.toString(vp.getUnknownVolumesToEnforcePlacementFor()) +
          "<tr><td>Volumes lost</td><td>" + Long.toString(vp.getVolumesLost()) + "</td></tr>" +
          "</table>";
    }

    @Override
    public String getTitle() {
        return "Maintenance Tasks";
    }

    @Override
    public String getPath() {
        // Used by render both to detect the enhanced view and to build the links between views.
        return "/tasks";
    }

    @Override
    public boolean isProtected() {
        return false;
    }
}
