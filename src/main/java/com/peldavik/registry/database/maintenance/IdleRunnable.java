package com.peldavik.registry.database.maintenance;

/**
 * Runs when the dispatch of a round has no task ids left: the round is finished, so the next
 * periodic tick may start a new one.
 */
class IdleRunnable implements Runnable {
    final TaskScraper scraper;

    IdleRunnable(TaskScraper scraper) {
        this.scraper = scraper;
    }

    @Override
    public void run() {
        // Only ends the round; it never starts one itself.
        scraper.endScrapeRound();
    }
}
