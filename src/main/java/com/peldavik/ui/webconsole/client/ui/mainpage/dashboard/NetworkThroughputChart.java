/*
 * Shows network transmit and receive throughput as two value-and-bar panels above a line graph of
 * the same data. setData hands the whole dataset to the graph, then takes the last Y of the series
 * named by the shared tx and rx messages and passes them to setNetworkThroughput. That method
 * stores both readings, raises the running maximum and calls updateGraph, which formats the labels
 * and sizes both bars against that maximum. The maximum persists across calls and only grows, so
 * the bars show each rate relative to the peak seen since construction.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.List;

import javax.inject.Inject;

public class NetworkThroughputChart extends Composite {

  public interface Resources extends ClientBundle {
    @Source("css/ThroughputChart.css")
    Css css();

    interface Css extends CssResource {
      /**
       * An int constant read from the stylesheet; it is the width in pixels a bar takes when its
       * value equals the running maximum.
       */
      int maxBarWidth();

      String border();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Network Throughput")
    @Description("Label for the chart title")
    String chartTitle();

    @DefaultMessage("TX")
    @Description("Label for the network tx bar.")
    String tx();

    @DefaultMessage("RX")
    @Description("Label for the network rx bar.")
    String rx();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }


  // top container
  private final Label networkTxValueLabel;
  private final Label networkTxUnitLabel;
  private final Panel networkTxBar;

  private final Label networkRxValueLabel;
  private final Label networkRxUnitLabel;
  private final Panel networkRxBar;

  /**
   * Receives the full dataset on every setData call, while the panels above it show only the
   * latest points.
   */
  private LineGraph networkGraph;

  private long currentTx;
  private long currentRx;
  /**
   * Highest tx or rx value passed in since construction; it starts at 0 and never decreases,
   * giving updateGraph one scale for both bars.
   */
  private long maximumValue;


  @Inject
  public NetworkThroughputChart() {
    final FlowPanel host = new FlowPanel();
    host.addStyleName(APPStyle.getCss().dashboardElementContainer());
    // CHART TITLE LABEL
    Label labelTitle = new Label(MESSAGES.chartTitle());
    labelTitle.setStyleName(APPStyle.getCss().dashboardChartTitleLabel());
    host.add(labelTitle);

    //top panel
    final FlowPanel valueContainer = new FlowPanel();
    valueContainer.setStyleName(APPStyle.getCss().dashboardChartContainer());

    // container for network TX
    final FlowPanel txValueBox = new FlowPanel();
    valueContainer.add(txValueBox);

    // container for network RX
    final FlowPanel rxValueBox = new FlowPanel();
    rxValueBox.addStyleName(CSS.border());
    valueContainer.add(rxValueBox);

    // TX table
    FlexTable txValueLayout = new FlexTable();
    txValueBox.add(txValueLayout);
    // tx label
    networkTxUnitLabel = new Label("B/s");
    networkTxUnitLabel.setStyleName(APPStyle.getCss().dashboardSubContainerUnitLabel());

    networkTxValueLabel = new Label("0");
    networkTxValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());

    Label txDscLabel = new Label(MESSAGES.tx());
    txDscLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
    networkTxBar = new SimplePanel();
    networkTxBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
    networkTxBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());

    // add elements
    txValueLayout.setWidget(0, 0, networkTxValueLabel);
    txValueLayout.setWidget(1, 0, networkTxUnitLabel);
    txValueLayout.setWidget(0, 1, txDscLabel);
    txValueLayout.setWidget(1, 1, networkTxBar);

    // RX table
    FlexTable rxValueLayout = new FlexTable();
    rxValueBox.add(rxValueLayout);
    // rx label
    networkRxUnitLabel = new Label("B/s");
    networkRxUnitLabel.setStyleName(APPStyle.getCss().dashboardSubContainerUnitLabel());

    networkRxValueLabel = new Label("0");
    networkRxValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());

    Label rxDscLabel = new Label(MESSAGES.rx());
    rxDscLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
    networkRxBar = new SimplePanel();
    networkRxBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
    networkRxBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());

    // add elements
    rxValueLayout.setWidget(0, 0, networkRxValueLabel);
    rxValueLayout.setWidget(1, 0, networkRxUnitLabel);
    rxValueLayout.setWidget(0, 1, rxDscLabel);
    rxValueLayout.setWidget(1, 1, networkRxBar);
    // graph for network throughput
    PlotSetup.Builder graphSetup =
        new PlotSetup.Builder(PlotSetup.ValueUnit.STORAGE_CAPACITY, 2).title(MESSAGES.chartTitle());
    networkGraph = new LineGraph(graphSetup);
    host.add(valueContainer);
    host.add(networkGraph);
    initWidget(host);
  }

  public void setData(PlotDataSet plotDataSet) {
    // A null dataset leaves the graph, labels and bars unchanged.
    if (plotDataSet == null) {
      return;
    }
    networkGraph.setChartData(plotDataSet);

    // Series are looked up by the shared tx and rx messages, not by this widget's own MESSAGES, so
    // the dataset must use those names; a missing or empty series yields 0.
    PlotData txPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.tx());
    PlotData rxPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.rx());
    List<Double> txValues = txPlotData != null ? txPlotData.getYs() : null;
    List<Double> rxValues = rxPlotData != null ? rxPlotData.getYs() : null;
    // These hold the last tx and rx points; the long casts below drop any fraction, so 1536.9
    // becomes 1536.
    double cpuUsage = 0;
    double memoryUsage = 0;
    if (txValues != null && !txValues.isEmpty()) {
      cpuUsage = txValues.get(txValues.size() - 1);
    }
    if (rxValues != null && !rxValues.isEmpty()) {
      memoryUsage = rxValues.get(rxValues.size() - 1);
    }
    setNetworkThroughput((long) cpuUsage, (long) memoryUsage);
  }

  private void setNetworkThroughput(long currentTx, long currentRx) {
    this.currentTx = currentTx;
    // The maximum is raised before updateGraph runs, so for non-negative readings both ratios stay
    // at or below 1 and neither bar exceeds maxBarWidth.
    if (this.currentTx > maximumValue) {
      maximumValue = this.currentTx;
    }

    this.currentRx = currentRx;
    if (this.currentRx > maximumValue) {
      maximumValue = this.currentRx;
    }
    updateGraph();
  }

  private void updateGraph() {
    // The decimal bytes short format splits each rate into a number and a unit, and "/s" is
    // appended to the unit.
    NumberUnitFormatter.FormatEntity txEntity =
        NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentTx);
    networkTxValueLabel.setText(txEntity.getFormattedNumber());
    networkTxUnitLabel.setText(txEntity.getFormattedUnit() + "/s");

    NumberUnitFormatter.FormatEntity rxEntity =
        NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentRx);
    networkRxValueLabel.setText(rxEntity.getFormattedNumber());
    networkRxUnitLabel.setText(rxEntity.getFormattedUnit() + "/s");

    // bar widths relative to the highest value seen so far, at least 1px

    int barWidthTx = (int) (CSS.maxBarWidth() * ((double) currentTx / maximumValue));
    barWidthTx = barWidthTx < 1 ? 1 : barWidthTx;

    int barWidthRx = (int) (CSS.maxBarWidth() * ((double) currentRx / maximumValue));
    barWidthRx = barWidthRx < 1 ? 1 : barWidthRx;

    networkTxBar.setWidth(barWidthTx + "px");
    networkRxBar.setWidth(barWidthRx + "px");
  }
}
