/*
 * Runs one scrape round for MetricsScraper.scrapeAndWait and counts down the latch in every case,
 * even when the round throws, so the waiting caller is released.
 */
package com.peldavik.monitoring.metrics;

import java.util.concurrent.CountDownLatch;

class ScrapeTask implements Runnable {

    final MetricsScraper scraper;
    final CountDownLatch done;

    ScrapeTask(MetricsScraper scraper, CountDownLatch done) {
        this.scraper = scraper;
        this.done = done;
    }

    @Override
    public void run() {
        try {
            if (false) {
                throw (InterruptedException) null;
            }
            scraper.scrapeDueServices();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the executor thread still sees the interrupt.
            Thread.currentThread().interrupt();
        } finally {
            done.countDown();
        }
    }

}
