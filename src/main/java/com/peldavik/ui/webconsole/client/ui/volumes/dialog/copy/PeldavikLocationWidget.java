/*
 * Collects a Peldavik volume, a subdirectory and, when snapshot copy is enabled, a snapshot
 * version for either the source or the destination of a copy. The constructor builds the rows and
 * defers restrictToVolume, which fills the volume box. Volume selection, blur and restrictToVolume
 * all go through maybeRequestSnapshots, which publishes a volume UUID once per newly chosen
 * volume. The observer answers through setSnapshots, which ignores answers for a volume that is no
 * longer selected. validate and extractLocation read the inputs, and Enter in the subdirectory box
 * notifies the confirmation observers.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.common.base.Strings;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.SuggestOracle;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Job;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Peldavik;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.List;

import javax.annotation.Nullable;

/** Collects Peldavik-Location-specific information from the user. */
public class PeldavikLocationWidget extends Composite {
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Location")
    @Description("Item")
    String location();

    @DefaultMessage("Snapshot version")
    @Description("Item")
    String snapshot();

    @DefaultMessage("Volume")
    @AlternateMessage({"SOURCE", "Source Volume", "DESTINATION", "Destination Volume"})
    @Description("Item")
    String volumeLabel(@Select LocationPoint location);

    @DefaultMessage("Path to subdirectory")
    @Description("Item")
    String subDirectory();

    @DefaultMessage("Volume entry is missing")
    @AlternateMessage({
      "SOURCE",
      "Source volume entry is missing",
      "DESTINATION",
      "Destination volume entry is missing"
    })
    @Description("Error message")
    String volumeMissing(@Select LocationPoint location);

    @DefaultMessage("Unknown volume")
    @AlternateMessage({
      "SOURCE", "Unknown source volume",
      "DESTINATION", "Unknown destination volume"
    })
    @Description("Error message")
    String unknownVolume(@Select LocationPoint location);
  }

  /**
   * Public, so other classes can reuse these localized texts.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Fired with a null payload when Enter is pressed in the subdirectory box.
   */
  private final Observable<Void> processConfirmationObservable = Observable.createObservable();
  // Notified with the UUID of the volume whose snapshot list should be requested.
  private final Observable<String> requestSnapshotListObservable = Observable.createObservable();

  private VolumeSuggestionBox volumeField;
  private TextBox subdirectoryField;
  private SnapshotVersionWidget snapshotWidget;
  private LocationPoint locationPoint;
  private VolumeResolver volumeResolver;
  private boolean enableSnapshotCopy;
  /**
   * UUID of the last published snapshot request, or null/empty after the volume was cleared; used
   * to suppress repeated requests for the same volume.
   */
  private String latestSnapshotRequest;

  /**
   * restrictToVolumeUuid may be null, which offers every volume known to the resolver.
   */
  public PeldavikLocationWidget(
      LocationPoint locationPoint,
      int leftColumnWidth,
      int rightColumnWidth,
      VolumeResolver volumeResolver,
      @Nullable String restrictToVolumeUuid,
      boolean enableSnapshotCopy) {
    this.locationPoint = locationPoint;
    this.volumeResolver = volumeResolver;
    this.enableSnapshotCopy = enableSnapshotCopy;

    VerticalPanel verticalPanel = new VerticalPanel();

    volumeField = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.NAME);
    volumeField.addStyleName(APPStyle.getCss().inputField());
    volumeField.getValueBox().getElement().getStyle().setWidth(rightColumnWidth, Style.Unit.PX);
    // Without snapshot copy, no selection or blur handlers are added, so snapshots are never
    // requested.
    if (enableSnapshotCopy) {
      // A user selection or a focus transfer to another item triggers a snapshot list request.
      volumeField.addSelectionHandler(
          new SelectionHandler<SuggestOracle.Suggestion>() {
            @Override
            public void onSelection(SelectionEvent<SuggestOracle.Suggestion> event) {
              maybeRequestSnapshots();
            }
          });
      volumeField.addBlurHandler(
          new BlurHandler() {
            @Override
            public void onBlur(BlurEvent event) {
              maybeRequestSnapshots();
            }
          });
    }

    verticalPanel.add(
        new DialogBoxEntry(MESSAGES.volumeLabel(locationPoint), volumeField, leftColumnWidth));

    subdirectoryField = new TextBox();
    subdirectoryField.addStyleName(APPStyle.getCss().inputField());
    subdirectoryField.getElement().getStyle().setWidth(rightColumnWidth, Style.Unit.PX);
    subdirectoryField.addKeyDownHandler(
        new KeyDownHandler() {
          @Override
          public void onKeyDown(KeyDownEvent event) {
            if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
              processConfirmationObservable.notifyObservers(null);
            }
          }
        });
    verticalPanel.add(
        new DialogBoxEntry(MESSAGES.subDirectory(), subdirectoryField, leftColumnWidth));

    // The snapshot widget is created unconditionally, so validate and extractLocation can use it
    // without null checks even when it is not added to the panel.
    snapshotWidget = new SnapshotVersionWidget(leftColumnWidth, rightColumnWidth);
    if (enableSnapshotCopy) {
      verticalPanel.add(snapshotWidget);
    }

    initWidget(verticalPanel);

    // Call restrictToVolume() after creation of the widget.
    Scheduler.get()
        .scheduleDeferred(
            new Scheduler.ScheduledCommand() {
              @Override
              public void execute() {
                restrictToVolume(restrictToVolumeUuid);
              }
            });
  }

  /**
   * The returned registration removes the observer again.
   */
  public HandlerRegistration addProcessConformationObserver(Observer<Void> observer) {
    return processConfirmationObservable.registerObserver(observer);
  }

  public HandlerRegistration addRequestSnapshotListObserver(Observer<String> observer) {
    return requestSnapshotListObservable.registerObserver(observer);
  }

  /** Provides the widget with snapshot information. */
  public void setSnapshots(
      String volumeUuid, List<VolumeSnapshot> snapshots, boolean overrideSnapshotsObjectId) {
    if (!volumeUuid.equals(getVolumeUuid())) {
      // This is an outdated request, not much to do here.
      return;
    }
    snapshotWidget.setData(snapshots, /* fetchingData= */ false, overrideSnapshotsObjectId);
  }

  /**
   * Restricts the widget to a specific volume. If no volume is given, all volumes known to the
   * resolver are offered.
   *
   * @param volumeUuid The UUID of the volume, or null
   */
  public void restrictToVolume(@Nullable String volumeUuid) {
    subdirectoryField.setText("");
    volumeField.setText("");
    if (volumeUuid == null) {
      // Offer all volumes known to the resolver.
      volumeField.setOracle(volumeResolver.getVolumeUuidSet(), volumeResolver);
      // The box is disabled only when a single volume was preset, leaving no choice to make.
      boolean valueIsPreset = volumeField.presetValueIfOnlyOneSuggestion();
      volumeField.setEnabled(!valueIsPreset);
    } else {
      // Show the volume name for the given UUID.
      volumeField.setText(volumeUuid, volumeResolver.getVolumeName(volumeUuid));
      volumeField.setEnabled(false);
    }

    // Request a snapshot list.
    maybeRequestSnapshots();
  }

  public void handleDestinationChange(DataMoverDialogBox.LocationKey destination) {
    // The snapshot selector only applies when copying to the local Peldavik cluster; hiding it also
    // makes extractLocation send no snapshot version.
    snapshotWidget.setVisible(destination == DataMoverDialogBox.LocationKey.PELDAVIK_LOCAL);
  }

  /**
   * Normalizes an empty UUID to null, so callers only need a null check.
   */
  @Nullable
  public String getVolumeUuid() {
    String uuid = volumeField.getValueAsVolumeUuid();
    if (Strings.isNullOrEmpty(uuid)) {
      return null;
    }
    return uuid;
  }

  /** Extracts the data from the widget into a new Location. */
  @Nullable
  public Location extractLocation() {
    if (Strings.isNullOrEmpty(volumeField.getValueAsVolumeUuid())) {
      return null;
    }
    return new Location.Builder()
        .peldavik(
            new Peldavik.Builder()
                .volume(volumeField.getValueAsVolumeUuid())
                .path(Job.getSanitizedPeldavikPath(subdirectoryField.getText().trim()))
                .snapshotVersion(
                    snapshotWidget.isVisible() ? snapshotWidget.getSnapshotVersion() : null)
                .build())
        .build();
  }

  /** Validates the user inputs. */
  public ValidationResult validate() {
    if (Strings.isNullOrEmpty(volumeField.getText())) {
      volumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.volumeMissing(locationPoint));
    }

    if (Strings.isNullOrEmpty(volumeField.getValueAsVolumeUuid())) {
      volumeField.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.unknownVolume(locationPoint));
    }

    ValidationResult snapshotResult = snapshotWidget.validate();
    if (!snapshotResult.isValid()) {
      return snapshotResult;
    }

    return ValidationResult.createValid();
  }

  /**
   * Query about whether this widget instance consumes a key event, e.g. while the
   * VolumeSuggestionBox is showing a suggestion.
   */
  public boolean isKeyEventConsumer(int keyCode) {
    return volumeField.isKeyEventConsumer(keyCode);
  }

  /**
   * Example: selecting volume A publishes A; the following blur finds A equal to
   * latestSnapshotRequest and sends nothing; choosing B publishes B, and a late answer for A is
   * then discarded by setSnapshots.
   */
  private void maybeRequestSnapshots() {
    if (!enableSnapshotCopy) {
      return;
    }
    String newRequestVolumeUuid = volumeField.getValueAsVolumeUuid();
    // Clearing the volume also clears the snapshot list and resets latestSnapshotRequest, so
    // choosing the same volume again sends a new request.
    if (newRequestVolumeUuid == null || newRequestVolumeUuid.isEmpty()) {
      snapshotWidget.setData(null, false, false);
      latestSnapshotRequest = newRequestVolumeUuid;
      return;
    }
    if (newRequestVolumeUuid.equals(latestSnapshotRequest)) {
      // Data is already requested.
      return;
    }

    // The snapshot widget is put into its fetching state before observers are notified, so an
    // answer delivered during notification replaces that state.
    snapshotWidget.setData(null, true, false);
    latestSnapshotRequest = newRequestVolumeUuid;
    requestSnapshotListObservable.notifyObservers(newRequestVolumeUuid);
  }

  /** Defines the location point where this widget is used. */
  public enum LocationPoint {
    SOURCE,
    DESTINATION;
  }
}
