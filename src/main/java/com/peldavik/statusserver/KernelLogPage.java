/*
 * Renders a log provider's content as an escaped preformatted block under the time it was last
 * retrieved.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;

/**
 * Shows the recent kernel log lines of a log provider and when they were read.
 */
public class KernelLogPage extends StatusPage {

    private final LogStatusProvider logProvider;

    public KernelLogPage(LogStatusProvider logProvider) {
        this.logProvider = logProvider;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // Read once, so the check for zero and the printed time use the same value.
        long lastRetrieval = logProvider.getLastRetrievalTime();
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        // Zero is the provider's marker for never read; any other value is epoch milliseconds,
        // printed as an ISO-8601 UTC instant. The log text is escaped so that < and & show
        // literally, and pre keeps its line breaks.
        builder.append("<p>Last retrieved: ")
                .append(lastRetrieval == 0 ? "never" : Instant.ofEpochMilli(lastRetrieval).toString())
                .append("</p>\n<pre>")
                .append(HtmlEscapers.htmlEscaper().escape(logProvider.getLogContent()))
                .append("</pre>\n");
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Kernel Log";
    }

    @Override
    public String getPath() {
        return "/kernel_log";
    }
}
