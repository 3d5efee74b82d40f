/*
 * Confirmation dialog that lists the mirrors of one volume and lets the user force-disconnect
 * mirrors whose last heartbeat is over an hour old. showLoading(true) shows a spinner message, and
 * setData stores the fetched mirrors, refreshes the table and, unless an error was reported,
 * chooses the text and buttons through showLoading(false). setData ignores results for any other
 * volume UUID. MirrorTable selection changes enable the confirm button; on confirmation each
 * selected mirror becomes an UnregisterVolumeMirrorRequest handed to the observers, and then the
 * dialog hides. The disconnect button is only offered when at least one mirror is stale.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.mirror;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;
import com.peldavik.ui.webconsole.shared.volumes.UnregisterVolumeMirrorRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMirror;

import java.util.ArrayList;
import java.util.List;

public class ManageVolumeMirrorsDialogBox extends ConfirmationDialogBoxGeneric {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Observers receive one list of requests per confirmation.
   */
  private final Observable<List<UnregisterVolumeMirrorRequest>>
      unregisterVolumeMirrorsObservable = Observable.createObservable();

  // Mirrors shown belong to this volume.
  private String volumeUuid;
  /**
   * Stays null until setData runs, so the constructor renders the table with null.
   */
  private List<VolumeMirror> mirrors;

  private MirrorTable table;

  private VolumeResolver volumeResolver;

  /**
   * volumeResolver is called to build the header and the status text, so it must be non-null.
   * renderDialogBox runs last, after the title, the message and the buttons are configured.
   */
  public ManageVolumeMirrorsDialogBox(String volumeUuid, VolumeResolver volumeResolver) {
    this.volumeUuid = volumeUuid;
    this.volumeResolver = volumeResolver;

    super.setText(MESSAGES.title());
    super.setDialogMessage(MESSAGES.dialogMessage());
    super.getConfirmButton().setText(MESSAGES.confirm());
    // Confirm stays disabled until the table's selection observer sees at least one selected
    // mirror.
    super.getConfirmButton().setEnabled(false);
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());

    renderDialogBox();
  }

  public HandlerRegistration addUnregisterVolumeMirrorsObserver(
      Observer<List<UnregisterVolumeMirrorRequest>> observer) {
    return unregisterVolumeMirrorsObservable.registerObserver(observer);
  }

  public void setData(String volumeUuid, List<VolumeMirror> volumeMirrors, boolean isError) {
    // Results for another volume are dropped, as are results whose volumeUuid argument is null,
    // because equals(null) returns false.
    if (!this.volumeUuid.equals(volumeUuid)) {
      return;
    }

    // This assignment must come before showLoading(false), which reads mirrors to decide whether
    // any of them is stale.
    this.mirrors = volumeMirrors;
    if (isError) {
      // On error only the message changes; the buttons keep whatever state they had. The UUID is
      // escaped because the message is appended as HTML and wraps it in bold tags.
      super.setDialogMessage(
          new SafeHtmlBuilder()
              .append(SharedIcons.ERROR_CIRCLE)
              .appendHtmlConstant("&nbsp")
              .appendHtmlConstant(MESSAGES.failedGetData(SafeHtmlUtils.htmlEscape(volumeUuid)))
              .toSafeHtml());
    } else {
      showLoading(false);
    }

    // The table is reset before the new list is rendered, and renderTable calls showCentered
    // again.
    table.reset();
    renderTable(volumeMirrors);
  }

  public void showLoading(boolean isLoading) {
    // Falls back to the UUID when the resolver returns no name.
    String name = volumeResolver.getVolumeName(volumeUuid);
    if (isLoading) {
      super.setDialogMessage(
          new SafeHtmlBuilder()
              .append(SharedIcons.SPINNER)
              .appendHtmlConstant("&nbsp&nbsp")
              .appendHtmlConstant(
                  MESSAGES.requestMirrorsStatus(
                      SafeHtmlUtils.htmlEscape(name == null ? volumeUuid : name)))
              .toSafeHtml());
      return;
    }

    // now is read once, so every mirror is compared against the same instant; a mirror last seen
    // 90 minutes ago is OVER_HOUR and makes hasStaleMirror true. A null list counts as having no
    // stale mirror.
    final long now = System.currentTimeMillis();
    final boolean hasStaleMirror =
        mirrors != null
            && mirrors.stream()
                .anyMatch(
                    mirror ->
                        MirrorEntry.convertToHeartBeat(now - mirror.getLastSeenTimestampMillis())
                            != MirrorEntry.HeartBeat.UNDER_HOUR);
    // With a stale mirror, confirm is shown but disabled until something is selected; otherwise
    // confirm is hidden and the deny button turns into a primary Close button.
    if (hasStaleMirror) {
      super.setDialogMessage(MESSAGES.disconnectDialogMessage());
      super.getConfirmButton().setVisible(true);
      super.getConfirmButton().setText(MESSAGES.confirm());
      super.getConfirmButton().setEnabled(false);
      super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
      super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    } else {
      super.setDialogMessage(MESSAGES.dialogMessage());
      super.getConfirmButton().setVisible(false);
      super.getDenyButton().addStyleName(APPStyle.getCss().primaryButton());
      super.getDenyButton().setText(SharedMessages.MESSAGES.close());
    }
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
  protected boolean hasKeyEventConsumer(int keyChar) {
    // Returns false for every key.
    return false;
  }

  private void renderDialogBox() {
    String name = volumeResolver.getVolumeName(volumeUuid);
    addDialogHeader(MESSAGES.volumeMirrors(name == null ? volumeUuid : name), true);

    table = new MirrorTable();
    // On every selection change the observer re-reads the whole selection rather than using the
    // event data.
    table.addSelectBoxObserver(
        new Observer<Void>() {
          @Override
          public void update(Void data) {
            getConfirmButton().setEnabled(!table.getVolumeMirrorSelection().isEmpty());
          }
        });
    addDialogEntry(table);
    renderTable(mirrors);
  }

  /**
   * Used by both the constructor and setData, so the dialog is shown centred right after it is
   * built and again after each refresh.
   */
  private void renderTable(List<VolumeMirror> data) {
    table.setData(data);
    showCentered();
  }

  private void processOnConfirmation() {
    // Pairs this dialog's volume with each selected mirror volume UUID. Observers are notified
    // before hide, and an empty selection still sends an empty list.
    List<UnregisterVolumeMirrorRequest> toDelete = new ArrayList<>();
    for (String mirrorVolumeUuid : table.getVolumeMirrorSelection()) {
      toDelete.add(new UnregisterVolumeMirrorRequest(volumeUuid, mirrorVolumeUuid));
    }
    unregisterVolumeMirrorsObservable.notifyObservers(toDelete);
    hide();
  }

  /**
   * GWT.create generates the implementation; selection picks alternate texts for counts 0 and 1.
   */
  public interface WidgetMessages extends Messages {

    @LocalizableResource.Description(value = "Title for the dialog box to manage snapshots")
    @DefaultMessage(value = "Volume Mirrors")
    String title();

    @DefaultMessage("{0} snaphots from {1} available selected.")
    @AlternateMessage({"=0", "No snapshots selected from {1} available", "=1",
        "{0} snapshot selected from {1} available"})
    @LocalizableResource.Description(value = "Selection message")
    String selection(@PluralCount int count, int totalCount);

    @LocalizableResource.Description(value = "Dialog text")
    @DefaultMessage(value = "")
    String dialogMessage();

    @LocalizableResource.Description(value = "Dialog text")
    @DefaultMessage(
        value =
            "Please select the target volumes, which no longer exists and confirm that you want to force disconnection of this mirrors. If the target still exists, please disconnect it at the target. You will not be able to reconnect the mirror again.")
    String disconnectDialogMessage();

    @LocalizableResource.Description(value = "Dialog text")
    @DefaultMessage(value = "List of mirrors for volume \"{0}\"")
    String volumeMirrors(String name);

    @LocalizableResource.Description(value = "Message")
    @DefaultMessage(value = "trying to get the mirrors for volume <b>{0}</b>")
    String requestMirrorsStatus(String volumeName);

    @DefaultMessage(
        value =
            "Failed to retrieve mirrors for volume <b>{0}</b>. Please check the Webconsole log for more details.")
    @LocalizableResource.Description(value = "Status message")
    String failedGetData(String volumeUuid);

    @LocalizableResource.Description(value = "Button")
    @DefaultMessage(value = "Disconnect")
    String confirm();
  }
}
