/*
 * Builds a self-contained HTML card holding a titled bar chart: the card markup, an empty sized
 * div, and an inline script that draws into that div with the echarts library. Each
 * renderHistogram overload turns histogram keys into quoted x-axis labels and pushes bucket values
 * into the caller's ChartSeries objects, which are mutated (values appended, colors assigned), so
 * reusing a series across calls accumulates data. It then hands the series to the single- or
 * dual-axis script builder and closes with a totals sentence. The script builders emit JavaScript
 * formatter variables first and the option literal afterwards, because the option refers to those
 * variables by name.
 */
package com.peldavik.common.report;

import com.google.common.base.Strings;
import com.peldavik.util.UnitFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChartBuilder {
  /**
   * Starting unit for the totals sentence; only the two byte units overwrite it, so COUNT and
   * day-based charts report total size in decimal bytes.
   */
  public static final ChartUnit defaultFormat = ChartUnit.BYTES_DECIMAL;


  /**
   * Appended after "params." inside tooltip template literals; the regex inserts a comma before
   * every run of three digits that ends the number, e.g. 1234567 becomes "1,234,567".
   */
  private static final String thousandsSeparatorJs = "toString().replace(/\\B(?=(\\d{3})+(?!\\d))/g, \",\")";

  /**
   * Base names for generated JavaScript variables; yFormatName(int) and tooltipFormatName(int) add
   * an index suffix, e.g. "tooltipFormat1", so the two axes of a dual chart get distinct
   * formatters.
   */
  private static final String tooltipFormatName = "tooltipFormat";
  private static final String yFormatName = "yFormat";

  private static final String bytesFormatName = "bytesFormat";

  /**
   * JavaScript source assigned to the bytesFormat variable; the loop grows divisor by 1000 or 1024
   * while the quotient stays at least 1, e.g. 1500 with decimal gives divisor 1000, order 1 and
   * "1.50 KB". Orders above 6 fall to the default branch and print the scaled number with "
   * bytes".
   */
  private static final String bytesFormatJs =
      "function(bytes, useDecimalBytes) {" +
          "  const unit = useDecimalBytes === true ? 1000 : 1024;" +
          "    var order = 0;" +
          "    var divisor = 1;" +
          "    while (divisor * unit > 0 && parseInt(bytes / (divisor * unit)) > 0) {" +
          "      divisor = parseInt(divisor * unit);" +
          "      order++;" +
          "    }" +
          "    var result = (bytes) / (divisor);" +
          "    switch (order) {" +
          "      case 0:" +
          "        return result + \" bytes\";" +
          "      case 1:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" KB\" : \" KiB\");" +
          "      case 2:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" MB\" : \" MiB\");" +
          "      case 3:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" GB\" : \" GiB\");" +
          "      case 4:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" TB\" : \" TiB\");" +
          "      case 5:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" PB\" : \" PiB\");" +
          "      case 6:" +
          "        return result.toFixed(2) + (useDecimalBytes ? \" EB\" : \" EiB\");" +
          "      default:" +
          "        return result + \" bytes\";" +
          "    }" +
          "};";

  /**
   * Each colour is already wrapped in single quotes, so List.toString() yields a valid JavaScript
   * array literal; pickColor relies on five entries per palette.
   */
  private static final List blueShades = Arrays.asList("'#1A4B7E'", "'#266EBA'", "'#4D92DB'", "'#88B6E7'", "'#C4DBF3'");
  private static final List greenShades = Arrays.asList("'#3BB537'", "'#5ACB56'", "'#84D881'", "'#ADE5AB'", "'#D6F2D5'");

  /**
   * Pixel sizes shared by the card style and the chart div, so both stay the same width.
   */
  private static final int chartWidth = 860;
  private static final int chartHeight = 400;
  private static final int legendWidth = 600;
  private static final int gridTop = 60;


  /**
   * Buckets hold FileRecords, and values are keyed by storage type name, so a bucket mixing
   * storage types produces several keys and thus stacked bars.
   */
  public static String renderHistogram(ChartType chartType, String chartTitle, String tooltip,
                                       Histogram histogram, ChartUnit unit, ChartSeries... series) {
    StringBuilder s = new StringBuilder();

    HtmlWriter.openDiv(s, "class=\"col\"");
    HtmlWriter.openDiv(s, "class=\"card mb-4 border-0\" style=\"max-width:" + chartWidth + "px" + ";min-width:" + chartWidth + "px" + "\"");
    HtmlWriter.openDiv(s, "class=\"card-header border-0 bg-white py-3\"");

    // Runs of whitespace become underscores, e.g. "File Age Spread" gives "file_age_spread"; this
    // id is both the heading id and the target of the link icon.
    String chartId = chartTitle.replaceAll("\\s+", "_").toLowerCase();
    HtmlWriter.openAnchorContainer(s, "class=\"anchordiv\"");
    String header = "<h3 class=\"my-0\" style=\"margin-right: 6px;\" id='" + chartId + "'>" + chartTitle + "</h3>";
    String svg = "<a href=\"#" + chartId + "\" class=\"hide\"><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" fill=\"currentColor\" class=\"bi bi-link\" viewBox=\"0 0 16 16\"><path d=\"M6.354 5.5H4a3 3 0 0 0 0 6h3a3 3 0 0 0 2.83-4H9c-.086 0-.17.01-.25.031A2 2 0 0 1 7 10.5H4a2 2 0 1 1 0-4h1.535c.218-.376.495-.714.82-1z\"/><path d=\"M9 5.5a3 3 0 0 0-2.83 4h1.098A2 2 0 0 1 9 6.5h3a2 2 0 1 1 0 4h-1.535a4.02 4.02 0 0 1-.82 1H12a3 3 0 1 0 0-6H9z\"/></svg></a>";
    HtmlWriter.appendAll(s, header, svg);
    HtmlWriter.closeAnchorContainer(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.openDiv(s, "class=\"card-body\"");
    s.append("<p>" + tooltip + "</p>");

    // Used as the chart div id; the generated script finds the div through document.getElementById
    // with this same number.
    long chartDom = System.nanoTime();
    HtmlWriter.openDiv(s, "class='report_histogram' style='width:" + chartWidth + "px; height:" + chartHeight + "px;' id='" + chartDom
        + "'");

    // define the labels for the x axis
    ChartUnit format = defaultFormat;
    // An empty histogram leaves the div empty: no script and no totals are emitted, only the
    // closing divs.
    if (histogram.size() > 0) {
      List xaxis = new ArrayList<>();
      for (Map.Entry<Long, List<FileRecord>> o : histogram.entries()) {
        long val = o.getKey();
        String key = "";
        // Labels show the bucket's upper bound, e.g. key 30 with AGE_DAYS gives "≤ 30d ago"; any
        // unit not listed leaves the label empty.
        switch (unit) {
          case COUNT:
            key = "\u2264 " + Long.toString(val);
            break;
          case BYTES_BINARY:
            key = "\u2264 " + UnitFormatter.formatBinaryBytes(val);
            format = ChartUnit.BYTES_BINARY;
            break;
          case BYTES_DECIMAL:
            key = "\u2264 " + UnitFormatter.formatDecimalBytes(val);
            format = ChartUnit.BYTES_DECIMAL;
            break;
          case AGE_DAYS:
            key = "\u2264 " + val + "d ago";
            break;
          case FUTURE_DAYS:
            key = "in \u2264 " + val + "d";
            break;
        }
        // Quoting each label lets xaxis.toString() print a JavaScript array such as ['≤ 10', '≤
        // 100'].
        xaxis.add("'" + key + "'");

        // Every series receives one value per record, grouped under that record's storage type
        // name; a record without stats contributes 0 instead of being skipped.
        for (ChartSeries s1 : series) {
          for (FileRecord r : o.getValue()) {
            s1.addValue(r.getStorageTypeName(), r.getStats() == null ? 0L : r.getStats().getValue(s1.getIndex()));
          }
        }
      }

      // The dual-axis types index series[1], so callers must pass at least two series; only the
      // tiering types assign palettes, and other types keep whatever colors the series already
      // carries.
      switch (chartType) {
        case TWO_BARS_TWO_Y_UNITS:
          s.append(buildDualAxisScript(chartDom, xaxis, series[0], series[1]));
          break;
        case TWO_BARS_TWO_Y_UNITS_TIERING:
          series[0].setColors(blueShades);
          series[1].setColors(greenShades);
          s.append(buildDualAxisScript(chartDom, xaxis, series[0], series[1]));
          break;
        case ONE_BAR_ONE_Y_UNIT_TIERING:
          series[0].setColors(blueShades);
          s.append(buildSingleAxisScript(chartDom, xaxis, series[0]));
          break;
        default:
          s.append(buildSingleAxisScript(chartDom, xaxis, series[0]));
      }

      // at the end, we collect the values for the total number of files and total size
      long totalFileCount = 0;
      long totalByteSize = 0;
      for (Map.Entry<Long, List<FileRecord>> o : histogram.entries()) {
        for (FileRecord r : o.getValue()) {
          if (r.getStats() == null) {
            continue;
          }
          totalFileCount += r.getStats().getValue(StatField.FILE_COUNT.ordinal());
          totalByteSize += r.getStats().getValue(StatField.LOGICAL_BYTES.ordinal());
        }
      }


      HtmlWriter.openTextBlock(s, "class=\"histogram_totals\"");
      StringBuilder totals = new StringBuilder();
      totals.append("This chart comprises ");
      // A zero file count prints the "no files." wording; otherwise the count gets grouping
      // commas, e.g. 12345 becomes "12,345".
      if (totalFileCount != 0L) {
        totals.append(String.format("%,d", totalFileCount));
        totals.append(" files with total size of ");
        // The flag is true unless the unit was BYTES_BINARY, matching the label units.
        totals.append(UnitFormatter.formatBytes(totalByteSize, format == ChartUnit.BYTES_DECIMAL));
        totals.append(".");
      } else {
        totals.append(" no files.");
      }
      s.append(totals);
      HtmlWriter.closeTextBlock(s);
    }
    // Four closes match the col, card, card-body and chart divs; the card-header div was already
    // closed after the anchor container.
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    return s.toString();
  }

  /**
   * Map variant: keys are bucket bounds and values are RedundancyStats, and each series stores one
   * value per bucket under its own name, so each series has a single key and its bars are never
   * stacked.
   */
  public static String renderHistogram(ChartType chartType, String chartTitle, String tooltip,
                                       Map histogram, ChartUnit unit, ChartSeries... series) {
    StringBuilder s = new StringBuilder();

    HtmlWriter.openDiv(s, "class=\"col\"");
    HtmlWriter.openDiv(s, "class=\"card mb-4 border-0\" style=\"max-width:" + chartWidth + "px" + ";min-width:" + chartWidth + "px" + "\"");
    HtmlWriter.openDiv(s, "class=\"card-header border-0 bg-white py-3\"");

    String chartId = chartTitle.replaceAll("\\s+", "_").toLowerCase();
    HtmlWriter.openAnchorContainer(s, "class=\"anchordiv\"");
    String header = "<h3 class=\"my-0\" style=\"margin-right: 6px;\" id='" + chartId + "'>" + chartTitle + "</h3>";
    String svg = "<a href=\"#" + chartId + "\" class=\"hide\"><svg xmlns=\"http://www.w3.org/2000/svg\" width=\"16\" height=\"16\" fill=\"currentColor\" class=\"bi bi-link\" viewBox=\"0 0 16 16\"><path d=\"M6.354 5.5H4a3 3 0 0 0 0 6h3a3 3 0 0 0 2.83-4H9c-.086 0-.17.01-.25.031A2 2 0 0 1 7 10.5H4a2 2 0 1 1 0-4h1.535c.218-.376.495-.714.82-1z\"/><path d=\"M9 5.5a3 3 0 0 0-2.83 4h1.098A2 2 0 0 1 9 6.5h3a2 2 0 1 1 0 4h-1.535a4.02 4.02 0 0 1-.82 1H12a3 3 0 1 0 0-6H9z\"/></svg></a>";
    HtmlWriter.appendAll(s, header, svg);
    HtmlWriter.closeAnchorContainer(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.openDiv(s, "class=\"card-body\"");
    s.append("<p>" + tooltip + "</p>");

    long chartDom = System.nanoTime();
    HtmlWriter.openDiv(s, "class='report_histogram' style='width:" + chartWidth + "px; height:" + chartHeight + "px;' id='" + chartDom
        + "'");

    // define the labels for the x axis
    ChartUnit format = defaultFormat;
    if (histogram.size() > 0) {
      List xaxis = new ArrayList<>();
      // Unchecked cast of the raw map; a key that is not a Long or a value that is not
      // RedundancyStats throws ClassCastException here.
      for (Map.Entry<Long, RedundancyStats> o : (Set<Map.Entry<Long, RedundancyStats>>) histogram.entrySet()) {
        long val = o.getKey();
        String key = "";
        switch (unit) {
          case COUNT:
            key = "\u2264 " + Long.toString(val);
            break;
          case BYTES_BINARY:
            key = "\u2264 " + UnitFormatter.formatBinaryBytes(val);
            format = ChartUnit.BYTES_BINARY;
            break;
          case BYTES_DECIMAL:
            key = "\u2264 " + UnitFormatter.formatDecimalBytes(val);
            format = ChartUnit.BYTES_DECIMAL;
            break;
          case AGE_DAYS:
            key = "\u2264 " + val + "d ago";
            break;
          case FUTURE_DAYS:
            key = "in \u2264 " + val + "d";
            break;
        }
        xaxis.add("'" + key + "'");

        for (ChartSeries s1 : series) {
          s1.addValue(s1.getName(), o.getValue().getValue(s1.getIndex()));
        }

      }

      // Unlike the Histogram variant, both branches assign palettes, and every non-dual type is
      // drawn with one axis.
      switch (chartType) {
        case TWO_BARS_TWO_Y_UNITS:
          series[0].setColors(blueShades);
          series[1].setColors(greenShades);
          s.append(buildDualAxisScript(chartDom, xaxis, series[0], series[1]));
          break;
        default:
          series[0].setColors(blueShades);
          s.append(buildSingleAxisScript(chartDom, xaxis, series[0]));
      }

      // at the end, we collect the values for the total number of files and total size
      long totalFileCount = 0;
      long totalByteSize = 0;
      // Values are read without a null check, so every map value must be a non-null
      // RedundancyStats.
      for (Map.Entry<Long, RedundancyStats> o : (Set<Map.Entry<Long, RedundancyStats>>) histogram.entrySet()) {
        totalFileCount += o.getValue().getValue(StatField.FILE_COUNT.ordinal());
        totalByteSize += o.getValue().getValue(StatField.LOGICAL_BYTES.ordinal());
      }

      HtmlWriter.openTextBlock(s, "class=\"histogram_totals\"");
      StringBuilder totals = new StringBuilder();
      totals.append("This chart comprises ");
      if (totalFileCount != 0L) {
        totals.append(String.format("%,d", totalFileCount));
        totals.append(" files with a total size of ");
        totals.append(UnitFormatter.formatBytes(totalByteSize, format == ChartUnit.BYTES_DECIMAL));
        totals.append(".");
      } else {
        totals.append(" no files.");
      }
      s.append(totals);
      HtmlWriter.closeTextBlock(s);
    }
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    HtmlWriter.closeDiv(s);
    return s.toString();
  }

  /**
   * Emits, in order, the bytesFormat helper, the chart instance, the axis and tooltip formatter
   * variables, the option literal and setOption; the formatters must be declared before the option
   * literal that names them.
   */
  private static String buildSingleAxisScript(long chartDom, List xaxis, ChartSeries series) {
    StringBuilder s = new StringBuilder();

    s.append("<script type=\"text/javascript\">");
    s.append("var " + bytesFormatName + " = " + bytesFormatJs);
    s.append("var myChart = echarts.init(document.getElementById('" + chartDom + "'));");

    String yAxisFormatAll = yFormatName(0);
    s.append(buildAxisFormatter(yAxisFormatAll, series.getFormat()));

    String tooltipFormatAll = tooltipFormatName(0);
    s.append(buildTooltipFormatter(tooltipFormatAll, series.getFormat()));


    List series1 = new ArrayList();
    // A null axis index leaves the series on the default first y axis.
    series1.add(buildSeriesOptions(series, tooltipFormatAll, null));

    // now we can build the main chart options
    s.append("var option = {" +
        "  title: {  }," +
        "  tooltip: {" +
        "    trigger: 'axis'," +
        "  }," +
        "  legend: {" +
        "    width: " + legendWidth + "," +
        "  }," +
        "  xAxis: {" +
        "    axisLabel: { rotate: 45 }," +
        "    data: " + xaxis.toString() + "," +
        "    axisPointer: {" +
        "        type: 'shadow'" +
        "      }" +
        "  }," +
        "  yAxis: [" +
        "    {" +
        "      type: 'value'," +
        "      minInterval: 1," +
        "      axisLabel: {formatter: " + yAxisFormatAll + " }" +
        "    }," +
        "  ]," +
        "  series: " + series1.toString() + "," +
        "};");

    s.append("myChart.setOption(option);");

    s.append("</script>\n");
    return s.toString();
  }

  /**
   * Same emission order as the single-axis script, but with two formatter pairs indexed 0 and 1;
   * the second series is bound to y axis 1 so each series is scaled against its own unit.
   */
  private static String buildDualAxisScript(long chartDom, List xaxis, ChartSeries series1, ChartSeries series2) {
    StringBuilder s = new StringBuilder();

    s.append("<script type=\"text/javascript\">");
    s.append("var " + bytesFormatName + " = " + bytesFormatJs);
    s.append("var myChart = echarts.init(document.getElementById('" + chartDom + "'));");

    String yAxisFormat0 = yFormatName(0);
    String yAxisFormat1 = yFormatName(1);
    s.append(buildAxisFormatter(yAxisFormat0, series1.getFormat()));
    s.append(buildAxisFormatter(yAxisFormat1, series2.getFormat()));

    String tooltipFormat0 = tooltipFormatName(0);
    String tooltipFormat1 = tooltipFormatName(1);
    s.append(buildTooltipFormatter(tooltipFormat0, series1.getFormat()));
    s.append(buildTooltipFormatter(tooltipFormat1, series2.getFormat()));

    List series = new ArrayList();
    series.add(buildSeriesOptions(series1, tooltipFormat0, null));
    // Only the second series gets an explicit axis index; the first stays on axis 0.
    series.add(buildSeriesOptions(series2, tooltipFormat1, 1));

    // now we can build the main chart options
    s.append("var option = {" +
        "  title: {  }," +
        "  tooltip: {" +
        "    trigger: 'axis'," +
        "  }," +
        "  grid: {" +
        "    top: " + gridTop + "," +
        "  }," +
        "  legend: {" +
        "    width: " + legendWidth + "," +
        "  }," +
        "  xAxis: {" +
        "    type: 'category'," +
        "    axisLabel: { rotate: 45 }," +
        "    data: " + xaxis.toString() + "," +
        "    axisPointer: {" +
        "        type: 'shadow'" +
        "      }" +
        "  }," +
        "  yAxis: [" +
        "    {" +
        "      type: 'value'," +
        "      name: '" + ((series1.getName() == null) ? "" : series1.getName()) + "'," +
        "      alignTicks: " + "true" + "," +
        "      minInterval: " + ((series1.getThreshold() <= 5L) ? "1" : "0") + "," +
        "      axisLabel: {" +
        "        formatter: " + yAxisFormat0 +
        "      }," +
        "    }," +
        "    {" +
        "      type: 'value',"
        + "      name: '" + ((series2.getName() == null) ? "" : series2.getName()) + "',"
        + "      minInterval: " + ((series2.getThreshold() == 1L) ? "1" : "0") + "," +
        "      axisLabel: {" +
        "        formatter: " + yAxisFormat1 +
        "      }," +
        "    }" +
        "  ]," +
        "  series: " + series.toString() + "," +
        "};");

    s.append("myChart.setOption(option);");

    s.append("</script>\n");
    return s.toString();
  }

  /**
   * Produces one echarts bar object per key of the series, each ending in "},", so the caller's
   * list prints as an array whose trailing comma JavaScript accepts.
   */
  private static String buildSeriesOptions(ChartSeries series, String tooltipFormat, Integer yAxisIndex) {
    StringBuilder s = new StringBuilder();

    String colors = null;
    if (series.getColors() != null && !series.getColors().isEmpty()) {
      colors = series.getColors().toString();
    }

    for (Map.Entry<String, List<String>> o : (Set<Map.Entry<String, List<String>>>) series.getValuesByKey().entrySet()) {
      // Naming: label "Size" with key "SSD" gives "Size (SSD)"; no label with key "SSD" gives
      // "SSD"; an empty key or one equal to the label keeps the label alone.
      String name = (series.getLabel() == null) ? "" : series.getLabel();
      if (!name.isEmpty()) {
        if (!Strings.isNullOrEmpty(o.getKey()) && !o.getKey().equals(name)) {
          name = name + " (" + o.getKey() + ")";
        }
      } else {
        if (!Strings.isNullOrEmpty(o.getKey()) && !o.getKey().equals(name)) {
          name = name + o.getKey();
        }
      }

      s.append("{" +
          "  name: '" + name + "'," +
          "  type: 'bar'," +
          "  tooltip: {" +
          "    valueFormatter: " + tooltipFormat + "," +
          "  }," +
          "");
      if (colors != null) {
        s.append("color: " + colors + ",");
      }
      // Several keys mean several bars per category, stacked together under the series name.
      if (series.getValuesByKey().size() > 1) {
        s.append("stack: '" + series.getName() + "',");
      }
      if (yAxisIndex != null) {
        s.append("  yAxisIndex: " + yAxisIndex + ",");
      }

      // A per-key colour from the storage type overrides the palette for that bar only; unknown
      // keys fall back to the series-wide color list.
      String color = pickColor(o.getKey(), series.getColors());
      if (color != null) {
        s.append("itemStyle: {" +
            "normal: {" +
            "color: " + color +
            " }" +
            "},");
      }

      s.append("data: " + o.getValue().toString() + "," +
          "},");
    }

    return s.toString();
  }

  /**
   * Maps a storage type name to a fixed palette slot, HDD 0 to EMPTY_FILE 4; returns null for an
   * empty name, no palette or a name Histogram.toStorageType cannot resolve. The assert only runs
   * with assertions enabled, so the size checks still guard each index.
   */
  private static String pickColor(String name, List colors) {
    if (Strings.isNullOrEmpty(name) || colors == null) return null;
    StorageType stype = Histogram.toStorageType(name);
    if (stype == null) return null;

    assert (colors.size() >= 5);

    switch (stype) {
      case HDD:
        if (colors.size() > 0) return (String) colors.get(0);
        break;
      case SSD:
        if (colors.size() > 1) return (String) colors.get(1);
        break;
      case NVME:
        if (colors.size() > 2) return (String) colors.get(2);
        break;
      case EXTERNAL:
        if (colors.size() > 3) return (String) colors.get(3);
        break;
      case EMPTY_FILE:
        if (colors.size() > 4) return (String) colors.get(4);
        break;
    }
    return null;
  }

  private static String yFormatName(int i) {
    return yFormatName + i;
  }

  private static String tooltipFormatName(int i) {
    return tooltipFormatName + i;
  }

  /**
   * Byte units get a JavaScript conversion function; day units and the default use an echarts
   * label template in which {value} is replaced by the tick value.
   */
  private static String buildAxisFormatter(String name, ChartUnit format) {
    switch (format) {
      case BYTES_BINARY:
        return "var " + name + " = " + buildConvertBytesFunction(false);
      case BYTES_DECIMAL:
        return "var " + name + " = " + buildConvertBytesFunction(true);
      case AGE_DAYS:
        return "var " + name + " = '{value}d ago';";
      case FUTURE_DAYS:
        return "var " + name + " = 'in {value}d';";
      default:
        return "var " + name + " = '{value}';";
    }
  }

  /**
   * Each formatter shows an em dash for null or undefined; byte units delegate to bytesFormat, and
   * the other units add grouping commas and a day suffix.
   */
  private static String buildTooltipFormatter(String name, ChartUnit format) {
    switch (format) {
      case BYTES_BINARY:
        return "var " + name + " = function (value) {" +
            "  if (value === null || value === undefined) {" +
            "    return '\u2014';" +
            "  }" +
            "  return " + bytesFormatName + "(value, false)" +
            "};";
      case BYTES_DECIMAL:
        return "var " + name + " = function (value) {" +
            "  if (value === null || value === undefined) {" +
            "    return '\u2014';" +
            "  }" +
            "  return " + bytesFormatName + "(value, true)" +
            "};";
      case AGE_DAYS:
        return "var " + name + " = function (params) {" +
            "  if (params === null || params === undefined) {" +
            "    return '\u2014';" +
            "  }" +
            "  return `${params." + thousandsSeparatorJs + "}d ago`" +
            "};";
      case FUTURE_DAYS:
        return "var " + name + " = function (params) {" +
            "  if (params === null || params === undefined) {" +
            "    return '\u2014';" +
            "  }" +
            "  return `in ${params." + thousandsSeparatorJs + "}d`" +
            "};";
      default:
        return "var " + name + " = function (params) {" +
            "  if (params === null || params === undefined) {" +
            "    return '\u2014';" +
            "  }" +
            "  return `${params." + thousandsSeparatorJs + "}`" +
            "};";
    }
  }

  /**
   * Values below the base print as plain bytes, e.g. 999 with decimal gives "999 B"; otherwise the
   * loop divides until below the base or at the last unit, e.g. 1536 with binary gives "1.50 KiB".
   */
  private static String buildConvertBytesFunction(boolean decimal) {
    return "function convertBytes(bytes) {" +
        "var kib = " + (decimal ? "1000" : "1024") + ";" +
        "var units = " +
        (decimal ? "['KB', 'MB', 'GB', 'TB', 'PB', 'EB', 'ZB', 'YB']" : "['KiB', 'MiB', 'GiB', 'TiB', 'PiB', 'EiB', 'ZiB', 'YiB']") +
        ";" +
        "if (bytes < kib) {" +
        "return bytes + ' B';" +
        "}" +
        "var u = -1;" +
        "do {" +
        "bytes = bytes / kib;" +
        "++u;" +
        "} while (bytes >= kib && u < units.length - 1);" +
        "return bytes.toFixed(2) + ' ' + units[u];" +
        "};";
  }
}
