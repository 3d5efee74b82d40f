/*
 * Shows disk throughput and IOPS on a dashboard card: a compact panel of read, write and system
 * rows with value boxes and small bars, plus a details table that switches between a throughput
 * line graph and an IOPS line graph. setData pulls series out of a PlotDataSet by their localized
 * names and takes the last Y of each as the current value. It then feeds rebuilt data sets to the
 * two graphs and calls updateGraph to refresh labels and bar heights. The widget fields it writes
 * are created in createChartWidget and createDetailsWidget, so those must run first. The header
 * click handlers and setData share the visible-tab flag and the unit text.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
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
 * Bars are scaled against running maxima kept in fields, so heights are relative to the largest
 * value seen since this instance was built, not only to the current sample.
 */
public class DiskPerformanceChart extends DashboardChartContainer {

	public DiskPerformanceChart() {
		// The card title comes from this class's own message bundle rather than from
		// SharedMessages.
		super(MESSAGES.chartTitle(), null, null);
	}
	
	//-----------------------------------------------
	//	Public
	//-----------------------------------------------
	//	
	public void setData(PlotDataSet plotDataSet) {
		// A null set is ignored, leaving the previous values, bars and graphs as they were.
		if(plotDataSet == null) return;
		
		// Throughput series are looked up by the shared localized labels readThroughput,
		// writeThroughput and system, so whatever builds the set must key them with the same
		// strings; negative Ys are clamped to zero before any value is read, which keeps bar
		// ratios and running maxima non-negative.
		PlotData readThroughputPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.readThroughput());
		readThroughputPlotData.convertNegativeYsToZero();
		readThroughputPlotData.setPlotType(PlotData.PlotType.AREA);
		
		PlotData writeThroughputPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.writeThroughput());
		writeThroughputPlotData.convertNegativeYsToZero();
		writeThroughputPlotData.setPlotType(PlotData.PlotType.AREA);
		
		// The system series is clamped but keeps its existing plot type and is not stacked.
		PlotData systemThroughputPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.system());
		systemThroughputPlotData.convertNegativeYsToZero();
		
		// The current reading for each series is its last Y value; an empty or absent list leaves
		// it at 0.
		List<Double> ysRead = readThroughputPlotData != null ? readThroughputPlotData.getYs() : null;
		List<Double> ysWrite = writeThroughputPlotData != null ? writeThroughputPlotData.getYs() : null;
		List<Double> ysSystem = systemThroughputPlotData != null ? systemThroughputPlotData.getYs() : null;
		double readThroughputLast = 0;
		double writeThroughputLast = 0;
		double systemThroughputLast = 0;
		if (ysRead != null && !ysRead.isEmpty()) {
			readThroughputLast = ysRead.get(ysRead.size()-1);
		}
		if (ysWrite != null && !ysWrite.isEmpty()){
			writeThroughputLast = ysWrite.get(ysWrite.size()-1);
		}
		if (ysSystem != null && !ysSystem.isEmpty()) {
			systemThroughputLast = ysSystem.get(ysSystem.size()-1);
		}
		// Values are truncated to long, so a last Y of 1234.9 bytes per second is stored as 1234.
		setDiskThroughput((long)readThroughputLast, (long)writeThroughputLast, (long)systemThroughputLast);
	
		// The current values are captured before stackOn is called, so whatever stacking does to
		// the series does not reach the value labels or bars.
		readThroughputPlotData.stackOn(writeThroughputPlotData);
		
		// A fresh set keyed by the short read, write and system labels is handed to the throughput
		// graph, replacing what it showed before.
		PlotDataSet throughputDataSet = new PlotDataSet();
		throughputDataSet.addPlotData(SharedMessages.MESSAGES.read(), readThroughputPlotData);
		throughputDataSet.addPlotData(SharedMessages.MESSAGES.write(), writeThroughputPlotData);
		throughputDataSet.addPlotData(SharedMessages.MESSAGES.system(), systemThroughputPlotData);
		throughputGraph.setChartData(throughputDataSet);
		
		// IOPS series are looked up under the short read and write labels, which are distinct from
		// the throughput keys above.
		PlotData readIopsPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.read());
		readIopsPlotData.convertNegativeYsToZero();
		readIopsPlotData.setPlotType(PlotData.PlotType.AREA);
		
		PlotData writeIopsPlotData = plotDataSet.getPlotData(SharedMessages.MESSAGES.write());
		writeIopsPlotData.convertNegativeYsToZero();
		
		ysRead = readIopsPlotData != null ? readIopsPlotData.getYs() : null;
		ysWrite = writeIopsPlotData != null ? writeIopsPlotData.getYs() : null;
		double readIopsLast = 0;
		double writeIopsLast = 0;
		if (ysRead != null && !ysRead.isEmpty()) {
			readIopsLast = ysRead.get(ysRead.size()-1);
		}
		if (ysWrite != null && !ysWrite.isEmpty()){
			writeIopsLast = ysWrite.get(ysWrite.size()-1);
		}
		// IOPS maxima are raised here independently of the throughput maximum, giving the IOPS
		// bars their own scale.
		setIops((long)readIopsLast, (long)writeIopsLast);
		
		// The write IOPS series is set to AREA only after its last value is read; both series are
		// areas by the time the graph receives them.
		writeIopsPlotData.setPlotType(PlotData.PlotType.AREA);
		readIopsPlotData.stackOn(writeIopsPlotData);

		PlotDataSet iopsDataSet = new PlotDataSet();
		iopsDataSet.addPlotData(SharedMessages.MESSAGES.read(), readIopsPlotData);
		iopsDataSet.addPlotData(SharedMessages.MESSAGES.write(), writeIopsPlotData);
		iopsGraph.setChartData(iopsDataSet);
		
		// On the throughput tab the header shows the graph's Y-axis unit in parentheses, for
		// example a unit of MB gives (MB), and an empty unit gives an empty label. The text is
		// cached in througputUnit so the throughput click handler can restore it after a tab
		// switch; the IOPS tab shows no unit.
		if(isThrougputVisible) {
			througputUnit = Strings.isNullOrEmpty(throughputGraph.getYaxisUnit()) ? "" : "(" + throughputGraph.getYaxisUnit() + ")";
			plotTable.setRightHeaderLabel(througputUnit);
		}else {
			plotTable.setRightHeaderLabel("");
		}
		
		// Labels and bars are refreshed last, once both the current values and the maxima are set.
		updateGraph();
	}
	
	//-----------------------------------------------
	//	Inherited
	//-----------------------------------------------
	//
	@Override
	protected Widget createChartWidget(@Nullable VolumeResolver volumeResolver, @Nullable ClientRepository clientRepository) {
		// Builds three stacked rows (read, write and system), each laid out as a throughput box on
		// the left, a bar chart in the center and an IOPS box on the right; labels and bar panels
		// are kept in fields so updateGraph can rewrite them later.
		FlowPanel mainPanel = new FlowPanel();
		mainPanel.addStyleName(CSS.chartContainer());
		
		//Read
		FlexTableExtended readContainerTable = new FlexTableExtended(0);
		readContainerTable.addStyleName(CSS.chartRowContainer());
		mainPanel.add(readContainerTable);
		
		//Throughput
		readThroughputUnitLabel = new Label("B/s");
		readThroughputValueLabel = new Label("0");
		Widget throughputBox = createValueBox(readThroughputValueLabel, readThroughputUnitLabel);
		readContainerTable.setWidget(0, 0, throughputBox);
		readContainerTable.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
		
		//bar chart
		Label lbReadLabel  = new Label(MESSAGES.read());
		readThroughputBar = new SimplePanel(); 
		readIopsBar = new SimplePanel();
		
		Widget barChart = createBarChartBox(lbReadLabel, readThroughputBar, readIopsBar);
			// Both read bars share one color and both write bars another, matching the legend
			// colors used in the details footer.
			readThroughputBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());
			readIopsBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue1());
		readContainerTable.setWidget(0, 1, barChart);
		readContainerTable.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
		
		//Iops
		readIopsUnitLabel = new Label("IOPS");
		readIopsValueLabel = new Label("0");
		Widget iopsBox = createValueBox(readIopsValueLabel, readIopsUnitLabel);
		readContainerTable.setWidget(0, 2, iopsBox);
		readContainerTable.getCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_RIGHT);
		
		//Write
		FlexTableExtended writeContainerTable = new FlexTableExtended(0);
		writeContainerTable.addStyleName(CSS.chartRowContainer());
		mainPanel.add(writeContainerTable);
		
		//Throughput
		writeThrougputUnitLabel = new Label("B/s");
		writeThroughputValueLabel = new Label("0");
		Widget writeThroughputBox = createValueBox(writeThroughputValueLabel, writeThrougputUnitLabel);
		writeContainerTable.setWidget(0, 0, writeThroughputBox);
		writeContainerTable.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
		
		//bar chart
		Label lbWriteLabel  = new Label(MESSAGES.write());
		writeThroughputBar = new SimplePanel(); 
		writeIopsBar = new SimplePanel();
		
		Widget writeBarChart = createBarChartBox(lbWriteLabel, writeThroughputBar, writeIopsBar);
			writeThroughputBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());
			writeIopsBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphBlue2());
		writeContainerTable.setWidget(0, 1, writeBarChart);
		writeContainerTable.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
		
		//Iops
		writeIopsUnitLabel = new Label("IOPS");
		writeIopsValueLabel = new Label("0");
		Widget writeIopsBox = createValueBox(writeIopsValueLabel, writeIopsUnitLabel);
		writeContainerTable.setWidget(0, 2, writeIopsBox);
		writeContainerTable.getCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_RIGHT);
		
		//System
		FlexTableExtended systemContainerTable = new FlexTableExtended(0);
		systemContainerTable.addStyleName(CSS.chartRowContainer());
		mainPanel.add(systemContainerTable);
		
		//Throughput
		systemThroughputUnitLabel = new Label("B/s");
		systemThroughputValueLabel = new Label("0");
		Widget systemThroughputBox = createValueBox(systemThroughputValueLabel ,systemThroughputUnitLabel);
		systemContainerTable.setWidget(0, 0, systemThroughputBox);
		systemContainerTable.getCellFormatter().setHorizontalAlignment(0, 0, HasHorizontalAlignment.ALIGN_LEFT);
		
		//bar chart
		Label lbSystemLabel  = new Label(MESSAGES.system());
		systemThroughputBar = new SimplePanel(); 
		systemThroughputBar.getElement().getStyle().setBackgroundColor(APPStyle.getCss().graphYellow2());
		
		// The system row has only a throughput bar, so the second bar slot is null and
		// createBarChartBox adds a single bar.
		Widget systemBarChart = createBarChartBox(lbSystemLabel, systemThroughputBar, null);
		systemContainerTable.setWidget(0, 1, systemBarChart);
		systemContainerTable.getCellFormatter().setHorizontalAlignment(0, 1, HasHorizontalAlignment.ALIGN_CENTER);
		
		//Empty box
		Widget emptyBox = createValueBox(null, null);
		systemContainerTable.setWidget(0, 2, emptyBox);
		systemContainerTable.getCellFormatter().setHorizontalAlignment(0, 2, HasHorizontalAlignment.ALIGN_RIGHT);
		
		return mainPanel;
	}
	
	@Override
	protected Widget createDetailsWidget() {
		// The anonymous table keeps its footers and graph panel as its own fields because the
		// header click handlers toggle them; those handlers rely on createFooter and createContent
		// having already run.
		plotTable = new DashboardPlotTable() {

			private ChartTableLegendBar throughputFooter;
			private ChartTableLegendBar iopsFooter;
			private SimplePanel graphPanel;

			@Override
			protected Widget createHeader() {
				FlexTableExtended headerTable = new FlexTableExtended(0);
				headerTable.setCellPaddingRightPx(16);
				
				//throughputAnchor
				Label throughputAnchor = new Label(MESSAGES.throughputTitle());
				throughputAnchor.addStyleName(CSS.throughputAnchor());
				throughputAnchor.addStyleName(APPStyle.getCss().label11_16_R());
				throughputAnchor.addStyleName(CSS.anchorSelected());
				// The throughput tab starts selected, so the flag and a default unit are set here;
				// setData later replaces the unit with the graph's actual Y-axis unit.
				isThrougputVisible = true;
				througputUnit = "(B)";
				headerTable.setWidget(0, 0, throughputAnchor);
				
				//iopsAnchor
				Label iopsAnchor = new Label(MESSAGES.iopsTitle());
				iopsAnchor.addStyleName(CSS.iopsAnchor());
				iopsAnchor.addStyleName(APPStyle.getCss().label11_16_R());
				headerTable.setWidget(0, 1, iopsAnchor);
				
				//actionHandler
				throughputAnchor.addClickHandler(new ClickHandler() {
					
					@Override
					public void onClick(ClickEvent event) {
						throughputFooter.setVisible(true);
						isThrougputVisible = true;
						iopsFooter.setVisible(false);
						graphPanel.clear();
						graphPanel.add(throughputGraph);
						
						iopsAnchor.setStyleName(CSS.anchorSelected(), false);
						throughputAnchor.setStyleName(CSS.anchorSelected(), true);
						// Restores the unit cached by the last setData call, or the initial value
						// if no data has arrived yet.
						plotTable.setRightHeaderLabel(througputUnit);

					}
				});
				
				iopsAnchor.addClickHandler(new ClickHandler() {
					
					@Override
					public void onClick(ClickEvent event) {
						throughputFooter.setVisible(false);
						isThrougputVisible = false;
						iopsFooter.setVisible(true);
						graphPanel.clear();
						graphPanel.add(iopsGraph);
						
						throughputAnchor.setStyleName(CSS.anchorSelected(), false);
						iopsAnchor.setStyleName(CSS.anchorSelected(), true);
						// IOPS values are plain counts, so the unit label is blanked.
						plotTable.setRightHeaderLabel("");
					}
				});
				
				return headerTable;
			}

			@Override
			protected Widget createFooter() {
				FlexTableExtended footerTable = new FlexTableExtended(0);
				// Both legends sit side by side in one row; only the IOPS legend is hidden at
				// start, matching the throughput tab being selected.
				footerTable.getElement().getStyle().setHeight(100, Style.Unit.PCT);
				
				//ThroughputFooterLegend
				throughputFooter = new ChartTableLegendBar.Builder()
						.addLegend(new ChartTableLegendBar.ChartLegend(SharedMessages.MESSAGES.read().toLowerCase(), APPStyle.getCss().graphBlue1()))
						.addLegend(new ChartTableLegendBar.ChartLegend(SharedMessages.MESSAGES.write().toLowerCase(), APPStyle.getCss().graphBlue2()))
						.addLegend(new ChartTableLegendBar.ChartLegend(MESSAGES.system().toLowerCase(), APPStyle.getCss().graphYellow2()))
						.build();
				footerTable.setWidget(0, 0, throughputFooter);
				
				//IopsFooterLegend
				iopsFooter = new ChartTableLegendBar.Builder()
						.addLegend(new ChartTableLegendBar.ChartLegend(SharedMessages.MESSAGES.read().toLowerCase(), APPStyle.getCss().graphBlue1()))
						.addLegend(new ChartTableLegendBar.ChartLegend(SharedMessages.MESSAGES.write().toLowerCase(), APPStyle.getCss().graphBlue2()))
						.build();
				footerTable.setWidget(0, 1, iopsFooter);
				iopsFooter.setVisible(false);
				
				return footerTable;
			}

			@Override
			protected Widget createContent() {
				graphPanel = new SimplePanel();
				 
				 // Both graphs are built up front: throughputGraph is shown first and iopsGraph
				 // waits in a field until its tab is clicked. Throughput Ys are formatted as
				 // storage capacity and IOPS Ys as a count.
				 throughputGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.STORAGE_CAPACITY, 3)
						 							.title(MESSAGES.throughputTitle())
						 							.hideUnitOfY(true)
						 							.hideUnitOfX(true));
					
					iopsGraph = new LineGraph(new PlotSetup.Builder(PlotSetup.ValueUnit.COUNT, 1)
							.title(MESSAGES.iopsTitle())
							.hideUnitOfY(true));
					
					graphPanel.add(throughputGraph);
				return graphPanel;
			}
		};
		return plotTable;
	}
	
	//-----------------------------------------------
	//	Helpers
	//-----------------------------------------------
	//
	private void setDiskThroughput(long readThroughput, long writeThroughput, long systemThroughput) {
		this.currentReadThroughput = readThroughput;
		if(readThroughput > maximumThroughputValue) {
			maximumThroughputValue = readThroughput;
		}
		this.currentWriteThroughput = writeThroughput;
		if(writeThroughput > maximumThroughputValue) {
			maximumThroughputValue = writeThroughput;
		}
		this.currentSystemThroughput = systemThroughput;
		if(systemThroughput > maximumThroughputValue) {
			maximumThroughputValue = systemThroughput;
		}
	}
	
	/**
	 * Follows the same running-maximum rule as setDiskThroughput, with a separate maximum so IOPS
	 * bars are scaled independently of byte rates.
	 */
	private void setIops(long readIops, long writeIops) {
		this.currentReadIops = readIops;
		if(readIops > maximumIopsValue) {
			maximumIopsValue = readIops;
		}
		
		this.currentWriteIops = writeIops;
		if(writeIops > maximumIopsValue) {
			maximumIopsValue = writeIops;
		}
	}
	
	/**
	 * Formats the three throughput values with the decimal short byte formatter, appending /s to
	 * its unit, then sizes each bar as maxBarHeight times current over maximum, truncated to int.
	 */
	private void updateGraph() {
		//throughput
		NumberUnitFormatter.FormatEntity readThroughputEntity = NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentReadThroughput);
		readThroughputValueLabel.setText(readThroughputEntity.getFormattedNumber());
		readThroughputUnitLabel.setText(readThroughputEntity.getFormattedUnit()+ "/s");
		
		NumberUnitFormatter.FormatEntity writeThroughputEntity = NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentWriteThroughput);
		writeThroughputValueLabel.setText(writeThroughputEntity.getFormattedNumber());
		writeThrougputUnitLabel.setText(writeThroughputEntity.getFormattedUnit()+ "/s");
		
		NumberUnitFormatter.FormatEntity systemThroughputEntity = NumberUnitFormatter.getDecimalBytesShortFormat().createEntity(currentSystemThroughput);
		systemThroughputValueLabel.setText(systemThroughputEntity.getFormattedNumber());
		systemThroughputUnitLabel.setText(systemThroughputEntity.getFormattedUnit()+ "/s");
		
		// Heights default to 1px and are floored at 1px, so a zero reading or a zero maximum still
		// leaves a visible sliver. With a maxBarHeight of 40, a current of 500 and a maximum of
		// 2000 give 40 × 0.25 = 10px; a current of 10 gives 0.2, which truncates to 0 and is
		// raised to 1.
		int currentHightBar = 1;
		int currentHightWriteBar = 1;
		int currentHightSystemBar = 1;
		// The zero check avoids dividing by a zero maximum before any positive value has arrived.
		if(maximumThroughputValue != 0) {
			currentHightBar = (int)(CSS.maxBarHeight()*((double)currentReadThroughput/(double)maximumThroughputValue));
			if(currentHightBar < 1){
				currentHightBar = 1;
			}
			
			currentHightWriteBar = (int)(CSS.maxBarHeight()*((double)currentWriteThroughput/(double)maximumThroughputValue));
			if(currentHightWriteBar < 1){
				currentHightWriteBar = 1;
			}
			
			currentHightSystemBar = (int)(CSS.maxBarHeight()*((double)currentSystemThroughput/(double)maximumThroughputValue));
			if(currentHightSystemBar < 1){
				currentHightSystemBar = 1;
			}
		}

		readThroughputBar.setHeight(currentHightBar +"px");
		writeThroughputBar.setHeight(currentHightWriteBar +"px");
		systemThroughputBar.setHeight(currentHightSystemBar +"px");
		
		//iops
		readIopsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().format(currentReadIops));
		writeIopsValueLabel.setText(NumberUnitFormatter.getNumberJoinedFormat().format(currentWriteIops));
		
		// The height variables are reused for the IOPS bars, so they are reset to the 1px default
		// before the IOPS maximum is checked.
		currentHightBar = 1;
		currentHightWriteBar = 1;
		if(maximumIopsValue != 0) {
			currentHightBar = (int)(CSS.maxBarHeight()*((double)currentReadIops/(double)maximumIopsValue));
			if(currentHightBar < 1){
				currentHightBar = 1;
			}
			
			currentHightWriteBar = (int)(CSS.maxBarHeight()*((double)currentWriteIops/(double)maximumIopsValue));
			if(currentHightWriteBar < 1){
				currentHightWriteBar = 1;
			}
		}

		readIopsBar.setHeight(currentHightBar +"px");
		writeIopsBar.setHeight(currentHightWriteBar +"px");
	}
	
	/**
	 * Builds a two-row box with the value on top and the unit below; a null widget leaves its row
	 * empty. When both are null, the box gets a different background from the filled boxes and
	 * serves as a spacer.
	 */
	private Widget createValueBox(Widget upperWidget, Widget lowerWidget) {
		FlexTableExtended mainPanel = new FlexTableExtended(0);
		mainPanel.addStyleName(CSS.valueBox());
		if(upperWidget == null && lowerWidget == null) {
			mainPanel.getElement().getStyle().setBackgroundColor("#FFFFFF");
		}else {
			mainPanel.getElement().getStyle().setBackgroundColor(APPStyle.getCss().blue2());
		}
		
		if(upperWidget != null) {
			// setStyleName replaces the widget's existing style names before the typography class
			// is added, so any style the caller set earlier is dropped.
			upperWidget.setStyleName(CSS.valueLabel());
			upperWidget.addStyleName(APPStyle.getCss().label14_21_M());
			mainPanel.setWidget(0, 0, upperWidget);
		}
		
		if(lowerWidget != null) {
			lowerWidget.setStyleName(CSS.unitLabel());
			lowerWidget.addStyleName(APPStyle.getCss().label11_18_R());
			lowerWidget.getElement().getStyle().setColor(APPStyle.getCss().gray2());
			mainPanel.setWidget(1, 0, lowerWidget);
		}

		return mainPanel;
	}
	
	/**
	 * Puts the title above a horizontal panel of one or two bars aligned to the bottom, so bars
	 * grow upward as updateGraph raises their pixel height. titleWidget must be non-null because
	 * it is styled unconditionally.
	 */
	private Widget createBarChartBox( Widget titleWidget, Widget barChartOne, Widget barChartTwo) {
		titleWidget.addStyleName(CSS.titlePanel());
		titleWidget.addStyleName(APPStyle.getCss().label11_16_R());
		
		HorizontalPanel barPanel = new HorizontalPanel();
		barPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
		barPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		barPanel.setVerticalAlignment(HasVerticalAlignment.ALIGN_BOTTOM);
		barPanel.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		barPanel.addStyleName(CSS.barPanel());
		
		if(barChartOne != null) {
			barChartOne.setStyleName(CSS.chartBar());
			barPanel.add(barChartOne);
		}
		
		if(barChartTwo != null) {
			barChartTwo.setStyleName(CSS.chartBar());
			barPanel.add(barChartTwo);
		}
		
		FlexTableExtended mainTable = new FlexTableExtended(0);
		mainTable.setWidget(0, 0, titleWidget);
		mainTable.setWidget(1, 0, barPanel);
		
		return mainTable;
	}
	
	/**
	 * Current values are the last readings passed to setDiskThroughput and setIops; the two maxima
	 * are running peaks used as the full-height mark for bar heights.
	 */
	private long currentReadThroughput;
	private long currentWriteThroughput;
	private long maximumThroughputValue;
	
	private long currentReadIops;
	private long currentWriteIops;
	private long maximumIopsValue;
	private long currentSystemThroughput;
	
	/**
	 * These labels and bars are created in createChartWidget; their text and heights are set only
	 * in updateGraph.
	 */
	private Label systemThroughputUnitLabel;
	private Label systemThroughputValueLabel;
	private Label readIopsUnitLabel;
	private Label readIopsValueLabel;
	private Label writeIopsUnitLabel;
	private Label writeIopsValueLabel;
	private Label readThroughputUnitLabel;
	private Label readThroughputValueLabel;
	private Label writeThroughputValueLabel;
	private Label writeThrougputUnitLabel;
	
	private SimplePanel readThroughputBar;
	private SimplePanel readIopsBar;
	private SimplePanel writeThroughputBar;
	private SimplePanel writeIopsBar;
	private SimplePanel systemThroughputBar;
	
	/**
	 * Created inside the anonymous plot table and used by both setData and the header click
	 * handlers.
	 */
	private LineGraph throughputGraph;
	private LineGraph iopsGraph;
	private DashboardPlotTable plotTable;
	/**
	 * Shared between the header click handlers and setData to decide whether the right header
	 * shows the throughput unit; througputUnit holds that unit in parentheses, or is empty.
	 */
	private boolean isThrougputVisible;
	private String througputUnit;

	//-----------------------------------------------
	//	Messages
	//-----------------------------------------------
	//
	private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
	/**
	 * Messages local to this chart; GWT.create binds them, using each DefaultMessage when no
	 * localized text exists.
	 */
	public interface WidgetMessages extends Messages {
		@DefaultMessage("Data Device Performance")
		@Description("Label for the chart title")
		String chartTitle();
		
		@DefaultMessage("Throughput")
		@Description("Label for the chart title")
		String throughputTitle();
		
		@DefaultMessage("IOPS")
		@Description("Label for the chart title")
		String iopsTitle();
		
		@DefaultMessage("Read")
		@Description("Label for the network tx bar.")
		String read();
		
		@DefaultMessage("Write")
		@Description("Label for the network rx bar.")
		String write();
		
		@DefaultMessage("System")
		@Description("Label for the network rx bar.")
		String system();
	}
	
	//-----------------------------------------------
	//	Resources
	//-----------------------------------------------
	//
	private static final Resources RES = GWT.create(Resources.class);
	/**
	 * The CssResource binds class names and the maxBarHeight value from the stylesheet;
	 * maxBarHeight is the pixel height a bar reaches when its value equals the running maximum.
	 */
	public interface Resources extends ClientBundle {
		@Source("css/DiskPerformanceChart.css")
		Css css();

		public interface Css extends CssResource {
			public int maxBarHeight();
			public String titlePanel();
			public String barPanel();
			public String throughputAnchor();
			public String iopsAnchor();
			public String anchorSelected();
			public String detailsContainer();
			public String valueBox();
			public String chartContainer();
			public String chartRowContainer();
			public String unitLabel();
			public String chartBar();
			public String valueLabel();
		}
	}
	private static final Resources.Css CSS = RES.css();
	
	static {
		// Injects the stylesheet once at class initialization, before any instance builds widgets,
		// so the class names returned by CSS take effect on the page.
		CSS.ensureInjected();
	}
}
