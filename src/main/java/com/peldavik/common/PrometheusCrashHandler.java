package com.peldavik.common;

import com.google.common.collect.ImmutableList;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.CrashReport;
import com.peldavik.foundation.ExceptionCallback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricSystem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Logs a crash report and halts the process. If enabled, all metric families
 * are also written to stderr and to the log before halting.
 */
public class PrometheusCrashHandler implements ExceptionCallback {

  private static final BooleanConstant PRINT_ON_CRASH = new BooleanConstant(
      "metrics.prometheus.printOnServiceCrash", false);

  private final PrometheusExporter exporter;

  public PrometheusCrashHandler(ImmutableList
      generators) {
    this.exporter = new PrometheusExporter(generators);
  }

  @Override
  public void handle(Throwable throwable) {
    // Any failure while reporting is swallowed so that the halt in finally always runs.
    try {
      String crashReport = CrashReport.buildCrashReport(
          "4.6 (b5586d07fc)", throwable);
      Logging.logMessage(Logging.LEVEL_ERROR, null, crashReport);
      Logging.flush();
      if (PRINT_ON_CRASH.get()) {
        // Pending output on both streams is flushed first so the crash report is not interleaved
        // with it.
        System.err.flush();
        System.out.flush();
        System.err.println(crashReport);
        exporter.export(ExpositionFormat.PROMETHEUS_TEXT,
            MetricSystem.getInstance().getPools(),
            System.err);
        System.err.flush();

        // Compile a crash metrics report and write to logs only, too
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The metrics are exported a second time into a buffer, because the stderr copy cannot be
        // read back for the log.
        exporter.export(ExpositionFormat.PROMETHEUS_TEXT,
            MetricSystem.getInstance().getPools(),
            baos);
        baos.flush();
        String metrics = baos.toString(StandardCharsets.UTF_8.name());
        Logging.logMessage(Logging.LEVEL_ERROR, null, metrics);
        Logging.flush();
      }
    } catch(Throwable t) {
      // avoid breaking anything further
    } finally {
      // halt skips shutdown hooks and finalizers, so the process ends with status 1 even if they
      // would block.
      Runtime.getRuntime().halt(1);
    }
  }
}
