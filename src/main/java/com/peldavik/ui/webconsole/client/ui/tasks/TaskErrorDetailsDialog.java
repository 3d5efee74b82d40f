/*
 * Builds a confirmation-style dialog that lists a task's error descriptions with their items and,
 * when the task has subtasks, the errors of each given subtask under its own header. The
 * constructor renders everything up front and records the task ID and whether the task has
 * subtasks. Confirming uses both values to build a download URL and navigate to it. Denying hides
 * the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.gwt.dom.client.Style;
import com.google.gwt.http.client.URL;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.shared.DownloadURL;
import com.peldavik.ui.webconsole.shared.ErrorDetails;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.List;

public class TaskErrorDetailsDialog extends ConfirmationDialogBoxGeneric {
  private String taskId;
  /**
   * True when the task has a non-empty subtask ID list; processYesClick uses it to choose which
   * error items to download.
   */
  private boolean isSuperTask;
  private static final int WIDTH = 900;

  public TaskErrorDetailsDialog(TaskInfo taskInfo, List<TaskInfo> subTaskInfo) {
    taskId = taskInfo.getTaskId();
    // A null or empty subtask ID list gives false, so the download then asks for
    // SUBTASK_ERROR_ITEMS.
    isSuperTask =
        taskInfo.getSubTaskIdList() != null && !taskInfo.getSubTaskIdList().isEmpty();
    super.setText("Error details for task " + taskId);
    super.getDenyButton().setText(SharedMessages.MESSAGES.close());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.getConfirmButton().setText("Download error file");
    // Only rendered ErrorDetails set this; a subtask header shown for a subtask with no details
    // does not count.
    boolean displayedAny = false;
    for (ErrorDetails ed : taskInfo.getErrorDetails()) {
      addDialogEntry(createHeader(ed.getDescription()));
      addDialogEntry(createEntry(ed.getItem()));
      displayedAny = true;
    }
    // Subtask errors are listed only when this task itself has subtask IDs; otherwise the passed
    // list is ignored, even if it is not empty.
    if (isSuperTask && subTaskInfo != null && !subTaskInfo.isEmpty()) {
      for (TaskInfo subtask : subTaskInfo) {
        Label subtaskHeader = new Label("Error details of subtask: " + subtask.getTaskId());
        subtaskHeader.addStyleName(APPStyle.getCss().labelAsIcon());
        addDialogEntry(subtaskHeader);
        for (ErrorDetails ed : subtask.getErrorDetails()) {
          addDialogEntry(createHeader(ed.getDescription()));
          addDialogEntry(createEntry(ed.getItem()));
          displayedAny = true;
        }
      }
    }
    // With no details at all, a placeholder row is shown and the confirm button is disabled, so no
    // download can be started.
    if (!displayedAny) {
      Label noErrors = new Label("Unexpected: no error details available");
      EntryRow.decorateAsListEntryLabel(noErrors);
      noErrors.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(),
          Style.Unit.PX);
      addDialogEntry(noErrors);
      super.getConfirmButton().setEnabled(false);
    }
  }

  private Widget createHeader(String text) {
    Label header = new Label(text);
    header.addStyleName(APPStyle.getCss().labelHeader_16_18());
    // Caps the header at WIDTH (900 px) so that long descriptions wrap instead of widening the
    // dialog.
    header.getElement().getStyle().setProperty("maxWidth", WIDTH, Style.Unit.PX);
    return header;
  }

  /**
   * Each item becomes its own paragraph and is escaped, so markup in it shows as text; for
   * example, ["a<b", "c"] gives <p>a&lt;b</p><p>c</p>.
   */
  private Widget createEntry(List<String> items) {
    SafeHtmlBuilder itemAsSafeHtmlBuilder = new SafeHtmlBuilder();
    for (String item : items) {
      itemAsSafeHtmlBuilder.appendHtmlConstant("<p>").appendEscaped(item).appendHtmlConstant("</p>");
    }
    HTML errorDetails = new HTML(itemAsSafeHtmlBuilder.toSafeHtml());
    errorDetails.addStyleName(APPStyle.getCss().label14_16_M());
    errorDetails.getElement().getStyle().setProperty("maxWidth", WIDTH, Style.Unit.PX);
    // The negative top margin pulls the items up toward the header created just before them.
    errorDetails.getElement().getStyle().setMarginTop(-8.0, Style.Unit.PX);
    errorDetails.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    return errorDetails;
  }

  @Override
  protected void processYesClick() {
    // The query carries request type TASK, the task ID as uuid, and SUPERTASK_ERROR_ITEMS or
    // SUBTASK_ERROR_ITEMS as target, depending on isSuperTask.
    String downloadUrl =
        new DownloadURL.Builder().addRequestQuery(DownloadURL.RequestType.TASK.name()).addUuidQuery(taskId)
            .addTargetQuery(isSuperTask ? DownloadURL.TaskTargetType.SUPERTASK_ERROR_ITEMS.name()
                : DownloadURL.TaskTargetType.SUBTASK_ERROR_ITEMS.name())
            .build().getURL();
    // Replaces the current page location with the encoded URL, so no new browser history entry is
    // added.
    Window.Location.replace(URL.encode(downloadUrl));
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }
}
