/*
 * Lets the user pick the external storage location that a push copy writes to, along with the copy
 * flags. setData fills the list box with one item per location, keyed by its id, and then notifies
 * changeLocationsListObservable. validate and extractDestination both map the list box's selected
 * value back to a location by matching ids in the list last passed to setData. Until setData gets
 * a non-empty list, no selection resolves, so validate fails and extractDestination returns null.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.copy;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.tasks.copyfile.Location;

import java.util.List;

import javax.annotation.Nullable;

public class PushDataDestinationWidget extends Composite {

   public static interface WidgetMessages extends Messages {

      @DefaultMessage("Storage locations")
      @Description("Item")
      String s3Locations();

      @DefaultMessage("Selected external storage location is invalid")
      @Description("Item")
      String invalidExternalS3Location();
   }

   public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

   private final Observable<Void> changeLocationsListObservable = Observable.createObservable();
   private ListBoxExtended externalS3LocationListBox;
   /**
    * Holds the list last given to setData and is null before the first call. The selected id is
    * looked up here.
    */
   private List<ExternalStorageLocation> externalS3Locations;
   private CopyFileFlagWidget flagWidget;

   public PushDataDestinationWidget(int labelWidth, int entryWidth) {
      VerticalPanel content = new VerticalPanel();

      externalS3LocationListBox = new ListBoxExtended();
      externalS3LocationListBox.addStyleName(APPStyle.getCss().formBoxListBoxNoCase());
      externalS3LocationListBox.getElement().getStyle().setWidth(entryWidth, Style.Unit.PX);
      DialogBoxEntry externalS3LocationEntry = new DialogBoxEntry(MESSAGES.s3Locations(), externalS3LocationListBox,
            labelWidth);
      content.add(externalS3LocationEntry);

      flagWidget = new CopyFileFlagWidget();
      flagWidget.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
      content.add(flagWidget);

      initWidget(content);
   }

   public HandlerRegistration addChangeLocationsListObserver(Observer<Void> observer) {
      return changeLocationsListObservable.registerObserver(observer);
   }

   public void setData(List<ExternalStorageLocation> externalS3Locations) {
      this.externalS3Locations = externalS3Locations;

      externalS3LocationListBox.clear();
      // With nothing to choose, a placeholder item with an empty value is shown. It never resolves
      // to a location, because the lookup loop finds nothing in a null or empty list.
      if (externalS3Locations == null || externalS3Locations.isEmpty()) {
         externalS3LocationListBox.addItem("-- no external storage locations --", "");
      } else {
         for (ExternalStorageLocation l : externalS3Locations) {
            String itemText = l.getName() + " (" + Tools.convertStorageLocationToMenuText(l) + ")";
            // The item value is the location id, which is what extractSelectedExternalS3Location
            // compares against.
            externalS3LocationListBox.addItem(itemText, l.getId());
         }
      }

      // Fires after the list box is refilled, so observers can call
      // isMissingExternalS3StorageLocations or validate against the new state.
      changeLocationsListObservable.notifyObservers(null);
   }

   public boolean isMissingExternalS3StorageLocations() {
      return externalS3Locations == null || externalS3Locations.isEmpty();
   }

   public boolean getDoNotFailOnModifiedFiles() {
      return flagWidget.getDoNotFailOnModifiedFiles();
   }

   public ValidationResult validate() {
      ExternalStorageLocation externalS3Location = extractSelectedExternalS3Location();
      if (externalS3Location == null) {
         // Moves focus to the list box so the user lands on the field that failed.
         externalS3LocationListBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.invalidExternalS3Location());
      }

      return ValidationResult.createValid();
   }

   @Nullable
   public Location extractDestination() {
      ExternalStorageLocation externalS3Location = extractSelectedExternalS3Location();
      if (externalS3Location == null) {
         // Not valid - signal panel that we are not valid as well
         return null;
      }

      // Only the external storage location id is set on the built destination.
      return new Location.Builder().externalStorageLocationUuid(externalS3Location.getId()).build();
   }

   @Nullable
   private ExternalStorageLocation extractSelectedExternalS3Location() {
      String selectedExternalS3LocationUUID = externalS3LocationListBox.getSelectedValue();
      if (externalS3Locations == null) {
         return null;
      }
      // Scans the list in order by id, so if two locations share an id the first one wins. For
      // example, with locations a and b and selected value b, the second location is returned.
      for (ExternalStorageLocation location : externalS3Locations) {
         if (location.getId().equals(selectedExternalS3LocationUUID)) {
            return location;
         }
      }
      return null;
   }
}
