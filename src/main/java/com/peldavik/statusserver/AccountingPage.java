package com.peldavik.statusserver;

import com.peldavik.common.report.ReportSource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The usage of the volumes this service serves, as last collected for the accounting: a page of its
 * own and a section of the landing page.
 */
public class AccountingPage extends StatusPage implements StatusSection {
    private final ReportSource source;
    /**
     * Empty until the first refresh; volatile so the landing page sees the HTML that refresh or
     * render built last.
     */
    private volatile String html = "";

    public AccountingPage(ReportSource source) {
        this.source = source;
    }

    @Override
    public String getTitle() {
        return "Accounting";
    }

    @Override
    public String getPath() {
        return "/accounting";
    }

    @Override
    public void refresh() {
        html = "<h3>Volume usage</h3>" + HtmlTable.formatMap(source.getRows(), true);
    }

    @Override
    public String toHtml() {
        return html;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // Rebuilt on each view, so the page shows the latest rows while the section keeps those of
        // its last refresh.
        refresh();
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(toHtml());
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }
}
