/*
 * Builds a GWT table form for editing a quota. It has a header row with a binary/decimal unit
 * switch, six byte fields for logical and physical space (any type, SSD, HDD), and two count
 * fields for files and volumes. setData fills the fields from a Quota.
 * validateAndGetErrorMessageIfInputInvalid concatenates a localized message for each failing
 * check, and getResources turns every non-empty field into a QuotaResource. Flipping the switch
 * reads the current values through getResources, switches each byte field's unit box to the new
 * mode, then writes those byte values back into the fields.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.state.QuotaListState;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.SwitchEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.DialogBoxEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;

import java.util.List;

/**
 * The widget to edit {@link Quota Quotas} of resources.
 */
public class QuotaResourceEditWidget extends FlexTableExtended {

  /**
   * Deferred binding picks the locale-specific Messages implementation. Each error text ends in a
   * br tag, so messages joined by the validation method break into separate lines when rendered as
   * HTML.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  /**
   * Taken from the same client bundle instance as RES, so the static initializer below injects
   * this exact stylesheet.
   */
  private static final Resources.Css CSS = RES.css();

  /**
   * Pixel width given to DialogBoxEntry for the caption column of every field row.
   */
  private final static int FIRST_COLUMN_WIDTH = 120;
  /**
   * Pixel width passed to every byte and count field widget.
   */
  private final static int SECOND_COLUMN_WIDTH = 265;
  /**
   * Pixel width applied only to the nested header table holding the title and the unit switch.
   */
  private final static int WIDTH = 500;

  /** Interface for language-dependent strings. */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Invalid logical disk quota value specified.<br>")
    @Description("Input failure message by invalid value of logical disk quota")
    String invalidLogicalDiskQuota();

    @DefaultMessage("Invalid logical SSD quota value specified.<br>")
    @Description("Input failure message by invalid value")
    String invalidLogicalSsdQuota();

    @DefaultMessage("Invalid logical HDD quota value specified.<br>")
    @Description("Input failure message by invalid value")
    String invalidLogicalHddQuota();

    @DefaultMessage("Invalid physical disk quota value specified.<br>")
    @Description("Input failure message by invalid value of physical disk quota")
    String invalidPhysicalDiskQuota();

    @DefaultMessage("Invalid physical SSD quota value specified.<br>")
    @Description("Input failure message by invalid value")
    String invalidPhysicalSsdQuota();

    @DefaultMessage("Invalid physical HDD quota value specified.<br>")
    @Description("Input failure message by invalid value")
    String invalidPhysicalHddQuota();

    @DefaultMessage("Invalid file quota value specified.<br>")
    @Description("Input failure message by invalid value of file quota")
    String invalidFileQuota();

    @DefaultMessage("Invalid volume quota value specified.<br>")
    @Description("Input failure message by invalid value of volume quota")
    String invalidVolumeQuota();

    @DefaultMessage("Define at least one quota type.<br>")
    @Description("Input failure message if no quota type is enabled")
    String noQuotasEnabled();

    @DefaultMessage("Any type")
    @Description("Label")
    String anyType();

    @DefaultMessage("SSD")
    @Description("Label")
    String ssd();

    @DefaultMessage("HDD")
    @Description("Label")
    String hdd();

    @DefaultMessage("Logical quota")
    @Description("Label")
    String logicalQuota();

    @DefaultMessage("Physical quota")
    @Description("Label")
    String physicalQuota();
    
    @DefaultMessage("Number of files")
    @Description("Label")
    String numberOfFiles();
    
    @DefaultMessage("Number of volumes")
    @Description("Label")
    String numberOfVolumes();
  }

  /**
   * CSS resources specific for this widget.
   */
  public static interface Resources extends ClientBundle {

    @Source("css/QuotaResourceEditWidget.css")
    Css css();

    public static interface Css extends CssResource {
      String itemLabel();
    }
  }

  /**
   * All eight field widgets are assigned once in the constructor, and every other method
   * dereferences them without null checks.
   */
  private ByteQuotaFieldWidget logicalDiskQuotaField;
  private ByteQuotaFieldWidget logicalSsdQuotaField;
  private ByteQuotaFieldWidget logicalHddQuotaField;
  private ByteQuotaFieldWidget physicalDiskQuotaField;
  private ByteQuotaFieldWidget physicalSsdQuotaField;
  private ByteQuotaFieldWidget physicalHddQuotaField;
  private CountQuotaFieldWidget fileQuotaField;
  private CountQuotaFieldWidget volumeQuotaField;
  /**
   * Kept as a field, unlike the other header labels, so showVolumeResource can hide the volume
   * header together with its input.
   */
  private Label volumeItemLabel;

  static {
    // Runs once when the class is loaded, so the stylesheet is in the page before any instance is
    // built.
    CSS.ensureInjected();
  }

  /**
   * Each block puts one widget in column 0 at the current getRowCount() and then re-reads the
   * count, so rows are appended in source order. If the table starts empty, the layout is: row 0
   * header, rows 1 to 3 logical any/SSD/HDD, row 4 physical header, rows 5 to 7 physical fields,
   * row 8 files header, row 9 file field, row 10 volumes header, row 11 volume field.
   */
  public QuotaResourceEditWidget() {
    // The stored mode sets both the initial units of all six byte fields and the initial switch
    // position, so the two agree when the form opens.
    NumberUnitFormatter.UnitType bytesFormatMode = QuotaListState.getStoredBytesFormatMode();

    int rowIndex = getRowCount();

    // 1. Add header for quota fields
    FlexTableExtended headerTable = new FlexTableExtended(0);
    headerTable.getElement().getStyle().setWidth(WIDTH, Style.Unit.PX);
    // The whole header table sits in a single cell of the outer table, so the title and switch
    // share one outer row.
    super.setWidget(rowIndex, 0, headerTable);
    
    // explicitly set position of header label and config item
    Label headerTitleLabel = new Label(MESSAGES.logicalQuota());
    
    // The switch caption is a fixed string rather than a MESSAGES entry.
    final SwitchEntry switchEntry = new SwitchEntry("Unit: Binary (Default decimal)");
    switchEntry.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
      @Override
      public void update(Boolean isOn) {
        // On maps to BINARY_BYTES and off maps to DECIMAL_BYTES, mirroring how isOn is derived
        // from the stored mode below.
        handleBytesModeChange(isOn ? NumberUnitFormatter.UnitType.BINARY_BYTES
            : NumberUnitFormatter.UnitType.DECIMAL_BYTES);
      }
    });
    // True only for BINARY_BYTES; any other stored mode shows the switch off.
    boolean isOn = (bytesFormatMode == NumberUnitFormatter.UnitType.BINARY_BYTES);
    headerTable.setWidget(0, 0, headerTitleLabel);
    headerTable.getWidget(0, 0).addStyleName(APPStyle.getCss().tableBoxHeaderM());
    // The title uses the shared config-entry margin, while the switch cell below uses a fixed 14
    // px top margin.
    headerTable.getWidget(0, 0).getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    switchEntry.setSwitchOn(isOn);
    headerTable.setWidget(0, 1, switchEntry);
    headerTable.getWidget(0, 1).getElement().getStyle().setMarginTop(14, Style.Unit.PX);

    // Right-aligns column 1 so the switch sits at the right edge of the 500 px header table.
    headerTable.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_RIGHT);
    rowIndex = getRowCount();
    // ^^^  Header for quota fields

    // 2 Logical disk quota field
    logicalDiskQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    // Logical "any type" row; its value maps to LOGICAL_DISK_SPACE in setData and getResources.
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.anyType(), logicalDiskQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();

    // 2.1 Logical SSD quota field
    logicalSsdQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.ssd(), logicalSsdQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    
    // 2.2 Logical HDD quota field
    logicalHddQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.hdd(), logicalHddQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    // ^^^  Logical disk quota fields

    // 3. Add physical disk resources header
    super.setWidget(rowIndex, 0, new Label(MESSAGES.physicalQuota()));
    // Physical section header reuses the title style and margin of the logical header, but it is a
    // plain row of the outer table, not a nested header table.
    super.getWidget(rowIndex, 0).addStyleName(APPStyle.getCss().tableBoxHeaderM());
    super.getWidget(rowIndex, 0).getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    rowIndex = getRowCount();
    // ^^^  Add physical disk resources header

    // 4. Physical disk quota field
    physicalDiskQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    // Physical "any type" row, mapped to PHYSICAL_DISK_SPACE.
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.anyType(), physicalDiskQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    
    // 4.1 Physical SSD quota field
    physicalSsdQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.ssd(), physicalSsdQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    
    // 4.2 Physical HDD quota field
    physicalHddQuotaField = new ByteQuotaFieldWidget(bytesFormatMode, SECOND_COLUMN_WIDTH);
    super.setWidget(rowIndex, 0, new DialogBoxEntry(MESSAGES.hdd(), physicalHddQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    // ^^^  Physical disk quota fields
    
    // 5. Add number of files header
    super.setWidget(rowIndex, 0, new Label(MESSAGES.numberOfFiles()));
    // Same header styling as the physical section.
    super.getWidget(rowIndex, 0).addStyleName(APPStyle.getCss().tableBoxHeaderM());
    super.getWidget(rowIndex, 0).getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    rowIndex = getRowCount();
    // ^^^  Add number of files header

    // 6. File quota field
    fileQuotaField = new CountQuotaFieldWidget("", SECOND_COLUMN_WIDTH);
    // Both the field and the DialogBoxEntry get empty strings; the files header row above supplies
    // the visible caption.
    super.setWidget(rowIndex, 0, new DialogBoxEntry("", fileQuotaField, FIRST_COLUMN_WIDTH));
    rowIndex = getRowCount();
    
    // 7. Add number of volumes header
    volumeItemLabel = new Label(MESSAGES.numberOfVolumes());
    // Stored in volumeItemLabel so it can be toggled later.
    super.setWidget(rowIndex, 0, volumeItemLabel);
    super.getWidget(rowIndex, 0).addStyleName(APPStyle.getCss().tableBoxHeaderM());
    super.getWidget(rowIndex, 0).getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    rowIndex = getRowCount();
    
    // 7.1 Volume quota field
    volumeQuotaField = new CountQuotaFieldWidget("", SECOND_COLUMN_WIDTH);
    // The volume row is the last row, and rowIndex is not refreshed after it because nothing else
    // is added.
    super.setWidget(rowIndex, 0, new DialogBoxEntry("", volumeQuotaField, FIRST_COLUMN_WIDTH));
  }

  /**
   * Fill in widget data from given {@link Quota}.
   */
  public void setData(Quota quota) {
    // A null quota returns at once and leaves every field as it was.
    if (quota == null) {
      return;
    }

    // Each field receives the entry for its own QuotaResource.Type; the eight types used here are
    // the same eight that getResources emits.
    logicalDiskQuotaField.setData(quota.getQuota(QuotaResource.Type.LOGICAL_DISK_SPACE));
    logicalSsdQuotaField.setData(quota.getQuota(
    		QuotaResource.Type.SSD_LOGICAL_DISK_SPACE));
    logicalHddQuotaField.setData(quota.getQuota(
    		QuotaResource.Type.HDD_LOGICAL_DISK_SPACE));
    
    physicalDiskQuotaField.setData(quota.getQuota(QuotaResource.Type.PHYSICAL_DISK_SPACE));
    physicalSsdQuotaField.setData(quota.getQuota(
    		QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE));
    physicalHddQuotaField.setData(quota.getQuota(
    		QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE));
    
    fileQuotaField.setData(quota.getQuota(QuotaResource.Type.FILE_COUNT));
    volumeQuotaField.setData(quota.getQuota(QuotaResource.Type.VOLUME_COUNT));
  }
  
  /**
   * Toggles only the volume field and its header label. Hiding does not clear the value, so
   * validation and getResources still read the volume field.
   */
  public void showVolumeResource(boolean visible) {
    volumeQuotaField.setVisible(visible);
    volumeItemLabel.setVisible(visible);
  }

  /**
   * Validate input of the widget.
   * 
   * @return
   *          Error message in case the inputs are invalid.
   *          Otherwise - an empty string.
   */
  public String validateAndGetErrorMessageIfInputInvalid(boolean canBeEmpty) {

    // An empty result means every check passed. Checks append in fixed order; for example, an
    // invalid logical SSD value plus an invalid file count returns the SSD message followed by the
    // file message.
    String errorMessage = "";

    if (!logicalDiskQuotaField.isValid()) {
      errorMessage += MESSAGES.invalidLogicalDiskQuota();
    }
    
    if (!logicalSsdQuotaField.isValid()) {
        errorMessage += MESSAGES.invalidLogicalSsdQuota();
    }
      
    if (!logicalHddQuotaField.isValid()) {
        errorMessage += MESSAGES.invalidLogicalHddQuota();
    }

    if (!physicalDiskQuotaField.isValid()) {
      errorMessage += MESSAGES.invalidPhysicalDiskQuota();
    }
    if (!physicalSsdQuotaField.isValid()) {
        errorMessage += MESSAGES.invalidPhysicalSsdQuota();
    }
        
    if (!physicalHddQuotaField.isValid()) {
        errorMessage += MESSAGES.invalidPhysicalHddQuota();
    }
    
    if (!fileQuotaField.isValid()) {
      errorMessage += MESSAGES.invalidFileQuota();
    }
    
    if (!volumeQuotaField.isValid()) {
      errorMessage += MESSAGES.invalidVolumeQuota();
    }

    // Skipped when canBeEmpty is true. Otherwise it adds a message only if all eight fields,
    // including the volume field even when hidden, have empty text.
    if (!canBeEmpty &&
        logicalDiskQuotaField.getValue().isEmpty() && 
        logicalSsdQuotaField.getValue().isEmpty() && 
        logicalHddQuotaField.getValue().isEmpty() && 
        physicalDiskQuotaField.getValue().isEmpty() && 
        physicalSsdQuotaField.getValue().isEmpty() && 
        physicalHddQuotaField.getValue().isEmpty() && 
        fileQuotaField.getValue().isEmpty() &&
        volumeQuotaField.getValue().isEmpty()) {
      errorMessage += MESSAGES.noQuotasEnabled();
    }

    return errorMessage;
  }

  /** Get the list of enabled {@link QuotaResource QuotaResources}. */
  public List<QuotaResource> getResources() {
    // Only fields with non-empty text produce an entry, so an empty field means no quota of that
    // type. Entries are added in form order: logical any/SSD/HDD, physical any/SSD/HDD, files,
    // volumes.
    List<QuotaResource> resources = Lists.newArrayList();
    if (!logicalDiskQuotaField.getValue().isEmpty()) {
      // Byte fields supply their value through getBytes rather than raw text, so the entered
      // number and its selected unit are turned into one byte count.
      resources.add(new QuotaResource.Builder()
          .type(QuotaResource.Type.LOGICAL_DISK_SPACE)
          .value(logicalDiskQuotaField.getBytes())
          .build());
    }
    if (!logicalSsdQuotaField.getValue().isEmpty()) {
        resources.add(new QuotaResource.Builder()
            .type(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE)
            .value(logicalSsdQuotaField.getBytes())
            .build());
    }
    if (!logicalHddQuotaField.getValue().isEmpty()) {
        resources.add(new QuotaResource.Builder()
            .type(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE)
            .value(logicalHddQuotaField.getBytes())
            .build());
    }
    if (!physicalDiskQuotaField.getValue().isEmpty()) {
      resources.add(new QuotaResource.Builder()
          .type(QuotaResource.Type.PHYSICAL_DISK_SPACE)
          .value(physicalDiskQuotaField.getBytes())
          .build());
    }
    if (!physicalSsdQuotaField.getValue().isEmpty()) {
        resources.add(new QuotaResource.Builder()
            .type(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE)
            .value(physicalSsdQuotaField.getBytes())
            .build());
    }
    if (!physicalHddQuotaField.getValue().isEmpty()) {
        resources.add(new QuotaResource.Builder()
            .type(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE)
            .value(physicalHddQuotaField.getBytes())
            .build());
    }
    if (!fileQuotaField.getValue().isEmpty()) {
      // Count fields are parsed with Long.parseLong, which throws NumberFormatException for text
      // that is not a plain long; this method does no validation of its own.
      resources.add(new QuotaResource.Builder()
          .type(QuotaResource.Type.FILE_COUNT)
          .value(Long.parseLong(fileQuotaField.getValue()))
          .build());
    }
    if (!volumeQuotaField.getValue().isEmpty()) {
        resources.add(new QuotaResource.Builder()
            .type(QuotaResource.Type.VOLUME_COUNT)
            .value(Long.parseLong(volumeQuotaField.getValue()))
            .build());
    }
    return resources;
  }

  /**
   * Values are captured as byte counts while the unit boxes still hold the old mode. setData then
   * refills each byte field from those counts after every unit box has switched to bytesMode.
   */
  private void handleBytesModeChange(NumberUnitFormatter.UnitType bytesMode) {
    List<QuotaResource> resources = getResources();
    
    // Count fields have no unit box, so only the six byte fields are switched.
    logicalDiskQuotaField.setupUnitBoxByMode(bytesMode);
    logicalSsdQuotaField.setupUnitBoxByMode(bytesMode);
    logicalHddQuotaField.setupUnitBoxByMode(bytesMode);
    
    physicalDiskQuotaField.setupUnitBoxByMode(bytesMode);
    physicalSsdQuotaField.setupUnitBoxByMode(bytesMode);
    physicalHddQuotaField.setupUnitBoxByMode(bytesMode);
    
    // Byte fields whose text was empty produced no resource and are left untouched.
    for (QuotaResource r : resources) {
      switch (r.getType()) {
      case LOGICAL_DISK_SPACE:
        logicalDiskQuotaField.setData(r);
        break;
      case SSD_LOGICAL_DISK_SPACE:
    	logicalSsdQuotaField.setData(r);
    	break;
      case HDD_LOGICAL_DISK_SPACE:
      	logicalHddQuotaField.setData(r);
      	break;
      case PHYSICAL_DISK_SPACE:
        physicalDiskQuotaField.setData(r);
        break;
      case SSD_PHYSICAL_DISK_SPACE:
      	physicalSsdQuotaField.setData(r);
      	break;
      case HDD_PHYSICAL_DISK_SPACE:
      	physicalHddQuotaField.setData(r);
      	break;
      // Count types are skipped because their fields keep their value across a unit change. The
      // directory and external-storage types are never produced by getResources here but are
      // listed so they do not reach the default branch.
      case FILE_COUNT:
      case VOLUME_COUNT:
      case DIRECTORY_COUNT:
      case EXTERNAL_STORAGE_FILE_COUNT:
      case EXTERNAL_STORAGE_LOGICAL_DISK_SPACE:
        // skip
        break;
      default:
        // Reached only for a QuotaResource.Type constant not named in this switch.
        throw new IllegalStateException("Unknown resource type: " + r.getType());
      }
    }
  }
}
