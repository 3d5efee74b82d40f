package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.XssuiConstants;
import com.peldavik.ui.webconsole.client.data.ExternalStorageResolver;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.DataPoint;
import com.peldavik.ui.webconsole.client.ui.widgets.plots.PlotData;
import com.peldavik.ui.webconsole.client.utils.IdNamePair;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.TopConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A {@link Composite} that is used as a container of 2 different elements: a
 * {@link PieChart} and a label below it that shows the cumulated sum of the usages
 * visualized in the chart.
 */
public class ConsumerAccountingChart extends AccountingChart {

  public enum Unit {
    BYTES,
    COUNTS
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {
    @DefaultMessage("others")
    String others();

    @DefaultMessage("{0} \u2013 {1}")
    String label(String key, String value);
  }

  private Unit unit;
  private boolean hasSingleConsumer;

  /**
   * When non null {@link ExternalStorageLocation} UUIDs will be translated to
   * readable names.
   */
  private ExternalStorageResolver externalStorageResolver;

  /**
   * Initializes a new empty {@link ConsumerAccountingChart} of type {@code unit}.
   * External locations UUIDs will not be translated.
   *
   * @param unit The unit {@link #unit}.
   */
  public ConsumerAccountingChart(Unit unit) {
    this(unit, false, null);
  }

  /**
   * Initializes a new empty {@link ConsumerAccountingChart} of type {@code unit}.
   * External locations UUIDs are translated to readable names using {@code
   * externalStorageResolver}.
   *
   * @param unit The unit {@link #unit}.
   * @param externalStorageResolver The {@link ExternalStorageLocation} UUID to name translator.
   */
  public ConsumerAccountingChart(Unit unit,
      @Nullable ExternalStorageResolver externalStorageResolver) {
    this(unit, false, externalStorageResolver);
  }

  /**
   * The full constructor.
   *
   * @param unit The unit {@link #unit}.
   * @param hasSingleConsumer Whether the remaining "others" share is also listed in the details.
   * @param externalStorageResolver The {@link ExternalStorageLocation} UUID to name translator.
   */
  public ConsumerAccountingChart(Unit unit, boolean hasSingleConsumer,
      @Nullable ExternalStorageResolver externalStorageResolver) {
    this.unit = unit;
    this.hasSingleConsumer = hasSingleConsumer;
    this.externalStorageResolver = externalStorageResolver;
  }

  /**
   * Updates the content of the underlying chart, the details and the total label. Any usage
   * of {@code total} not covered by the consumers of {@code topConsumer} is shown as "others".
   */
  public void setTopConsumer(@Nullable TopConsumer topConsumer, @Nullable Long total) {
    // Both values are needed to draw the chart; if either is missing, chart and details are
    // cleared, and the total label keeps its previous text.
    if (topConsumer == null || total == null) {
      // When data are not present we use empty data for both subcomponents of this widget.
      setPlotData(null);
      setDetails(null);
    } else {
      setData(topConsumer.getConsumers(), total);
    }
  }

  private void setData(@Nullable List<Consumer> data, @Nullable Long total) {
    if (data == null || total == null) {
      setPlotData(null);
      setDetails(null);
      return;
    }

    // Sorting happens in place, so the caller's consumer list is reordered too.
    Collections.sort(data, TOP_ORDER);

    List<IdNamePair> detailsData = new ArrayList<>();

    PlotData plotData = new PlotData();
    long totalUsed = 0;
    for (Consumer consumer : data) {
      String entityName = consumer.getEntity().getIdentifier();
      // For failure-domain entities the domain type name replaces the raw identifier.
      if (consumer.getEntity().getType() == Entity.Type.FAILURE_DOMAIN) {
        entityName = consumer.getEntity().getFailureDomainType().name();
      }
      // External storage identifiers are replaced by a readable name only when a resolver exists
      // and knows the location; otherwise the identifier stays.
      if (consumer.getEntity().getType() == Entity.Type.EXTERNAL_STORAGE
          && externalStorageResolver != null) {
        final String locationName = externalStorageResolver.getStorageName(
            consumer.getEntity().getIdentifier());
        if (locationName != null) {
          entityName = locationName;
        }
      }
      IdNamePair pair =
          new IdNamePair(entityName, formatValue(consumer.getUsage(), unit));
      detailsData.add(pair);

      plotData.addDataPoint(
          new DataPoint.Builder()
              .x(consumer.getUsage())
              .pointLabel(MESSAGES.label(pair.getName(), pair.getId()))
              .build());
      // The running sum collects everything shown individually, so the gap to the total can become
      // the "others" slice.
      totalUsed += consumer.getUsage();
    }

    // For example a total of 100 with consumers using 60 and 25 leaves 15 as "others"; zero or a
    // negative gap adds no slice.
    long remaining = total - totalUsed;
    if (remaining > 0) {
      IdNamePair pair = new IdNamePair(MESSAGES.others(), formatValue(remaining, unit));

      plotData.addDataPoint(
          new DataPoint.Builder()
              .x(remaining)
              .pointLabel(MESSAGES.label(pair.getName(), pair.getId()))
              .build());

      // The "others" share is always drawn in the chart but is listed in the details only when the
      // flag is set.
      if (hasSingleConsumer) {
        detailsData.add(pair);
      }
    }

    setPlotData(plotData);
    setDetails(detailsData);

    // The label shows the total passed in, not the sum of the drawn slices.
    String totalValue = formatValue(total, unit);
    super.setTotalLabel(totalValue);
  }

  /**
   * Constructs a textual representation based on the type of the value and use
   * the appropriate {@link NumberFormat}.
   *
   * @param value The value to format into a string.
   * @param unit The units of {@code value} to determine the format type.
   * @throws IllegalStateException If the {@link Unit unit} is unknown.
   */
  private static String formatValue(double value, Unit unit) {
    // The long usages are widened to double here; both formats apply to a double value.
    switch (unit) {
      case BYTES:
        return NumberUnitFormatter.getDecimalBytesFormat().format(value);
      case COUNTS:
        return XssuiConstants.DECIMAL_SEPARATOR_NUMBER_FORMAT.format(value);
      default:
        throw new IllegalStateException("Unknown unit: " + unit);
    }
  }

}
