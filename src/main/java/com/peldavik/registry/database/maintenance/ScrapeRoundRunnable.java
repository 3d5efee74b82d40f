/*
 * Runs one periodic scrape round, unless a round is still open or handler RPCs are pending. It
 * opens the round by starting the round timer, then refreshes scheduled tasks. It loads the first
 * batch of task ids into the scraper's shared state, updates root task metrics and hands the batch
 * to the dispatch runnable on the executor. The round stays open across that hand-off, and any
 * failure before it closes the round through endScrapeRound so a later tick can start again.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.MetricTimer;

import java.util.concurrent.RejectedExecutionException;

class ScrapeRoundRunnable implements Runnable {
    final TaskScraper scraper;

    ScrapeRoundRunnable(TaskScraper scraper) {
        this.scraper = scraper;
    }

    @Override
    public void run() {
        // Pending handler RPCs from earlier dispatches block a new round; the tick is only counted
        // as skipped.
        if (TaskScraper.pendingRpcsGauge.get() > 0) {
            TaskScraper.roundsSkippedCounter.increment();
            return;
        }

        // A non-null batch means the previous round is still dispatching, so two rounds never run
        // at once.
        if (scraper.rootTaskIds != null) {
            TaskScraper.roundsSkippedCounter.increment();
            return;
        }

        try {
            assert scraper.roundLock == null : "The last scrape round did not tidy up!";
            TaskScraper.roundsStartedCounter.increment();
            scraper.roundLock = scraper.sumLatencyTracker.start();

            MetricTimer schedulerTimer = scraper.schedulerLatencyTracker.start();
            try {
                // A failed scheduler refresh does not abort the round; only non-retryable errors
                // are logged, then loading continues.
                scraper.scrapeScheduler.refreshTasks();
            } catch (ErrorResponseException ere) {
                if (!ErrorClassifier.isRetryableException(ere)) {
                    Logging.logMessage(Logging.LEVEL_WARN, this, "Could not schedule maintenance tasks because %s", ere);
                }
            } finally {
                schedulerTimer.stop();
            }

            try {
                // The null argument loads the first batch; the dispatch runnable reloads later
                // batches with an argument taken from the records it handled.
                scraper.rootTaskIds = scraper.taskStore.loadSubTaskIds(/* startAt */ null);
                scraper.collectRootTasks();
                scraper.executor.execute(scraper.dispatchTask);
            } catch (ErrorResponseException ere) {
                if (!ErrorClassifier.isRetryableException(ere)) {
                    Logging.logMessage(Logging.LEVEL_WARN, this,
                            "Could not scrape maintenance tasks because %s", ere);
                    /**
                     * Record the error text.
                     */
                    TaskScraper.latestErrorMetric.set(String.valueOf(ere));
                }

                /**
                 * Finish scrape round. We will try again.
                 */
                scraper.endScrapeRound();
            }
        } catch (Throwable o_O) {
            // A rejected submission is not logged as an error, but the round is still closed so
            // rootTaskIds and roundLock are reset.
            if (!(o_O instanceof RejectedExecutionException)) {
                Logging.logError(Logging.LEVEL_WARN, this, o_O,
                        "Could not scrape maintenance tasks because %s", o_O);
                TaskScraper.latestErrorMetric.set(String.valueOf(o_O));
            }
            /**
             * Else we're shutting down...
             */
            // Finish scrape round. We will try again.
            scraper.endScrapeRound();
        }
    }
}
