/*
 * Confirmation dialog that lists selected items and passes their ids to registered observers when
 * the user confirms. The constructor caps the width at 470 px, then sets the message, title and
 * button texts, adds a header, and adds one list row per item. Yes notifies the observers, then
 * hides the dialog; No only hides it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OperationOnListDialogBox extends ConfirmationDialogBoxGeneric {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Selected {0}")
    @Description("Table header")
    String selectedTargets(String targets);
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Observers receive the selectedIds list itself, not a copy made here.
   */
  private final Observable<List<String>> confirmObservable = Observable.createObservable();

  private final List<String> selectedIds = Lists.newArrayList();

  public OperationOnListDialogBox(Set<IdNamePair> selectedItems, String dialogTitle,
                                  String message, String yesText, String noText, String description, boolean isWarningMessage) {

    super();

    super.setDialogBoxMaxWidthInPx(470);

    super.setDialogMessage(message);
    super.setText(dialogTitle);
    super.getConfirmButton().setText(yesText);
    super.getDenyButton().setText(noText);
    // setStyleName with a flag adds or removes the style, so only one button gets secondaryButton:
    // the deny button when isWarningMessage is true, otherwise the confirm button.
    super.getConfirmButton().setStyleName(APPStyle.getCss().secondaryButton(), !isWarningMessage);
    super.getDenyButton().setStyleName(APPStyle.getCss().secondaryButton(), isWarningMessage);

    super.addDialogHeader(MESSAGES.selectedTargets(description), true);

    // Rows and ids follow the Set's iteration order.
    for (IdNamePair targetEntry : selectedItems) {
      selectedIds.add(targetEntry.getId());
      List<DialogBoxListWidget.RowEntryData> rowEntries = new ArrayList<>();
      String entryText = targetEntry.getId();
      // For example, id "abc" with name "Main" shows as "abc (Main)". A null or empty name shows
      // just "abc".
      if (!Strings.isNullOrEmpty(targetEntry.getName())) {
        entryText = entryText.concat(" (").concat(targetEntry.getName()).concat(")");
      }
      // Default label width, 8 px padding on each side, left aligned.
      rowEntries.add(new DialogBoxListWidget.RowEntryData(entryText, null, 8, 8, false));
      // Each call adds one row to the single list widget that DialogBoxGeneric creates on the
      // first call. Because false is passed then, that list never gets the fixed scroll height.
      super.addDialogListEntry(rowEntries, false);
    }
  }

  public HandlerRegistration addConfirmObserver(Observer<List<String>> observer) {
    return confirmObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Observers run before the dialog hides.
    confirmObservable.notifyObservers(selectedIds);
    hide();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  /** Key events are never consumed here */
  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    return false;
  }
}
