/*
 * Converts one SystemMetric into a PlotData for the plot widgets, building points according to the
 * requested data type. The three-argument overload makes the same call with numeric x values.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.plots;

import com.peldavik.ui.webconsole.shared.monitoring.metrics.CounterMapEntry;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetric;

import java.util.List;

import javax.annotation.Nullable;

public class MetricUtility {

  private MetricUtility() {}

  public static final PlotData generatePlotData(final SystemMetric metric,
                                                final PlotData.PlotDataType dataType,
                                                @Nullable final String plotLabel,
                                                boolean xIsAsLabel) {
    PlotData plotData;
    if (plotLabel != null) {
      plotData = new PlotData(plotLabel);
    } else {
      plotData = new PlotData();
    }
    // A null metric still yields a PlotData, labeled when a label is given, but with no points and
    // no data type.
    if (metric == null) {
      return plotData;
    }
    // A null dataType fails at this switch with a NullPointerException before any case runs.
    switch (dataType) {
      case TIMESERIES:
        // data points for timeseries plot will have the x-values assigned
        // implicitly by the plot later.
        List<Double> values = metric.getValuesList();
        if (values == null) {
          break;
        }
        // Null samples are dropped, so the series holds only the non-null values in their original
        // order.
        for (Double value : values) {
          if (value == null) {
            continue;
          }
          DataPoint dataPoint = new DataPoint.Builder().y(value.doubleValue()).build();
          plotData.addDataPoint(dataPoint);
        }
        plotData.setPlotDataType(PlotData.PlotDataType.TIMESERIES);
        plotData.setTimeseriesIntervalInMs(metric.getIntervalMs());
        break;
      case MAP_XNUM_YNUM:
        List<CounterMapEntry> mapEntries = metric.getCounterMapEntries();
        if (mapEntries == null) {
          break;
        }
        for (CounterMapEntry mapEntry : mapEntries) {
          if (mapEntry == null) {
            continue;
          }
          // Each map entry becomes one point whose y is its count.
          DataPoint.Builder dataPointBuilder =
            new DataPoint.Builder().y(Double.valueOf(mapEntry.getCount()));
          if (xIsAsLabel) {
            dataPointBuilder.xLabel(mapEntry.getLabel());
          } else {
            // Labels must parse as numbers here; a non-numeric label makes Double.valueOf throw
            // NumberFormatException.
            dataPointBuilder.x(Double.valueOf(mapEntry.getLabel()));
          }
          DataPoint dataPoint = dataPointBuilder.build();
          plotData.addDataPoint(dataPoint);
        }
        plotData.setPlotDataType(PlotData.PlotDataType.MAP_XNUM_YNUM);
        break;
      // Returns the PlotData with no points and no data type set.
      case MAP_XLABEL_YNUM:
        break;
      default:
        throw new IllegalStateException("Unknown plot data type: " + dataType);
    }
    return plotData;
  }

  public static final PlotData generatePlotData(final SystemMetric metric,
                                                final PlotData.PlotDataType timeseries,
                                                @Nullable final String plotLabel) {
    return generatePlotData(metric, timeseries, plotLabel, false);
  }
}
