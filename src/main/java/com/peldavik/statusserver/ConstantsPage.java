/*
 * Renders the constants overridden in GlobalConstants as one table. They are copied into a TreeMap
 * so the rows come out in name order, whatever order the source map has.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.constants.GlobalConstants;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the settings constants whose defaults are overridden, with their override values, sorted
 * by name. Constants not listed run with their defaults.
 */
public class ConstantsPage extends StatusPage {

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> overrides = new TreeMap<>();
        for (Map.Entry<String, String> entry :
                GlobalConstants.getInstance().getOverrideValues().entrySet()) {
            // Keys are escaped before they are inserted, so rows sort by the escaped text: a name
            // with & sorts as if it held &amp;.
            overrides.put(HtmlEscapers.htmlEscaper().escape(entry.getKey()),
                    HtmlEscapers.htmlEscaper().escape(entry.getValue()));
        }
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        // The heading sits between the page header and the table, above any rows.
        builder.append("<h2>Overridden constants</h2>\n");
        builder.append(HtmlTable.formatMap(overrides, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Constants";
    }

    @Override
    public String getPath() {
        return "/constants";
    }
}
