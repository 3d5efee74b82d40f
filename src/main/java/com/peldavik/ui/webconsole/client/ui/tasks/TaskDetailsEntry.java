/*
 * Renders the details of one task as a GWT widget: a progress and throughput line, ongoing
 * execution problems, the task's targets, stalled subjects, stuck operations, the error message,
 * make-device and delete-file settings, and copy-file settings. The constructor builds every
 * section once through createEntry, and most sections start hidden. Each call to setData
 * overwrites them all, and each section helper clears or hides its part first, so repeated calls
 * replace earlier content instead of adding to it. Every navigation click, whether from target
 * labels here, the copy-file widget or the long-running-operations popup, goes out through one
 * observable to the observers registered with addGoToTargetObserver. The subtasks from
 * setProblematicSubtasks are read only when an error link is clicked.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Multimap;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.CompositeSpan;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.RpcTarget;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.VolumeUtils;
import com.peldavik.ui.webconsole.shared.ErrorDetails;
import com.peldavik.ui.webconsole.shared.SubjectList;
import com.peldavik.ui.webconsole.shared.Units;
import com.peldavik.ui.webconsole.shared.tasks.CounterByRpcTarget;
import com.peldavik.ui.webconsole.shared.tasks.ExecutionProblem;
import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings;
import com.peldavik.ui.webconsole.shared.tasks.Performance;
import com.peldavik.ui.webconsole.shared.tasks.Progress;
import com.peldavik.ui.webconsole.shared.tasks.StuckOperation;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * Details entry that shows information regarding the {@link Progress} inside {@link
 * TaskInfo} and further details about the task
 */
public class TaskDetailsEntry extends Composite {
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final static Resourses RES = GWT.create(Resourses.class);

  /**
   * A single CSS resource is shared by all instances; the static block below injects it once when
   * the class loads, before any widget adds one of its class names.
   */
  private final static Resourses.Css CSS = RES.css();

  static {
    // Without this injection the class names returned by CSS would be set on elements but no
    // matching style rules would exist on the page.
    CSS.ensureInjected();
  }

  /**
   * The maximum number of stuck operations listed one by one. For example, 45 operations give at
   * most 30 entries and then an overflow line that reads "15 more operations ...".
   */
  private final static int STUCK_OPERATIONS_LIMIT = 30;
  /**
   * Equals 86400 seconds; a running task's ETA larger than this is left out of the progress line
   * instead of being shown.
   */
  private final static long ONE_DAY = TimeUnit.DAYS.toSeconds(1);

  /** 1 MB/s = 1 000 000 B/s */
  private final static long BYTE_PERFORMANCE_LOWER_BOUND_TO_COUNT = 1_000_000;
  /**
   * A FILE or SCANNING rate below 10 items per second gives no rate text. The byte bound above
   * works the same way at 1,000,000 bytes per second.
   */
  private final static long FILE_PERFORMANCE_LOWER_BOUND_TO_COUNT = 10;
  /**
   * A REGISTRY rate below 1 per second is hidden by getPerSecondValueWithUnity.
   */
  private final static long REGISTRY_PERFORMANCE_LOWER_BOUND_TO_COUNT = 1;
  /**
   * A VOLUME rate below 1 per second is hidden; this bound is a float, while the others are longs.
   */
  private final static float VOLUME_PERFORMANCE_LOWER_BOUND_TO_COUNT = 1;

  /**
   * The single outgoing channel for navigation requests. Click handlers here notify it directly,
   * and forwarders pass on events from the copy-file widget and from each long-running-operations
   * popup.
   */
  private Observable<GoToTargetObserver.Target> goToTargetObservable;

  /**
   * Passed unchanged to CopyFileSettingsDetailsWidget in createEntry.
   */
  private UserPrivileges userPrivileges;
  /**
   * Used with volumeResolver to turn volume ids into fully qualified names for display.
   */
  private TenantResolver tenantResolver;
  private VolumeResolver volumeResolver;
  private ExternalStorageResolver externalStorageResolver;

  /**
   * Root container; the order in which createEntry adds sections to it is the top-to-bottom order
   * on screen.
   */
  private FlowPanel entryPanel;
  /**
   * Rebuilt from scratch on each setExecutionProblem call and visible only when an
   * ExecutionProblem is present.
   */
  private FlowPanel executionProblemsContainer;

  /**
   * Holds the alternating prefix labels ("Volumes: ") and target labels of the targets cell.
   * setData clears it, and getRestrictedToFieldPrefix reads its widget count to decide whether a
   * "; " separator is needed.
   */
  private FlowPanel restrictedToField;
  /**
   * Its visibility is decided by setCopyFileSettingsTable: it is hidden whenever copy jobs are
   * shown.
   */
  private DetailsCell restrictedToFieldCell;

  private Label stalledSubjectsLabel;
  private DetailsCell stalledSubjectsCell;

  /**
   * Rebuilt by setLongRunningOperationsTable; hidden when the progress or its stuck-operation list
   * is null.
   */
  private FlowPanel stuckOperationsContainer;

  private Label errorMessageLabel;
  private DetailsCell errorMessageCell;

  private Label makeDeviceSettingsLabel;
  private DetailsCell makeDeviceSettingRow;

  private CopyFileSettingsDetailsWidget copyFileSettingsWidget;

  /**
   * Replaced wholesale on each setProgressAndPerformanceTable call through CompositeSpan.set.
   */
  private CompositeSpan progressInfoPanel;

  /**
   * Read only inside the error link's click handler, so the dialog receives whatever value was set
   * last before the click; it stays null if setProblematicSubtasks was never called.
   */
  private List<TaskInfo> problematicSubtasks;

  private DetailsCell deleteFileSettingRow;
  private Label deleteFileSettingsLabel;

  /**
   * Builds the widget tree once; all later content changes go through setData and
   * setProblematicSubtasks.
   */
  public TaskDetailsEntry(TenantResolver tenantResolver,
                          VolumeResolver volumeResolver,
                          ExternalStorageResolver externalStorageResolver,
                          UserPrivileges userPrivileges) {
    // Created before createEntry, because the forwarder registered on the copy-file widget
    // notifies this observable.
    this.goToTargetObservable = Observable.createObservable();

    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.externalStorageResolver = externalStorageResolver;
    // The four collaborators must be assigned before createEntry, which hands them to the
    // CopyFileSettingsDetailsWidget constructor; in the other order that widget would receive
    // nulls.
    this.userPrivileges = userPrivileges;

    FlowPanel mainPanel = new FlowPanel();
    // createEntry also assigns every section field, so setData can run only after construction has
    // finished.
    mainPanel.add(createEntry());

    initWidget(mainPanel);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    // The returned registration can remove the observer again; observers receive every Target
    // raised by any part of this widget.
    return this.goToTargetObservable.registerObserver(observer);
  }

  /**
   * Repopulates every section from taskInfo, which must be non-null; nothing from an earlier call
   * is merged, though some hidden labels keep their old text until they are shown again.
   */
  public void setData(TaskInfo taskInfo) {
    List<MakeDeviceSettings> makeDeviceSettings = taskInfo.getMakeDeviceSettings();
    // Builds one line from all make-device settings. For example, a device type whose enum name is
    // DATA, with path "/dev/sdb", fs type name EXT4 and tags a and b, gives "Data device /dev/sdb
    // (ext4). Initial device tags for device: a, b; ". Every entry, including the last, ends with
    // "; ".
    StringBuilder makeDeviceSettingsText = new StringBuilder();
    if (makeDeviceSettings != null) {
      for (MakeDeviceSettings deviceSettings : makeDeviceSettings) {
        // Entries without a device type add nothing at all, not even the "; " separator.
        if (deviceSettings.getDeviceType() == null) {
          continue;
        }
        makeDeviceSettingsText.append(
            Tools.capitalizeFirstLetter(deviceSettings.getDeviceType().name().toLowerCase())
            + " device");
        if (!Strings.isNullOrEmpty(deviceSettings.getDevicePath())) {
          makeDeviceSettingsText.append(" " + deviceSettings.getDevicePath());
        }
        if (deviceSettings.getFsType() != null) {
          makeDeviceSettingsText
              .append(
                  MESSAGES.parenthesized(deviceSettings.getFsType()
                                             .name()
                                             .toLowerCase()));
        }
        if (deviceSettings.getInitialDeviceTags() != null
            && !deviceSettings.getInitialDeviceTags().isEmpty()) {
          // The device text has already been written at this point, so the builder is never empty
          // here and ". " is always added before the tags.
          makeDeviceSettingsText
              .append(makeDeviceSettingsText.length() != 0 ? ". " : "");
          makeDeviceSettingsText
              .append(MESSAGES.initialDeviceTags(Joiner.on(", ")
                                                     .join(deviceSettings.getInitialDeviceTags())));
        }
        makeDeviceSettingsText.append("; ");
      }
    }
    makeDeviceSettingsLabel.setText(makeDeviceSettingsText.toString());
    // The row is shown only if at least one setting had a device type; a null or empty list, or
    // one where every type is null, hides it.
    this.makeDeviceSettingRow.setVisible(makeDeviceSettingsText.length() > 0);

    // Delete-file settings, when present, always show the row; a null or empty directory path is
    // displayed as an em dash.
    if (taskInfo.getDeleteFileSettings() != null) {
      this.deleteFileSettingsLabel
          .setText(MESSAGES.deleteFilesPath(Strings.isNullOrEmpty(taskInfo.getDeleteFileSettings().getDirectoryPath())
                                            ? "\u2014"
                                            : taskInfo.getDeleteFileSettings().getDirectoryPath()));
      this.deleteFileSettingRow.setVisible(true);
    } else {
      this.deleteFileSettingsLabel.setText("");
      this.deleteFileSettingRow.setVisible(false);
    }

    // The order matters: setCopyFileSettingsTable sets the targets cell's visibility, and the
    // targets content is filled further below regardless of that visibility.
    setCopyFileSettingsTable(taskInfo.getTaskType(), taskInfo.getCopyFileSettings());
    setProgressAndPerformanceTable(taskInfo);
    setExecutionProblem(taskInfo.getExecutionProblem());

    // Hidden first, so a task without stalled subjects does not keep showing the previous task's
    // cell; the label text itself is only overwritten when new subjects exist.
    stalledSubjectsCell.setVisible(false);
    SubjectList stalledSubjectList = taskInfo.getProgress() != null
        ? taskInfo.getProgress().getStalledBySubject()
        : null;

    if (stalledSubjectList != null) {
      List<String> subjects = stalledSubjectList.getSubjectIds();
      if (!Tools.isCollectionNullOrEmpty(subjects)) {
        // Subject ids are shown as plain comma-separated text with no click handlers.
        String stalledSubjects = Joiner.on(", ").join(subjects);

        stalledSubjectsCell.setVisible(true);
        stalledSubjectsLabel.setText(stalledSubjects);
      }
    }

    setLongRunningOperationsTable(taskInfo.getProgress());

    // A null or empty error message hides the cell; the label keeps its old text while hidden.
    if (!Strings.isNullOrEmpty(taskInfo.getErrorMessage())) {
      errorMessageCell.setVisible(true);
      errorMessageLabel.setText(taskInfo.getErrorMessage());
    } else {
      errorMessageCell.setVisible(false);
    }

    // Must be cleared before the loop, because each prefix label checks the field's widget count
    // to decide whether it needs a leading "; ".
    restrictedToField.clear();
    if (taskInfo.getScope() != null && !taskInfo.getScope().isEmpty()) {
      for (SubjectList subjectList : taskInfo.getScope()) {
        // Zero or one id gives the singular prefix, such as "Volume: "; two or more give "Volumes:
        // ".
        boolean isPlural = subjectList.getSubjectIds().size() > 1;
        // Each subject list adds a prefix and its targets to the same field, separated by "; ".
        // TASK lists add nothing. An unknown type throws, which stops setData before the fallback
        // text below is added.
        switch (subjectList.getType()) {
          case VOLUME:
            restrictedToField.add(getRestrictedToFieldPrefix(restrictedToField,
                                                             GoToTargetObserver.TargetType.VOLUME,
                                                             isPlural));
            populateFieldWithTargets(restrictedToField,
                                     subjectList.getSubjectIds(),
                                     GoToTargetObserver.TargetType.VOLUME);
            break;
          case SNAPSHOT:
            setRestrictedToFieldForSnapshots(subjectList.getSubjectIds());
            break;
          case SERVICE:
            restrictedToField.add(getRestrictedToFieldPrefix(restrictedToField,
                                                             GoToTargetObserver.TargetType.SERVICE,
                                                             isPlural));
            populateFieldWithTargets(restrictedToField,
                                     subjectList.getSubjectIds(),
                                     GoToTargetObserver.TargetType.SERVICE);
            break;
          case UNFORMATTED_DEVICE:
            restrictedToField.add(getRestrictedToFieldPrefix(restrictedToField,
                                                             GoToTargetObserver.TargetType.DEVICE,
                                                             isPlural));

            // Only RUNNING, SCHEDULED and QUEUED tasks get clickable device links; every other
            // state shows the ids as one plain comma-joined label.
            if (taskInfo.getTaskState() != TaskInfo.TaskState.RUNNING
                && taskInfo.getTaskState() != TaskInfo.TaskState.SCHEDULED
                && taskInfo.getTaskState() != TaskInfo.TaskState.QUEUED) {
              // devices may not exist anymore so this is just reported as string

              InlineLabel deviceLabel = new InlineLabel(Joiner.on(", ").join(subjectList.getSubjectIds()));
              deviceLabel.addStyleName(APPStyle.getCss().label12_16_M());
              restrictedToField.add(deviceLabel);
            } else {
              //task is running, devices must exist.
              populateFieldWithTargets(restrictedToField,
                                       subjectList.getSubjectIds(),
                                       GoToTargetObserver.TargetType.DEVICE);
            }
            break;
          case DEVICE:
            restrictedToField.add(getRestrictedToFieldPrefix(restrictedToField,
                                                             GoToTargetObserver.TargetType.DEVICE,
                                                             isPlural));
            populateFieldWithTargets(restrictedToField,
                                     subjectList.getSubjectIds(),
                                     GoToTargetObserver.TargetType.DEVICE);
            break;
          case TASK:
            break;
          default:
            throw new IllegalStateException("Unknown subjectlist type: "
                + subjectList.getType());
        }
      }
    }

    // The fallback applies when there is no scope, an empty scope, or only TASK subject lists. For
    // example, a REBALANCE_METADATA_DEVICES task with no scope shows "All volumes", and any other
    // type shows an em dash.
    if (restrictedToField.getWidgetCount() == 0) {
      if (taskInfo.getTaskType() == TaskInfo.TaskType.REBALANCE_METADATA_DEVICES) {
        restrictedToField.add(new Label("All volumes"));
      } else {
        restrictedToField.add(new Label("\u2014"));
      }
    }
  }

  public void setProblematicSubtasks(List<TaskInfo> problematicSubtasks) {
    // Stored by reference and consulted only when the error link is clicked.
    this.problematicSubtasks = problematicSubtasks;
  }

  /**
   * Decides between the copy-file widget and the generic targets cell.
   */
  private void setCopyFileSettingsTable(TaskInfo.TaskType taskType,
                                        CopyFileSettings copyFileSettings) {
    // hasData needs settings that are non-null and have a non-null, non-empty job list.
    boolean hasData = copyFileSettings != null
        && copyFileSettings.getJobs() != null
        && !copyFileSettings.getJobs().isEmpty();

    // The widget's visibility depends only on the task type, not on whether jobs exist.
    copyFileSettingsWidget
        .setVisible(TaskUtils.isCopyTypeTask(taskType));

    // When there are no jobs, the widget stays visible for copy-type tasks, but its old data is
    // not replaced, and the targets cell is shown.
    if (!hasData) {
      restrictedToFieldCell.setVisible(true);
      return;
    }
    // When copy jobs exist, the generic targets cell is hidden. It is shown again on a later
    // setData without copy jobs.
    restrictedToFieldCell.setVisible(false);

    copyFileSettingsWidget.setData(taskType, copyFileSettings);
  }

  /**
   * Builds the whole progress line: elapsed time, an optional ETA, the "processed" label, and one
   * segment for each performance type with percent, rate and an error link. The result replaces
   * the panel's earlier content.
   */
  private void setProgressAndPerformanceTable(TaskInfo taskInfo) {
    final Progress progress = taskInfo.getProgress();

    String processedAndTotal = "";
    if (progress != null) {
      // The elapsed text is always written when progress exists, formatted by Tools.formatSeconds.
      processedAndTotal =
          MESSAGES.elapsed(Tools.formatSeconds(progress.getTimeElapsedS(), true));
      // Only RUNNING tasks get an ETA. A null ETA, one of 0 or less, or one above ONE_DAY gives
      // nothing. For example, ETA 3600 appends " (completion in ~" plus the formatted 3600 seconds
      // and ")".
      if (taskInfo.getTaskState() == TaskInfo.TaskState.RUNNING) {
        processedAndTotal +=
            (progress.getEtaS() != null && progress.getEtaS() > 0
             ? (progress.getEtaS() > ONE_DAY
                ? ""
                : MESSAGES
                    .parenthesized(MESSAGES
                                       .completionIn(Tools.formatSeconds(progress.getEtaS(),
                                                                         true)))) : "");
      }
    }

    // Without a performance list, only the elapsed and ETA text is shown, and no "processed" label
    // is added; with a null progress as well, the panel shows empty text.
    if (taskInfo.getPerformanceList() == null) {
      this.progressInfoPanel.set(new CompositeSpan.Builder()
                                     .appendTextEntry(processedAndTotal));
      return;
    }

    // one builder per performance type, the /s value is put in parenthesis
    CompositeSpan.Builder copyTaskBuilder = null;
    CompositeSpan.Builder scanningTaskBuilder = null;
    CompositeSpan.Builder volumeMoveBuilder = null;
    CompositeSpan.Builder makeDeviceBuilder = null;
    CompositeSpan.Builder registryMoveBuilder = null;

    // Each performance type has a single builder, which is created anew whenever its type appears,
    // so if the list holds two entries of one type only the later one is shown.
    for (Performance performance : taskInfo.getPerformanceList()) {
      String errorMessage = "";
      int subErrorSubjects = 0;
      // The item counts from all error details are summed afresh for every performance entry;
      // details with a null or empty item list contribute nothing.
      for (ErrorDetails subError : taskInfo.getErrorDetails()) {
        if (subError.getItem() != null && !subError.getItem().isEmpty()) {
          // this subError has affected sub-tasks, is not specific about which kind
          // performance.error is used to show if there was anything unexpected for this task-type
          // if
          // there are no subtasks or an aggregation is not displayed, it doesn't matter the kind
          // of
          // error
          subErrorSubjects += subError.getItem().size();
        }
      }
      // The error link appears only when this performance reports errors and at least one error
      // detail names items. For BYTE, the shown number is performance.getError() formatted as
      // bytes; for other types it is the summed item count. For example, item lists of sizes 2 and
      // 3 show "5".
      if (performance.getError() > 0 && subErrorSubjects > 0) {
        errorMessage =
            MESSAGES.errorDownload(performance.getType() == Performance.Type.BYTE
                                   ? NumberUnitFormatter.getDecimalBytesFormat("#")
                                       .format(performance.getError())
                                   : NumberUnitFormatter.getNumberJoinedFormat("#")
                                       .format(subErrorSubjects),
                                   getManipulatedDownloadIconHtml());
      }

      CompositeSpan.Builder progressAndPerformance = new CompositeSpan.Builder();
      // The percent needs a non-null, non-zero total, which avoids a division by zero. For
      // example, 250 processed of 1000 gives 0.25, which the percent format shows as "25%".
      if (performance.getTotal() != null
          && performance.getTotal() != 0) {  //total might be zero
        progressAndPerformance.appendTextEntry(NumberFormat.getPercentFormat()
                                                   .format((double) performance.getProcessed()
                                                               / performance.getTotal()));
      }
      // The rate is added only when present and at or above the type's lower bound; the ", "
      // separator is used only if a percent was written before it.
      if (performance.hasPerSecond()) {
        String performanceText =
            getPerSecondValueWithUnity(performance.getPerSecond(), performance.getType());
        if (performanceText != null) {
          progressAndPerformance.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ", ");
          progressAndPerformance.appendTextEntry(performanceText);
        }
      }

      // The error link is appended as a clickable entry after the percent and rate, with a
      // ",&nbsp" separator when something came before it.
      if (!errorMessage.isEmpty()) {
        progressAndPerformance
            .appendTextEntry(progressAndPerformance.isEmpty() ? "" : ",&nbsp");
        progressAndPerformance.appendClickableTextEntry(errorMessage, new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // Stops the browser's default handling of a click on the anchor inside the error text.
            event.preventDefault();

            // Uses the captured taskInfo and the problematicSubtasks field as it is at click time.
            new TaskErrorDetailsDialog(taskInfo, problematicSubtasks);
          }
        });
      }

      // Each case builds a prefix such as "120 / ~500 files" and, when detail text exists, wraps
      // it in parentheses. For example, with 24% as the only detail the result is "120 / ~500
      // files (24%)".
      String messagePrefix;
      switch (performance.getType()) {
        case BYTE:
          // For BYTE there is no unit word, because the decimal-bytes formatter supplies the unit;
          // a null total leaves only the processed value.
          messagePrefix = generateOfTotalMessage(NumberUnitFormatter.getDecimalBytesFormat("0.#")
                                                     .format(performance.getProcessed()),
                                                 performance.getTotal() != null
                                                 ? NumberUnitFormatter.getDecimalBytesFormat("0.#")
                                                     .format(performance.getTotal())
                                                 : "",
                                                 taskInfo.getTaskState()
                                                     == TaskInfo.TaskState.RUNNING);
          // BYTE output is kept in makeDeviceBuilder and placed fourth when the segments are
          // combined.
          makeDeviceBuilder = new CompositeSpan.Builder();

          makeDeviceBuilder.prependTextEntry(progressAndPerformance.isEmpty()
                                             ? messagePrefix
                                             : messagePrefix + " (");
          makeDeviceBuilder.appendBuilder(progressAndPerformance);
          makeDeviceBuilder.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ")");
          break;
        case FILE:
          messagePrefix = generateOfTotalMessage(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getProcessed()),
                                                 performance.getTotal() != null
                                                 ? XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getTotal())
                                                 : "",
                                                 taskInfo.getTaskState()
                                                     == TaskInfo.TaskState.RUNNING);

          // The files word comes from MESSAGES.files(), which carries its own leading space.
          messagePrefix += MESSAGES.files();
          copyTaskBuilder = new CompositeSpan.Builder();

          copyTaskBuilder.prependTextEntry(progressAndPerformance.isEmpty()
                                           ? messagePrefix
                                           : messagePrefix + " (");
          copyTaskBuilder.appendBuilder(progressAndPerformance);
          copyTaskBuilder.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ")");
          break;
        case SCANNING:
          // Scanning shows only the processed count, never a total, so it gets no "/ ~total" part.
          messagePrefix = XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                              .format(performance.getProcessed())
              + MESSAGES.scannedFiles();

          scanningTaskBuilder = new CompositeSpan.Builder();
          scanningTaskBuilder.prependTextEntry(progressAndPerformance.isEmpty()
                                               ? messagePrefix
                                               : messagePrefix + " (");
          scanningTaskBuilder.appendBuilder(progressAndPerformance);
          scanningTaskBuilder.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ")");
          break;
        // A VOLUME segment works like FILE, with the volumes word appended.
        case VOLUME:
          messagePrefix = generateOfTotalMessage(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getProcessed()),
                                                 performance.getTotal() != null
                                                 ? XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getTotal())
                                                 : "",
                                                 taskInfo.getTaskState()
                                                     == TaskInfo.TaskState.RUNNING);

          messagePrefix += MESSAGES.volumes();

          volumeMoveBuilder = new CompositeSpan.Builder();
          volumeMoveBuilder.prependTextEntry(progressAndPerformance.isEmpty()
                                             ? messagePrefix
                                             : messagePrefix + " (");
          volumeMoveBuilder.appendBuilder(progressAndPerformance);
          volumeMoveBuilder.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ")");

          break;
        // A REGISTRY segment works like FILE, with the registries word appended.
        case REGISTRY:
          messagePrefix = generateOfTotalMessage(XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getProcessed()),
                                                 performance.getTotal() != null
                                                 ? XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT
                                                     .format(performance.getTotal())
                                                 : "",
                                                 taskInfo.getTaskState()
                                                     == TaskInfo.TaskState.RUNNING);

          messagePrefix += MESSAGES.registries();

          registryMoveBuilder = new CompositeSpan.Builder();
          registryMoveBuilder.prependTextEntry(progressAndPerformance.isEmpty()
                                               ? messagePrefix
                                               : messagePrefix + " (");
          registryMoveBuilder.appendBuilder(progressAndPerformance);
          registryMoveBuilder.appendTextEntry(progressAndPerformance.isEmpty() ? "" : ")");
          break;
        default:
          // An unrecognised performance type aborts the whole update; the panel keeps its earlier
          // content.
          throw new IllegalStateException("Unknown performance type: "
              + performance.getType());
      }
    }

    // Joins the segments in a fixed order: files, scanning, volumes, bytes, registries. The
    // ",&nbsp&nbsp" separator goes only between segments that exist.
    CompositeSpan.Builder progressAndPerformanceBuilder = new CompositeSpan.Builder();

    if (copyTaskBuilder != null) {
      progressAndPerformanceBuilder.appendBuilder(copyTaskBuilder);
    }

    if (scanningTaskBuilder != null) {
      progressAndPerformanceBuilder.appendTextEntry(progressAndPerformanceBuilder.isEmpty()
                                                    ? ""
                                                    : ",&nbsp&nbsp");

      progressAndPerformanceBuilder.appendBuilder(scanningTaskBuilder);
    }
    if (volumeMoveBuilder != null) {
      progressAndPerformanceBuilder.appendTextEntry(progressAndPerformanceBuilder.isEmpty()
                                                    ? ""
                                                    : ",&nbsp&nbsp");
      progressAndPerformanceBuilder.appendBuilder(volumeMoveBuilder);
    }
    if (makeDeviceBuilder != null) {
      progressAndPerformanceBuilder.appendTextEntry(progressAndPerformanceBuilder.isEmpty()
                                                    ? ""
                                                    : ",&nbsp&nbsp");
      progressAndPerformanceBuilder.appendBuilder(makeDeviceBuilder);
    }
    if (registryMoveBuilder != null) {
      progressAndPerformanceBuilder.appendTextEntry(progressAndPerformanceBuilder.isEmpty()
                                                    ? ""
                                                    : ",&nbsp&nbsp");
      progressAndPerformanceBuilder.appendBuilder(registryMoveBuilder);
    }

    // Prepended after all appends, so it comes first. nrSoFar is passed as "", which leaves the
    // {0} slot empty. RUNNING selects "actually processed", and other states get "processed". With
    // a null progress, the line starts with the separator.
    progressAndPerformanceBuilder.prependTextEntry(processedAndTotal + ",&nbsp&nbsp&nbsp"
                                                       + MESSAGES.processed("",
                                                                            taskInfo.getTaskState()));
    this.progressInfoPanel.set(progressAndPerformanceBuilder);
  }

  /**
   * Always hides and empties the container first; a null problem leaves it hidden. Otherwise it
   * adds a title, a row for each category with a positive count, and a long-running summary. It
   * then shows the container, even when only the title was added.
   */
  private void setExecutionProblem(ExecutionProblem executionProblem) {
    executionProblemsContainer.setVisible(false);
    executionProblemsContainer.clear();

    if (executionProblem == null) {
      return;
    }

    Label executionProblemsTitle = new Label(MESSAGES.executionProblems());
    executionProblemsTitle.addStyleName(CSS.internalContainerTitle());
    executionProblemsTitle.addStyleName(APPStyle.getCss().label12_16_R_g());
    executionProblemsContainer.add(executionProblemsTitle);

    if (executionProblem.getOperationsForOfflineDevice() > 0) {
      // Each row starts with a count-aware sentence and is followed by clickable device labels
      // from createTargetField.
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsOffline(executionProblem.getOperationsForOfflineDevice()),
                                                       executionProblem.getOfflineDeviceIds(),
                                                       GoToTargetObserver.TargetType.DEVICE));
    }
    if (executionProblem.getOperationsForFullDevice() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsFull(executionProblem.getOperationsForFullDevice()),
                                                       executionProblem.getFullDeviceIds(),
                                                       GoToTargetObserver.TargetType.DEVICE));
    }
    if (executionProblem.getOperationsForDefectiveDevice() > 0) {
      executionProblemsContainer
          .add(createTargetField(MESSAGES.operationsDefective(executionProblem.getOperationsForDefectiveDevice()),
                                 executionProblem.getDefectiveDeviceIds(),
                                 GoToTargetObserver.TargetType.DEVICE));
    }
    if (executionProblem.getOperationsForUnmountedDevice() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsUnmounted(executionProblem.getOperationsForUnmountedDevice()),
                                                       executionProblem.getUnmountedDeviceIds(),
                                                       GoToTargetObserver.TargetType.DEVICE));
    }
    if (executionProblem.getOperationsForUnregisteredDevice() > 0) {
      executionProblemsContainer
          .add(createTargetField(MESSAGES.operationsUnregistered(executionProblem.getOperationsForUnregisteredDevice()),
                                 executionProblem.getUnregisteredDeviceIds(),
                                 GoToTargetObserver.TargetType.DEVICE));
    }

    if (executionProblem.getOperationsForBusyDevice() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsBusy(executionProblem.getOperationsForBusyDevice()),
                                                       executionProblem.getBusyDeviceIds(),
                                                       GoToTargetObserver.TargetType.DEVICE));
    }

    // Volume categories pass VOLUME, so their ids are shown with resolved volume names when
    // available.
    if (executionProblem.getOperationsForNoPrimaryVolume() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsNoPrimary(executionProblem.getOperationsForNoPrimaryVolume()),
                                                       executionProblem.getNoPrimaryVolumeUuids(),
                                                       GoToTargetObserver.TargetType.VOLUME));
    }

    if (executionProblem.getOperationsForDeletedVolume() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsDeletedVolumes(executionProblem.getOperationsForDeletedVolume()),
                                                       executionProblem.getDeletedVolumeUuids(),
                                                       GoToTargetObserver.TargetType.VOLUME));
    }

    if (executionProblem.getOperationsForUnavailableService() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsUnavailableServices(executionProblem.getOperationsForUnavailableService()),
                                                       executionProblem.getUnavailableServiceUuids(),
                                                       GoToTargetObserver.TargetType.SERVICE));
    }

    // The remote-cluster row passes no target type, so its labels are plain text with no click
    // handler.
    if (executionProblem.getOperationsForRemoteCluster() > 0) {
      executionProblemsContainer.add(createTargetField(MESSAGES.operationsRemoteCluster(executionProblem.getOperationsForRemoteCluster()),
                                                       executionProblem.getRemoteCluster(), null));
    }
    // These counters add up the per-target counts for each kind, and only the totals appear in the
    // summary text.
    int numberOfLongRunningOperationsOnDevices = 0;
    int numberOfLongRunningOperationsOnVolumes = 0;
    int numberOfLongRunningOperationsOnServices = 0;

    // The summary row is built when any of the three lists is present, even if all counts add up
    // to zero; in that case its message cell is empty but the "(show more)" link is still shown.
    if (executionProblem.hasOperationCountPerDeviceIdList()
        || executionProblem.hasOperationCountPerVolumeUuidList()
        || executionProblem.hasOperationCountPerServiceUuidList()) {

      if (executionProblem.hasOperationCountPerDeviceIdList()) {
        for (CounterByRpcTarget deviceOperationCounter : executionProblem
            .getOperationCountPerDeviceIdList()) {
          numberOfLongRunningOperationsOnDevices += deviceOperationCounter.getCount();
        }
      }

      if (executionProblem.hasOperationCountPerVolumeUuidList()) {
        for (CounterByRpcTarget volumeOperationCounter : executionProblem
            .getOperationCountPerVolumeUuidList()) {
          numberOfLongRunningOperationsOnVolumes += volumeOperationCounter.getCount();
        }
      }

      if (executionProblem.hasOperationCountPerServiceUuidList()) {
        for (CounterByRpcTarget serviceOperationCounter : executionProblem
            .getOperationCountPerServiceUuidList()) {
          numberOfLongRunningOperationsOnServices += serviceOperationCounter.getCount();
        }
      }
      // For example, 3 on devices and 2 on services give "3 long-running operations on devices, 2
      // long-running operations on services".
      String summaryMessage = "";
      // only a summary is shown here, the details open in a popup
      if (numberOfLongRunningOperationsOnDevices > 0) {
        summaryMessage +=
            numberOfLongRunningOperationsOnDevices + " long-running operations on devices";
      }
      if (numberOfLongRunningOperationsOnVolumes > 0) {
        summaryMessage += (summaryMessage.isEmpty() ? "" : ", ")
            + numberOfLongRunningOperationsOnVolumes + " long-running operations on volumes";
      }
      if (numberOfLongRunningOperationsOnServices > 0) {
        summaryMessage += (summaryMessage.isEmpty() ? "" : ", ")
            + numberOfLongRunningOperationsOnServices + " long-running operations on services";
      }

      // A one-row table whose four cells hold the message, "&nbsp(", the "show more" link and ")".
      FlexTableExtended summaryField = new FlexTableExtended(0);
      summaryField.addStyleName(CSS.internalContainer());

      summaryField.setWidget(0, 0, new Label(summaryMessage));
      summaryField.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label12_16_M());

      HTML parenthesisOpened = new HTML("&nbsp(");
      summaryField.setWidget(0, 1, parenthesisOpened);
      summaryField.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label12_16_M());

      Label showMoreLabel = new Label("show more");
      showMoreLabel.addStyleName(APPStyle.getCss().label12_16_M());
      showMoreLabel.addStyleName(APPStyle.getCss().clickableLabel());
      showMoreLabel.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent clickEvent) {
          // Each click opens a new popup built from the same captured ExecutionProblem, and its
          // navigation events are forwarded into this widget's observable.
          new ShowMoreLongRunningOperationsPopup(executionProblem,
                                                 volumeResolver,
                                                 tenantResolver)
              .addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
                @Override
                public void update(GoToTargetObserver.Target object) {
                  goToTargetObservable.notifyObservers(object);
                }
              });
        }
      });
      summaryField.setWidget(0, 2, showMoreLabel);

      Label parenthesisClosed = new Label(")");
      summaryField.setWidget(0, 3, parenthesisClosed);

      executionProblemsContainer.add(summaryField);
    }

    executionProblemsContainer.setVisible(true);
  }

  /**
   * Hides and clears first. A null progress or a null stuck-operation list leaves the section
   * hidden, while an empty list shows only the title.
   */
  private void setLongRunningOperationsTable(Progress progress) {
    stuckOperationsContainer.setVisible(false);
    stuckOperationsContainer.clear();

    if (progress == null) {
      return;
    }
    List<StuckOperation> stuckOperationsCollection = progress.getStuckOperation();

    if (stuckOperationsCollection == null) {
      return;
    }
    Label executionProblemsTitle = new Label(MESSAGES.stuckOperations());
    executionProblemsTitle.addStyleName(CSS.internalContainerTitle());
    executionProblemsTitle.addStyleName(APPStyle.getCss().label12_16_R_g());
    stuckOperationsContainer.add(executionProblemsTitle);

    StuckOperation operation;
    FlowPanel stuckOperationHolder;
    HTML operationInfoLabel;

    // Iterates by index so the overflow count can be computed. Entries with an empty id are
    // skipped but still use up an index, so fewer than 30 may be listed.
    for (int i = 0; i < stuckOperationsCollection.size(); i++) {
      operation = stuckOperationsCollection.get(i);
      if (Strings.isNullOrEmpty(operation.getOperationId())) {
        continue;
      }
      stuckOperationHolder = new FlowPanel();
      stuckOperationHolder.addStyleName(CSS.internalContainer());
      stuckOperationHolder.addStyleName(APPStyle.getCss().label12_16_M());

      stuckOperationsContainer.add(stuckOperationHolder);

      operationInfoLabel = new HTML();
      stuckOperationHolder.add(operationInfoLabel);

      // From index 30 on, the holder just added gets the overflow text, and the loop stops. The
      // remaining count is size minus 30 and includes any skipped entries.
      if (i >= STUCK_OPERATIONS_LIMIT) {
        operationInfoLabel
            .setHTML(MESSAGES.overflowStuckOperation(stuckOperationsCollection.size() - STUCK_OPERATIONS_LIMIT));

        break;
      }
      // The id and subject are HTML-escaped because the label is set with setHTML below; the
      // message templates themselves are inserted unescaped.
      String label = MESSAGES.stuckOperationId(SafeHtmlUtils.htmlEscape(operation.getOperationId()));

      if (!Strings.isNullOrEmpty(operation.getSubject())) {
        label += MESSAGES.stuckSubject(SafeHtmlUtils.htmlEscape(operation.getSubject()));
      }

      // Seconds are computed against the browser clock with integer division, which truncates. A
      // start time later than the client clock gives a negative value, and a zero timestamp omits
      // the part.
      if (operation.getStartTimestampInMs() != 0) {
        label +=
            MESSAGES.operationStartedAt((System.currentTimeMillis() - operation.getStartTimestampInMs())
                                            / Units.SECONDS_IN_MILLISECONDS + " s");
      }

      // Targets are grouped by identifier and shown in the enum's declaration order. This
      // restrictedToField is a new local panel per operation and hides the class field of the same
      // name.
      if (operation.getRpcTargets() != null
          && !operation.getRpcTargets().isEmpty()) {

        Multimap<RpcTarget.RpcTargetIdentifier, String> targetMap =
            TaskUtils.convertRpcTargetsToMap(operation.getRpcTargets());
        FlowPanel restrictedToField = new FlowPanel();

        stuckOperationHolder.add(restrictedToField);

        for (RpcTarget.RpcTargetIdentifier targetIdentifier : RpcTarget.RpcTargetIdentifier
            .values()) {
          Collection<String> targets = targetMap.get(targetIdentifier);
          if (!targets.isEmpty()) {
            setTargetsField(restrictedToField, targets, targetIdentifier);
          }
        }

        // Wraps the text built so far into the "with following targets:" sentence; the targets
        // panel was added to the holder after the info label, so it appears below it.
        label = MESSAGES.stuckedOnTargets(label);
      }
      operationInfoLabel.setHTML(label);

      if (!Strings.isNullOrEmpty(operation.getDetails())) {
        // Details are set as plain text, not HTML.
        Label operationDetails = new Label(operation.getDetails());
        stuckOperationHolder.add(operationDetails);
      }
    }
    stuckOperationsContainer.setVisible(true);
  }

  /**
   * Adds a "Snapshot: " or "Snapshots: " prefix and then one plain label per subject, using the
   * extracted snapshot name and falling back to the raw subject when extraction yields nothing.
   */
  private void setRestrictedToFieldForSnapshots(List<String> subjects) {
    int i = 0;
    restrictedToField
        .add(getRestrictedToFieldPrefix(restrictedToField,
                                        GoToTargetObserver.TargetType.SNAPSHOT,
                                        subjects.size() > 1));

    for (String snapshotSubject : subjects) {
      String subjectLabel = snapshotSubject;

      i++;

      String extractedName = Tools.getSnapshotNameFromSnapshotSubject(snapshotSubject);
      if (!Strings.isNullOrEmpty(extractedName)) {
        subjectLabel = extractedName;
      }

      InlineLabel idLabel = new InlineLabel(subjectLabel + ", ");
      idLabel.addStyleName(APPStyle.getCss().label12_16_M());
      // The last label loses its separator. String.replace removes every ", " in the text, so a
      // name that contains ", " loses that too.
      if (i == subjects.size()) {
        idLabel.setText(idLabel.getText().replace(", ", ""));
      }
      restrictedToField.add(idLabel);
    }
  }

  /**
   * Not using {@link #populateFieldWithTargets(FlowPanel, List,
   * GoToTargetObserver.TargetType) } since this relies on
   * an enum, this one is more specific: String ids are used directly for operationID referenced
   * targets
   */
  private <T> void
      setTargetsField(FlowPanel restrictedToField, Collection<String> targets,
                      final RpcTarget.RpcTargetIdentifier targetIdentifier) {

    // Counts labels so that the last one can drop its trailing ", ".
    int i = 0;
    restrictedToField
        .add(getRestrictedToFieldPrefix(restrictedToField, targetIdentifier, targets.size() > 1));

    for (final String id : targets) {
      i++;

      final InlineLabel idLabel = new InlineLabel(id + ", ");

      String labelSubject = "";
      GoToTargetObserver.TargetType targetType = null;

      // Device and service identifiers show the raw id and link to DEVICE or SERVICE; VOLUME shows
      // the resolved name and links by id; DIRECT, REMOTE and REGISTRY show the raw id with no
      // link. Any other identifier throws.
      switch (targetIdentifier) {
        case DATA_DEVICE:
        case METADATA_DEVICE:
        case REGISTRY_DEVICE:
          labelSubject = id;
          targetType = GoToTargetObserver.TargetType.DEVICE;
          break;
        case DIRECT:
        case REMOTE:
        case REGISTRY:
          break;
        case SERVICE_PREFIX:
          labelSubject = id;
          targetType = GoToTargetObserver.TargetType.SERVICE;
          break;
        case VOLUME:
          targetType = GoToTargetObserver.TargetType.VOLUME;
          labelSubject = VolumeUtils.getFullyQualifiedVolumeName(id, tenantResolver, volumeResolver);
          break;
        default:
          throw new IllegalStateException("Unknown rpc target: "
              + targetIdentifier);
      }

      // An empty resolved name, for example a volume that cannot be resolved, keeps the raw id
      // text.
      if (!Strings.isNullOrEmpty(labelSubject)) {
        idLabel.setText(labelSubject + ", ");
      }

      if (i == targets.size()) {
        idLabel.setText(idLabel.getText().replace(", ", ""));
      }

      restrictedToField.add(idLabel);

      // Adds the clickable style when a target type exists and removes it otherwise.
      idLabel.setStyleName(APPStyle.getCss().clickableLabel(), targetType != null);

      if (targetType != null) {
        final GoToTargetObserver.TargetType target = targetType;
        idLabel.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // The event carries the raw id, not the displayed name.
            goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(target, String.valueOf(id)));
          }
        });
      }
    }
  }

  /**
   * Appends one label per id after whatever prefix the caller added; a null list adds nothing,
   * which leaves a bare prefix. The last label has its ", " removed.
   */
  private <T> void populateFieldWithTargets(final FlowPanel field, final List<T> ids,
                                            @Nullable final GoToTargetObserver.TargetType target) {
    if (ids == null) {
      return;
    }

    int i = 0;
    for (final T id : ids) {
      i++;

      InlineLabel idLabel = new InlineLabel(id + ", ");
      idLabel.addStyleName(APPStyle.getCss().label12_16_M());

      // Every id is tried as a volume name whatever the target type; when the resolved name is
      // empty, the id's own text stays.
      final String volumeName =
          VolumeUtils.getFullyQualifiedVolumeName(String.valueOf(id), tenantResolver, volumeResolver);
      if (!Strings.isNullOrEmpty(volumeName)) {
        idLabel.setText(volumeName + ", ");
      }

      if (i == ids.size()) {
        idLabel.setText(idLabel.getText().replace(", ", ""));
      }

      // Only a non-null target makes labels clickable; clicks send the target type together with
      // the id's string form.
      if (target != null) {
        idLabel.addStyleName(APPStyle.getCss().clickableLabel());
        idLabel.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(target, String.valueOf(id)));
          }
        });
      }
      field.add(idLabel);
    }
  }

  /**
   * Builds every section once, in screen order: progress, execution problems, targets, stalled
   * subjects, stuck operations, error message, make-device settings, delete-file settings and
   * copy-file settings. Apart from the progress and targets cells, every section starts hidden
   * until setData shows it.
   */
  private Panel createEntry() {
    entryPanel = new FlowPanel();

    progressInfoPanel = new CompositeSpan();
    entryPanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                   MESSAGES.taskProgress(),
                                   progressInfoPanel,
                                   1139));

    executionProblemsContainer = new FlowPanel();
    executionProblemsContainer.setVisible(false);
    executionProblemsContainer.addStyleName(CSS.stuckOperationsContainer());
    entryPanel.add(executionProblemsContainer);

    restrictedToField = new FlowPanel();
    restrictedToFieldCell = new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                            MESSAGES.restrictedTo(),
                                            restrictedToField,
                                            1139);
    entryPanel.add(restrictedToFieldCell);

    stalledSubjectsLabel = new Label();
    stalledSubjectsCell = new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                          MESSAGES.stalledSubjects(),
                                          stalledSubjectsLabel,
                                          1139);
    stalledSubjectsCell.setVisible(false);
    entryPanel.add(stalledSubjectsCell);

    stuckOperationsContainer = new FlowPanel();
    stuckOperationsContainer.setVisible(false);
    stuckOperationsContainer.addStyleName(CSS.stuckOperationsContainer());
    entryPanel.add(stuckOperationsContainer);

    errorMessageLabel = new Label();
    errorMessageCell = new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                       MESSAGES.taskErrorMessage(),
                                       errorMessageLabel,
                                       1139);
    errorMessageCell.setVisible(false);
    entryPanel.add(errorMessageCell);

    makeDeviceSettingsLabel = new Label();
    makeDeviceSettingRow = new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                           MESSAGES.makeDeviceSettings(),
                                           makeDeviceSettingsLabel,
                                           1139);
    makeDeviceSettingRow.setVisible(false);
    entryPanel.add(makeDeviceSettingRow);

    deleteFileSettingsLabel = new Label();
    deleteFileSettingRow = new DetailsCell(DetailsCell.CellStyle.PLAIN,
                                           MESSAGES.deleteFileSettings(),
                                           deleteFileSettingsLabel,
                                           1139);
    deleteFileSettingRow.setVisible(false);
    entryPanel.add(deleteFileSettingRow);

    copyFileSettingsWidget = new CopyFileSettingsDetailsWidget(tenantResolver,
                                                               volumeResolver,
                                                               externalStorageResolver,
                                                               userPrivileges);
    copyFileSettingsWidget.addStyleName(CSS.stuckOperationsContainer());
    copyFileSettingsWidget.setVisible(false);
    // Forwards navigation events from the copy-file widget to this widget's observers.
    copyFileSettingsWidget.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(GoToTargetObserver.Target object) {
        goToTargetObservable.notifyObservers(object);

      }
    });

    entryPanel.add(copyFileSettingsWidget);
    return entryPanel;
  }

  /**
   * Builds a new panel holding the prefix sentence followed by the target labels; since the panel
   * is new, the prefix never gets a separator.
   */
  private <T> Widget createTargetField(String labelPrefix, List<T> targetList,
                                       @Nullable GoToTargetObserver.TargetType type) {
    FlowPanel restrictedOperationsField = new FlowPanel();
    restrictedOperationsField.addStyleName(CSS.internalContainer());

    populateFieldWithPrefix(restrictedOperationsField, labelPrefix);
    populateFieldWithTargets(restrictedOperationsField, targetList, type);

    return restrictedOperationsField;
  }

  /**
   * Adds "; " before the prefix only when the field already holds widgets; the accountWhiteSpaces
   * class is applied to the label.
   */
  private static void populateFieldWithPrefix(FlowPanel field, String prefix) {
    InlineLabel entityPrefix =
        new InlineLabel((field.getWidgetCount() > 0 ? ";  " : "") + prefix);
    entityPrefix.addStyleName(CSS.accountWhiteSpaces());
    entityPrefix.addStyleName(APPStyle.getCss().label12_16_M());
    field.add(entityPrefix);
  }

  /**
   * Turns an enum name into a prefix by replacing underscores with spaces, lowercasing,
   * capitalising the first letter and adding "s" when plural. For example, SERVICE with plural
   * true in a non-empty field gives "; Services: ".
   */
  private static <T, E extends Enum<E>> InlineLabel
      getRestrictedToFieldPrefix(FlowPanel field, E type, boolean isPlural) {
    boolean isNotEmpty = field.getWidgetCount() > 0;
    InlineLabel restrictedToEntity = new InlineLabel();
    restrictedToEntity.addStyleName(APPStyle.getCss().label12_16_M());

    restrictedToEntity
        .setText((isNotEmpty ? "; " : "")
            + Tools.capitalizeFirstLetter(type.name().replaceAll("_", " ").toLowerCase())
            + (isPlural ? "s: " : ": "));

    return restrictedToEntity;
  }

  /**
   * Returns an HTML string: an "errors" anchor coloured with the primary action colour, then the
   * error icon, with non-breaking spaces around it. errorDownload places this after the count,
   * such as "5 " followed by this markup.
   */
  private static String getManipulatedDownloadIconHtml() {
    return new HTML(new SafeHtmlBuilder()
                        .appendHtmlConstant("<a style='cursor:pointer; margin-right:2px; color:"
                            + APPStyle
                            .getCss()
                            .primaryActionColor()
                            + "'>")
                        .appendEscaped("errors")
                        .appendHtmlConstant("</a>")
                        .appendHtmlConstant("&nbsp")
                        .appendHtmlConstant(SharedIcons.ERROR_SQUARE_ICON.asString())
                        .appendHtmlConstant("&nbsp")
                        .toSafeHtml()).getHTML();
  }

  /**
   * ("120", "500", running) gives "120 / ~500"; when not running it gives "120 / 500". An empty
   * total gives "120", and an empty processed value gives "".
   */
  private static String generateOfTotalMessage(String processed, String total, boolean isRunning) {
    return !Strings.isNullOrEmpty(processed) && !Strings.isNullOrEmpty(total)
           ? (processed + " / " + (isRunning ? "~" : "") + total) : (!Strings
        .isNullOrEmpty(processed) ? processed : "");
  }

  /**
   * Returns null below the type's lower bound, which makes the caller leave the rate out. The
   * float is cast to long, so 10.7 files/s becomes "10 files/s", and a byte rate of 2,500,000 is
   * formatted by the decimal-bytes formatter followed by "/s".
   */
  @Nullable
  private static String getPerSecondValueWithUnity(float perSecond, Performance.Type type) {
    switch (type) {
      case BYTE:
        // rates below the lower bound are not shown
        if (perSecond < BYTE_PERFORMANCE_LOWER_BOUND_TO_COUNT) {
          return null;
        }
        return NumberUnitFormatter.getDecimalBytesFormat("#").format((long) perSecond) + "/s";
      case FILE:
      case SCANNING:
        if (perSecond < FILE_PERFORMANCE_LOWER_BOUND_TO_COUNT) {
          return null;
        }

        return NumberUnitFormatter.getNumberJoinedFormat("#").format((long) perSecond)
            + " files/s";
      case REGISTRY:
        if (perSecond < REGISTRY_PERFORMANCE_LOWER_BOUND_TO_COUNT) {
          return null;
        }
        return NumberUnitFormatter.getNumberJoinedFormat("#").format((long) perSecond)
            + " registries/s";
      case VOLUME:
        if (perSecond < VOLUME_PERFORMANCE_LOWER_BOUND_TO_COUNT) {
          return null;
        }

        return NumberUnitFormatter.getNumberJoinedFormat("#").format((long) perSecond)
            + " volumes/s";

      default:
        throw new IllegalStateException("Unknown performance type: " + type);
    }
  }

  /**
   * CSS class names for the section containers, titles and prefix labels, taken from
   * css/TaskDetailsEntry.css; the static CSS field holds the instance whose styles are injected.
   */
  public static interface Resourses extends ClientBundle {
    @Source("css/TaskDetailsEntry.css")
    Css css();

    /**
     * Each method returns the class name of the rule with the matching name in the stylesheet.
     */
    interface Css extends CssResource {
      String stuckOperationsContainer();

      String internalContainerTitle();

      String internalContainer();

      String accountWhiteSpaces();
    }
  }

  public static interface WidgetMessages extends Messages {
    @DefaultMessage("Task error message")
    @Description("Title label for the details cell with a task error message")
    String taskErrorMessage();

    @DefaultMessage("Make device settings")
    @Description("Title label for the details cell")
    String makeDeviceSettings();

    @DefaultMessage("Delete file settings")
    @Description("Title label for the details cell")
    String deleteFileSettings();

    @DefaultMessage("Copy file settings")
    @Description("Title label for the details cell")
    String copyFileSettings();

    @DefaultMessage("Targets")
    @Description("Title label for the details cell with comments")
    String restrictedTo();

    /*** composite-message words **/
    @DefaultMessage(" ({0})")
    @Description("Composing word for task performance")
    String parenthesized(String content);

    /**
     * The leading space lets callers append this text directly after a number, as in "120 / ~500
     * files".
     */
    @DefaultMessage(" files")
    @Description("Composing word for task performance")
    String files();

    @DefaultMessage(" scanned files")
    @Description("Composing word for task performance")
    String scannedFiles();

    @DefaultMessage(" registries")
    @Description("Composing word for task performance")
    String registries();

    @DefaultMessage(" volumes")
    @Description("Composing word for task performance")
    String volumes();

    /**
     * The two &nbsp entities separate the label from the formatted elapsed time.
     */
    @DefaultMessage("Elapsed&nbsp&nbsp{0}")
    @Description("Composing word for task performance")
    String elapsed(String timeElapsed);

    /**
     * The "~" marks the value as an estimate; it is wrapped by parenthesized when used.
     */
    @DefaultMessage("completion in ~{0}")
    @Description("Composing word for task performance")
    String completionIn(String completionIn);

    /**
     * The RUNNING state selects "actually processed", and any other state uses the default text.
     */
    @DefaultMessage("processed&nbsp&nbsp{0}")
    @AlternateMessage({"RUNNING", "actually processed&nbsp&nbsp{0}"})
    @Description("Composing word for task performance")
    String processed(String nrSoFar, @Select TaskInfo.TaskState taskState);

    @DefaultMessage("Ongoing operations")
    @Description("Title for execution problems cell")
    String executionProblems();

    @DefaultMessage("Stalled due to device unavailability")
    @Description("Title for task performance cell")
    String stalledSubjects();

    @DefaultMessage("Task is not making progress anymore, the following long-running operations did not complete yet")
    @Description("Title for stuck operations cell")
    String stuckOperations();

    /**
     * Fragments from here through stuckSubject are joined into one HTML label, so their arguments
     * are escaped by the caller.
     */
    @DefaultMessage("Operation \"{0}\" ")
    @Description("Composed message for stuck operation")
    String stuckOperationId(String operationId);

    @DefaultMessage("running for {0} ")
    @Description("Composed message for stuck operation")
    String operationStartedAt(String operationStartTime);

    @DefaultMessage("{0} with following targets:")
    @Description("Composed message for stuck operation")
    String stuckedOnTargets(String operationId);

    @DefaultMessage("on \"{0}\" ")
    @Description("Composed message for stuck operation")
    String stuckSubject(String subject);

    /**
     * Receives the number of stuck operations beyond the listing limit.
     */
    @DefaultMessage("{0} more operations ...")
    @Description("Composed message for stuck operation")
    String overflowStuckOperation(int remaining);

    @DefaultMessage("Progress")
    @Description("Composed message for stuck operation")
    String taskProgress();

    /**
     * Joins the formatted error count and the anchor-and-icon markup with a space.
     */
    @DefaultMessage("{0} {1}")
    @Description("Error composite message")
    String errorDownload(String errorText, String manipulatedIconHtml);

    @DefaultMessage("Restrict to files with: {0}")
    @Description("Composed message")
    String restrictToFiles(String pattern);

    @DefaultMessage("Delete files from subdirectory: {0}")
    @Description("Execution problem message")
    String deleteFilesPath(String deleteFileSettings);

    /**
     * Used inside the make-device summary after a ". " separator, with tags joined by ", ".
     */
    @DefaultMessage("Initial device tags for device: {0}")
    @Description("Execution problem message")
    String initialDeviceTags(String tags);

    /**
     * With a count of 1 the singular variant is used; for example, 4 gives "4 operations on
     * devices in OFFLINE mode. Affected devices: ". The following operation messages choose their
     * variant the same way.
     */
    @DefaultMessage("{0} operations on devices in OFFLINE mode. Affected devices: ")
    @AlternateMessage({"=1", "1 operation on device in OFFLINE mode. Affected device: "})
    @Description("Execution problem message")
    String operationsOffline(@PluralCount int plural);

    @DefaultMessage("{0} operations on full devices. Affected devices: ")
    @AlternateMessage({"=1", "1 operation on full device. Affected device: "})
    @Description("Execution problem message")
    String operationsFull(@PluralCount int plural);

    @DefaultMessage("{0} operations on defective devices. Affected devices: ")
    @AlternateMessage({"=1", "1 operation on defective device. Affected device: "})
    @Description("Execution problem message")
    String operationsDefective(@PluralCount int plural);

    @DefaultMessage("{0} operations on unmounted devices: ")
    @AlternateMessage({"=1", "1 operation on unmounted device: "})
    @Description("Execution problem message")
    String operationsUnmounted(@PluralCount int plural);

    @DefaultMessage("{0} operations on unregistered devices. Affected devices: ")
    @AlternateMessage({"=1", "1 operation on unregistered device. Affected device: "})
    @Description("Execution problem message")
    String operationsUnregistered(@PluralCount int plural);

    @DefaultMessage("{0} operations on busy devices. Affected devices: ")
    @AlternateMessage({"=1", "1 operation on busy device. Affected device: "})
    @Description("Execution problem message")
    String operationsBusy(@PluralCount int plural);

    @DefaultMessage("{0} operations on unavailable volumes. Affected volumes: ")
    @AlternateMessage({"=1", "1 operation on unavailable volume. Affected volume: "})
    @Description("Execution problem message")
    String operationsNoPrimary(@PluralCount int plural);

    @DefaultMessage("{0} operations on deleted volumes. Affected volumes: ")
    @AlternateMessage({"=1", "1 operation on deleted volume. Affected volume: "})
    @Description("Execution problem message")
    String operationsDeletedVolumes(@PluralCount int plural);

    @DefaultMessage("{0} operations on unavailable services. Affected services: ")
    @AlternateMessage({"=1", "1 operation on unavailable service. Affected service: "})
    @Description("Execution problem message")
    String operationsUnavailableServices(@PluralCount int plural);

    @DefaultMessage("{0} operations on remote cluster. Affected remote cluster: ")
    @AlternateMessage({"=1", "1 operation on remote cluster. Affected remote cluster: "})
    @Description("Execution problem message")
    String operationsRemoteCluster(@PluralCount int plural);

    /**
     * Takes a count and a target-kind text; a count of 1 selects the singular wording.
     */
    @DefaultMessage("{0} long-running operations on {1}: ")
    @AlternateMessage({"=1", "1 long-running operation on {1}: "})
    @Description("Execution problem message")
    String longTermOps(@PluralCount int plural, String innerText);

  }
}
