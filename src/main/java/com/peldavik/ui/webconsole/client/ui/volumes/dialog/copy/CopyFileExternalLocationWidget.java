package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.DestinationFileSettings;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Lets the user pick a configured external storage location as copy destination and shows the
 * Peldavik volume picker or the object storage URL to match the selected type.
 */
public class CopyFileExternalLocationWidget extends Composite {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("External location name")
    @Description("Label for item")
    String externalLocationNameLabel();

    @DefaultMessage("No external storage locations available. Please add them first in the \"External storage locations\" configuration page.")
    @Description("Error message")
    String externalLocationMissing();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private final Observable<List<String>> requestRemoteVolumesObservable =
      Observable.createObservable();
  private final Observable<Void> processConfirmationObservable =
      Observable.createObservable();

  // Notified after the shown location widgets changed, so the parent can re-center the dialog.
  private final Observable<Void> showCenteredObservable = Observable.createObservable();

  private ListBoxExtended externalLocationListBox;

  // Maps Key is the ExternalStorageLocation.id
  private Map<String, ExternalStorageLocation> externalStorageLocationMap = new HashMap<>();
  private PeldavikExternalDestinationWidget peldavikExternalDestinationWidget;
  private HTML objectStorageUrlLabel;

  public CopyFileExternalLocationWidget(int labelWidth, int locationWidth) {
    VerticalPanel mainPanel = new VerticalPanel();

    externalLocationListBox = new ListBoxExtended();
    externalLocationListBox.addStyleName(APPStyle.getCss().formBoxListBoxNoCase());
    externalLocationListBox.getElement().getStyle().setWidth(locationWidth, Style.Unit.PX);
    externalLocationListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        // An empty selection value or an id not in the map gives null, which hides every
        // location-specific widget.
        setWidgetsByLocation(
            externalStorageLocationMap.get(externalLocationListBox.getSelectedValue()));
      }
    });
    mainPanel.add(new DialogBoxEntry(MESSAGES.externalLocationNameLabel(),
        externalLocationListBox, labelWidth));

    peldavikExternalDestinationWidget =
        new PeldavikExternalDestinationWidget(labelWidth, locationWidth);

    peldavikExternalDestinationWidget.setVisible(false);
    peldavikExternalDestinationWidget.addRequestRemoteVolumesObserver(new Observer<List<String>>() {
      public void update(List<String> mappingInfoList) {
        requestRemoteVolumesObservable.notifyObservers(mappingInfoList);
      }
    });
    mainPanel.add(peldavikExternalDestinationWidget);

    objectStorageUrlLabel = new HTML();
    objectStorageUrlLabel.addStyleName(APPStyle.getCss().label14_17_M());
    objectStorageUrlLabel.addStyleName(APPStyle.getCss().wordBreak());
    objectStorageUrlLabel.getElement().getStyle().setMarginTop(7, Style.Unit.PX);
    mainPanel.add(new DialogBoxEntry("Storage URL", objectStorageUrlLabel, labelWidth));

    initWidget(mainPanel);
    // Fired once at construction so the visible widgets match the list box before any data
    // arrives; the list is still empty here, so everything stays hidden.
    externalLocationListBox.fireChangeEvent();
  }

  public HandlerRegistration addRequestRemoteVolumesObserver(Observer<List<String>> observer) {
    return requestRemoteVolumesObservable.registerObserver(observer);
  }

  /**
   * Nothing in this class notifies processConfirmationObservable, so observers registered here are
   * only kept.
   */
  public HandlerRegistration addProcessConformationObserver(Observer<Void> observer) {
    return processConfirmationObservable.registerObserver(observer);
  }

  /**
   * Fires after a change of the external-location dropdown selected an existing location.
   */
  public HandlerRegistration addShowCenteredObserver(Observer<Void> observer) {
    return showCenteredObservable.registerObserver(observer);
  }

  /**
   * Rebuilds the list box and the id map together so every selectable id resolves in the map;
   * callers should call fireChangeEvent afterwards, since refilling the list does not update the
   * shown widgets.
   */
  public void setData(List<ExternalStorageLocation> storageLocationList) {
    externalLocationListBox.clear();
    externalStorageLocationMap.clear();
    if (storageLocationList == null || storageLocationList.isEmpty()) {
      // The placeholder has an empty value that is never put into the map, so validate reports the
      // missing-location message and extract methods return null.
      externalLocationListBox.addItem("-- no external locations --", "");
    } else {
      for (ExternalStorageLocation esl : storageLocationList) {
        // A Peldavik location with a null or empty registry list gives no way to reach remote
        // volumes, so it is left out. If every location is skipped, the list box stays empty,
        // isEmpty returns true and no placeholder is shown.
        if (esl.getLocationType() == ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK &&
            (esl.getPeldavik().getRegistries() == null || esl.getPeldavik().getRegistries().isEmpty())) {
          // Skip Peldavik locations without registries
          continue;
        }
        // Menu text is the location name followed by its type description in brackets, and the
        // item value is the location id used as the map key.
        String menuItemText = esl.getName() + " (" + Tools.convertStorageLocationToMenuText(esl) + ")";
        externalLocationListBox.addItem(menuItemText, esl.getId());

        externalStorageLocationMap.put(esl.getId(), esl);
      }
    }
  }

  public void setPeldavikRemoteVolumes(List<VolumeMappingInfo> volumeMappingInfoList,
      List<String> remoteVolume) {
    peldavikExternalDestinationWidget.setRemoteVolumes(volumeMappingInfoList, remoteVolume);
  }

  public void fireChangeEvent() {
    externalLocationListBox.fireChangeEvent();
  }

  /**
   * Fails when no location is selected or the placeholder is selected. Only Peldavik locations need
   * further checks, because S3 and Azure destinations are fully given by the stored location.
   */
  public ValidationResult validate() {
    ExternalStorageLocation externalStorageLoc =
        externalStorageLocationMap.get(externalLocationListBox.getSelectedValue());
    if (externalStorageLoc == null) {
      externalLocationListBox.setFocus(true);
      return ValidationResult.createInvalid(MESSAGES.externalLocationMissing());
    }

    if (externalStorageLoc.getLocationType() ==
        ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK) {
      return peldavikExternalDestinationWidget.validate();
    }

    return ValidationResult.createValid();
  }

  public boolean isKeyEventConsumer(final int keyCode) {
    return peldavikExternalDestinationWidget.isKeyEventConsumer(keyCode);
  }

  /**
   * True when no location could be offered, including when all Peldavik locations were skipped for
   * lacking registries.
   */
  public boolean isEmpty() {
    return externalStorageLocationMap.isEmpty();
  }

  /**
   * Returns {@code true} if the selected location is a Peldavik External Storage.
   */
  public boolean isPeldavikExternalStorageLocationSelected() {
    ExternalStorageLocation externalStorageLocation =
        externalStorageLocationMap.get(externalLocationListBox.getSelectedValue());
    return externalStorageLocation != null && externalStorageLocation.getLocationType() != null &&
        externalStorageLocation.getLocationType() ==
            ExternalStorageLocation.ExternalStorageLocationType.EXTERNAL_STORAGE_PELDAVIK;
  }

  /**
   * Returns null when nothing valid is selected. S3 and Azure destinations refer to the stored
   * location by its id, while Peldavik ones come from the sub-widget.
   */
  @Nullable
  public Location extractDestination() {
    ExternalStorageLocation destinationLocation =
        externalStorageLocationMap.get(externalLocationListBox.getSelectedValue());
    if (destinationLocation != null && destinationLocation.getLocationType() != null) {
      switch (destinationLocation.getLocationType()) {
        case EXTERNAL_STORAGE_PELDAVIK:
          return peldavikExternalDestinationWidget.extractDestination();
        case EXTERNAL_STORAGE_S3:
        case EXTERNAL_STORAGE_AZURE:
          return new Location.Builder()
              .externalStorageLocationUuid(destinationLocation.getId())
              .build();
        default:
          throw new IllegalStateException(
              "Unknown location type: " + destinationLocation.getLocationType());
      }
    } else {
      return null;
    }
  }

  /**
   * Object storage destinations always overwrite existing files; Peldavik settings come from the
   * sub-widget. Returns null under the same conditions as extractDestination.
   */
  @Nullable
  public DestinationFileSettings extractDestinationFileSettings() {
    ExternalStorageLocation destinationLocation =
        externalStorageLocationMap.get(externalLocationListBox.getSelectedValue());
    if (destinationLocation != null && destinationLocation.getLocationType() != null) {
      switch (destinationLocation.getLocationType()) {
        case EXTERNAL_STORAGE_PELDAVIK:
          return peldavikExternalDestinationWidget.extractDestinationFileSettings();
        case EXTERNAL_STORAGE_S3:
        case EXTERNAL_STORAGE_AZURE:
          return new DestinationFileSettings.Builder()
              .createBehavior(DestinationFileSettings.CreateBehavior.OVERWRITE_EXISTING_FILE)
              .build();
        default:
          throw new IllegalStateException(
              "Unknown location type: " + destinationLocation.getLocationType());
      }
    } else {
      return null;
    }
  }

  /**
   * Resets every location-specific widget first so switching types never leaves the previous
   * widget visible or its data behind.
   */
  private void setWidgetsByLocation(ExternalStorageLocation location) {
    peldavikExternalDestinationWidget.setVisibility(false);
    peldavikExternalDestinationWidget.setData(null);
    objectStorageUrlLabel.setVisible(false);
    objectStorageUrlLabel.setHTML("");

    if (location == null) {
      return;
    }

    // A location with a null type is not guarded against here.
    switch (location.getLocationType()) {
      case EXTERNAL_STORAGE_PELDAVIK:
        peldavikExternalDestinationWidget.setVisibility(true);
        peldavikExternalDestinationWidget.setData(location.getPeldavik());
        break;
      case EXTERNAL_STORAGE_S3:
        objectStorageUrlLabel.setVisible(true);
        objectStorageUrlLabel.setText(location.getS3().getUrl());
        break;
      case EXTERNAL_STORAGE_AZURE:
        objectStorageUrlLabel.setVisible(true);
        objectStorageUrlLabel.setText(location.getAzure().getUrl());
        break;
      default:
        throw new IllegalStateException("Unknown location type: " + location.getLocationType());
    }
    // Only sent after a real location was shown, because the dialog size may have changed.
    showCenteredObservable.notifyObservers(null); //we need to reCenter the Dialog
  }
}
