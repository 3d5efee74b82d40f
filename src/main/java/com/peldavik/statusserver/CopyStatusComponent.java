/*
 * Renders the copy worker's rows as one HTML table. Each row is a list of cell strings passed to
 * HtmlTable.formatRow with its own size as the column count, so rows may differ in width.
 */
package com.peldavik.statusserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

/**
 * Shows the copy worker's jobs: a summary row, then one row per copy job.
 */
public class CopyStatusComponent extends StatusPage {
    private final StatusProvider copyWorker;

    public CopyStatusComponent(StatusProvider copyWorker) {
        this.copyWorker = copyWorker;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append("<table class=\"mainTable\">\n");
        for (Object row : copyWorker.getRows()) {
            // Unchecked cast: a row that is not a List throws ClassCastException here, before the
            // response is sent.
            List<String> cells = (List<String>) row;
            builder.append(HtmlTable.formatRow(cells, cells.size()));
        }
        builder.append("</table>\n");
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Copy Jobs";
    }

    @Override
    public String getPath() {
        return "/copy";
    }
}
