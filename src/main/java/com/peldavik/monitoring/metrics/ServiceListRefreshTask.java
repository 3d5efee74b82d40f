package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.logging.Logging;

/**
 * Periodically refreshes the list of services to scrape.
 */
class ServiceListRefreshTask implements Runnable {

    final MetricsScraper scraper;

    ServiceListRefreshTask(MetricsScraper scraper) {
        this.scraper = scraper;
    }

    @Override
    public void run() {
        // An exception would end the periodic schedule, so it is logged and the next refresh runs.
        try {
            scraper.refreshServiceList();
        } catch (Throwable t) {
            // Throwable also covers Errors. Failures are logged at warning level, and the current
            // list keeps being used.
            Logging.logError(Logging.LEVEL_WARN, this, "Service list refresh for metrics scraping failed", t);
        }
    }
}
