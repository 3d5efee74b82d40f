/*
 * Handles one batch of task ids from the scraper's shared rootTaskIds. It looks up each record in
 * the current system state and sorts the ids into start, update or stop groups by the first
 * handler that accepts them. Each non-empty group goes to its handler under that handler's latency
 * timer. It then loads the next batch and resubmits itself to the executor. An empty batch ends
 * the chain by submitting the idle runnable instead, and a load or handler error, or a rejected
 * submission, closes the round through endScrapeRound.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.database.transaction.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.TaskId;
import com.peldavik.systemstate.SystemState;
import com.peldavik.systemstate.SystemStateProvider;
import com.peldavik.systemstate.TaskRecord;
import com.peldavik.metrics.MetricTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

class TaskDispatchRunnable implements Runnable {

    final TaskScraper scraper;

    /**
     * Scratch lists reused by every run of the scraper's single dispatch instance; run clears them
     * first so ids from the previous batch are not handed to handlers again.
     */
    private final List regularTasks;
    private final List updateTaskIds;
    private final List stopTaskIds;

    TaskDispatchRunnable(TaskScraper scraper) {
        this.scraper = scraper;
        regularTasks = new ArrayList();
        updateTaskIds = new ArrayList();
        stopTaskIds = new ArrayList();
    }

    @Override
    public void run() {
        regularTasks.clear();
        updateTaskIds.clear();
        stopTaskIds.clear();

        try {
            // An empty batch means nothing is left to dispatch in this round; control passes to
            // the idle runnable and rootTaskIds is left as it is.
            if (scraper.rootTaskIds.isEmpty()) {
                scraper.executor.execute(scraper.idleTask);
                return;
            }

            try {
                String scraperId = null;
                SystemState sysState = SystemStateProvider.getCurrentSystemState();

                for (TaskId taskId : (List<TaskId>) scraper.rootTaskIds) {
                    TaskRecord taskRecord = sysState.getTask(taskId);
                    // Ids whose record is no longer in the system state are skipped and reach no
                    // handler.
                    if (taskRecord == null) {
                        continue;
                    }

                    // All tasks of one batch run at the same RPC target.
                    if (scraperId == null) {
                        // The RPC target of the first record found becomes the argument for
                        // loading the next batch, and the assertion expects every later record to
                        // share it. For example, records at targets A, A, B trip the assertion on
                        // the third record when assertions are enabled.
                        scraperId = taskRecord.getRunningAtRpcTarget();
                    }
                    assert scraperId.equals(taskRecord.getRunningAtRpcTarget()) : taskRecord;

                    // Handlers are checked in the order start, update, stop. A record none of them
                    // accepts is left out of this batch, and the asserts check that the accepting
                    // handler does not overlap with the others.
                    if (scraper.startTaskHandler.isEligible(taskRecord)) {
                        assert !scraper.updateTaskHandler.isEligible(taskRecord)
                                && !scraper.stopTaskHandler.isEligible(taskRecord)
                                && !scraper.settingsHandler.isEligible(taskRecord)
                                : taskRecord;
                        regularTasks.add(taskId);
                    } else if (scraper.updateTaskHandler.isEligible(taskRecord)) {
                        assert !scraper.startTaskHandler.isEligible(taskRecord)
                                && !scraper.stopTaskHandler.isEligible(taskRecord)
                                && !scraper.settingsHandler.isEligible(taskRecord)
                                : taskRecord;
                        updateTaskIds.add(taskId);
                    } else if (scraper.stopTaskHandler.isEligible(taskRecord)) {
                        assert !scraper.startTaskHandler.isEligible(taskRecord)
                                && !scraper.updateTaskHandler.isEligible(taskRecord)
                                : taskRecord;
                        stopTaskIds.add(taskId);
                    }
                }

                /**
                 * Handle all tasks of a handler at once.
                 */
                if (!regularTasks.isEmpty()) {
                    // Groups run in the fixed order start, update, stop. An exception from one
                    // handler skips the later groups and the next load.
                    MetricTimer timer = scraper.startLatencyTracker.start();
                    scraper.startTaskHandler.handleTasks(regularTasks);
                    timer.stop();
                }
                if (!updateTaskIds.isEmpty()) {
                    MetricTimer timer = scraper.updateLatencyTracker.start();
                    scraper.updateTaskHandler.handleTasks(updateTaskIds);
                    timer.stop();
                }
                if (!stopTaskIds.isEmpty()) {
                    MetricTimer timer = scraper.stopLatencyTracker.start();
                    scraper.stopTaskHandler.handleTasks(stopTaskIds);
                    timer.stop();
                }

                /**
                 * We're done with the current batch. Lets fetch next TaskIds.
                 */
                scraper.rootTaskIds = scraper.taskStore.loadSubTaskIds(scraperId);
                // Each batch runs as its own executor task, so the chain goes on until an empty
                // batch or an error. If every record was missing, scraperId stayed null and the
                // load used the same null argument as the first load.
                scraper.executor.execute(scraper.dispatchTask);
            } catch (ErrorResponseException ere) {
                // Retryable errors are neither logged nor recorded; either way the round is closed
                // and the next periodic tick starts over.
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
            // A RejectedExecutionException from execute is not logged, but the round is still
            // closed.
            if (!(o_O instanceof RejectedExecutionException)) {
                Logging.logError(Logging.LEVEL_WARN, this, o_O, "Could not scrape maintenance tasks because %s", o_O);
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
