/*
 * Fills a panel with a summary of a file copy, move, recode, push or pull task's settings, rebuilt
 * in full on each setData call. With no jobs it shows a "has no settings" label. With one job it
 * shows a full CopyJobEntry. With more than one it shows a per-type count line whose "show more"
 * link opens a ShowMoreCopyTaskPopup. Target events from the job entry or the popup are passed on
 * through this widget's own goToTarget observable. The resolvers and privileges given to the
 * constructor are only handed on to those child widgets.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver.Target;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.CopyFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;

import java.util.List;

/** Class to Copy files Settings */
public class CopyFileSettingsDetailsWidget extends Composite {
  // Adds translation to this class.
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Relays navigation targets from child widgets, so outside code needs only one registration with
   * this widget.
   */
  private Observable<Target> goToTargetObservable = Observable.createObservable();
  private TenantResolver tenantResolver;
  private VolumeResolver volumeResolver;
  private ExternalStorageResolver externalStorageResolver;
  private UserPrivileges userPrivileges;
  private FlowPanel container;

  public CopyFileSettingsDetailsWidget(TenantResolver tenantResolver,
      VolumeResolver volumeResolver, ExternalStorageResolver externalStorageResolver,
      UserPrivileges userPrivileges) {
    this.tenantResolver = tenantResolver;
    this.volumeResolver = volumeResolver;
    this.externalStorageResolver = externalStorageResolver;
    this.userPrivileges = userPrivileges;

    container = new FlowPanel();
    container.getElement().getStyle().setPaddingLeft(16, Style.Unit.PX);
    container.addStyleName(APPStyle.getCss().label12_16_M());
    initWidget(container);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  public void setData(TaskInfo.TaskType taskType, CopyFileSettings copyFileSettings) {
    // Removes everything from the previous call first, so calling setData again replaces the
    // content instead of adding to it.
    container.clear();

    // A null settings object, a null job list and an empty job list are all handled as "no
    // settings", so the code below can assume at least one job.
    if (copyFileSettings == null || copyFileSettings.getJobs() == null
        || copyFileSettings.getJobs().isEmpty()) {
      Label noSettings = new Label(Tools.convertTaskTypeToName(taskType) + " has no settings");
      noSettings.addStyleName(APPStyle.getCss().label12_16_M());
      container.add(noSettings);
      return;
    }

    // Group ops settings
    Label title = new Label(getTitle(taskType));
    title.getElement().getStyle().setPaddingTop(3, Style.Unit.PX);
    title.getElement().getStyle().setPaddingBottom(3, Style.Unit.PX);
    title.addStyleName(APPStyle.getCss().label12_16_R_g());
    container.add(title);

    // For exactly one job the loop below runs once; the summary form is used only from two jobs
    // up.
    if (copyFileSettings.getJobs().size() > 1) {
      // Shows summary for task with more than one job.
      container.add(createSummary(getTitle(taskType), copyFileSettings.getJobs()));
    } else {
      // Shows the single job.
      for (Job job : copyFileSettings.getJobs()) {
        CopyJobEntry copyJobEntry = new CopyJobEntry(job, true, volumeResolver, tenantResolver,
            externalStorageResolver, userPrivileges);
        // Forwards each target from the job entry unchanged to this widget's observers.
        copyJobEntry.addGoToTargetObserver(new Observer<Target>() {
          @Override
          public void update(Target data) {
            goToTargetObservable.notifyObservers(data);
          }
        });
        container.add(copyJobEntry);
      }
    }

    // Added below the job content whichever layout was chosen above.
    if (copyFileSettings.isRunAsUser()) {
      container.add(new HTML("run as user"));
    }
  }

  private Widget createSummary(String title, List<Job> jobs) {
    int recodeCount = 0;
    int pushCount = 0;
    int pullCount = 0;
    int copyCount = 0;
    int moveCount = 0;

    // Jobs of any other type are not counted, and a job whose type lookup throws is logged and
    // skipped, so the counts can sum to less than the number of jobs.
    for (Job job : jobs) {
      try {
        Job.JobType type = job.getJobType();
        if (type == Job.JobType.RECODE) {
          recodeCount++;
        } else if (type == Job.JobType.PUSH) {
          pushCount++;
        } else if (type == Job.JobType.PULL) {
          pullCount++;
        } else if (type == Job.JobType.COPY) {
          copyCount++;
        } else if (type == Job.JobType.MOVE) {
          moveCount++;
        }
      } catch (Exception e) {
        Tools.log("Job action error: " + e.getMessage());
      }
    }

    // Parts always appear in the order copy, move, recode, push, pull, each with a comma before it
    // once something is present; for example 2 copy and 1 push jobs give "2 copy, 1 push jobs".
    String summary = "";
    if (copyCount > 0) {
      summary += copyCount + " copy";
    }
    if (moveCount > 0) {
      summary += (summary.isEmpty() ? "" : ", ") + moveCount + " move";
    }
    if (recodeCount > 0) {
      summary += (summary.isEmpty() ? "" : ", ") + recodeCount + " recode";
    }
    if (pushCount > 0) {
      summary += (summary.isEmpty() ? "" : ", ") + pushCount + " push";
    }
    if (pullCount > 0) {
      summary += (summary.isEmpty() ? "" : ", ") + pullCount + " pull";
    }
    // If no job was counted, the label stays empty and " jobs" is not added.
    if (!summary.isEmpty()) {
      summary += " jobs";
    }

    // Lays out a single row: the summary, an opening bracket, the clickable "show more" text and a
    // closing bracket.
    FlexTableExtended containerTable = new FlexTableExtended(0);

    Label actionLabel = new Label(summary);
    containerTable.setWidget(0, 0, actionLabel);
    containerTable.getCellFormatter().addStyleName(0, 0,
        APPStyle.getCss().label12_16_M());

    containerTable.setWidget(0, 1, new HTML("&nbsp("));
    containerTable.getCellFormatter()
        .addStyleName(0, 1, APPStyle.getCss().label12_16_M());

    Label showMore = new Label("show more");
    showMore.addStyleName(APPStyle.getCss().label12_16_M());
    showMore.addStyleName(APPStyle.getCss().clickableLabel());
    showMore.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // A new popup is created on every click from the same title and job list that setData
        // passed in, and its targets are forwarded like those of a single job entry.
        ShowMoreCopyTaskPopup showMoreCopyTaskPopup = new ShowMoreCopyTaskPopup(title, jobs,
            volumeResolver, tenantResolver, externalStorageResolver, userPrivileges);
        showMoreCopyTaskPopup.addGoToTargetObserver(new Observer<Target>() {
          @Override
          public void update(Target data) {
            goToTargetObservable.notifyObservers(data);
          }
        });
      }
    });
    containerTable.setWidget(0, 2, showMore);

    containerTable.setWidget(0, 3, new Label(")"));
    return containerTable;
  }


  /**
   * Any task type without a case here gets "-" as its title, which is also passed to the popup.
   */
  private static String getTitle(TaskInfo.TaskType taskType) {
    switch (taskType) {
      case COPY_FILES:
        return MESSAGES.copyFileSettings();
      case MOVE_FILES:
        return MESSAGES.moveFileSettings();
      case RECODE_FILES:
        return MESSAGES.recodeDataSettings();
      case PUSH_DATA:
        return MESSAGES.pushDataSettings();
      case PULL_DATA:
        return MESSAGES.pullDataSettings();
    }
    return "-";
  }

  public static interface WidgetMessages extends Messages {
    @DefaultMessage("Copy file settings")
    @Description("Title label for the details cell")
    String copyFileSettings();

    @DefaultMessage("Move file settings")
    @Description("Title label for the details cell")
    String moveFileSettings();

    @DefaultMessage("Recode settings")
    @Description("Title label for the details cell")
    String recodeDataSettings();

    @DefaultMessage("Pull data settings")
    @Description("Title label for the details cell")
    String pullDataSettings();

    @DefaultMessage("Push data settings")
    @Description("Title label for the details cell")
    String pushDataSettings();
  }
}
