/*
 * Lets the user choose a volume and subdirectory on an external Peldavik location as a copy
 * destination. setData stores the location, shows a spinner and arms a timer. When the timer
 * fires, the location's registries are published through requestRemoteVolumesObservable. An
 * outside observer looks up the volumes and answers through setRemoteVolumes, which drops answers
 * for other registry lists, shows the result and enables the fields. validate, extractDestination
 * and extractDestinationFileSettings then read the inputs into job objects, and Enter in the
 * subdirectory box notifies the confirmation observers.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocationPeldavik;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Peldavik;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.List;

/** Allows the user to setup a Peldavik remote file copy target. */
public class PeldavikExternalDestinationWidget extends Composite {
  /**
   * GWT.create supplies the localized implementation of WidgetMessages, shared by all instances.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Debounce delay. Each setData call reschedules the timer, so setData calls 1000 ms apart keep
   * postponing the lookup, and it only runs 1500 ms after the last one.
   */
  private static final int REMOTE_TARGET_CHANGE_DELAY_MS = 1500;

  /**
   * Carries the registry list of the current location to whoever performs the remote volume
   * lookup.
   */
  private final Observable<List<String>> requestRemoteVolumesObservable =
      Observable.createObservable();
  /**
   * Fired with a null payload when Enter is pressed in the subdirectory box.
   */
  private final Observable<Void> processConfirmationObservable = Observable.createObservable();

  private VolumeSuggestionBox remoteVolumeField;
  private DialogBoxEntry remoteVolumeDialogEntry;
  private TextBox destinationSubdirectoryField;
  private DialogBoxEntry destinationSubdirectoryDialogEntry;
  private CopyFileOptionsWidget copyOptionsWidget;
  /**
   * Shows the spinner, the error or the volume count; setInfoMessage keeps its row hidden whenever
   * the text is empty.
   */
  private HTML volumeLookupMessage;
  private DialogBoxEntry volumeLookupDialogEntry;
  // The currently configured external Peldavik location.
  private ExternalStorageLocationPeldavik peldavik;
  // Peldavik location change timer, this is used to avoid sending a downstream query request on
  // every key stroke.
  private Timer requestRemoteVolumesTimer;

  /**
   * Builds the rows in display order: volume, lookup status, subdirectory, then copy options.
   */
  public PeldavikExternalDestinationWidget(int leftLabelWidth, int rightFieldWidth) {
    FlowPanel basePanel = new FlowPanel();

    remoteVolumeField = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.NAME);
    remoteVolumeField.addStyleName(APPStyle.getCss().inputField());
    remoteVolumeField.getValueBox().getElement().getStyle().setWidth(rightFieldWidth, Style.Unit.PX);
    remoteVolumeDialogEntry =
        new DialogBoxEntry(MESSAGES.remoteVolumeLabel(), remoteVolumeField, leftLabelWidth);
    basePanel.add(remoteVolumeDialogEntry);

    volumeLookupMessage = new HTML();
    volumeLookupMessage.addStyleName(APPStyle.getCss().label12_16_M_g());
    volumeLookupDialogEntry = new DialogBoxEntry("", volumeLookupMessage, leftLabelWidth, true);
    // The status row starts hidden and is only shown once setInfoMessage receives non-empty text.
    volumeLookupDialogEntry.setVisible(false);
    basePanel.add(volumeLookupDialogEntry);

    destinationSubdirectoryField = new TextBox();
    destinationSubdirectoryField.addStyleName(APPStyle.getCss().inputField());
    destinationSubdirectoryField.getElement().getStyle().setWidth(rightFieldWidth, Style.Unit.PX);
    destinationSubdirectoryField.addKeyDownHandler(
        new KeyDownHandler() {
          @Override
          public void onKeyDown(KeyDownEvent event) {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
              processConfirmationObservable.notifyObservers(null);
            }
          }
        });
    destinationSubdirectoryDialogEntry =
        new DialogBoxEntry(
            MESSAGES.subDirectory(), destinationSubdirectoryField, leftLabelWidth);
    basePanel.add(destinationSubdirectoryDialogEntry);

    copyOptionsWidget = new CopyFileOptionsWidget(leftLabelWidth, rightFieldWidth);
    basePanel.add(copyOptionsWidget);

    // initWidget must run before the composite is used, so the panel is fully assembled first.
    initWidget(basePanel);

    // peldavik is always null at this point, so the volume and subdirectory fields start disabled
    // until a location is set and volumes arrive.
    enableVolumeFields(peldavik != null);

    // The timer reads the peldavik field when it fires, not when it was scheduled, so it always
    // uses the most recent location.
    requestRemoteVolumesTimer =
        new Timer() {
          @Override
          public void run() {
            if (peldavik == null) {
              setData(null);
              return;
            }
            requestRemoteVolumesObservable.notifyObservers(peldavik.getRegistries());
          }
        };
  }

  /**
   * The returned registration removes the observer again.
   */
  public HandlerRegistration addRequestRemoteVolumesObserver(Observer<List<String>> observer) {
    return requestRemoteVolumesObservable.registerObserver(observer);
  }

  public HandlerRegistration addProcessConformationObserver(Observer<Void> observer) {
    return processConfirmationObservable.registerObserver(observer);
  }

  /**
   * A null location clears and disables both fields, hides the status row and cancels any pending
   * lookup. A non-null location leaves the fields' enabled state alone until setRemoteVolumes
   * answers.
   */
  public void setData(ExternalStorageLocationPeldavik peldavik) {
    this.peldavik = peldavik;
    if (peldavik == null) {
      enableVolumeFields(false);
      remoteVolumeField.setText("");
      destinationSubdirectoryField.setText("");
      setInfoMessage("");
      requestRemoteVolumesTimer.cancel();
    } else {
      // Show a spinner that we are searching for results.
      setInfoMessage(createSpinnerMessage());
      // Schedule update timer. This allows a user to type in a registry without immediately
      // sending downstream queries on every key stroke.
      requestRemoteVolumesTimer.schedule(REMOTE_TARGET_CHANGE_DELAY_MS);
    }
  }

  /**
   * Applies the same flag to the lookup status row, which otherwise only changes through
   * setInfoMessage.
   */
  public void setVisibility(boolean visible) {
    super.setVisible(visible);
    volumeLookupDialogEntry.setVisible(visible);
  }

  /** Initialize suggestion oracle with volumes received from the external Peldavik cluster. */
  public void setRemoteVolumes(List<VolumeMappingInfo> volumes, List<String> forRegistries) {
    // A missing location or registry list counts as hash 0. Example: peldavik is null and
    // forRegistries is null, so both sides are 0 and the answer is accepted. If the user switched
    // to a location with different registries after the request, the hashes no longer match and
    // the answer is dropped.
    int requestRegistriesHash = 0;
    if (peldavik != null) {
      if (peldavik.getRegistries() != null) {
        requestRegistriesHash = peldavik.getRegistries().hashCode();
      }
    }
    int registriesHash = forRegistries == null ? 0 : forRegistries.hashCode();
    if (requestRegistriesHash != registriesHash) {
      // This is a response from a different request.
      return;
    }
    // A null list stands for a failed lookup and produces the error icon with the no-connection
    // text.
    if (volumes == null) {
      setInfoMessage(
          new SafeHtmlBuilder()
              .append(SharedIcons.ERROR_CIRCLE)
              .appendHtmlConstant("&nbsp")
              .appendHtmlConstant(MESSAGES.remoteClusterNoConnection())
              .toSafeHtml()
              .asString());
    } else if (volumes.isEmpty()) {
      // With a count of 0, the plural rule selects the "No volumes found" alternate message.
      setInfoMessage(MESSAGES.receivedRemoteVolumes(0));
    } else {
      setInfoMessage(MESSAGES.receivedRemoteVolumes(volumes.size()));
    }

    // The fields are enabled only when at least one volume arrived; after an error or an empty
    // result they stay disabled.
    enableVolumeFields(volumes != null && !volumes.isEmpty());
    if (volumes != null && !volumes.isEmpty()) {
      remoteVolumeField.setOracle(volumes);

      // The oracle must be filled before the preset can look at its suggestions; focus then moves
      // to the volume box.
      remoteVolumeField.presetValueIfOnlyOneSuggestion();
      remoteVolumeField.setFocus(true);
    }
  }

  /**
   * Checks empty text before resolvability, so an empty box reports "missing" rather than
   * "unknown". Each failure moves focus back to the volume box.
   */
  public ValidationResult validate() {
    if (Strings.isNullOrEmpty(remoteVolumeField.getText())) {
      remoteVolumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.remoteVolumeMissing());
    }
    // Text that was typed but matches no suggested volume yields no UUID.
    if (Strings.isNullOrEmpty(remoteVolumeField.getValueAsVolumeUuid())) {
      remoteVolumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.unknownRemoteVolume());
    }
    return ValidationResult.createValid();
  }

  /**
   * Returns null unless a volume resolves and the location has at least one registry.
   */
  public Location extractDestination() {
    if (Strings.isNullOrEmpty(remoteVolumeField.getValueAsVolumeUuid())
        || peldavik == null
        || peldavik.getRegistries() == null
        || peldavik.getRegistries().isEmpty()) {
      return null;
    }

    // The subdirectory is trimmed and then sanitized by Job; an empty box still goes through the
    // sanitizer.
    Peldavik.Builder peldavikBuilder =
        new Peldavik.Builder()
            .volume(remoteVolumeField.getValueAsVolumeUuid())
            .path(Job.getSanitizedPeldavikPath(destinationSubdirectoryField.getText().trim()));
    // Registries are copied in list order, so the destination targets the same registry set that
    // was used for the volume lookup.
    for (String registry : peldavik.getRegistries()) {
      peldavikBuilder.addRegistry(registry);
    }
    return new Location.Builder().peldavik(peldavikBuilder.build()).build();
  }

  /**
   * Create behavior and redundancy both come from the copy options widget.
   */
  public DestinationFileSettings extractDestinationFileSettings() {
    return new DestinationFileSettings.Builder()
        .createBehavior(copyOptionsWidget.getCreateBehavior())
        .redundancySetting(copyOptionsWidget.getRedundancySettings())
        .build();
  }

  /**
   * Delegates to the volume box so the caller can tell whether a key press belongs to the
   * suggestion popup.
   */
  public boolean isKeyEventConsumer(int keyCode) {
    // The VolumeSuggestionBox consumes key presses, e.g., when showing a suggestion.
    return remoteVolumeField.isKeyEventConsumer(keyCode);
  }

  /**
   * Null and empty both hide the row, which keeps a blank status line from taking space.
   */
  private void setInfoMessage(String message) {
    if (Strings.isNullOrEmpty(message)) {
      volumeLookupMessage.setHTML("");
      volumeLookupDialogEntry.setVisible(false);
    } else {
      volumeLookupMessage.setHTML(message);
      volumeLookupDialogEntry.setVisible(true);
    }
  }

  /**
   * Volume and subdirectory are always enabled or disabled together.
   */
  private void enableVolumeFields(boolean enabled) {
    remoteVolumeField.setEnabled(enabled);
    destinationSubdirectoryField.setEnabled(enabled);
  }

  /**
   * The message is built through SafeHtmlBuilder; the translated text is appended as an HTML
   * constant.
   */
  private static String createSpinnerMessage() {
    return new SafeHtmlBuilder()
        .append(SharedIcons.SPINNER)
        .appendHtmlConstant("&nbsp&nbsp")
        .appendHtmlConstant(MESSAGES.tryingToConnect())
        .toSafeHtml()
        .asString();
  }

  /**
   * Translatable texts for this widget; the annotations give defaults and descriptions for
   * translators.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("External Peldavik volume")
    @Description("Label for item")
    String remoteVolumeLabel();

    @DefaultMessage("Path to subdirectory")
    @Description("Label for item")
    String subDirectory();

    @DefaultMessage("External Peldavik volume is missing")
    @Description("Error message")
    String remoteVolumeMissing();

    @DefaultMessage("Unknown volume")
    @Description("Status message")
    String unknownRemoteVolume();

    @DefaultMessage("Trying to connect to external Peldavik location...")
    @Description("Status message")
    String tryingToConnect();

    @DefaultMessage(
        "Unable to retrieve volumes from destination cluster."
            + " Please check the Webconsole log for more details.")
    @Description("Status message")
    String remoteClusterNoConnection();

    /**
     * The count picks the text: 0 and 1 use the alternates, and for example 5 gives "Found 5
     * volumes on destination cluster."
     */
    @DefaultMessage("Found {0} volumes on destination cluster.")
    @AlternateMessage({
      "=0",
      "No volumes found on destination cluster.",
      "=1",
      "Found one volume on destination cluster."
    })
    @Description("Status message")
    String receivedRemoteVolumes(@PluralCount int volumesCount);
  }
}
