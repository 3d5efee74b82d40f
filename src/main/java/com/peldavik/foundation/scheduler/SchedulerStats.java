/*
 * Reads back the finished, cancelled, expired and three current-count metrics that
 * PriorityCounters writes, finding each by name through a MetricReader, and renders them as HTML.
 * Scheduler names are registered and removed explicitly and kept sorted, so output lists
 * schedulers alphabetically. getSummaryHtml adds up every registered scheduler and priority into
 * one block. toString builds one table per scheduler with a row per priority. reset calls refresh
 * on all six readers, and the rendering methods only read from them.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.common.metrics.CountTasksVisitor;
import com.peldavik.metrics.MetricReader;
import com.peldavik.foundation.concurrent.PriorityConfig;

import java.util.Collection;
import java.util.TreeSet;

public class SchedulerStats implements CountTasksVisitor {
  private final MetricReader finishedStats;
  private final MetricReader expiredStats;
  private final MetricReader cancelledStats;
  private final MetricReader currentScheduledStats;
  private final MetricReader currentReadyStats;
  private final MetricReader currentRunningStats;
  private final PriorityConfig policy;

  /**
   * A TreeSet collapses duplicates: adding a name twice and removing it once drops it entirely.
   */
  private final Collection schedulerNames;

  public SchedulerStats(PriorityConfig policy) {
    this.policy = policy;
    schedulerNames = new TreeSet();

    finishedStats = new MetricReader(PriorityCounters.FINISHED_COUNT_NAME);
    cancelledStats = new MetricReader(PriorityCounters.CANCELLED_COUNT_NAME);
    expiredStats = new MetricReader(PriorityCounters.EXPIRED_COUNT_NAME);

    currentScheduledStats = new MetricReader(PriorityCounters.CURRENT_SCHEDULED_NAME);
    currentReadyStats = new MetricReader(PriorityCounters.CURRENT_READY_NAME);
    currentRunningStats = new MetricReader(PriorityCounters.CURRENT_RUNNING_NAME);
  }

  public synchronized void addScheduler(String name) {
    schedulerNames.add(name);
  }

  public synchronized void removeScheduler(String name) {
    schedulerNames.remove(name);
  }

  /**
   * Not synchronized, because it touches only the readers and not the name set.
   */
  @Override
  public void reset() {
    finishedStats.refresh();
    cancelledStats.refresh();
    expiredStats.refresh();

    currentScheduledStats.refresh();
    currentReadyStats.refresh();
    currentRunningStats.refresh();
  }

  /**
   * Sums across every registered scheduler and every priority. With two schedulers and three
   * priorities, each total adds six qualified values. All figures are printed with %.0f, so rates
   * are rounded to whole numbers. With no schedulers registered, every line still appears with
   * zeros.
   */
  public synchronized String getSummaryHtml() {
    StringBuilder buffer = new StringBuilder();
    buffer.append("<h4>IO Scheduler</h4>");

    double scheduledCount = 0;
    double readyCount = 0;
    double runningCount = 0;

    double finishedRate = 0;
    double finishedTotal = 0;

    double expiredRate = 0;
    double expiredTotal = 0;

    double cancelledRate = 0;
    double cancelledTotal = 0;

    for (String schedulerName : (Collection<String>) schedulerNames) {
      for (int i = 0; i < this.policy.getPriorityCount(); i++) {
        final String priority = "priority=" + this.policy.fromQueueIndex(i);
        // The qualifier is passed as two parts: the bare scheduler name and a priority string
        // built the same way as in PriorityCounters.
        String[] tag = {schedulerName, priority};

        scheduledCount += this.currentScheduledStats.getQualifiedValue(tag);
        readyCount += this.currentReadyStats.getQualifiedValue(tag);
        runningCount += this.currentRunningStats.getQualifiedValue(tag);

        finishedRate += this.finishedStats.getQualifiedRate(tag);
        finishedTotal += this.finishedStats.getQualifiedValue(tag);

        cancelledRate += this.cancelledStats.getQualifiedRate(tag);
        cancelledTotal += this.cancelledStats.getQualifiedValue(tag);

        expiredRate += this.expiredStats.getQualifiedRate(tag);
        expiredTotal += this.expiredStats.getQualifiedValue(tag);
      }
    }

    buffer.append(String.format("Pending:  %.0f BLOCKED | %.0f READY | %.0f RUNNING operations<br>\n",
        scheduledCount, readyCount, runningCount));
    buffer.append(
        String.format(
            "Finished:  %.0f operations per second (%.0f total)<br>\n",
            finishedRate,
            finishedTotal));
    buffer.append(
        String.format(
            "Cancelled:  %.0f operations per second (%.0f total)<br>\n",
            cancelledRate,
            cancelledTotal));
    buffer.append(
        String.format(
            "Expired:  %.0f operations per second (%.0f total)<br>\n",
            expiredRate,
            expiredTotal));

    return buffer.toString();
  }

  /**
   * Concatenates one HTML table per registered scheduler, or returns an empty string when none are
   * registered.
   */
  @Override
  public synchronized String toString() {
    StringBuilder buffer = new StringBuilder();

    for (String schedulerName : (Collection<String>) schedulerNames) {
      appendSchedulerTable(buffer, schedulerName);
    }

    return buffer.toString();
  }

  private void appendSchedulerTable(StringBuilder buffer, String schedulerName) {
    buffer.append(String.format("<h2>Scheduler \"%s\"</h2>\n", schedulerName));
    buffer.append("<table class=\"mainTable\">\n");
    buffer.append("<tr><th>Priority (high to low)</th><th>Pending Operations</th>");
    buffer.append("<th>Finished Operations</th><th>Cancelled Operations</th>");
    buffer.append("<th>Expired Operations</th></tr>\n");

    // Walks queue indices from the top down so rows follow the header's high-to-low order. Each
    // index is converted back to the priority value shown in the first cell.
    for (int i = this.policy.getPriorityCount() - 1; i >= 0; i--) {
      buffer.append("<tr class=\"mainTable\">");
      final int priority = this.policy.fromQueueIndex(i);
      appendPriorityRow(buffer, schedulerName, priority);
      buffer.append("</tr>\n");
    }

    buffer.append("</table>\n");
    buffer.append("<hl>\n");
  }

  /**
   * Cells are appended in the header's column order: priority, pending (blocked, ready, running),
   * finished, cancelled, expired.
   */
  private void appendPriorityRow(StringBuilder buffer, String schedulerName, int priority) {
    final String priorityTag = "priority=" + priority;
    String[] tag = {schedulerName, priorityTag};
    buffer.append(String.format("<td>%s</td>", priority));
    buffer.append(
        String.format(
            "<td>%.0f BLOCKED | %.0f READY | %.0f RUNNING</td>",
            this.currentScheduledStats.getQualifiedValue(tag),
            this.currentReadyStats.getQualifiedValue(tag),
            this.currentRunningStats.getQualifiedValue(tag)));
    buffer.append(
        String.format(
            "<td>%.0f per second (%.0f total)</td>",
            this.finishedStats.getQualifiedRate(tag),
            this.finishedStats.getQualifiedValue(tag)));
    buffer.append(
        String.format(
            "<td>%.0f per second (%.0f total)</td>",
            this.cancelledStats.getQualifiedRate(tag),
            this.cancelledStats.getQualifiedValue(tag)));
    buffer.append(
        String.format(
            "<td>%.0f per second (%.0f total)</td>",
            this.expiredStats.getQualifiedRate(tag),
            this.expiredStats.getQualifiedValue(tag)));
  }
}
