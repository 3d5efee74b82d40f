/*
 * Shows a confirmation dialog for one task action, such as cancelling, on a set of selected tasks,
 * and reports the user's choice to registered observers. The constructor builds the warning text,
 * the button labels, the title and a list with one row per selected task. It also records the task
 * ids in the order the set yields them. A confirm click sends an ActionOnTasks with those ids and
 * the action type to every observer and then closes the dialog. A deny click only closes it.
 */
package com.peldavik.ui.webconsole.client.ui.tasks;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.tasks.ActionOnTasks;
import com.peldavik.ui.webconsole.shared.tasks.TaskInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Confirmation dialog box for actions on tasks. E.g. Cancel */
public class ActionOnTaskDialogBox extends ConfirmationDialogBoxGeneric {
  private static final WidgetMessages MESSAGES =
      GWT.create(ActionOnTaskDialogBox.WidgetMessages.class);
  /**
   * Receives one ActionOnTasks for each confirm click; observers must register before the user
   * confirms.
   */
  private final Observable<ActionOnTasks> actionOnTaskObservable = Observable.createObservable();
  private ActionOnTasks.ActionType actionType;
  /**
   * Filled in the constructor from the selected pairs and reused unchanged on every confirm click.
   */
  private final List<String> selectedIds;

  public ActionOnTaskDialogBox(ActionOnTasks.ActionType actionType,
      Set<IdNamePair> selectedPairs,  boolean startedByHealthManager) {
    this.actionType = actionType;
    this.selectedIds = Lists.newArrayList();

    // Message parts are joined with no separator, so for any action other than CANCEL the warning
    // text stays empty.
    String message = "";
    if (actionType == ActionOnTasks.ActionType.CANCEL && startedByHealthManager) {
      message += MESSAGES.warningHealthManager();
    }

    // Once one task in the selection is a regenerate task, the loop breaks, so the recommendation
    // is added only once however many such tasks are selected.
    if (actionType == ActionOnTasks.ActionType.CANCEL) {
      for (IdNamePair selectedPair : selectedPairs) {
        // Matches the pair's name text against the enum constant's name, so the name must be
        // exactly that constant's name.
        if (selectedPair.getName().equals(TaskInfo.TaskType.REGENERATE.name())) {
          message += MESSAGES.recommendationOnCancellingRegenerateTask();
          break;
        }
      }
      // Only CANCEL changes the button labels; other action types keep the base class's labels.
      super.getConfirmButton().setText(MESSAGES.cancelTask());
      super.getDenyButton().setText(MESSAGES.no());
    }

    // Setup the message box.
    super.setDialogBoxMaxWidthInPx(470);
    // The help question uses the lowercase menu text of the action type, so an action whose menu
    // text is "Cancel" reads "Do you want to cancel the selected tasks?".
    super.setDialogMessage(DialogBoxGeneric.createWarningMessage(null, message, MESSAGES.helpInfo(
        Tools.convertTaskActionTypeToMenuText(actionType).toLowerCase())));
    super.setText(MESSAGES.titleDialog(Tools.convertTaskActionTypeToMenuText(actionType)));
    super.getConfirmButton().addStyleName(APPStyle.getCss().primaryButton());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());

    // Setup the selected list.
    super.addDialogHeader(MESSAGES.header(), true);
    // Each row shows the id in a 300 px column and the name in a 160 px column, and the id is
    // collected for the action sent on confirm.
    for (IdNamePair selectedPair : selectedPairs) {
      this.selectedIds.add(selectedPair.getId());

      List<DialogBoxListWidget.RowEntryData> rowEntry = new ArrayList<>();
      rowEntry.add(new DialogBoxListWidget.RowEntryData(selectedPair.getId(), 300, 8, 8, false));
      rowEntry.add(new DialogBoxListWidget.RowEntryData(selectedPair.getName(), 160, 8, 8, true));
      super.addDialogListEntry(rowEntry, false);
    }
  }

  /** Observer for the actions taken. */
  public HandlerRegistration addActionOnTasksObserver(Observer<ActionOnTasks> observer) {
    return actionOnTaskObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Builds a new ActionOnTasks on every click from the ids gathered in the constructor; the
    // dialog is hidden only after all observers have been notified.
    this.actionOnTaskObservable.notifyObservers(new ActionOnTasks.Builder()
        .taskIds(selectedIds)
        .actionType(actionType)
        .build());

    hide();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  /**
   * Returning false leaves every key code unclaimed by this dialog.
   */
  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Nothing consume key event in this particular widget.
    return false;
  }

  public static interface WidgetMessages extends Messages {
    /**
     * Declared but not called by this class.
     */
    @DefaultMessage("{1}:  {0}")
    @Description("Help information for current operation")
    String unitLabel(String value, String unitType);

    @DefaultMessage("{0} Task")
    @Description("Title for delete dialog box")
    String titleDialog(String operationName);

    @DefaultMessage("Do you want to {0} the selected tasks?")
    @Description("Help information for cancel task operation")
    String helpInfo(String operationName);

    @DefaultMessage(
        "The selection contains tasks that were started by"
            + " the Health Manager. Cancelled tasks may get started again automatically, if the"
            + " corresponding Health Manager policy is not disabled. Please disable the related"
            + " policy in the Health Manager configuration if you don''t want the tasks to start"
            + " again.")
    @Description("Help information for cancel task operation")
    String warningHealthManager();

    @DefaultMessage(
        "You are about to cancel \"Regenerate\" task(s). It is recommended to start an "
            + "\"Enforce placement\" task after this action.")
    @Description("Help information for cancel task operation")
    String recommendationOnCancellingRegenerateTask();

    @DefaultMessage("Yes, cancel task")
    @Description("Button text")
    String cancelTask();

    @DefaultMessage("No")
    @Description("Button text")
    String no();

    @DefaultMessage("Selected tasks")
    @Description("List table header")
    String header();
  }
}
