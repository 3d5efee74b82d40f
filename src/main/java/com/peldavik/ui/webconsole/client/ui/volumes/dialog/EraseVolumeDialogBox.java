/*
 * Confirms deleting the chosen volumes and erasing their data, then hands an EraseVolumeRequest to
 * observers. The constructor lists each volume by name and id. When confirmErase is true, it also
 * adds two footer checkboxes: one asking for immediate erasure and one acknowledgement that gates
 * the erase button. processYesClick builds the request from the collected ids and the force
 * checkbox and notifies observers registered through addEraseObserver; both yes and no close the
 * dialog. Without confirmErase the checkboxes are never created, so the request always carries
 * force false.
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
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxListWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.shared.volumes.EraseVolumeRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class EraseVolumeDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private final Observable<EraseVolumeRequest> eraseObservable =
      Observable.createObservable();
  /**
   * Holds the volume ids in the set's iteration order; they become the request's volume UUIDs.
   */
  private final List<String> selectedIds;
  /**
   * Decides whether the checkboxes exist. processYesClick relies on it to avoid reading the
   * acknowledgement checkbox when it is null.
   */
  private boolean confirmErase;
  /**
   * Both checkboxes stay null unless confirmErase is true.
   */
  private CheckBox confirmEraseCheckBox;
  private CheckBox forceEraseCheckBox;

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Delete volume and erase data")
    @Description("Button title")
    String title();

    @DefaultMessage("Click to confirm")
    @Description("Checkbox label")
    String confirmMessage();

    @DefaultMessage("Delete Volume and Erase Data")
    @Description("Title for delete dialog box")
    String titleEraseDialog();

    @DefaultMessage("This will erase all data of the selected volumes. "
        + "Data cannot be recovered.")
    @Description("Help information for delete volume operation")
    String eraseWarning();

    @DefaultMessage("The following volumes will be scheduled for erasure according to the "
                    + "\"Erase Volume\" policy of the HealthManager. If you want to start an "
                    + "erase volume maintenance task immediately, please select the option "
                    + "below.<br><br>"
                    + "Do you want to delete the selected volumes and erase their data? <br>")
    @Description("Help information for delete volume operation")
    String eraseHelpInfo();

    @DefaultMessage("Start erase volume task immediately")
    @Description("Title for delete dialog box")
    String forceErasure();

    @DefaultMessage("Selected volumes")
    @Description("Table header")
    String selectedVolumes();
  }

  public EraseVolumeDialogBox(Set<IdNamePair> selectedVolumes,
      boolean confirmErase) {
    this.confirmErase = confirmErase;
    selectedIds = Lists.newArrayList();
    super.setText(MESSAGES.titleEraseDialog());
    super.setDialogBoxMaxWidthInPx(470);
    super.setDialogMessage(DialogBoxGeneric.createDangerMessage(null, MESSAGES.eraseWarning(),
                                                MESSAGES.eraseHelpInfo()));
    final Button eraseButton = super.getConfirmButton();
    eraseButton.setText(MESSAGES.title());
    // Uses setStyleName, which replaces the button's style names with the secondary style rather
    // than adding to them.
    eraseButton.setStyleName(APPStyle.getCss().secondaryButton());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());

    super.addDialogHeader(MESSAGES.selectedVolumes(), true);
    // Each volume becomes a row with name and id columns, and its id is collected for the request.
    for (IdNamePair pair : selectedVolumes) {
      selectedIds.add(pair.getId());
      List<DialogBoxListWidget.RowEntryData> rowEntries = new ArrayList<>();
      rowEntries
          .add(new DialogBoxListWidget.RowEntryData(pair.getName(), 220, 8, 8, false));
      rowEntries.add(
          new DialogBoxListWidget.RowEntryData(pair.getId(), 320, 8, 8, true));
      super.addDialogListEntry(rowEntries, false);
    }

    // Row 0 holds the force option and row 1 the acknowledgement. Only the acknowledgement affects
    // the erase button.
    if (confirmErase) {
      FlexTableExtended extended = new FlexTableExtended();
      super.addFooterEntry(extended);
      forceEraseCheckBox = new CheckBox();
      forceEraseCheckBox.getElement().getStyle()
          .setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
      extended.setWidget(0, 0, forceEraseCheckBox);
      extended.setWidget(0, 1, new Label(MESSAGES.forceErasure()));
      extended.getCellFormatter().addStyleName(0, 1, APPStyle.getCss().label14_16_R());

      confirmEraseCheckBox = new CheckBox();
      confirmEraseCheckBox.getElement().getStyle()
          .setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
      extended.setWidget(1, 0, confirmEraseCheckBox);
      extended.setWidget(1, 1, new Label(MESSAGES.confirmMessage()));
      extended.getCellFormatter().addStyleName(1, 1, APPStyle.getCss().label14_16_R());

      // Keeps the erase button enabled exactly while the acknowledgement is ticked.
      confirmEraseCheckBox.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          eraseButton.setEnabled(event.getValue());
        }
      });
      // A new checkbox starts unticked, so the erase button begins disabled.
      eraseButton.setEnabled(confirmEraseCheckBox.getValue());
    }
  }

  public HandlerRegistration addEraseObserver(
      Observer<EraseVolumeRequest> observer) {
    return eraseObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    // The || short-circuits: with confirmErase false, the null checkbox is never read and the
    // request is always sent; with it true, the request is sent only when acknowledged. Example:
    // confirmErase true, acknowledgement ticked and force unticked give a request with all ids and
    // force false.
    if (!confirmErase || confirmEraseCheckBox.getValue()) {
      // the force option only exists when confirmation checkboxes are shown
      eraseObservable.notifyObservers(new EraseVolumeRequest.Builder()
                                         .addAllVolumeUuids(selectedIds)
                                         .force(forceEraseCheckBox != null
                                             && forceEraseCheckBox.getValue())
                                         .build());
    }
    // Closes on every path, including an unacknowledged click that sends nothing.
    hide();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // No content in this dialog claims any key code.
    return false;
  }
}
