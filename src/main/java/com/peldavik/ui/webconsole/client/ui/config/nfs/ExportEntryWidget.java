/*
 * Edits a single NFS export as one table row holding an export path box, a volume suggestion box
 * backed by a VolumeResolver, an optional path-in-volume box and a delete label. setData fills the
 * boxes from an Export and keeps it as the baseline for hasChanges, which treats null fields as
 * empty text. validateAndGetMessage checks the fields in a fixed order and focuses the first bad
 * one. getExport builds a fresh Export from whatever is currently typed. Removal is signalled to
 * observers registered on the delete label.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.VolumeSuggestionBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.shared.configs.Export;

public class ExportEntryWidget extends Composite implements RemovableScopeWidget {

   private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

   private VolumeSuggestionBox volumeBox;
   private TextBoxWithFocus nfsExportBox;
   private TextBoxWithFocus volumePathBox;
   private DeleteLabel deleteLabel;
   /**
    * Baseline from setData; while it is null the entry counts as new, and any typed text then
    * counts as a change.
    */
   private Export data;
   private VolumeResolver volumeResolver;

   public ExportEntryWidget(VolumeResolver volumeResolver) {
      this.volumeResolver = volumeResolver;
      // Everything sits in row 0. Columns 0 to 3 hold the export path, volume, path in volume and
      // delete label, and every column after the first gets left padding.
      FlexTableExtended flexTable = new FlexTableExtended(0);
      flexTable.setCellPaddingBottomPx(APPStyle.getCss().marginItemAndRightLabel());
      initWidget(flexTable);

      // Nfs export path (required)
      this.nfsExportBox = new TextBoxWithFocus();
      this.nfsExportBox.addStyleName(APPStyle.getCss().inputField());
      this.nfsExportBox.getElement().getStyle().setWidth(320, Style.Unit.PX);
      ConfigEntry nfsExportBoxEntry = new ConfigEntry(MESSAGES.nfsExport(),
            FlexTableExtended.createRowWithQuestion(nfsExportBox, MESSAGES.nfsExport(), MESSAGES.nfsExportHelp()), 0);
      flexTable.setWidget(0, 0, nfsExportBoxEntry);

      // Volume uuid (required)
      this.volumeBox = new VolumeSuggestionBox(VolumeSuggestionBox.InputType.NAME);
      this.volumeBox.addStyleName(APPStyle.getCss().inputField());
      this.volumeBox.getValueBox().getElement().getStyle().setWidth(236, Style.Unit.PX);
      ConfigEntry volumeBoxEntry = new ConfigEntry(MESSAGES.volumeUuid(),
            FlexTableExtended.createRowWithQuestion(volumeBox, MESSAGES.volumeUuid(), MESSAGES.volumeUuidHelp()), 0);
      flexTable.setWidget(0, 1, volumeBoxEntry);
      flexTable.getCellFormatter().getElement(0, 1).getStyle().
            setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
      // The suggestion oracle is taken from the resolver once, here in the constructor; later
      // changes in the resolver are not pushed into this box.
      this.volumeBox.setOracle(volumeResolver.getVolumeMappingInfos());

      // Volume path (optional)
      this.volumePathBox = new TextBoxWithFocus();
      this.volumePathBox.addStyleName(APPStyle.getCss().inputField());
      ConfigEntry volumePathBoxEntry = new ConfigEntry(MESSAGES.volumePath(),
            FlexTableExtended.createRowWithQuestion(volumePathBox, MESSAGES.volumePath(), MESSAGES.volumePathHelp()), 0);
      flexTable.setWidget(0, 2, volumePathBoxEntry);
      flexTable.getCellFormatter().getElement(0, 2).getStyle().
            setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

      // delete
      this.deleteLabel = new DeleteLabel();
      this.deleteLabel.addStyleName(APPStyle.getCss().label14_16_R());
      flexTable.setWidget(0, 3, deleteLabel);
      flexTable.getCellFormatter().getElement(0, 3).getStyle().setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(),
            Style.Unit.PX);
      flexTable.getCellFormatter().getElement(0, 3).getStyle().
            setPaddingTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
   }

   @Override
   public HandlerRegistration addRemoveClickObserver(final Observer<Void> observer) {
      // Hands back the label's registration so the caller can detach the observer later.
      return this.deleteLabel.registerObserver(observer);
   }

   public void setData(Export data) {
      this.data = data;

      // A null export resets only the baseline; the boxes keep whatever text they already hold.
      if (data == null) {
         return;
      }

      this.nfsExportBox.setText(data.getExport());

      // A missing or empty uuid clears the box. Otherwise the uuid is passed together with the
      // name the resolver returns for it, so getValueAsVolumeUuid can report the uuid later.
      if (data.getVolumeUuid() == null || data.getVolumeUuid().isEmpty()) {
         this.volumeBox.setText("");
      } else {
         this.volumeBox.setText(data.getVolumeUuid(), volumeResolver.getVolumeName(data.getVolumeUuid()));
      }

      this.volumePathBox.setText(data.getPathInVolume());
   }

   public void setReadOnly(boolean readOnly) {
      this.nfsExportBox.setEnabled(!readOnly);
      this.volumeBox.setEnabled(!readOnly);
      this.volumePathBox.setEnabled(!readOnly);
      // Hiding the delete label means no removal can be started from a read-only row.
      this.deleteLabel.setVisible(!readOnly);
   }

   public boolean hasChanges() {
      boolean result = false;

      if (this.data == null) {
         // For a new entry the volume box's raw text is checked, so text that matches no volume
         // still counts as a change.
         result |= !this.nfsExportBox.getText().equals("") || !this.volumeBox.getText().equals("") || !this.volumePathBox.getText().equals
               ("");
         return result;
      }

      // Null fields in the saved export compare as empty text: a null export path against an empty
      // box is no change.
      result |= !(this.data.getExport() == null ? "" : this.data.getExport()).equals(this.nfsExportBox.getText());
      String volumeUuid = this.data.getVolumeUuid() == null ? "" : this.data.getVolumeUuid();
      // The volume is compared by resolved uuid, not by shown text. Text that resolves to no
      // volume becomes an empty string and so equals a saved null or empty uuid.
      String currentVolumeUuid = this.volumeBox.getValueAsVolumeUuid();
      currentVolumeUuid = currentVolumeUuid == null ? "" : currentVolumeUuid;
      result |= !volumeUuid.equals(currentVolumeUuid);
      result |= !(this.data.getPathInVolume() == null ? "" : this.data.getPathInVolume()).equals(this.volumePathBox.getText());

      return result;
   }

   public ValidationResult validateAndGetMessage() {
      // Checks run in a fixed order and the first failure returns with focus on the offending box:
      // export path present, export path absolute, volume text present, volume text resolving to a
      // uuid, then path in volume empty or absolute.
      if (this.nfsExportBox.getText().isEmpty()) {
         this.nfsExportBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.missingExport());
      }

      // Only the leading slash is checked: /exports/data passes, while exports/data fails.
      if (!this.nfsExportBox.getText().startsWith("/")) {
         this.nfsExportBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.invalidExport());
      }

      if (this.volumeBox.getText().isEmpty()) {
         this.volumeBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.missingVolume());
      }

      // Reached when the volume text is non-empty but maps to no known volume, which gives a
      // message distinct from the missing case above.
      if (this.volumeBox.getValueAsVolumeUuid() == null) {
         this.volumeBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.invalidVolume());
      }

      // The path in volume may stay empty; any other value must begin with a slash, for example
      // /projects.
      if (!this.volumePathBox.getText().isEmpty() && !this.volumePathBox.getText().startsWith("/")) {
         this.volumePathBox.setFocus(true);
         return ValidationResult.createInvalid(MESSAGES.invalidVolumePath());
      }

      return ValidationResult.createValid();
   }

   /**
    * Nothing is validated here: an unresolved volume gives a null uuid, and an empty path in
    * volume is passed on as empty text.
    */
   public Export getExport() {
      return new Export.Builder().export(this.nfsExportBox.getText()).volumeUuid(this.volumeBox.getValueAsVolumeUuid())
            .pathInVolume(this.volumePathBox.getText()).build();
   }

   /**
    * Left empty, since this row has no operator to set or show.
    */
   @Override
   public void setOperatorValue(String operatorValue) {
   }

   @Override
   public void showOperator(boolean b) {
   }

   @SuppressWarnings("unused")
   public interface WidgetMessages extends Messages {
      @DefaultMessage("NFS export path")
      @Description("Label")
      String nfsExport();

      @DefaultMessage("NFS export path sets the path NFS clients use to mount the export. This parameter is required.")
      @Description("Help")
      String nfsExportHelp();

      @DefaultMessage("Volume uuid")
      @Description("Label")
      String volumeUuid();

      @DefaultMessage("Identifies the Peldavik volume for the NFS export. This parameter is required.")
      @Description("Help")
      String volumeUuidHelp();

      @DefaultMessage("Path in volume")
      @Description("Label")
      String volumePath();

      @DefaultMessage("The path in the Peldavik volume that is the root of the NFS export. If not set, whole volume will be exported.")
      @Description("Help")
      String volumePathHelp();

      @DefaultMessage("NFS export path entry is missing")
      @Description("Error message")
      String missingExport();

      @DefaultMessage("NFS export path must be valid an absolute path")
      @Description("Error message")
      String invalidExport();

      @DefaultMessage("Volume for NFS export is missing")
      @Description("Error message")
      String missingVolume();

      @DefaultMessage("Volume entry for NFS export is invalid")
      @Description("Error message")
      String invalidVolume();

      @DefaultMessage("Path in volume must be valid an absolute path")
      @Description("Error message")
      String invalidVolumePath();
   }
}
