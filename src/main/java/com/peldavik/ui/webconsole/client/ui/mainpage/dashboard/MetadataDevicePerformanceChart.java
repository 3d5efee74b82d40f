/*
 * Renders a dashboard card of metadata-device activity as five rows of number-plus-bar indicators
 * (read-only transactions, read-write transactions, iterations, transaction log and checkpoint
 * I/O) and a details table holding a stacked area line graph. createChartWidget builds the rows
 * and stores their labels and bars in fields. createDetailsWidget builds the table, and its
 * content callback creates the graph; setData relies on all of these already being assigned. Each
 * setData call picks series out of a PlotDataSet by localized name, takes the newest sample of
 * each and passes them to setMetadataThroughputMonitor. That method rewrites the labels and scales
 * each bar against the largest value seen so far. setData then restyles the page-fault, checkpoint
 * and log series and hands them to the graph.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.ChartTableLegendBar;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotDataSet;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotSetup;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A dashboard card box for metadata device performance data.
 *
 */
@Deprecated
public class MetadataDevicePerformanceChart extends DashboardChartContainer {

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Metadata Performance")
        @Description("Label for the chart title")
        String chartTitle();

        @DefaultMessage("Throughput")
        @Description("Label for the chart title")
        String throughputTitle();

        @DefaultMessage("IOPS")
        @Description("Label for the chart title")
        String iopsTitle();

        @DefaultMessage("Checkpoint IO")
        @Description("Label for the checkpoint bar.")
        String checkpointIo();

        @DefaultMessage("R/O transactions")
        @Description("Label for the bar.")
        String roTransactions();

        @DefaultMessage("System")
        @Description("Label for the bar.")
        String system();

        @DefaultMessage("Transaction log")
        @Description("Label for the bar.")
        String transactionLog();

        @DefaultMessage("R/W transactions")
        @Description("Label for the bar.")
        String rwTransactions();

        @DefaultMessage("Iterations")
        @Description("Label for the bar.")
        String iterations();
    }

    /**
     * Style bundle whose stylesheet supplies both the class names and the integer maxBarWidth that
     * sets the full-scale width of every indicator bar.
     */
    public interface Resources extends ClientBundle {
        @Source("css/MetadataDevicePerformanceChart.css") Css css();

        public interface Css extends CssResource {
            /**
             * Constant read from the stylesheet: the width a bar gets when its value equals its
             * running maximum; smaller values scale down from it and are floored at 1.
             */
            int maxBarWidth();
            String chartContainer();
            String chartRowContainer();
            String valueBox();
            String valueLabel();
            String unitLabel();
            String titlePanel();
            String line3();
            String line1();
            String line2();
        }

    }

    /**
     * Created once per class and shared by every instance of the card.
     */
    private static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injects the stylesheet once, when the class loads, so the class names applied by the
        // builders below take effect before any widget is shown.
        CSS.ensureInjected();
    }

    /**
     * Multiplier that turns page-fault samples into bytes: a last sample of 25 becomes 25 * 4096 =
     * 102,400.
     */
    private static final long PAGE_SIZE_BYTES = 4096L;

    /**
     * Assigned only inside the createContent callback of the table built in createDetailsWidget;
     * setData dereferences it with no null check.
     */
    private LineGraph throughputGraph;

    /**
     * Value and unit labels for each indicator row, assigned in createChartWidget and rewritten on
     * every update by setMetadataThroughputMonitor.
     */
    private Label checkpointIoUnitLabel;
    private Label checkpointIoValueLabel;

    private Label logUnitLabel;
    private Label logValueLabel;

    private Label roTransactionsUnitLabel;
    private Label roTransactionsValueLabel;

    private Label rwTransactionsUnitLabel;
    private Label rwTransactionsValueLabel;

    private Label iterationsUnitLabel;
    private Label iterationsValueLabel;

    /**
     * Running maxima that start at 0 and are only ever raised; nothing in this class lowers them,
     * so each bar shows the current value relative to the highest value seen since the card was
     * created.
     */
    private long maximumCheckpointWriteValue;
    private long maximumCheckpointReadValue;
    private long maximumLogValue;
    private long maximumRoTransactionValue;
    private long maximumRwTransactionValue;
    private long maximumIterationValue;
    private long maximumCheckpointIoValue;

    /**
     * Ids returned by addBar for the two segments of the checkpoint bar, kept so that setBarWidth
     * can size each segment separately.
     */
    private int checkpointReadBarId;
    private int checkpointWriteBarId;

    /**
     * All bars except checkpointIoBar hold a single segment, which setMetadataThroughputMonitor
     * addresses as 0.
     */
    private IndicatorBar checkpointIoBar;
    private IndicatorBar iterationsBar;
    private IndicatorBar logBar;
    private IndicatorBar roTransactionsBar;
    private IndicatorBar rwTransactionsBar;

    /**
     * Details table whose right header shows the graph's y-axis unit; it is assigned in
     * createDetailsWidget and read by setData.
     */
    private DashboardPlotTable plotTable;

    public MetadataDevicePerformanceChart() {
        super(MESSAGES.chartTitle(), null, null);
    }

    /** Updates the graph with new monitoring values. **/
    public void setData(PlotDataSet data) {

        // A null set returns early and leaves every label, bar and the graph as they were.
        if (data == null) {
            return;
        }
        // Series that are missing or empty contribute 0 to the indicator values.
        double checkpointWriteInBytes = 0.0;
        double checkpointReadInBytes = 0.0;

        // Read the values from the data set
        PlotData checkpointWriteData = data.
                getPlotData(SharedMessages.MESSAGES.checkpointing());
        // Series are looked up by their localized display names, so only a series added under the
        // same SharedMessages string is found; the null checks here and below cover an absent one.
        if (checkpointWriteData != null) {
            // Short title; the write() title set further down replaces it before the series
            // reaches the graph.
            checkpointWriteData.setTitle("chkpt");
        }

        PlotData checkpointReadData = data.
                getPlotData(SharedMessages.MESSAGES.remoteRecovery());
        if (checkpointReadData != null) {
            // This series is never added to the graph set; it is only used as the base that the
            // checkpoint-write area stacks on.
            checkpointReadData.setTitle("recovery");
        }

        PlotData logData = data.
                getPlotData(SharedMessages.MESSAGES.transactionLog());
        if (logData != null) {
            logData.setTitle("log");
        }

        PlotData pageFaultData = data.
                getPlotData(SharedMessages.MESSAGES.pageFaultRate());

        PlotData readOnlyTransactionData = data.
                getPlotData(SharedMessages.MESSAGES.roTransactions());

        PlotData readWriteTransactionData = data.
                getPlotData(SharedMessages.MESSAGES.rwTransactions());

        PlotData iterationData = data.
                getPlotData(SharedMessages.MESSAGES.iterations());

        // Each list is null when its series is absent, and the guards below treat that the same
        // way as an empty list.
        List<Double> checkpointWriteYValues = checkpointWriteData != null ?
                checkpointWriteData.getYs() : null;
        List<Double> checkpointReadYValues = checkpointReadData != null ?
                checkpointReadData.getYs() : null;
        List<Double> getLogWriteYValues = logData != null ?
                logData.getYs() : null;
        List<Double> pageFaultYValues = pageFaultData != null ?
                pageFaultData.getYs() : null;
        List<Double> readOnlyTransactionYValues = readOnlyTransactionData != null ?
                readOnlyTransactionData.getYs() : null;
        List<Double> readWriteTransactionYValues = readWriteTransactionData != null ?
                readWriteTransactionData.getYs() : null;
        List<Double> iterationYValues = iterationData != null ?
                iterationData.getYs() : null;

        // Only the newest sample, the last element, is used: for Ys [10.0, 30.0, 20.0] the value
        // is 20.0.
        if(checkpointWriteYValues != null &&
           !checkpointWriteYValues.isEmpty()) {
            checkpointWriteInBytes = checkpointWriteYValues.
                    get(checkpointWriteYValues.size()-1).doubleValue();
        }
        if(checkpointReadYValues != null &&
           !checkpointReadYValues.isEmpty()) {
            checkpointReadInBytes = checkpointReadYValues.
                    get(checkpointReadYValues.size()-1).doubleValue();
        }
        // Checkpoint and remote-recovery samples are summed into one figure; samples of 300 and
        // 100 give 400.
        double checkpointIoTotal = checkpointWriteInBytes + checkpointReadInBytes;

        double pageFaultBytes = 0;
        if(pageFaultYValues != null &&
           !pageFaultYValues.isEmpty()) {
            // Scaled to bytes here from the raw sample, before multiplyByFactor is applied to the
            // whole series further down.
            pageFaultBytes = pageFaultYValues.
                    get(pageFaultYValues.size()-1).doubleValue()*PAGE_SIZE_BYTES;
        }

        double logWrite = 0;
        if(getLogWriteYValues != null &&
           !getLogWriteYValues.isEmpty()) {
            logWrite = getLogWriteYValues.
                    get(getLogWriteYValues.size()-1).doubleValue();
        }

        // Transaction and iteration samples are passed on unscaled.
        double roTransactionValue = 0;
        if(readOnlyTransactionYValues != null &&
           !readOnlyTransactionYValues.isEmpty()) {
            roTransactionValue = readOnlyTransactionYValues.
                    get(readOnlyTransactionYValues.size() - 1).doubleValue();
        }

        double rwTransactionValue = 0;
        if(readWriteTransactionYValues != null &&
           !readWriteTransactionYValues.isEmpty()) {
            rwTransactionValue = readWriteTransactionYValues.
                    get(readWriteTransactionYValues.size()-1).doubleValue();
        }

        double iterationValue = 0;
        if(iterationYValues != null &&
           !iterationYValues.isEmpty()) {
            iterationValue = iterationYValues.
                    get(iterationYValues.size()-1).doubleValue();
        }

        // Argument order matters: the page-fault bytes fill the parameter named
        // checkpointReadValue, and the summed checkpoint total fills checkpointWriteValue. Each
        // double is cast to long, which drops the fraction, so 1234.9 becomes 1234.
        setMetadataThroughputMonitor((long)pageFaultBytes,
                                     (long)checkpointIoTotal,
                                     (long)logWrite,
                                     (long)roTransactionValue,
                                     (long) rwTransactionValue,
                                     (long) iterationValue);
        // A fresh set is built on every call and holds only the page-fault, checkpoint-write and
        // log series.
        PlotDataSet linegraphData = new PlotDataSet();

        if (checkpointWriteData != null) {
            // Replaces the earlier short title, so this area carries the shared write() string
            // that the legend also uses.
            checkpointWriteData.setTitle(SharedMessages.MESSAGES.write());
            checkpointWriteData.setPlotType(PlotData.PlotType.AREA);
            // The stacking order is recovery at the bottom, then checkpoint write, then page
            // faults on top.
            checkpointWriteData.stackOn(checkpointReadData);
        }

        if (pageFaultData != null) {
            pageFaultData.setTitle(SharedMessages.MESSAGES.read());
            pageFaultData.setPlotType(PlotData.PlotType.AREA);
            // Scales every sample of the series by the page size, so this area is in bytes like
            // the other areas.
            pageFaultData.multiplyByFactor(PAGE_SIZE_BYTES);
            pageFaultData.stackOn(checkpointWriteData);
        }

        // The read entry is the page-fault series, and the write entry is the checkpoint series.
        linegraphData.addPlotData(SharedMessages.MESSAGES.read(), pageFaultData);
        linegraphData.addPlotData(SharedMessages.MESSAGES.write(), checkpointWriteData);
        linegraphData.addPlotData(SharedMessages.MESSAGES.transactionLog(), logData);

        // Replaces the graph's data with the new set on each call.
        throughputGraph.setChartData(linegraphData);

        // The graph hides its own y unit, so the unit it reports is moved into the table header: a
        // unit u shows as "(u)", and a null or empty unit gives an empty header.
        String yAxisUnit = Strings.isNullOrEmpty(throughputGraph.
        getYaxisUnit()) ? ""
                        : "(" + throughputGraph.getYaxisUnit() + ")";
        plotTable.setRightHeaderLabel(yAxisUnit);
    }

    @Override
    protected Widget createChartWidget(@Nullable VolumeResolver volumeResolver,
            @Nullable ClientRepository client) {
      // Builds five stacked rows in this order: read-only transactions, read-write transactions,
      // iterations, transaction log, checkpoint I/O. Each row is its own one-row table, with the
      // number box in column 0 and the titled bar in column 1.
      FlowPanel panel = new FlowPanel();
      panel.addStyleName(CSS.chartContainer());

      FlexTableExtended grid = new FlexTableExtended(0);
      grid.addStyleName(CSS.chartRowContainer());
      panel.add(grid);

      // Count rows keep the fixed "/s" unit; later updates only rewrite their value labels.
      roTransactionsUnitLabel = new Label("/s");
      roTransactionsValueLabel = new Label("0");

      grid.setWidget(0, 0, createValueBox(roTransactionsValueLabel,
              roTransactionsUnitLabel));
      grid.getCellFormatter().setHorizontalAlignment(0, 0,
              HasHorizontalAlignment.ALIGN_LEFT);

      Label titlePanel = new Label(MESSAGES.roTransactions());
      roTransactionsBar = new IndicatorBar();
      // A single segment, which is addressed as 0 whenever its width is set.
      roTransactionsBar.addBar(APPStyle.getCss().graphMagenta());

      grid.setWidget(0, 1, createBarChartBox(titlePanel, roTransactionsBar));
      grid.getCellFormatter().setHorizontalAlignment(0, 1,
              HasHorizontalAlignment.ALIGN_LEFT);

      FlexTableExtended rwTransactionsGrid = new FlexTableExtended(0);
      rwTransactionsGrid.addStyleName(CSS.chartRowContainer());
      panel.add(rwTransactionsGrid);

      rwTransactionsUnitLabel = new Label("/s");
      rwTransactionsValueLabel = new Label("0");
      rwTransactionsGrid.setWidget(0, 0, createValueBox( rwTransactionsValueLabel,
                   rwTransactionsUnitLabel));
      rwTransactionsGrid.getCellFormatter().setHorizontalAlignment(0, 0,
                   HasHorizontalAlignment.ALIGN_LEFT);

      Label rwTransactionsTitlePanel = new Label(MESSAGES.rwTransactions());
      rwTransactionsBar = new IndicatorBar();
      rwTransactionsBar.addBar(APPStyle.getCss().graphYellow());
      rwTransactionsGrid.setWidget(0, 1, createBarChartBox(rwTransactionsTitlePanel, rwTransactionsBar));
      rwTransactionsGrid.getCellFormatter().setHorizontalAlignment(0, 1,
              HasHorizontalAlignment.ALIGN_LEFT);

      FlexTableExtended gridIteration = new FlexTableExtended(0);
      gridIteration.addStyleName(CSS.chartRowContainer());
      panel.add(gridIteration);

      iterationsUnitLabel = new Label("/s");
      iterationsValueLabel = new Label("0");
      gridIteration.setWidget(0, 0, createValueBox(iterationsValueLabel,
             iterationsUnitLabel));
      gridIteration.getCellFormatter().setHorizontalAlignment(0, 0,
             HasHorizontalAlignment.ALIGN_LEFT);

      Label iterationTitlePanel = new Label(MESSAGES.iterations());
      iterationsBar = new IndicatorBar();
      iterationsBar.addBar(APPStyle.getCss().graphGray());
      gridIteration.setWidget(0, 1, createBarChartBox(iterationTitlePanel, iterationsBar));
      gridIteration.getCellFormatter().setHorizontalAlignment(0, 1,
                  HasHorizontalAlignment.ALIGN_LEFT);

      FlexTableExtended losTable = new FlexTableExtended(0);
      losTable.addStyleName(CSS.chartRowContainer());
      panel.add(losTable);

      // Starts as "B/s"; each update replaces it with the formatter's scaled unit followed by
      // "/s".
      logUnitLabel = new Label("B/s");
      logValueLabel = new Label("0");
      losTable.setWidget(0, 0, createValueBox(logValueLabel,
            logUnitLabel));
      losTable.getCellFormatter().setHorizontalAlignment(0, 0,
              HasHorizontalAlignment.ALIGN_LEFT);

      Label logTitlePanel = new Label(MESSAGES.transactionLog());
      logBar = new IndicatorBar();
      logBar.addBar(APPStyle.getCss().graphYellow2());
      losTable.setWidget(0, 1, createBarChartBox(logTitlePanel, logBar));
      losTable.getCellFormatter().setHorizontalAlignment(0, 1,
              HasHorizontalAlignment.ALIGN_LEFT);

      FlexTableExtended checkPointTable = new FlexTableExtended(0);
      checkPointTable.addStyleName(CSS.chartRowContainer());
      panel.add(checkPointTable);

      checkpointIoUnitLabel = new Label("B/s");
      checkpointIoValueLabel = new Label("0");

      checkPointTable.setWidget(0, 0, createValueBox(checkpointIoValueLabel,
              checkpointIoUnitLabel));
      checkPointTable.getCellFormatter().setHorizontalAlignment(0, 0,
              HasHorizontalAlignment.ALIGN_LEFT);

      Label checkpointIoTitlePanel = new Label(MESSAGES.checkpointIo());
      checkpointIoBar = new IndicatorBar();
      // The read segment is added before the write segment, and both ids are stored so that each
      // width can be set on its own.
      checkpointReadBarId = checkpointIoBar.addBar(APPStyle.getCss().graphBlue1());
      checkpointWriteBarId = checkpointIoBar.addBar(APPStyle.getCss().graphBlue2());
      checkPointTable.setWidget(0, 1, createBarChartBox(
              checkpointIoTitlePanel, checkpointIoBar));
      checkPointTable.getCellFormatter().setHorizontalAlignment(0, 1,
              HasHorizontalAlignment.ALIGN_LEFT);

      return panel;
    }

    @Override
    protected Widget createDetailsWidget() {
      // The table's header, footer and content come from these overridden callbacks; the content
      // callback is where throughputGraph gets created.
      plotTable = new DashboardPlotTable() {

          @Override
          protected Widget createHeader() {
              // Shows the container's title field.
              return new Label(MetadataDevicePerformanceChart.this.title);
          }

          @Override
          protected Widget createFooter() {
              // The legend colors match the checkpoint bar segments and the log bar: read uses
              // graphBlue1, write uses graphBlue2 and log uses graphYellow2.
              ChartTableLegendBar.Builder footerBuilder = new ChartTableLegendBar.Builder();
              footerBuilder.addLegend(new ChartTableLegendBar.ChartLegend(
                      SharedMessages.MESSAGES. read().toLowerCase(), APPStyle.
                      getCss().graphBlue1()));
              footerBuilder.addLegend(new ChartTableLegendBar.ChartLegend(
                 SharedMessages.MESSAGES.write().toLowerCase(), APPStyle.
                 getCss().graphBlue2()));
              footerBuilder.addLegend(new ChartTableLegendBar.ChartLegend(
                      "log", APPStyle.getCss().graphYellow2()));
              return footerBuilder.build();
          }

          @Override
          protected Widget createContent() {
              // Y values are in storage-capacity units; both axis units are hidden on the chart
              // itself, and setData shows the y unit in the table header instead.
              throughputGraph = new LineGraph(
                      new PlotSetup.Builder(PlotSetup.ValueUnit.STORAGE_CAPACITY, 3).
                    title(MESSAGES.throughputTitle()).
                                        hideUnitOfY(true).
                                        hideUnitOfX(true));


              return throughputGraph;
          }
      };
      return plotTable;
    }

    private void setMetadataThroughputMonitor(long checkpointReadValue,
            long checkpointWriteValue,
            long logValue,
            long roTransactionValue,
            long rwTransactionValue,
            long iterationValue) {

        // Maxima for the two checkpoint arguments are tracked here, although the bar below is
        // scaled against the maximum of their sum.
        if (checkpointReadValue > maximumCheckpointReadValue) {
          maximumCheckpointReadValue = checkpointReadValue;
        }

        if (checkpointWriteValue > maximumCheckpointWriteValue) {
          maximumCheckpointWriteValue = checkpointWriteValue;
        }

        // Sum of the two arguments, which setData fills with the page-fault bytes and the
        // checkpoint total; this sum drives both the checkpoint label and the checkpoint bar.
        long checkpointIoTotal = checkpointReadValue + checkpointWriteValue;
        if (checkpointReadValue + checkpointWriteValue > maximumCheckpointIoValue) {
          maximumCheckpointIoValue = checkpointReadValue + checkpointWriteValue;
        }

        if (logValue > maximumLogValue) {
            maximumLogValue = logValue;
        }

        if (roTransactionValue > maximumRoTransactionValue) {
          maximumRoTransactionValue = roTransactionValue;
        }

        if (rwTransactionValue > maximumRwTransactionValue) {
            maximumRwTransactionValue = rwTransactionValue;
        }

        if (iterationValue > maximumIterationValue){
            maximumIterationValue = iterationValue;
        }
    
        // The decimal bytes format splits the total into a number and a unit, and the unit label
        // gets "/s" appended.
        NumberUnitFormatter.FormatEntity iopsEntity = NumberUnitFormatter.
                getDecimalBytesShortFormat().createEntity(checkpointIoTotal);
        checkpointIoValueLabel.setText(iopsEntity.getFormattedNumber());
        checkpointIoUnitLabel.setText(iopsEntity.getFormattedUnit() + "/s");

        NumberUnitFormatter.FormatEntity logEntity = NumberUnitFormatter.
                getDecimalBytesShortFormat().createEntity(logValue);
        logValueLabel.setText(logEntity.getFormattedNumber());
        logUnitLabel.setText(logEntity.getFormattedUnit() + "/s");

        // Counts go through the joined number format and keep their fixed unit.
        roTransactionsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().
        format(roTransactionValue));

        rwTransactionsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().
        format(rwTransactionValue));

        iterationsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().
        format(iterationValue));

        // These defaults of 1 stay in place while no positive maximum exists yet, so the segments
        // never shrink to nothing.
        int checkpointIoReadBarWidth = 1;
        int checkpointIoWriteBarWidth = 1;

        if (maximumCheckpointIoValue != 0) {
          // Total bar width, split between the read and the write part
          int checkpointIoBarWidth = (int) (CSS.maxBarWidth()
              * ((double) (checkpointIoTotal) / maximumCheckpointIoValue));
          // Truncation can give 0 for a small share, or for a current total of 0, and that result
          // is raised to 1. With maxBarWidth 50, a total of 400 and a maximum of 1000, the width
          // is 50 * 0.4 = 20.
          if (checkpointIoBarWidth < 1) {
            checkpointIoBarWidth = 1;
          }
          // Each part is the total width times its share of the current total, truncated. With
          // width 50, read 60 and total 400, read gets 50 * 60 / 400 = 7. A total clamped to 1
          // leaves both parts at 1.
          if (checkpointIoBarWidth != 1) {
            // Reached only when the clamped total is not 1, so a current total of 0 never gets
            // here to divide by zero. The truncated parts can add up to less than the total: read
            // 60 and write 340 of 400 at width 50 give 7 + 42 = 49.
            checkpointIoReadBarWidth = (int) ((double) checkpointIoBarWidth
                    * checkpointReadValue
                    / checkpointIoTotal);
            checkpointIoWriteBarWidth = (int) ((double) checkpointIoBarWidth
                    * checkpointWriteValue
                    / checkpointIoTotal);
          }
        }
        // Both segments are set on every update, even when they stay at the default of 1.
        checkpointIoBar.setBarWidth(checkpointReadBarId, checkpointIoReadBarWidth);
        checkpointIoBar.setBarWidth(checkpointWriteBarId,checkpointIoWriteBarWidth);

        int logBarWidth = 1;
        if (maximumLogValue != 0) {
            // Scaled against the running maximum: with maxBarWidth 50, a log value of 30 and a
            // maximum of 120, the width is 50 * 0.25 = 12.5, truncated to 12.
            logBarWidth = (int) (CSS.maxBarWidth()
                    * ((double) (logValue) / maximumLogValue));
            // A small value, or a negative value when the maximum is positive, truncates below 1
            // and is raised to 1.
            if (logBarWidth < 1) {
              logBarWidth = 1;
            }
        }
        // Index 0 is the single segment added in createChartWidget.
        logBar.setBarWidth(0, logBarWidth);

        int roTransactionBarWidth = 1;
        if (maximumRoTransactionValue != 0) {
            // Same scaling as the log bar; a value equal to its maximum gets the full maxBarWidth.
            roTransactionBarWidth = (int) (CSS.maxBarWidth()
                  * ((double)(roTransactionValue) / maximumRoTransactionValue));
            if (roTransactionBarWidth < 1) {
                roTransactionBarWidth = 1;
            }
          }

        roTransactionsBar.setBarWidth(0, roTransactionBarWidth);

        int rwTransactionBarWidth = 1;
        if (maximumRwTransactionValue != 0) {
            // Same scaling and floor of 1 as the other single-segment bars.
            rwTransactionBarWidth = (int) (CSS.maxBarWidth()
                    * ((double) (rwTransactionValue) / maximumRwTransactionValue));
            if (rwTransactionBarWidth < 1) {
                rwTransactionBarWidth = 1;
            }
          }

        rwTransactionsBar.setBarWidth(0, rwTransactionBarWidth);

        int iterationBarWidth = 1;
        if (maximumIterationValue != 0) {
          // Same scaling and floor of 1 as the other single-segment bars.
          iterationBarWidth = (int) (CSS.maxBarWidth()
                    * ((double) (iterationValue) / maximumIterationValue));
            if (iterationBarWidth < 1) {
              iterationBarWidth = 1;
            }
          }
        iterationsBar.setBarWidth(0, iterationBarWidth);
    }

    private Widget createValueBox(Widget valueWidget, Widget unitWidget) {
      // Two-cell table with the number in column 0 and its unit beside it in column 1.
      FlexTableExtended grid = new FlexTableExtended(0);
      grid.addStyleName(CSS.valueBox());
      grid.getElement().getStyle().setBackgroundColor(APPStyle.getCss().blue2());

      // setStyleName replaces any style names the labels already had with the value and unit
      // classes.
      valueWidget.setStyleName(CSS.valueLabel());
      unitWidget.setStyleName(CSS.unitLabel());
      unitWidget.getElement().getStyle().setColor(APPStyle.getCss().gray2());
      grid.setWidget(0, 0, valueWidget);
      grid.setWidget(0, 1, unitWidget);
      return grid;
    }

    private Widget createBarChartBox(Widget title, Widget bar) {
      // addStyleName keeps the title's existing styles and adds the title class.
      title.addStyleName(CSS.titlePanel());
      title.getElement().getStyle().setColor(APPStyle.getCss().blue1());
      FlexTableExtended grid = new FlexTableExtended(0);
      // Fixed 90 by 26 pixel box with hidden overflow, so a long title or a wider bar is clipped
      // instead of resizing the row.
      grid.getElement().getStyle().setWidth(90, Style.Unit.PX);
      grid.getElement().getStyle().setHeight(26, Style.Unit.PX);
      grid.getElement().getStyle().setOverflow(Style.Overflow.HIDDEN);
      grid.setWidget(0, 0, title);
      // The title sits at the top of row 0, with the bar in row 1 beneath it.
      grid.getCellFormatter().setVerticalAlignment(0, 0, HasVerticalAlignment.ALIGN_TOP);
      grid.setWidget(1, 0, bar);
      return grid;
    }

}
