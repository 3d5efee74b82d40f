/*
 * Dashboard chart that shows the single largest consumer in a TopOneMonitor and all consumers in a
 * compact TopChartTable below it. The overridden factory methods create the monitor and the
 * details panel, and setData needs both to exist. setData merges all metric entries into one list
 * and sorts it highest first, optionally after scaling each metric type to a common range. It then
 * gives the first entry to the monitor and the whole list to the table. Clicking the table opens a
 * zoomed copy in a TopChartTablePopupBox, and go-to-target events from the monitor are passed on
 * to observers registered on this chart.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Top consumers chart. Displays a top one monitor and also a table with more
 * details.
 */
public class TopConsumersChart extends DashboardChartContainer {
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {}

  public interface Resources extends ClientBundle {
    @Source("css/TopConsumersChart.css") Css css();

    public interface Css extends CssResource {
      int chartWidth();
      int chartHeight();
      String chartCell();
      String detailsContainer();
      String detailsEntry();
      String topChartTable();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  private static final double CHART_WIDTH_PX = 430;

  private FlowPanel detailsContainer;
  private TopOneMonitor topOneMonitor;
  /**
   * Largest value seen per metric type and across all types. Both persist across setData calls and
   * only grow, because nothing here resets them.
   */
  private Map<TopConsumerChartEntry.TopMetricType, Double> maximalValuesMap;
  private double totalMaximalValue;
  /**
   * Selects the sort order in setData: true scales each metric type to the overall maximum, false
   * compares raw values.
   */
  private boolean useNormalizedSorting;
  private String title;

  /**
   * Observable which can be used to register observers of type
   * {@link GoToTargetObserver} on this {@link TopConsumersChart}
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable
      .createObservable();

  public TopConsumersChart(String title,
      VolumeResolver volumeResolver, ClientRepository clientRepository, boolean useNormalizedSorting) {
    super(title, volumeResolver, clientRepository);
    this.useNormalizedSorting = useNormalizedSorting;
    this.title = title;
    maximalValuesMap = Maps.newHashMap(); 
    getElement().getStyle().setWidth(CHART_WIDTH_PX, Style.Unit.PX);
  }
  
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> goToTargetObserver) {
    return goToTargetObservable.registerObserver(goToTargetObserver);
  }

  public void setData(List<TopConsumerChartEntry> data) {
    // Removes the previous table first so repeated calls do not stack tables; null or empty data
    // also clears the monitor.
    detailsContainer.clear();
    if (data == null || data.isEmpty()) {
      topOneMonitor.setMonitor(null);
      return;
    }

    // go over all data and flatten to one list
    final List<TopInfoEntry> allTopInfoEntries = Lists.newArrayList();
    
    for (TopConsumerChartEntry entry : data) {
      if (entry == null || entry.getValues() == null) {
        continue;
      }
      double maximalValue = entry.getMaximalValue();
      // Keeps the larger of the stored and the new maximum for this metric type, treating a type
      // with no stored value as 0.
      if(maximalValue >= (maximalValuesMap.get(entry.getTopMetricType()) == null ? 0.0 : maximalValuesMap.get(entry.getTopMetricType()))) {
        maximalValuesMap.put(entry.getTopMetricType(), maximalValue);
        
      }
      // totalMaximalValue starts at the field default of 0.
      if(maximalValue >= totalMaximalValue) {
        totalMaximalValue = maximalValue;
      }
      allTopInfoEntries.addAll(entry.extractTopInfoEntries());
  
    }
    
    // Every entry may have been skipped or have an empty value list, which leaves nothing to show.
    if(allTopInfoEntries.isEmpty()) {
      topOneMonitor.setMonitor(null);
      return;
    }
    
    
    // sort by value normalized per metric type, highest first
    final Map<TopConsumerChartEntry.TopMetricType, Double> normalizationFactorMap = Maps.newHashMap();
    // Each type's factor scales its maximum up to the overall maximum. Example: THROUGHPUT max
    // 1000 and IOPS max 50 give factors 1.0 and 20, so an IOPS value of 40 scores 800 and ranks
    // below a throughput of 900.
    if(useNormalizedSorting) {
      for(Map.Entry<TopConsumerChartEntry.TopMetricType, Double> entry : maximalValuesMap.entrySet()) {
        double normalizationFactor = 1.0;
        // A zero overall or per-type maximum would divide by zero, so the factor stays 1.0.
        if(totalMaximalValue != 0.0 && entry.getValue() != 0.0) {
          normalizationFactor = totalMaximalValue/entry.getValue();
        }
        normalizationFactorMap.put(entry.getKey(), normalizationFactor);
      }
    }
    
    Collections.sort(allTopInfoEntries, new Comparator<TopInfoEntry>() {
      @Override
      public int compare(TopInfoEntry t1, TopInfoEntry t2) {
        // With normalization off the map is empty and entries sort by raw value; putting t2 first
        // in Double.compare gives highest-first order.
        if (normalizationFactorMap == null || normalizationFactorMap.isEmpty()) {
          return Double.compare(t2.getTopInfo().getValue(),
              t1.getTopInfo().getValue());
        }

        Double normalizationFactorT1 = normalizationFactorMap.get(t1.getMetricType());
        Double normalizationFactorT2 = normalizationFactorMap.get(t2.getMetricType());

        // A type missing from the map, or with a factor of 0, uses 1.0, so its raw value is
        // compared.
        if (normalizationFactorT2 == null || normalizationFactorT2 == 0) {
          normalizationFactorT2 = 1.0;
        }

        if (normalizationFactorT1 == null || normalizationFactorT1 == 0) {
          normalizationFactorT1 = 1.0;
        }

        return Double.compare(
            t2.getTopInfo().getValue() * normalizationFactorT2,
            t1.getTopInfo().getValue() * normalizationFactorT1);
      }
    });

    // take the most important one
    topOneMonitor.setMonitor(allTopInfoEntries.get(0));

    // show all of them
    TopChartTable table = new TopChartTable(allTopInfoEntries, false,
        volumeResolver, clientRepository);
    table.addStyleName(CSS.topChartTable());
    // Each click builds a new zoomed table from the same final list and gives it to a popup titled
    // with the chart title.
    table.addDomHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        new TopChartTablePopupBox(new TopChartTable(allTopInfoEntries, true,
            volumeResolver, clientRepository), title);
      }
    }, ClickEvent.getType());

    detailsContainer.add(table);
  }

  @Override
  protected Widget createChartWidget(VolumeResolver volumeResolver,
      ClientRepository clientRepository) {
    FlowPanel topOneMonitorWrapper = new FlowPanel();
    topOneMonitor = new TopOneMonitor(volumeResolver, clientRepository);
    // Passes targets chosen in the monitor on to the observers registered through
    // addGoToTargetObserver.
    topOneMonitor.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {
      @Override
      public void update(GoToTargetObserver.Target target) {
        goToTargetObservable.notifyObservers(target);
      }
    });
    topOneMonitorWrapper.add(topOneMonitor);

    return topOneMonitorWrapper;
  }

  @Override
  protected Widget createDetailsWidget() {
    // setData clears and refills this container on every call.
    detailsContainer = new FlowPanel();
    detailsContainer.addStyleName(CSS.detailsContainer());
    return detailsContainer;
  }

}
