package com.peldavik.metadata.query;

/** Exports the query activity periodically, so idle entries are dropped while no query runs. */
class ReportingTask implements Runnable {
  private final QueryRunner runner;

  ReportingTask(QueryRunner runner) {
    this.runner = runner;
  }

  @Override
  public void run() {
    // The metric is static, shared by all runners.
    QueryRunner.activityMetric.refresh();
  }
}
