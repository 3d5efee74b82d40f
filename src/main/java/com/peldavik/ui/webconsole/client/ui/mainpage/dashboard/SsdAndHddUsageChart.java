/*
 * Shows flash and HDD capacity usage as a donut chart plus a table of used, total and change-rate
 * figures. createChartWidget and createDetailsWidget build and store the donut chart and the usage
 * table, and setData only updates those stored widgets, so both must have run first. setData
 * reduces each DeviceUsageData to used, total and change-rate numbers, treating a null input as
 * zeros, and picks a two-series, single-series or empty rendering from which totals are non-zero.
 * Each donut series is coloured by its used fraction, with a higher yellow threshold for HDD.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

/** Widget that combines {@link DonutChartForDashboard} and {@link DeviceUsageTable} */
public class SsdAndHddUsageChart extends DashboardChartContainer {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Data Device Usage")
    @Description("Label for the chart title")
    String dataDeviceUsage();

    @DefaultMessage("Metadata Device Usage")
    @Description("Label for the chart title")
    String metadataDeviceUsage();

    @DefaultMessage("Flash")
    String flash();


    @DefaultMessage("HDD")
    String hdd();

    /**
     * Doubled single quotes are MessageFormat escapes for a literal quote inside the style
     * attribute; {0} is rendered small and grey above {1}.
     */
    @DefaultMessage("<div style=''color:#6C7688; font-size:11px''>{0}</div>{1}")
    String percentageTitle(String usedValue, String translatedWord);

  }

  public interface Resources extends ClientBundle {
    @Source("css/SsdAndHddUsageChart.css")
    Css css();

    interface Css extends CssResource {
      String chartCell();

      String detailsContainer();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  /**
   * Passed to the donut chart with each fraction so defineFillerColorByFraction can apply the HDD
   * thresholds to that series.
   */
  private static final String DONUT_CHART_IDENTIFIER_FLASH = "FLASH";
  private static final String DONUT_CHART_IDENTIFIER_HDD = "HDD";

  private Panel chartContainer;
  private FlowPanel detailsContainer;
  private DeviceUsageTable usageTable;
  private DonutChartForDashboard donutChart;

  public SsdAndHddUsageChart() {
    super(MESSAGES.dataDeviceUsage(), null, null);
  }

  public void setData(DeviceUsageData hddDeviceUsageData, DeviceUsageData flashUsageData) {
    final long flashTotalCapacityValue = flashUsageData != null ?
        flashUsageData.getTotalCapacity().longValue() : 0L;
    final long hddTotalCapacityValue = hddDeviceUsageData != null ?
        hddDeviceUsageData.getTotalCapacity().longValue() : 0L;
    final long flashUsedCapacityValue = flashUsageData != null ?
        flashUsageData.getTotalUsage().longValue() : 0L;
    final long hddUsedCapacityValue = hddDeviceUsageData != null ?
        hddDeviceUsageData.getTotalUsage().longValue() : 0L;
    final double flashDeltaCapacityValue = flashUsageData != null ?
        flashUsageData.getTotalUsageChangeRate().doubleValue() : 0;
    final double hddDeltaCapacityValue = hddDeviceUsageData != null ?
        hddDeviceUsageData.getTotalUsageChangeRate().doubleValue() : 0;

    // redraw view
    if (hddTotalCapacityValue != 0 && flashTotalCapacityValue != 0) {
      donutChart
          .redrawChart(
              (double) flashUsedCapacityValue / flashTotalCapacityValue,
              (double) hddUsedCapacityValue / hddTotalCapacityValue,
              DONUT_CHART_IDENTIFIER_FLASH, DONUT_CHART_IDENTIFIER_HDD);
      usageTable.setUsageTable(flashUsedCapacityValue, flashTotalCapacityValue, flashDeltaCapacityValue,
          hddUsedCapacityValue, hddTotalCapacityValue, hddDeltaCapacityValue);
    } else if (flashTotalCapacityValue != 0) {
      // flash capacity set, hdd is unavailable
      donutChart.redrawChart(
          (double) flashUsedCapacityValue / flashTotalCapacityValue,
          DONUT_CHART_IDENTIFIER_FLASH);
      usageTable
          .setUsageTable(flashUsedCapacityValue, flashTotalCapacityValue, flashDeltaCapacityValue,
              MESSAGES.flash());

    } else if (hddTotalCapacityValue != 0) {
      // hdd capacity set flash capacity is set to zero
      donutChart.redrawChart(
          (double) hddUsedCapacityValue / hddTotalCapacityValue,
          DONUT_CHART_IDENTIFIER_HDD);
      usageTable
          .setUsageTable(hddUsedCapacityValue, hddTotalCapacityValue, hddDeltaCapacityValue,
              MESSAGES.hdd());
    } else {
      // no hdd and flash capacity
      donutChart.redrawChart(0, null);
      usageTable.setUsageTable(0L, 0L, 0, null);
    }
  }

  @Override
  protected Widget createChartWidget(@Nullable VolumeResolver volumeResolver,
      @Nullable ClientRepository clientRepository) {
    chartContainer = new FlowPanel();
    chartContainer.setStyleName(CSS.chartCell());

    // Anonymous subclass that overrides only the colour choice; the red test comes first, so it
    // holds for both device types.
    donutChart = new DonutChartForDashboard() {
      @Override
      protected String defineFillerColorByFraction(double fraction, @Nullable String identifier) {
        // by default
        // - green color is used
        // - above 75%  -> yellow
        // - above 90%  -> red
        // for hdd:
        // - above 80% -> yellow
        // - above 90% -> red
        if(fraction > 0.9) {
          return APPStyle.getCss().red();
        } else if(DONUT_CHART_IDENTIFIER_HDD.equals(identifier)) {
          if(fraction > 0.8) {
            return APPStyle.getCss().yellow();
          }
          return APPStyle.getCss().green();
        }
        if(fraction > 0.75) {
          return APPStyle.getCss().yellow();
        }
        return APPStyle.getCss().green();
      }
    };
    chartContainer.add(donutChart);
    return chartContainer;
  }

  @Override
  protected Widget createDetailsWidget() {
    detailsContainer = new FlowPanel();
    detailsContainer.addStyleName(CSS.detailsContainer());

    usageTable = new DeviceUsageTable();
    // Stretches the table across the full width of the details container.
    usageTable.getElement().getStyle().setWidth(100, Style.Unit.PCT);

    detailsContainer.add(usageTable);

    return detailsContainer;
  }

}
