/*
 * Shows the model, serial number, detected hardware type and, outside the server group, the
 * location of one unformatted device. The constructor builds the layout once through
 * createColumn1, which creates the widgets held in the fields. setDetails then only rewrites the
 * contents of those widgets, so it can be called repeatedly for different devices. Because the
 * fields are assigned inside createColumn1, setDetails depends on the constructor having run
 * first.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.DeviceUtil;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.ui.webconsole.shared.devices.UnformattedDevice;

/**
 * Shows the model, serial number, hardware type and location of an unformatted device.
 */
public class UnformattedDeviceDetails extends Composite  {
  /**
   * GWT.create supplies the WidgetMessages implementation; texts fall back to the DefaultMessage
   * values when no localized ones exist.
   */
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * These widgets are created once in createColumn1 and only their contents change in setDetails.
   */
  private Label deviceModelLabel;
  private Label deviceSerialNumberLabel;
  private FlowPanel serverNamePanel;
  private HTML detectedHardwareTypeLabel;

  public UnformattedDeviceDetails() {
    VerticalPanel rootPanel = new VerticalPanel();
    // Stretches the outer panel to the full width of its container.
    rootPanel.getElement().getStyle().setWidth(100, Style.Unit.PCT);

    FlexTableExtended rootTable = new FlexTableExtended(0);
    rootPanel.add(rootTable);

    FlexTableExtended flexTable = new FlexTableExtended(0);
    rootTable.setWidget(0, 0, flexTable);

    // Add columns
    flexTable.setWidget(0, 0, createColumn1());
    // Keeps the column at the top of its cell when neighbouring content is taller.
    flexTable.getCellFormatter().setVerticalAlignment(0, 0,
        HasAlignment.ALIGN_TOP);
    initWidget(rootPanel);
  }

  public void setDetails(DeviceDescriptor deviceDescriptor,
      DeviceDescriptor.DeviceGroupType deviceGroupType) {
    // A missing descriptor or unformatted device returns without touching the widgets, so the
    // values from the previous call stay visible.
    if (deviceDescriptor == null || deviceDescriptor.getUnformattedDevice() == null) {
      return;
    }
    UnformattedDevice originalDevice = deviceDescriptor.getUnformattedDevice();

    // A null or empty model shows the capitalized "unknown" message instead of a blank label, for
    // example "Unknown" with the default text.
    deviceModelLabel.setText(
        Strings.isNullOrEmpty(originalDevice.getModel())
            ? Tools.capitalizeFirstLetter(MESSAGES.unknown())
            : originalDevice.getModel());

    deviceSerialNumberLabel.setText(
        Strings.isNullOrEmpty(originalDevice.getSerial())
            ? Tools.capitalizeFirstLetter(MESSAGES.unknown())
            : originalDevice.getSerial());

    // DeviceUtil fills the HTML widget beside the model label with the icon for the device's
    // hardware type.
    DeviceUtil.setupDeviceHardwareTypeIcon(detectedHardwareTypeLabel, originalDevice.getType());

    // Clearing first makes each call replace the location cell rather than add another one. For
    // the SERVER group the panel stays empty, so no location row is shown.
    serverNamePanel.clear();
    if (deviceGroupType != DeviceDescriptor.DeviceGroupType.SERVER) {
      serverNamePanel.add(new DetailsCell(DetailsCell.CellStyle.PLAIN, MESSAGES.serverName(),
          new Label(Tools.getNonEmptyStringOrPlaceholder(originalDevice.getHostname())),
          400));
    }
  }

  private Widget createColumn1() {
    FlexTableExtended flexTable = new FlexTableExtended(0);
    // Each row index is read from the row count just before its widget is placed, so the location,
    // model and serial cells are stacked in that order.
    int currentRow = flexTable.getRowCount();

    serverNamePanel = new FlowPanel();
    flexTable.setWidget(currentRow, 0, serverNamePanel);

    currentRow = flexTable.getRowCount();

    // container to show the model label and additional device connection type
    HorizontalPanel deviceModelPanel = new HorizontalPanel();
    // The hardware type widget sits to the right of the model label, separated by a left margin.
    detectedHardwareTypeLabel = new HTML();
    detectedHardwareTypeLabel.addStyleName(APPStyle.getCss().label12_16_M());
    detectedHardwareTypeLabel.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    deviceModelLabel = new Label();
    deviceModelLabel.addStyleName(APPStyle.getCss().label12_16_M());
    deviceModelPanel.add(deviceModelLabel);
    deviceModelPanel.add(detectedHardwareTypeLabel);

    flexTable.setWidget(currentRow, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
        MESSAGES.deviceModelLabel(), deviceModelPanel, 400));

    currentRow = flexTable.getRowCount();

    deviceSerialNumberLabel = new Label();
    flexTable.setWidget(currentRow, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
        MESSAGES.deviceSerialNumberLabel(), deviceSerialNumberLabel, 400));
    return flexTable;
  }

  /**
   * Localizable labels; the unknown text is capitalized by the caller before it is shown.
   */
  public static interface WidgetMessages extends Messages {
    @DefaultMessage("unknown")
    @Description("message for something unknown.")
    String unknown();

    @DefaultMessage("Device model")
    @Description("Name for the label showing the device model")
    String deviceModelLabel();

    @DefaultMessage("Device serial number")
    @Description("Name for the label showing the device serial number")
    String deviceSerialNumberLabel();

    @DefaultMessage("Location")
    @Description("Name for the label showing the device server name")
    String serverName();
  }
}
