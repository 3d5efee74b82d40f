/*
 * Renders the request log's status page. When the request carries an enabled parameter, it first
 * reconfigures the log, so the page shows the settings just applied. Each record the log describes
 * is escaped, wrapped in a pre block, and laid out by HtmlTable.
 */
package com.peldavik.s3.request;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Status page of the S3 request log: the collected requests, and turning collection on or off
 * ("?enabled=true|false", "&removeCompleted=true|false").
 */
public class RequestLogComponent extends StatusPage {
    private final RequestLog requestLog;

    public RequestLogComponent(RequestLog requestLog) {
        this.requestLog = requestLog;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        String enabled = request.getParameter("enabled");
        // Without enabled, removeCompleted is ignored: ?removeCompleted=true alone changes
        // nothing.
        if (enabled != null) {
            String removeCompleted = request.getParameter("removeCompleted");
            // A missing removeCompleted keeps the current setting. Boolean.parseBoolean takes only
            // "true", case ignored, as true, so enabled=yes turns collection off.
            requestLog.configure(Boolean.parseBoolean(enabled), removeCompleted != null
                    ? Boolean.parseBoolean(removeCompleted) : requestLog.isRemoveCompleted());
        }
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append("<p>Collection is ").append(requestLog.isEnabled() ? "on" : "off")
                .append(requestLog.isRemoveCompleted() ? ", completed requests are removed" : "")
                .append(".</p>\n");
        List<String> records = new ArrayList<>();
        for (Object record : requestLog.describeAll()) {
            // String.valueOf turns a null record into "null". Escaping keeps the record text from
            // being read as markup.
            records.add("<pre>" + HtmlEscapers.htmlEscaper().escape(String.valueOf(record)) + "</pre>");
        }
        builder.append(HtmlTable.formatList(records, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "S3 Requests";
    }

    @Override
    public String getPath() {
        return "/s3requests";
    }
}
