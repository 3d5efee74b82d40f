/*
 * Shows one task in a GWT panel: a header with id and priority, timing text, the latest audit log
 * and Health Manager messages, scheduling reasons, the root task entry, and a summary of its
 * subtasks with detail entries for problematic ones. The constructor calls createDetails, which
 * builds the widget tree once and stores the widgets in fields. The public setters then fill those
 * widgets and can be called again to refresh them. Go-to-target events from the audit log cell,
 * the root entry and each subtask entry all feed one observable, which outside code subscribes to
 * through addGoToTargetObserver.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import static com.google.gwt.user.client.ui.HasVerticalAlignment.ALIGN_TOP;
import static com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.FULL;
import static com.peldavik.ui.webconsole.client.UserPrivileges.AccessType.READONLY;
import static com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature.LATEST_AUDIT_LOG;
import static com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell.CellStyle.PLAIN;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SimpleHtmlSanitizer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.LatestAuditLogCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.tasks.SubTaskInformation;
import com.peldavik.ui.webconsole.shared.tasks.SubTasksSummary;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.SchedulingReason;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo.TaskState;

import java.util.List;
import java.util.Map;

public class TaskDetails extends Composite {

  /**
   * Message texts are produced by GWT deferred binding from the annotations on WidgetMessages
   * below.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Client bundle exposing the TaskDetails.css stylesheet; each Css method returns the generated
   * class name of one rule in that file.
   */
  public interface Resourses extends ClientBundle {

    @ClientBundle.Source("css/TaskDetails.css")
    Css css();

    public interface Css extends CssResource {

      String stuckOperationsContainer();

      String internalContainerTitle();

      String internalContainer();

      String problematicSubtasksContainer();

      String subTaskEntry();
    }
  }

  private static final Resourses RES = GWT.create(Resourses.class);
  private static final Resourses.Css CSS = RES.css();

  static {
    // Injected once when the class loads, so the style names used by every instance are already in
    // the page before any widget is built.
    CSS.ensureInjected();
  }

  /**
   * Shared width of the two right-hand comment cells, the latest audit log cell and the Health
   * Manager message cell.
   */
  private static final int COMMENT_CELL_WIDTH = 579;

  /**
   * Single fan-in point: the listeners added in createDetails and createSubTaskDetails all forward
   * into it, so subscribers see target events from every child widget.
   */
  private Observable<Target> goToTargetObservable = Observable.createObservable();
  private UserPrivileges userPrivileges;

  private TenantResolver tenantResolver;
  private VolumeResolver volumeResolver;
  private ExternalStorageResolver externalStorageResolver;

  private FlowPanel taskDetails;
  private HTML generalInfoLabel;
  private LatestAuditLogCell latestLogEvent;
  private FlowPanel subTasksContainer;
  private TaskDetailsEntry rootTaskDetailsEntry;

  private Label schedulingDecisionsReasonLabel;
  private DetailsCell latestSchedulingDecisionReasonCell;
  private HTML latestHmLogEvent;
  private DetailsCell latestHmLogEventCell;

  /**
   * Maps a subtask id to the entry widget built for it; it holds only the problematic subtasks of
   * the latest non-empty summary.
   */
  private final Map<String, TaskDetailsEntry> subTaskDetailsMap;
  private HTML timeInfoLabel;

  /**
   * The resolvers and privileges are stored before createDetails runs, because it passes them to
   * the root TaskDetailsEntry and the audit log cell.
   */
  public TaskDetails(TenantResolver tenantResolver,
      VolumeResolver volumeResolver, ExternalStorageResolver externalStorageResolver,
      UserPrivileges userPrivileges) {
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.externalStorageResolver = externalStorageResolver;
    this.userPrivileges = userPrivileges;
    subTaskDetailsMap = Maps.newHashMap();
    FlowPanel mainPanel = new FlowPanel();
    mainPanel.add(createDetails());
    initWidget(mainPanel);

    // Must come after createDetails, which creates latestLogEvent. The cell shows only when the
    // privileges grant FULL or READONLY access to the LATEST_AUDIT_LOG feature.
    latestLogEvent.setVisible(userPrivileges.hasAccessToFeature(LATEST_AUDIT_LOG, FULL, READONLY));
  }

  /**
   * The returned registration lets the caller remove the observer again.
   */
  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer){
    return goToTargetObservable.registerObserver(observer);
  }
  /**
   * Fills every root-task widget from one TaskInfo; the task and its state are read without null
   * checks.
   */
  public void setRootTaskData(TaskInfo task) {

    // Priority is appended only when it is set and the task is running, queued, scheduled or
    // finished. For example, an enum name like SOME_LEVEL becomes "(priority: some level)" after
    // the id; any other state shows the bare id.
    if(task.getTaskPriority() != null &&
        (task.getTaskState() == TaskState.RUNNING || task.getTaskState() == TaskState.QUEUED ||
            task.getTaskState() == TaskState.SCHEDULED   ||
            task.getTaskState() == TaskState.FINISHED)) {

      generalInfoLabel.setHTML(task.getTaskId() + "&nbsp&nbsp&nbsp&nbsp&nbsp (priority: "
          + Tools.replaceUnderscoresBySpace(task.getTaskPriority().name()).toLowerCase() + ")");
    } else {

      generalInfoLabel.setHTML(task.getTaskId());
    }

    // States not listed here, reaching the empty default, leave timeInfoLabel with whatever text
    // an earlier call set.
    switch (task.getTaskState()) {
      case RUNNING:
      case CANCELING:
        // Running and canceling tasks also show the elapsed time since the begin timestamp.
        timeInfoLabel.setHTML(MESSAGES.runningTimeInfo(Tools.formatMilliseconds(
                task.getTotalRuntimeMs()),
            Tools.formatToDateMedium(task.getSubmissionTimestampMs()),
            Tools.formatToDateMedium(task.getBeginTimestampMs()),
            Tools.evaluateTimestampForTimeGone(task.getBeginTimestampMs())));
        break;
      case FAILED:
      case FINISHED:
      case CANCELED:
        // Ended tasks show begin and end timestamps instead of elapsed time.
        timeInfoLabel.setHTML(MESSAGES.finishedTimeInfo(Tools.formatMilliseconds(
                task.getTotalRuntimeMs()),
            Tools.formatToDateMedium(task.getSubmissionTimestampMs()),
            Tools.formatToDateMedium(task.getBeginTimestampMs()),
            Tools.formatToDateMedium(task.getEndTimestampMs())));
        break;
      case QUEUED:
      case SCHEDULED:
        // Waiting tasks have no current run, so only runtime and submission time are passed.
        timeInfoLabel.setHTML(MESSAGES.queuedTimeInfo(Tools.formatMilliseconds(
                task.getTotalRuntimeMs()),
            Tools.formatToDateMedium(task.getSubmissionTimestampMs())));
        break;
      default:
    }

    latestLogEvent.setLatestLogEventTitleHtml(AuditEvent.SubjectType.TASK, task.getTaskId());

    // The Health Manager message cell shows only for tasks whose owner type, or the default owner
    // type, is HEALTH_MANAGER.
    latestHmLogEventCell.setVisible(task.getOwnerTypeOrDefault()
        == TaskInfo.OwnerType.HEALTH_MANAGER);

    List<SchedulingReason> reasons = task.getSchedulingReasons();
    // Reasons are shown only while the task waits, as scheduled or queued, and only when at least
    // one exists; the label text below is still rebuilt for any state.
    latestSchedulingDecisionReasonCell.setVisible((task.getTaskState() ==TaskState.SCHEDULED ||
        task.getTaskState() == TaskState.QUEUED ) && reasons != null && !reasons.isEmpty());
    // Reasons are joined with "; ", so two reasons R1 and R2 give "text(R1); text(R2)". A null or
    // empty list gives an empty label.
    String reasonString = "";
    if (reasons != null) {
      for (SchedulingReason reason: reasons) {
        if (!reasonString.isEmpty()) {
          reasonString += "; ";
        }
        reasonString += TaskUtils.convertSchedulingReasonToHumanReadable(reason);
      }
    }
    schedulingDecisionsReasonLabel.setText(reasonString);
    // The root entry gets the same TaskInfo as the header widgets.
    rootTaskDetailsEntry.setData(task);
  }

  public void setLatestLog(AuditEvent event) {
    // An empty comment is replaced by the Tools placeholder before it reaches the cell.
    latestLogEvent.setLatestLogEvent(Tools.getNonEmptyStringOrPlaceholder(event.getComment()));
  }

  public void setLatestHmLog(AuditEvent event) {
    // The comment is set as HTML, passed through SimpleHtmlSanitizer, which keeps a few simple
    // formatting tags and escapes other markup.
    latestHmLogEvent.setHTML(SimpleHtmlSanitizer.sanitizeHtml(
        Tools.getNonEmptyStringOrPlaceholder(event.getComment())));
  }

  /**
   * Rebuilds the subtask area from scratch on each call, so widgets from the previous summary are
   * dropped.
   */
  public void setSubTasksSummary(SubTasksSummary summary) {
    subTasksContainer.clear();

    List<SubTaskInformation> subTasks = summary.getSubTaskInformations();
    // With no subtasks only a notice is shown. The early return leaves subTaskDetailsMap and the
    // root entry's problematic list as the previous call set them.
    if (subTasks == null || subTasks.isEmpty()) {
      HTML noSubtasksLabel = new HTML(MESSAGES.noSubtasks());
      noSubtasksLabel.addStyleName(CSS.internalContainer());
      noSubtasksLabel.addStyleName(APPStyle.getCss().label12_16_M());
      noSubtasksLabel.getElement().getStyle().setMarginTop(
          APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      subTasksContainer.add(noSubtasksLabel);
      return;
    }

    // title
    Label subTaskInfoTitle = new Label(MESSAGES.subTaskSummary());
    subTaskInfoTitle.addStyleName(CSS.internalContainerTitle());
    subTaskInfoTitle.addStyleName(APPStyle.getCss().label12_16_R_g());
    subTasksContainer.add(subTaskInfoTitle);

    // subtasks outline information
    FlowPanel subtasksOutlineContainer = new FlowPanel();
    subtasksOutlineContainer.addStyleName(CSS.internalContainer());
    subTasksContainer.add(subtasksOutlineContainer);

    HTML subTaskOutline = new HTML();
    subTaskOutline.addStyleName(APPStyle.getCss().label12_16_M());

    subtasksOutlineContainer.add(subTaskOutline);

    // problematic task
    FlowPanel problematicSubtasksContainer = new FlowPanel();
    // Hidden until the problematic task list is known to be non-empty further down.
    problematicSubtasksContainer.setVisible(false);
    problematicSubtasksContainer.addStyleName(CSS.problematicSubtasksContainer());
    subTasksContainer.add(problematicSubtasksContainer);

    // counting things
    int totalTasks = subTasks.size();
    int runningTasks = 0;
    int finishedSuccessfullyTasks = 0;
    int finishedUnsuccessfullyTasks = 0;
    int queuedTasks = 0;
    int scheduledTasks = 0;
    int cancelledTasks = 0;
    int cancellingTasks = 0;
    int tasksWithProblems = 0;

    for (SubTaskInformation subTaskInfo : subTasks) {
      if(subTaskInfo.getState() == TaskState.RUNNING) {
        runningTasks ++;
      }
      if(subTaskInfo.getState() == TaskState.SCHEDULED) {
        scheduledTasks ++;
      }
      if (subTaskInfo.getState() == TaskInfo.TaskState.QUEUED) {
        queuedTasks++;
      }
      if(subTaskInfo.getState() == TaskState.CANCELED) {
        cancelledTasks ++;
      }
      if(subTaskInfo.getState() == TaskState.CANCELING) {
        cancellingTasks ++;
      }
      if(subTaskInfo.getState() == TaskState.FAILED) {
        finishedUnsuccessfullyTasks ++;
      }
      if(subTaskInfo.getState() == TaskState.FINISHED) {
        finishedSuccessfullyTasks ++;
      }
      // Tasks with problems are counted only outside the FAILED state; failed ones are already
      // counted as failed.
      if (subTaskInfo.hasProblems() && subTaskInfo.getState() != TaskState.FAILED) {
        tasksWithProblems ++;
      }
    }

    List<String> stateInfoList = Lists.newArrayList();
    if(queuedTasks > 0) {
      // The word "is" replaces the number only when there is exactly one subtask and it is in this
      // state. One queued subtask gives "Total 1 subtask, which&nbsp&nbspis queued"; three of five
      // gives "3 queued". Every branch below follows the same rule, with "has" for the finished
      // and failed ones.
      stateInfoList.add(queuedTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.queuedSubtasks("is") :
          MESSAGES.queuedSubtasks(String.valueOf(queuedTasks )));
    }
    if(scheduledTasks > 0) {
      stateInfoList.add(scheduledTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.scheduledSubtasks("is") :
          MESSAGES.scheduledSubtasks(String.valueOf(scheduledTasks )));
    }
    if(runningTasks > 0) {
      stateInfoList.add(runningTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.runningSubtasks("is") :
          MESSAGES.runningSubtasks("" + runningTasks));
    }
    if(cancelledTasks > 0) {
      stateInfoList.add(cancelledTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.cancelledSubtasks("is") :
          MESSAGES.cancelledSubtasks(String.valueOf(cancelledTasks )));
    }
    if(cancellingTasks > 0) {
      stateInfoList.add(cancellingTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.cancellingSubtasks("is") :
          MESSAGES.cancellingSubtasks(String.valueOf(cancellingTasks)));
    }
    // "successfully" is added only when no non-failed subtask has problems. With problems the
    // second argument is empty, and trim removes the trailing space, so two finished subtasks read
    // "2 finished" instead of "2 finished successfully".
    if(finishedSuccessfullyTasks > 0) {
      String finishTaskText = "";
      if(tasksWithProblems > 0) {
        finishTaskText = "";
      } else {
        finishTaskText = "successfully";
      }
      stateInfoList.add((finishedSuccessfullyTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.finishedSubtasks("has", finishTaskText) :
          MESSAGES.finishedSubtasks(String.valueOf(finishedSuccessfullyTasks), finishTaskText))
          .trim());
    }
    if(finishedUnsuccessfullyTasks > 0) {
      stateInfoList.add(finishedUnsuccessfullyTasks == totalTasks && totalTasks == 1 ?
          MESSAGES.failedCounterSubtasks("has") :
          MESSAGES.failedCounterSubtasks(String.valueOf(finishedUnsuccessfullyTasks)));
    }

    // The summary reads as a prefix plus the joined state parts, e.g. "Total 5 subtasks of which 2
    // running,&nbsp&nbsp3 finished". The plural count 1 selects the "Total 1 subtask, which" form.
    // The problem count -1 selects the "This task shows potential problems" wording, used when
    // there is exactly one subtask.
    String textHtml = MESSAGES.stateOfSubtasks(totalTasks)
        + Joiner.on(",&nbsp&nbsp").join(stateInfoList);
    if (tasksWithProblems > 0) {
      // The problem sentence follows the state list after a period and spaces, e.g. "...2
      // finished.&nbsp&nbsp1 task shows potential problems".
      textHtml += ".&nbsp&nbsp"
          + MESSAGES.problematicCounterSubtasks(totalTasks == 1 ?
              -1 : tasksWithProblems);
    }
    subTaskOutline.setHTML(textHtml);

    // problematic tasks
    problematicSubtasksContainer.clear();
    // Cleared so that entries from an earlier summary are not updated or kept alive.
    subTaskDetailsMap.clear();
    List<TaskInfo> problematicTasks = summary.getProblematicTasks();
    // The root entry receives the list as given, which may be null or empty.
    rootTaskDetailsEntry.setProblematicSubtasks(problematicTasks);
    if (problematicTasks != null && !problematicTasks.isEmpty()) {
      problematicSubtasksContainer.setVisible(true);
      Label problematicSubtaskTitle = new Label(MESSAGES.followingSubtaskProblems());
      problematicSubtaskTitle.addStyleName(CSS.internalContainer());
      problematicSubtaskTitle.addStyleName(APPStyle.getCss().label12_16_R_g());
      problematicSubtaskTitle.getElement().getStyle().setMarginTop(
          APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      problematicSubtasksContainer.add(problematicSubtaskTitle);

      // First pass builds each widget, which registers its entry in subTaskDetailsMap under the
      // subtask id.
      for (TaskInfo subTaskInformation : problematicTasks) {
        Widget subTaskDetailsWidget = createSubTaskDetails(subTaskInformation);
        problematicSubtasksContainer.add(subTaskDetailsWidget);
      }

      // Second pass looks each entry up by id and loads its data; the null check skips any id that
      // has no registered entry.
      for (TaskInfo subTask : problematicTasks) {
        TaskDetailsEntry entry = subTaskDetailsMap.get(subTask.getTaskId());
        if (entry == null) {
          continue;
        }
        entry.setData(subTask);
      }
    } else {
      problematicSubtasksContainer.setVisible(false);
      // Removes any inline height on this widget's element when there is nothing problematic to
      // show.
      getElement().getStyle().clearHeight();
    }
  }

  /**
   * Builds one problematic subtask block, with a header such as "Subtask t1 (running)" from the id
   * and lower-cased state name, and a TaskDetailsEntry whose data is set later by
   * setSubTasksSummary.
   */
  private Widget createSubTaskDetails(TaskInfo subTaskInformation) {
    FlowPanel subtaskDetailsContainer = new FlowPanel();
    subtaskDetailsContainer.addStyleName(CSS.subTaskEntry());

    Label subTaskDetailsTitle = new Label(MESSAGES.subTaskEntryHeader(
        subTaskInformation.getTaskId(),
        subTaskInformation.getTaskState().name().toLowerCase()));
    subTaskDetailsTitle.addStyleName(APPStyle.getCss().label12_16_M());
    subtaskDetailsContainer.add(subTaskDetailsTitle);

    TaskDetailsEntry taskDetailsEntry = new TaskDetailsEntry(tenantResolver,
        volumeResolver, externalStorageResolver, userPrivileges);
    // Forwards the entry's target events to this widget's shared observable.
    taskDetailsEntry.addGoToTargetObserver(new Observer<Target>() {

      @Override
      public void update(Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    // A repeated task id replaces the earlier map entry.
    this.subTaskDetailsMap.put(subTaskInformation.getTaskId(), taskDetailsEntry);
    subtaskDetailsContainer.add(taskDetailsEntry);

    return subtaskDetailsContainer;
  }

  /**
   * Builds the layout once and assigns the widget fields the setters rely on. A two-by-two table
   * holds the id and time text on the left and the two log cells on the right. Below it come the
   * scheduling reason cell, the root entry and the subtask container.
   */
  private Panel createDetails() {
    taskDetails = new FlowPanel();
    FlexTableExtended taskInfo = new FlexTableExtended(0);
    taskDetails.add(taskInfo);
    generalInfoLabel = new HTML();
    taskInfo.setWidget(0, 0, new DetailsCell(PLAIN, MESSAGES.taskInfoTitle(),
        generalInfoLabel, 500));
    taskInfo.getCellFormatter().setVerticalAlignment(0, 0, ALIGN_TOP);

    timeInfoLabel = new HTML();
    timeInfoLabel.addStyleName(CSS.internalContainer());
    timeInfoLabel.addStyleName(APPStyle.getCss().label12_16_M());
    timeInfoLabel.getElement().getStyle().setPaddingBottom(
        APPStyle.getCss().marginItemAndRightLabel(), Unit.PX);
    taskInfo.setWidget(1, 0, timeInfoLabel);
    taskInfo.getCellFormatter().setVerticalAlignment(1, 0, ALIGN_TOP);

    latestLogEvent = new LatestAuditLogCell(userPrivileges, COMMENT_CELL_WIDTH, PLAIN);
    // Forwards target events raised by the audit log cell to the shared observable.
    latestLogEvent.addGoToTargetObserver(new Observer<Target>() {
      @Override
      public void update(Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    taskInfo.setWidget(0, 1, latestLogEvent);
    taskInfo.getCellFormatter().setVerticalAlignment(0, 1, ALIGN_TOP);

    // Starts with an em dash until setLatestHmLog supplies a message.
    latestHmLogEvent = new HTML("\u2014");
    latestHmLogEventCell = new DetailsCell(PLAIN, MESSAGES.latestHmLogEvent(), latestHmLogEvent,
        COMMENT_CELL_WIDTH);
    taskInfo.setWidget(1, 1, latestHmLogEventCell);
    taskInfo.getCellFormatter().setVerticalAlignment(1, 1, ALIGN_TOP);

    schedulingDecisionsReasonLabel = new Label();
    latestSchedulingDecisionReasonCell = new DetailsCell(PLAIN,
        MESSAGES.schedulingDecisionReason(), schedulingDecisionsReasonLabel, 1139);
    // Hidden until setRootTaskData finds a waiting task with scheduling reasons.
    latestSchedulingDecisionReasonCell.setVisible(false);
    taskDetails.add(latestSchedulingDecisionReasonCell);

    //root task information
    rootTaskDetailsEntry = new TaskDetailsEntry(tenantResolver,
        volumeResolver, externalStorageResolver, userPrivileges);
    rootTaskDetailsEntry.addGoToTargetObserver(new Observer<Target>() {

      @Override
      public void update(Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    taskDetails.add(rootTaskDetailsEntry);

    // Filled and refilled only by setSubTasksSummary.
    subTasksContainer = new FlowPanel();
    subTasksContainer.addStyleName(CSS.stuckOperationsContainer());
    taskDetails.add(subTasksContainer);
    return taskDetails;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Task")
    @Description("Task info title")
    String taskInfoTitle();

    @DefaultMessage("Subtask {0} ({1})")
    @Description("Execution problem message")
    String subTaskEntryHeader(String taskId, String state);

    @DefaultMessage("Subtasks")
    @Description("Message")
    String subTaskSummary();

    /**
     * The trailing space, or the &nbsp run in the singular form, separates this prefix from the
     * joined state list.
     */
    @DefaultMessage("Total {0} subtasks of which ")
    @Description("Subtask summary message")
    @AlternateMessage({"=1", "Total 1 subtask, which&nbsp&nbsp"})
    String stateOfSubtasks(@PluralCount int totalTasks);

    /**
     * With an empty second argument the text ends in a space, which setSubTasksSummary trims.
     */
    @DefaultMessage("{0} finished {1}")
    @Description("Subtask summary message")
    String finishedSubtasks(String finishedSucessfullyTasks, String finishTaskText);

    /**
     * The argument is the scheduled count or "is", despite its parameter name.
     */
    @DefaultMessage("{0} scheduled")
    @Description("Subtask summary message")
    String scheduledSubtasks(String queuedTasks);

    @DefaultMessage("{0} queued")
    @Description("Subtask summary message")
    String queuedSubtasks(String queuedTasks);

    @DefaultMessage("{0} running")
    @Description("Subtask summary message")
    String runningSubtasks(String totalRunningTasks);

    @DefaultMessage("{0} cancelled")
    @Description("Subtask summary message")
    String cancelledSubtasks(String cancelledTasks);

    @DefaultMessage("{0} cancelling")
    @Description("Subtask summary message")
    String cancellingSubtasks(String totalCancellingTasks);

    @DefaultMessage("{0} failed")
    @Description("Subtask summary message")
    String failedCounterSubtasks(String finishedUnsuccessfullyTasks);

    /**
     * The caller passes -1 when there is only one subtask, picking the "This task" wording; a
     * count of 1 otherwise picks the singular form.
     */
    @DefaultMessage("{0} tasks show potential problems")
    @Description("Subtask summary message")
    @AlternateMessage({"=1", "1 task shows potential problems", "=-1", "This task shows potential problems"})
    String problematicCounterSubtasks(@PluralCount int subtasksWithProblems);

    @DefaultMessage("Following subtasks show problems:")
    @Description("Subtask summary message")
    String followingSubtaskProblems();

    @DefaultMessage("This task has no subtasks")
    @Description("Subtask message")
    String noSubtasks();

    @DefaultMessage("Latest scheduling decision")
    @Description("Task message")
    String schedulingDecisionReason();

    @DefaultMessage("Health Manager policy message")
    @Description("Task message")
    String latestHmLogEvent();

    /**
     * Placeholders are filled out of order: the submission time {1} comes first, then runtime {0},
     * begin {2} and elapsed time {3}.
     */
    @DefaultMessage("Task created at {1}<br>"
        + "Total time in state \"Running\" is {0}<br>"
        + "Current execution started on {2} ({3})")
    @Description("Label")
    String runningTimeInfo(String totalRuntime, String submitted, String beginTimestamp,
        String timeGone);

    /**
     * Takes only runtime and submission time, since a waiting task has no run start or end to
     * show.
     */
    @DefaultMessage("Task created at {1}<br>"
        + "Total time in state \"Running\" is {0}<br>"
        + "Task is waiting to be executed...")
    @Description("Label")
    String queuedTimeInfo(String totalRuntimeS, String submited);

    /**
     * Used for failed, finished and canceled tasks, with the latest run's begin {2} and end {3}
     * timestamps.
     */
    @DefaultMessage("Task created at {1}<br>"
        + "Total time in state \"Running\" is {0}<br>"
        + "Latest run started on {2} and ended on {3}")
    @Description("Label")
    String finishedTimeInfo(String totalRuntime, String submitted, String beginTimestamp,
        String endTimestamp);
  }
  
}
