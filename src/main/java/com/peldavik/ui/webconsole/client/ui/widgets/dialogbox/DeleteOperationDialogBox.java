/*
 * Shows a delete dialog that lists the items being deleted and, on confirm, passes their ids to
 * every registered observer and closes. Each pair becomes one list row showing its id, with the
 * name in parentheses when present. With confirmationRequired set, a checkbox in the footer must
 * be ticked before the delete button is enabled, and processYesClick checks it again so that Enter
 * cannot get around it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeleteOperationDialogBox extends ConfirmationDialogBoxGeneric {

  /**
   * Observers registered through addDeleteObserver receive selectedIds when delete is confirmed.
   */
  private final Observable<List<String>> deleteObservable = Observable
      .createObservable();
  /**
   * Filled in the iteration order of the pairs set passed to the constructor.
   */
  private final List<String> selectedIds;

  private CheckBox confirmDeleteCheckBox;
  /**
   * True only when the confirmation checkbox was created; processYesClick reads it to decide
   * whether the checkbox must be ticked.
   */
  private boolean confirmDelete;

  public interface WidgetMessages extends Messages {

    @Messages.DefaultMessage("Delete")
    @LocalizableResource.Description("Button title")
    String deleteTitle();

    @Messages.DefaultMessage("Click to confirm delete")
    @LocalizableResource.Description("Checkbox label")
    String confirmMessage();

    @Messages.DefaultMessage("Selected {0}")
    @LocalizableResource.Description("Table header")
    String selectedTargets(String targets);
  }

  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  /**
   * <p>
   * Constructor for a deletion without a confirmation checkbox.
   * </p>
   *
   * @param pairs
   *          of id and name
   * @param deleteTitle
   *          title of the dialog
   * @param message
   *          message which appears inside the dialog
   */
  public DeleteOperationDialogBox(Set<IdNamePair> pairs, String deleteTitle,
      String message, String headerText) {
    this(pairs, deleteTitle, message, headerText, false);
  }

  /**
   * <p>
   * Constructor to confirm the deletion.
   * </p>
   *
   * @param confirmationRequired
   *          If it is true, user has to explicitly confirm the delete operation
   *          by clicking on a checkbox, which enables the delete button.
   */
  public DeleteOperationDialogBox(Set<IdNamePair> pairs, String deleteTitle,
      String message, String headerText, boolean confirmationRequired) {
    this.confirmDelete = confirmationRequired;
    this.selectedIds = Lists.newArrayList();
    setDialogBoxMaxWidthInPx(470);
    setDialogMessage(message);
    setText(deleteTitle);

    // In ConfirmationDialogBoxGeneric the confirm button is the second button of the pair and runs
    // processYesClick.
    Button deleteButton = getConfirmButton();
    deleteButton.setText(MESSAGES.deleteTitle());
    deleteButton.addStyleName(APPStyle.getCss().secondaryButton());
    Button cancel = getDenyButton();
    cancel.setText(SharedMessages.MESSAGES.cancelButtonText());
    addDialogHeader(MESSAGES.selectedTargets(headerText), true);

    // Row text example: id "42" with name "db" becomes "42 (db)"; with a null or empty name it is
    // just "42".
    for (IdNamePair c : pairs) {
      selectedIds.add(c.getId());
      List<DialogBoxListWidget.RowEntryData> rowData = new ArrayList<>();
      StringBuilder strBuilder = new StringBuilder(c.getId());
      if (!Strings.isNullOrEmpty(c.getName())) {
        strBuilder.append(" (").append(c.getName()).append(")");
      }
      rowData.add(new DialogBoxListWidget.RowEntryData(strBuilder.toString(),
          null, 8, 8, false));
      addDialogListEntry(rowData, false);
    }
    // The checkbox and its label sit in a one-row footer table, checkbox in the first column and
    // message in the second.
    if (confirmationRequired) {
      FlexTableExtended confirmDeleteTable = new FlexTableExtended();
      addFooterEntry(confirmDeleteTable);
      confirmDeleteCheckBox = new CheckBox();
      confirmDeleteTable.setWidget(0, 0, confirmDeleteCheckBox);
      confirmDeleteTable.setWidget(0, 1,
          new Label(MESSAGES.confirmMessage()));
      confirmDeleteTable.getCellFormatter().addStyleName(0, 1,
          APPStyle.getCss().label14_16_R());
      confirmDeleteCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          deleteButton.setEnabled(event.getValue());
        }
      });
      // A new checkbox starts unticked, so the delete button starts disabled until the user ticks
      // it.
      deleteButton.setEnabled(confirmDeleteCheckBox.getValue());
    }
  }

  /**
   * Returning false means Enter and Escape always go to processYesClick and processNoClick.
   */
  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // TODO implement if needed
    return false;
  }

  /** Registers an observer that gets the list of selected IDs to delete. */
  public HandlerRegistration addDeleteObserver(
      Observer<List<String>> observer) {
    return deleteObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Enter reaches this method even while the button is disabled; with the box unticked the
    // dialog only closes and no observer is notified.
    if (confirmDelete && !confirmDeleteCheckBox.getValue()) {
      hide();
      return;
    }
    // Observers get the whole id list in one call, then the dialog closes.
    deleteObservable.notifyObservers(selectedIds);
    hide();
  }

  @Override
  protected void processNoClick() {
    hide();
  }
}
