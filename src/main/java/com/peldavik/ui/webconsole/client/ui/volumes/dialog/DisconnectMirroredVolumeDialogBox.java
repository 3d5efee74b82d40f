/*
 * Shows a confirmation dialog that lists the chosen mirrored volumes by name and id, and reports
 * their ids to registered observers when the user confirms. The constructor builds one list row
 * per volume and a footer with an acknowledgement checkbox. It also ties the confirm button's
 * enabled state to that checkbox. Observers register through addDisconnectMirroredVolumeObserver.
 * processYesClick notifies them only while the checkbox is ticked, and both the yes and no
 * handlers close the dialog.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog;

import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DisconnectMirroredVolumeDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Carries the list of selected volume ids to observers, and fires at most once per confirm
   * click.
   */
  private final Observable<List<String>> disconnectObservable =
      Observable.createObservable();
  /**
   * Holds the ids in the iteration order of the set given to the constructor. It is filled only in
   * the constructor.
   */
  private final List<String> selectedIds;
  private CheckBox confirmCheckBox;

  public interface WidgetMessages extends Messages {

    @DefaultMessage("You are going to disconnect a mirrored volume from its mirroring source. "
        + "The volume will no longer receive updates from its source and become fully "
        + "read-write accessible."
        + "<br><font color='red'><label style='font-size:27px;'>\u26a0</label><label"
        + " style=\"position:relative;left: 7px; top: -5px\">This operation cannot be"
        + " reverted.</label></font>"
        + "<br>Do you want to disconnect the following mirrored volumes?")
    @Description("Help information for current operation")
    String dialogMessage();

    @DefaultMessage("Disconnect mirrored volume")
    @Description("Dialog title")
    String dialogTitle();

    @DefaultMessage("Disconnect")
    @Description("Button text")
    String disconnectTitle();

    @DefaultMessage("Click to confirm disconnect")
    @Description("Checkbox label")
    String confirmMessage();

    @DefaultMessage("Selected volumes")
    @Description("Table header")
    String selectedVolumes();
  }

  public DisconnectMirroredVolumeDialogBox(Set<IdNamePair> selectedVolumes) {
    selectedIds = Lists.newArrayList();
    super.setDialogBoxMaxWidthInPx(470);
    super.setDialogMessage(MESSAGES.dialogMessage());
    super.setText(MESSAGES.dialogTitle());
    Button disconnectButton = super.getConfirmButton();
    disconnectButton.setText(MESSAGES.disconnectTitle());
    disconnectButton.addStyleName(APPStyle.getCss().secondaryButton());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());

    super.addDialogHeader(MESSAGES.selectedVolumes(), true);
    // Each volume becomes a row with the name in a column of width 220 and the id in a column of
    // width 320, and its id is collected for the notification. An empty set gives a header with no
    // rows and an empty id list.
    for (IdNamePair pair : selectedVolumes) {
      selectedIds.add(pair.getId());
      List<DialogBoxListWidget.RowEntryData> rowEntries = new ArrayList<>();
      rowEntries
          .add(new DialogBoxListWidget.RowEntryData(pair.getName(), 220, 8, 8, false));
      rowEntries.add(
          new DialogBoxListWidget.RowEntryData(pair.getId(), 320, 8, 8, true));
      super.addDialogListEntry(rowEntries, false);
    }

    // The footer row holds the checkbox in column 0 and its text in column 1, styled as a label.
    FlexTableExtended extended = new FlexTableExtended();
    super.addFooterEntry(extended);
    confirmCheckBox = new CheckBox();
    confirmCheckBox.getElement().getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    extended.setWidget(0, 0, confirmCheckBox);
    extended.setWidget(0, 1, new Label(MESSAGES.confirmMessage()));
    extended.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_R());

    // Enables the disconnect button exactly while the checkbox is ticked, so unticking disables it
    // again.
    confirmCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        disconnectButton.setEnabled(event.getValue());
      }
    });
    // A new GWT CheckBox starts unticked, so the disconnect button begins disabled until the user
    // acknowledges.
    disconnectButton.setEnabled(confirmCheckBox.getValue());
  }

  public HandlerRegistration addDisconnectMirroredVolumeObserver(
      Observer<List<String>> observer) {
    return disconnectObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // Handles a confirm that arrives while the checkbox is unticked by closing the dialog without
    // notifying anyone.
    if (!confirmCheckBox.getValue()) {
      hide();
      return;
    }
    // Observers receive the ids before hide() runs.
    disconnectObservable.notifyObservers(selectedIds);
    hide();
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
