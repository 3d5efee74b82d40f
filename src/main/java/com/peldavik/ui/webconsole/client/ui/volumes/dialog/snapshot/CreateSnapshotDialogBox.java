/*
 * Builds a dialog for creating a snapshot of one volume and reports the user's input to observers
 * as a CreateSnapshotRequest. The constructor looks up the volume name once, builds four entries
 * (volume label, name field, comment area, pinned switch) and defers focusing the name field. On
 * confirm, checkDialogFields must pass before observers are notified and the dialog hides. If it
 * fails, an error is shown and the dialog stays open. Cancel hides the dialog without notifying
 * anyone.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextAreaWithFocus;
import com.peldavik.ui.webconsole.shared.volumes.CreateSnapshotRequest;

public class CreateSnapshotDialogBox extends ConfirmationDialogBoxGeneric {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Create New Snapshot")
    @Description("Title for the dialog box to create a new snapshot")
    String titlePanelLabelCreateSnapshot();

    @DefaultMessage("Snapshot for volume")
    @Description("Item label")
    String volumeItemLabel();

    @DefaultMessage("Snapshot name")
    @Description("Item label")
    String nameItemLabel();

    @DefaultMessage("if not filled, snapshot timestamp is used")
    @Description("Placeholder text")
    String defaultName();

    @DefaultMessage("Comment")
    @Description("Item label")
    String commentItemLabel();

    @DefaultMessage("Volume is missing")
    @Description("Warning message")
    String volumeIsMissing();

    @DefaultMessage("pinned (exclude snapshot from automatic cleanup process)")
    @Description("Checkbox label")
    String pinned();
  }

  public interface Resources extends ClientBundle {
    @Source("../../css/CreateSnapshotDialogBox.css")
    Css css();

    public interface Css extends CssResource {
      String nameField();

      String commentField();

      String volumeNameLabel();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  private static final String PLACEHOLDER = "placeholder";
  private static final int FIRST_COLUMN_WIDTH_PX = 190;

  /**
   * Observers receive a request only from a confirm that passed validation.
   */
  private Observable<CreateSnapshotRequest> createSnapshotRequestObservable =
      Observable.createObservable();
  /**
   * Fixed at construction and copied unchanged into every request.
   */
  private String volumeUuid;
  private VolumeResolver volumeResolver;

  private Label volumeNameLabel;
  private TextBox nameField;
  private TextAreaWithFocus commentField;
  private SwitchEntry pinnedCheckBox;

  public CreateSnapshotDialogBox(String volumeUuid, VolumeResolver volumeResolver) {
    this.volumeUuid = volumeUuid;
    this.volumeResolver = volumeResolver;
    super.setText(MESSAGES.titlePanelLabelCreateSnapshot());
    super.getConfirmButton().setText(SharedMessages.MESSAGES.create());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    // Must run before the deferred command below, because that command reads nameField, which is
    // assigned here.
    renderDialogBox();
    // Runs after the current event cycle, when the dialog's widgets are on the page and can take
    // focus.
    Scheduler.get()
        .scheduleDeferred(
            new Scheduler.ScheduledCommand() {
              @Override
              public void execute() {
                nameField.setFocus(true);
              }
            });
  }

  public HandlerRegistration addCreateSnapshotObserver(Observer<CreateSnapshotRequest> o) {
    return createSnapshotRequestObservable.registerObserver(o);
  }

  private void renderDialogBox() {
    // Volume entry
    this.volumeNameLabel = new Label(volumeResolver.getVolumeName(volumeUuid));
    volumeNameLabel.addStyleName(APPStyle.getCss().label14_16_R());
    volumeNameLabel.addStyleName(APPStyle.getCss().labelLineHeight32());
    volumeNameLabel.addStyleName(APPStyle.getCss().rowElementLabel());
    volumeNameLabel.addStyleName(CSS.volumeNameLabel());
    addDialogEntry(MESSAGES.volumeItemLabel(), volumeNameLabel, FIRST_COLUMN_WIDTH_PX);

    // Name entry
    this.nameField = new TextBox();
    nameField.addStyleName(APPStyle.getCss().inputField());
    nameField.addStyleName(CSS.nameField());
    // The hint is set as the DOM placeholder property, so it is not part of getText(); an
    // untouched field gives an empty name.
    nameField.getElement().setPropertyString(PLACEHOLDER, MESSAGES.defaultName());
    addDialogEntry(MESSAGES.nameItemLabel(), nameField, FIRST_COLUMN_WIDTH_PX);

    // Comment entry
    this.commentField = new TextAreaWithFocus();
    commentField.addStyleName(APPStyle.getCss().inputField());
    commentField.addStyleName(CSS.commentField());
    addDialogEntry(MESSAGES.commentItemLabel(), commentField, FIRST_COLUMN_WIDTH_PX);

    // Pinned entry
    pinnedCheckBox = new SwitchEntry(MESSAGES.pinned());
    // Has an empty label and zero first-column width, since the switch carries its own text.
    addDialogEntry("", pinnedCheckBox, 0);
  }

  private void processOnConfirmation() {
    // On failure, checkDialogFields has already shown the error, so this returns with the dialog
    // open.
    if (!checkDialogFields()) {
      return;
    }
    CreateSnapshotRequest createSnapshotRequest =
        new CreateSnapshotRequest(
            volumeUuid, nameField.getText(), commentField.getText(), pinnedCheckBox.getValue());
    createSnapshotRequestObservable.notifyObservers(createSnapshotRequest);
    // Observers are notified before hide() runs, so they handle the request while the dialog is
    // still shown.
    hide();
  }

  private boolean checkDialogFields() {
    // Messages are appended to this string. The volume check is the only source, so it ends up
    // either empty or holding that one message.
    String errorMessage = "";

    // Fails when the resolver gave no name for volumeUuid. For example, an empty string shows
    // "Volume is missing" and returns false.
    if (Strings.isNullOrEmpty(volumeNameLabel.getText())) {
      errorMessage += MESSAGES.volumeIsMissing();
    }
    if (!errorMessage.isEmpty()) {
      setErrorMessage(errorMessage);
      return false;
    }
    return true;
  }

  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int nativeKeyCode) {
    // Only the comment area decides this; the name field and pinned switch never claim a key code
    // here.
    return commentField.isKeyEventConsumer(nativeKeyCode);
  }
}
