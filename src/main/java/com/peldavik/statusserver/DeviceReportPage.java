package com.peldavik.statusserver;

import com.peldavik.monitoring.metrics.StatusProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * A report of the devices the service knows (its toString() renders it): a page of its own and a
 * section of the landing page, refreshed with the other sections.
 */
public class DeviceReportPage extends StatusPage implements StatusSection {
    /**
     * The provider renders the report through its toString(), so this page and the landing-page
     * section always show the same text.
     */
    private final StatusProvider report;

    public DeviceReportPage(StatusProvider report) {
        this.report = report;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        // render does not call refresh(), so the page shows what the last refresh of the sections
        // collected.
        builder.append(toHtml());
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public void refresh() {
        report.refresh();
    }

    @Override
    public String toHtml() {
        return report.toString();
    }

    @Override
    public String getTitle() {
        return "Device Report";
    }

    @Override
    public String getPath() {
        return "/device_report";
    }
}
