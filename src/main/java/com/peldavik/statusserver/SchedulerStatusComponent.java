package com.peldavik.statusserver;

import com.peldavik.foundation.scheduler.SchedulerStats;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The IO schedulers' queues and rates: a page of its own and a section of the landing page.
 */
public class SchedulerStatusComponent extends StatusPage implements StatusSection {
    private final SchedulerStats schedulerStats;

    public SchedulerStatusComponent(SchedulerStats schedulerStats) {
        this.schedulerStats = schedulerStats;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        // The page shows the same HTML as the landing page section.
        builder.append(toHtml());
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public void refresh() {
        // The summary is computed from the current counters on every read.
    }

    @Override
    public String toHtml() {
        // Built from the counters on every call, so there is no cached state to refresh.
        return schedulerStats.getSummaryHtml();
    }

    @Override
    public String getTitle() {
        return "Scheduler";
    }

    @Override
    public String getPath() {
        return "/scheduler";
    }
}
