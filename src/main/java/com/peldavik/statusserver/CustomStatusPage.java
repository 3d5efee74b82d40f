/*
 * Renders the overridden constants as a hand-built two-column table rather than through HtmlTable.
 * They are copied into a TreeMap so rows are sorted by raw constant name.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.constants.GlobalConstants;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Status page of the constants whose values the configuration overrides (the service's custom
 * settings), with their values.
 */
public class CustomStatusPage extends StatusPage {

    @Override
    public String getTitle() {
        return "Custom settings";
    }

    @Override
    public String getPath() {
        return "/custom";
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        // The header row is written once, so an empty override map yields a table holding only
        // this row.
        sb.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Constant</th><th>Value</th></tr>\n");
        for (Map.Entry<String, String> entry
                : new TreeMap<>(GlobalConstants.getInstance().getOverrideValues()).entrySet()) {
            // Key and value are escaped per cell; sorting uses the unescaped names, unlike a map
            // keyed by escaped text.
            sb.append("<tr class=\"mainTable\"><td>").append(HtmlEscapers.htmlEscaper().escape(entry.getKey()))
                    .append("</td><td>").append(HtmlEscapers.htmlEscaper().escape(entry.getValue()))
                    .append("</td></tr>\n");
        }
        sb.append("</table>\n");
        StatusPageTemplate.renderFooter(sb);
        sb.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(resp, sb.toString());
    }
}
