package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.logging.Logging;

/**
 * One periodic scrape round.
 */
class ScrapeRoundTask implements Runnable {

    final MetricsScraper scraper;

    ScrapeRoundTask(MetricsScraper scraper) {
        this.scraper = scraper;
    }

    @Override
    public void run() {
        // An exception would end the periodic schedule, so it is logged and the next round runs.
        try {
            scraper.scrapeDueServices();
        } catch (Throwable t) {
            // Throwable also covers Errors. A failed round is logged at warning level only.
            Logging.logError(Logging.LEVEL_WARN, this, "Metrics scrape round failed", t);
        }
    }
}
