/*
 * Composite that shows a labelled SnapshotSuggestionBox above a status line, used to choose a
 * snapshot version. setData updates the status line and the suggestions from the outcome of a
 * snapshot lookup. getSnapshotVersion and validate read the version back from the box, which may
 * hold either a formatted suggestion or a bare number. Any null or empty status text hides the
 * whole status row.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.List;

import javax.annotation.Nullable;

public class SnapshotVersionWidget extends Composite {

  private HTML snapshotLookupMessage;
  private DialogBoxEntry snapshotLookupDialogEntry;
  private SnapshotSuggestionBox snapshotField;
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public SnapshotVersionWidget(final int labelWidth, final int snapshotFieldWidth) {

    FlowPanel container = new FlowPanel();
    snapshotField = new SnapshotSuggestionBox();
    snapshotField.addStyleName(APPStyle.getCss().inputField());
    // The width is set on the inner value box in pixels, not on the suggest box wrapper.
    snapshotField.getValueBox().getElement().getStyle().setWidth(snapshotFieldWidth, Style.Unit.PX);

    container.add(new DialogBoxEntry(MESSAGES.snapshot(), snapshotField, labelWidth));
    snapshotLookupMessage = new HTML();
    snapshotLookupMessage.addStyleName(APPStyle.getCss().label12_16_M_g());

    snapshotLookupDialogEntry = new DialogBoxEntry("", snapshotLookupMessage, labelWidth, true);
    container.add(snapshotLookupDialogEntry);

    super.initWidget(container);
    // setInfoMessage uses both status fields, so it must run after they are assigned; passing null
    // starts the widget with the status row hidden.
    setInfoMessage(null);
  }

  public void setData(
      List<VolumeSnapshot> availableSnapshots, boolean isBusyGettingData, boolean isError) {

    // An error takes precedence over the busy flag. Both branches clear the box and return before
    // setOracle, so the previous suggestions stay in the oracle.
    if (isError) {
      setInfoMessage(
          new SafeHtmlBuilder()
              .append(SharedIcons.ERROR_CIRCLE)
              .appendHtmlConstant("&nbsp")
              .appendHtmlConstant(MESSAGES.failedGetData())
              .toSafeHtml()
              .asString());
      snapshotField.setText("");
      return;
    }

    if (isBusyGettingData) {
      setInfoMessage(createSpinnerMessage());
      snapshotField.setText("");
      return;
    }

    // A null list hides the status row; an empty list selects the zero-count alternate text, one
    // snapshot the singular text, and a list of 3 the default text with 3.
    if (availableSnapshots == null) {
      setInfoMessage(null);
    } else if (availableSnapshots.isEmpty()) {
      this.setInfoMessage(MESSAGES.receivedRemoteVolumes(0));
    } else {
      this.setInfoMessage(MESSAGES.receivedRemoteVolumes(availableSnapshots.size()));
    }
    // For a single snapshot this only stores the preset suggestion; the box text is not filled in
    // here.
    snapshotField.setOracle(availableSnapshots);
  }

  @Nullable
  public Long getSnapshotVersion() {
    // An empty box returns null. Otherwise the version comes from a formatted suggestion, or,
    // failing that, from the whole name part read as a number, so "15" yields 15 and "daily"
    // yields null.
    if (Strings.isNullOrEmpty(snapshotField.getText())) {
      return null;
    }

    Long version = snapshotField.getValueAsSnapshotVersion();
    if (version == null) {
      try {
        // Long.valueOf rejects text such as "daily" or "1.5", and the catch then leaves version
        // null.
        version = Long.valueOf(snapshotField.getValueAsSnapshotName());
      } catch (NumberFormatException e) {
      }
    }
    return version;
  }

  // Currently, volume snapshot version can only be specified by number.
  public ValidationResult validate() {
    // Empty input passes validation; only non-empty text that yields no number fails, and focus
    // moves to the box so the user can correct it.
    final boolean snapshotVersionIsSpecifiedAndInvalid =
        !Strings.isNullOrEmpty(snapshotField.getText()) && getSnapshotVersion() == null;

    if (snapshotVersionIsSpecifiedAndInvalid) {
      snapshotField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.invalidSnapshotVersion());
    } else {
      return ValidationResult.createValid();
    }
  }

  private void setInfoMessage(String message) {
    // The value is set as HTML, so callers pass SafeHtml-built strings or message text.
    if (Strings.isNullOrEmpty(message)) {
      snapshotLookupMessage.setHTML("");
      snapshotLookupDialogEntry.setVisible(false);
    } else {
      snapshotLookupMessage.setHTML(message);
      snapshotLookupDialogEntry.setVisible(true);
    }
  }

  /**
   * Builds the busy status as the spinner icon, two non-breaking spaces and the fetching message.
   */
  private static String createSpinnerMessage() {
    return new SafeHtmlBuilder()
        .append(SharedIcons.SPINNER)
        .appendHtmlConstant("&nbsp&nbsp")
        .appendHtmlConstant(MESSAGES.tryingFetchSnapshots())
        .toSafeHtml()
        .asString();
  }

  public interface WidgetMessages extends Messages {

    @LocalizableResource.Description(value = "Item")
    @DefaultMessage(value = "Snapshot name")
    String snapshot();

    @LocalizableResource.Description(value = "Status message")
    @DefaultMessage(value = "Trying to get the snapshot list for the volume...")
    String tryingFetchSnapshots();

    @DefaultMessage("Found {0} snaphots for selected volume.")
    @AlternateMessage({
      "=0", "No snapshots found for selected volume.",
      "=1", "Found one snapshot for selected volume."
    })
    @LocalizableResource.Description(value = "Status message")
    String receivedRemoteVolumes(@PluralCount int count);

    @LocalizableResource.Description(value = "Status message")
    @DefaultMessage(value = "Snapshot version must be a number")
    String invalidSnapshotVersion();

    @DefaultMessage(
        value =
            "Failed to retrieve snapshots for selected volume. Please check the Webconsole log for more details.")
    @LocalizableResource.Description(value = "Status message")
    String failedGetData();
  }
}
