/*
 * Dashboard widget for metadata transaction throughput. It shows the latest lookup and update
 * values as numbers and as horizontal bars, and the whole dataset as a line graph. setData hands
 * the dataset to the graph, takes the last Y value of three named series, truncates them to long
 * and passes them to setMdTps. setMdTps raises a running maximum, and updateGraph scales both bars
 * against it. The maximum never decreases, so bar widths are relative to the largest value seen
 * over the widget's lifetime. The cached series only feeds that maximum and is never shown.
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

@Deprecated
public class ClientMetadataTPChart extends Composite {

  /**
   * The stylesheet supplies maxBarWidth as an integer pixel constant, which is the width of a bar
   * whose value equals maximumValue.
   */
  public interface Resources extends ClientBundle {
    @Source("css/IopsChart.css")
    Css css();

    public interface Css extends CssResource {
      int maxBarWidth();

      String border();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Client Metadata TPS")
    @Description("Label for the chart title")
    String mdopsTitle();

    @DefaultMessage("Lookups")
    @Description("Label for the lookup Mdops bar.")
    String lookupLabel();

    @DefaultMessage("Updates")
    @Description("Label for the update Mdops bar.")
    String updateLabel();
    
    @DefaultMessage("lookups")
    @Description("legend label")
    String lookup();
    
    @DefaultMessage("updates")
    @Description("legend label")
    String update();
  }
  
  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }
  
  private final Label lookupsValueLabel;
  private final Panel lookupsBar;

  private final Label updatesValueLabel;
  private final Panel updatesBar;

  private LineGraph mdopsGraph;

  /**
   * These hold the values from the latest setData call. They are read by updateGraph.
   */
  private long currentLookups;
  private long currentUpdates;
  /**
   * Starts at 0 and only grows. It is the denominator for both bar widths.
   */
  private long maximumValue;
  private long currentCached;
  
  @Deprecated
  public ClientMetadataTPChart() {
    
    FlowPanel container = new FlowPanel();
    container.addStyleName(APPStyle.getCss().dashboardElementContainer());
    
    Label chartTitle = new Label(MESSAGES.mdopsTitle());
    chartTitle.setStyleName(APPStyle.getCss().dashboardChartTitleLabel());
    container.add(chartTitle);
    
    FlowPanel lookupUpdatesContainer = new FlowPanel();
    lookupUpdatesContainer.setStyleName(APPStyle.getCss().dashboardChartContainer());
    
    FlowPanel lookupContainer = new FlowPanel();
    lookupUpdatesContainer.add(lookupContainer);    
    
    FlowPanel updateContainer = new FlowPanel();
    updateContainer.addStyleName(CSS.border());
    lookupUpdatesContainer.add(updateContainer);
    

    FlexTable lookupLabelTable = new FlexTable();
    lookupContainer.add(lookupLabelTable);
    
    
    lookupsValueLabel = new Label("0");
    lookupsValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());
    
    
    Label lookupLabel = new Label(MESSAGES.lookupLabel());
    lookupLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
    // The bar is a plain panel coloured from the shared palette. Its width is set in pixels by
    // updateGraph.
    lookupsBar = new SimplePanel();
    lookupsBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
    lookupsBar.getElement().getStyle()
        .setBackgroundColor(APPStyle.getCss().graphBlue1());
    
    // Row 0 holds the value and the title, and row 1 holds the bar under the title column.
    lookupLabelTable.setWidget(0, 0, lookupsValueLabel);
    lookupLabelTable.setWidget(0, 1, lookupLabel);
    lookupLabelTable.setWidget(1, 1, lookupsBar);
    
    
    FlexTable updatesLabelTable = new FlexTable();
    updateContainer.add(updatesLabelTable);
    
    updatesValueLabel = new Label("0");
    updatesValueLabel.setStyleName(APPStyle.getCss().dashboardSubContainerValueLabel());
    
    Label updateLabel = new Label(MESSAGES.updateLabel());
    updateLabel.setStyleName(APPStyle.getCss().dashboardSubContainerChartTitleLabel());
    updatesBar = new SimplePanel();
    updatesBar.setStyleName(APPStyle.getCss().dashboardSubContainerChartBar());
    updatesBar.getElement().getStyle()
        .setBackgroundColor(APPStyle.getCss().graphBlue2());
    
    updatesLabelTable.setWidget(0, 0, updatesValueLabel);
    updatesLabelTable.setWidget(0, 1, updateLabel);
    updatesLabelTable.setWidget(1, 1, updatesBar);
    
    // The line graph gets the same title as the chart and is given the full dataset on every
    // update.
    mdopsGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.COUNT, 3)
        .title(MESSAGES.mdopsTitle()));
    
    container.add(lookupUpdatesContainer);
    container.add(mdopsGraph);
    
    initWidget(container);
  }
  
  public void setData(PlotDataSet plotDataSet) {
    // A null dataset changes nothing: the graph, labels, bars and maximum all keep their previous
    // state.
    if (plotDataSet == null)
      return;
    mdopsGraph.setChartData(plotDataSet);
    
    // Series are found by their localized display names. Lookups come from the read-only
    // transactions series and updates from the read-write one. A missing series, or one with no
    // points, counts as 0.
    PlotData lookupData = plotDataSet.getPlotData(SharedMessages.MESSAGES.roTransactions());
    PlotData cachedData = plotDataSet.getPlotData(SharedMessages.MESSAGES.cached());
    PlotData updateData = plotDataSet.getPlotData(SharedMessages.MESSAGES.rwTransactions());

    List<Double> lookupDatapoints =
        lookupData != null ? lookupData.getYs() : null;
    List<Double> cachedDataPoints =
        cachedData != null ? cachedData.getYs() : null;
    List<Double> updateDatapoints =
        updateData != null ? updateData.getYs() : null;
    
    double lookup = 0;
    double update = 0;
    double cached = 0;
    
    if (lookupDatapoints != null && !lookupDatapoints.isEmpty()) {
      lookup = lookupDatapoints.get(lookupDatapoints.size() - 1);
    }
    
    if (updateDatapoints != null && !updateDatapoints.isEmpty()) {
      update = updateDatapoints.get(updateDatapoints.size() - 1);
    }
    
    if (cachedDataPoints != null && !cachedDataPoints.isEmpty()) {
      cached = cachedDataPoints.get(cachedDataPoints.size() - 1);
    }

    // The long cast truncates toward zero, so 12.9 becomes 12. NaN becomes 0, and values beyond
    // long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
    setMdTps((long) lookup, (long) cached, (long) update);
  }

  /**
   * The result does not depend on the order of these steps: maximumValue ends up as the largest of
   * its old value and the three new ones.
   */
  private void setMdTps(long lookups, long cached, long updates) {

    currentLookups = lookups;
    if (currentLookups > maximumValue) {
      maximumValue = currentLookups;
    }

    currentCached = cached;
    if (currentCached > maximumValue) {
      maximumValue = currentCached;
    }

    currentUpdates = updates;
    if (currentUpdates > maximumValue) {
      maximumValue = currentUpdates;
    }

    updateGraph();
  }

  private void updateGraph() {

    lookupsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat()
        .format(currentLookups));
    updatesValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat()
        .format(currentUpdates));

    // Width is maxBarWidth * value / max, truncated. With maxBarWidth 100, a value of 50 and a max
    // of 200, the bar is 25px. While the max is still 0, 0.0/0 is NaN, the cast gives 0, and the
    // 1px floor applies. That floor also catches negative values.
    int lupPerc =
        (int) (CSS.maxBarWidth() * ((double) currentLookups / maximumValue));
    if (lupPerc < 1)
      lupPerc = 1;
    int upPerc =
        (int) (CSS.maxBarWidth() * ((double) currentUpdates / maximumValue));
    if (upPerc < 1)
      upPerc = 1;

    lookupsBar.setWidth(lupPerc + "px");
    updatesBar.setWidth(upPerc + "px");
  }
}
