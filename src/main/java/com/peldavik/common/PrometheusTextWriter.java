/*
 * Renders Prometheus metric families into the text exposition format through a LineWriter.
 * writeFamily emits a HELP and a TYPE line, then one sample line per metric, or per bucket plus
 * sum and count lines for histograms, and ends each family with a blank line; writeSample and
 * writeLabel build the name-and-labels prefix and formatDouble renders numeric values. Summary and
 * empty families produce no output, and STRING families are written entirely as comment lines
 * carrying an extra '# ' prefix.
 */
package com.peldavik.common;

import com.peldavik.proto.Prometheus;
import com.peldavik.statusserver.LineWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Writes Prometheus metric families to a {@link OutputStream}. The metrics
 * are formatted in Prometheus' text format.
 */
public class PrometheusTextWriter {

  /**
   * All output goes through this wrapper around the stream passed to the constructor.
   */
  private LineWriter out;

  private static byte[] SPACE = new byte[]{' '};
  private static byte[] HASH_SPACE = new byte[]{'#', ' '};
  private static final DecimalFormat VALUE_FORMAT;

  static {
    // Pattern '#' with ROOT symbols gives a '.' separator and no grouping whatever the default
    // locale; one minimum integer digit writes 0.5 as '0.5' rather than '.5', 3.0 becomes '3', and
    // at most eight fraction digits round 1/3 to '0.33333333'.
    VALUE_FORMAT = new DecimalFormat("#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    VALUE_FORMAT.setMinimumIntegerDigits(1);
    VALUE_FORMAT.setMaximumFractionDigits(8);
  }

  public PrometheusTextWriter(OutputStream out) {
    this.out = new LineWriter(out);
  }

  public void writeFamily(Prometheus.MetricFamily family) throws IOException {
    if (family.getType() == Prometheus.MetricType.SUMMARY) {
      // Summary families are not written.
      return;
    }

    // Empty metric families are always ignored.
    if (family.getMetricCount() == 0) {
      return;
    }

    // A STRING family's HELP and TYPE lines get an extra '# ' prefix, e.g. '# # HELP name text',
    // so parsers of the format take them as plain comments.
    if (family.getType() == Prometheus.MetricType.STRING) {
      out.write(HASH_SPACE);
    }
    out.write(HASH_SPACE);
    out.print("HELP ");
    out.print(family.getName());
    out.write(SPACE);
    out.print(family.getHelp());
    out.newLine(); // end of line

    if (family.getType() == Prometheus.MetricType.STRING) {
      out.write(HASH_SPACE);
    }
    out.write(HASH_SPACE);
    out.print("TYPE ");
    out.print(family.getName());
    out.write(SPACE);
    // Lowercasing the enum name gives the format's type word, e.g. HISTOGRAM becomes 'histogram'.
    out.print(family.getType().toString().toLowerCase());
    out.newLine(); // end of line

    for (Prometheus.Metric metric : family.getMetricList()) {
      // Each case writes name, labels and value but leaves the final newline to the shared call
      // after the switch.
      switch(family.getType()) {
      case COUNTER:
        writeSample(family.getName(), "", null, metric);
        out.write(SPACE);
        out.print(formatDouble(metric.getCounter().getValue()));
        break;

      case GAUGE:
        writeSample(family.getName(), "", null, metric);
        out.write(SPACE);
        out.print(formatDouble(metric.getGauge().getValue()));
        break;

      case HISTOGRAM:
        for (Prometheus.Bucket bucket : metric.getHistogram().getBucketList()) {
          // Each bucket gets its own line with the metric's labels plus an 'le' label holding the
          // upper bound, e.g. name_bucket{path="/x",le="0.5"} 3; an infinite bound becomes
          // le="+Inf".
          writeSample(family.getName(), "_bucket",
              Prometheus.LabelPair.newBuilder()
              .setName("le")
              .setValue(formatDouble(bucket.getUpperBound())),
              metric);

          out.write(SPACE);
          out.print(String.valueOf(bucket.getCumulativeCount()));
          out.newLine(); // end of line
        }

        writeSample(family.getName(), "_sum", null, metric);
        out.write(SPACE);
        // Sum and count are written with String.valueOf rather than formatDouble.
        out.print(String.valueOf(metric.getHistogram().getSampleSum()));
        out.newLine(); // end of line

        writeSample(family.getName(), "_count", null, metric);
        out.write(SPACE);
        out.print(String.valueOf(metric.getHistogram().getSampleCount()));
        break;

      case STRING:
        // String samples are commented out as well, so no line of a STRING family is read as a
        // sample.
        out.write(HASH_SPACE);
        writeSample(family.getName(), "", null, metric);
        out.write(SPACE);
        out.print(metric.getString().getValue());
        break;

      default:
        assert false;
      }
      out.newLine(); // end of line
    }
    out.newLine(); // newline separator between families
  }

  private void writeSample(
      String name, String suffix,
      Prometheus.LabelPair.Builder extraLabel, Prometheus.Metric metric)
      throws IOException {

    out.print(name);
    out.print(suffix);
    // With no labels at all the sample is just name plus suffix, with no braces, e.g.
    // 'requests_total'.
    if (metric.getLabelCount() == 0 && extraLabel == null) {
      return;
    }

    List<Prometheus.LabelPair> metricLabels = metric.getLabelList();

    out.print("{");

    for (int i = 0; i < metricLabels.size(); i++) {
      if (i > 0) {
        out.print(",");
      }

      writeLabel(metricLabels.get(i));
    }

    if (extraLabel != null) {
      // The comma is needed only when the metric's own labels were written before the extra one.
      if (metric.getLabelCount() > 0) {
        out.print(",");
      }
      writeLabel(extraLabel);
    }

    out.print("}");
  }

  private void writeLabel(Prometheus.LabelPairOrBuilder label)
      throws IOException {

    // Label names are written unescaped; only values are quoted and escaped.
    out.print(label.getName());
    out.print("=");

    out.print("\"");
    // Backslash, double quote and newline in the value are escaped as the text format requires.
    out.print(label.getValue().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));
    out.print("\"");
  }


  /**
   * Non-finite values are written as "+Inf", "-Inf" or "NaN"; finite values use VALUE_FORMAT, so
   * 2.7 stays "2.7".
   */
  private static String formatDouble(double value) {
    if (Double.isNaN(value)) {
      return "NaN";
    }
    if (Double.isInfinite(value)) {
      return value > 0 ? "+Inf" : "-Inf";
    }
    // Finite values keep their fractional part.
    return VALUE_FORMAT.format(value);
  }
}
