/*
 * Builds a panel that holds one titled "Data" details table, whose content is a one-row charts
 * container for a device's I/O charts. The container is exposed through getChartsContainer so
 * callers can place charts into it. It maps each plot set name to a fixed column: busy time first,
 * then IOPS, throughput and 4K latency. hasEntries reports whether the container holds any chart
 * tables yet.
 */
package com.peldavik.ui.webconsole.client.ui.devices;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsTable;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OneRowChartsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTable;

/** "Data" box with the I/O charts of a device. */
public class DeviceDetailsDataService extends VerticalPanel {
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the bundle's stylesheet once, when the class loads, so the chartContent class name
    // used in the constructor has rules behind it.
    CSS.ensureInjected();
  }

  public interface Resources extends ClientBundle {
    @Source("css/DeviceDetailsDataService.css")
    Css css();

    public interface Css extends CssResource {
      String chartContent();
    }
  }

  public static class DeviceChartsContainer
      extends OneRowChartsContainer<DeviceListEntry.PlotSetName, ChartTable> {
    @Override
    protected int getChartPosition(DeviceListEntry.PlotSetName plotSetName) {
      // Returns a zero-based column index, so a THROUGHPUT plot set always lands in column 2 of
      // the single row.
      switch (plotSetName) {
        case BUSY_TIME:
          return 0;
        case IOPS:
          return 1;
        case THROUGHPUT:
          return 2;
        case LATENCY_4K:
          return 3;
        default:
          // Reached for any enum constant not listed above, so adding a plot set name requires a
          // case here before its chart can be placed.
          throw new IllegalStateException("Unsupported plot set: " + plotSetName);
      }
    }
  }

  private DeviceChartsContainer chartsContainer;

  public DeviceDetailsDataService() {
    final DetailsTable dataTable = new DetailsTable.Builder()
        .title("Data")
        .contentCssStyle(CSS.chartContent())
        .build();
    super.add(dataTable);
    chartsContainer = new DeviceChartsContainer();
    // The charts container becomes the table's content; the same instance is later returned by
    // getChartsContainer and queried by hasEntries.
    dataTable.setWidget(chartsContainer);
  }

  public DeviceChartsContainer getChartsContainer() {
    return chartsContainer;
  }

  public boolean hasEntries() {
    return chartsContainer.hasChartTables();
  }
}
