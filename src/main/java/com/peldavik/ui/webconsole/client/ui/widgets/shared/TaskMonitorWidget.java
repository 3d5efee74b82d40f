/*
 * Shows one clickable label per active or waiting task in a horizontal row, keyed by task id, and
 * tells registered observers which task to navigate to when a label is clicked. setTaskMonitor
 * adds a label the first time such a task is seen and removes it once the task is neither active
 * nor waiting; an existing label is left as it is. After each update and on attach, the labels are
 * re-measured and all get one shared pixel width that shrinks to fit the configured width but
 * never drops below a minimum.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.LinkedHashMap;

public class TaskMonitorWidget extends Composite {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface Resources extends ClientBundle {

    @Source("css/TaskMonitorWidget.css")
    Css css();

    interface Css extends CssResource {
      double taskCellPaddingRight();

      double taskCellPaddingTop();
    }
  }

  /** Messages for {@code TaskMonitorWidget}. */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("{0} task {1}")
    @Description("Tooltip for scrub task")
    String taskTooltip(String taskType, String state);

    @DefaultMessage("Unknown task type: {0}")
    @Description("Tooltip for scrub task")
    String unknownTaskType(String type);
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  private static final int ICON_WIDTH_MIN_PX = 34;
  private static final int RIGHT_PADDING_PX = 2;

  static {
    // Runs once at class load, so the stylesheet is in the page before any instance is built.
    CSS.ensureInjected();
  }

  /**
   * Mirrors the panel's children in insertion order; both must be changed together, since widths
   * are computed from this map's size.
   */
  private final LinkedHashMap<String, HTML> taskIconsMap;
  private final HorizontalPanel taskMonitorContainer;
  /**
   * Pixel budget for the whole row; below ICON_WIDTH_MIN_PX no width adjustment happens at all.
   */
  private int width;
  private Observable<GoToTargetObserver.Target> goToTargetObservable =
      Observable.createObservable();

  public TaskMonitorWidget(int width) {
    this.width = width;
    taskMonitorContainer = new HorizontalPanel();
    taskIconsMap = new LinkedHashMap<>();
    initWidget(taskMonitorContainer);
  }

  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> callback) {
    return goToTargetObservable.registerObserver(callback);
  }


  public void setTaskMonitor(final TaskInfo task) {
    if (task == null) {
      return;
    }
    final HTML taskIcon = taskIconsMap.get(task.getTaskId());
    // An inactive task whose id has no label falls through and changes nothing.
    if (!task.isActive() && !task.isWaiting()) {
      /* Remove the icon */
      if (taskIcon != null) {
        taskMonitorContainer.remove(taskIcon);
        taskIconsMap.remove(task.getTaskId());
      }
    } else {
      if (taskIcon == null) {
        /* Add a new icon if none exists */
        HTML icon = new HTML();
        icon.addStyleName(APPStyle.getCss().rowElementLabel());
        icon.addStyleName(APPStyle.getCss().labelAsIcon());
        icon.addStyleName(APPStyle.getCss().clickableLabel());
        // The disabled look for waiting tasks is set only when the label is created.
        icon.setStyleName(APPStyle.getCss().disabledLabel(), task.isWaiting());
        icon.getElement().getStyle().setMarginRight(RIGHT_PADDING_PX, Style.Unit.PX);
        icon.setHTML(Tools.convertTaskTypeToName(task.getTaskType()));
        icon.setTitle(MESSAGES.taskTooltip(Tools.convertTaskTypeToName(task.getTaskType()),
            Tools.traslateTaskState(task.getTaskState()).toLowerCase()));
        icon.addClickHandler(new ClickHandler() {
          @Override
          public void onClick(ClickEvent event) {
            // Uses the task captured when the label was made, so the target type and id are those
            // of the first update for this id.
            goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                task.isDataMoverTask() ? GoToTargetObserver.TargetType.DATA_MOVER_TASK : 
                  GoToTargetObserver.TargetType.MAINTENANCE_TASK, task.getTaskId()));
          }
        });

        taskMonitorContainer.add(icon);
        taskIconsMap.put(task.getTaskId(), icon);
      }
    }
    // Runs on every call, even when no label was added or removed.
    adjustAllIconWidths();
  }

  /**
   * Observers stay registered; only labels are dropped.
   */
  public void clear() {
    taskMonitorContainer.clear();
    taskIconsMap.clear();
  }

  public boolean hasWidgets() {
    return taskMonitorContainer.getWidgetCount() > 0;
  }


  @Override
  protected void onAttach() {
    super.onAttach();
    // Offset widths read as zero while detached, so measuring is repeated once the widget is in
    // the page.
    adjustAllIconWidths();
  }

  private void adjustAllIconWidths() {
    if (width >= ICON_WIDTH_MIN_PX) {
      for (HTML icon : taskIconsMap.values()) {
        // Resetting to auto lets the browser report the label's natural width before a fixed width
        // is applied again.
        icon.setWidth("auto");
        updateIconWidth(icon.getElement().getOffsetWidth());
      }
    }
  }

  /**
   * Applies one width to every label, so after the loop the last label's natural width plus
   * padding wins unless the row overflows.
   */
  private void updateIconWidth(int iconOffsetWidth) {
    int iconWidth = iconOffsetWidth + RIGHT_PADDING_PX;
    // Example: width 120, three labels, row 150 px wide: (120 - 3 * 2) / 3 = 38 px each.
    if (taskMonitorContainer.getOffsetWidth() > width) {
      int totalPadding = taskIconsMap.size() * RIGHT_PADDING_PX;
      iconWidth =
          taskIconsMap.size() == 0 ? 0 : ((width - totalPadding) / taskIconsMap.size());
    }
    // With width 90 and three labels, (90 - 6) / 3 = 28 is raised to 34, so the row can still
    // exceed width.
    if (iconWidth < ICON_WIDTH_MIN_PX) {
      iconWidth = ICON_WIDTH_MIN_PX;
    }

    for (HTML icon : taskIconsMap.values()) {
      icon.getElement().getStyle().setWidth(iconWidth, Style.Unit.PX);

    }
  }
}
