/*
 * Renders the environment variables and the system properties as two bordered tables, each escaped
 * and sorted by name.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the process environment and the JVM's system properties, sorted by name.
 */
public class EnvironmentPage extends StatusPage {

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append("<h2>Environment variables</h2>\n");
        // getenv already yields strings but goes through the same helper, so both tables are
        // escaped and sorted alike.
        builder.append(HtmlTable.formatMap(escaped(System.getenv()), true));
        builder.append("<h2>System properties</h2>\n");
        builder.append(HtmlTable.formatMap(escaped(System.getProperties()), true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    /**
     * Keys and values are HTML-escaped because HtmlTable writes cells as given, and String.valueOf
     * turns the Object keys and values of Properties into text. The TreeMap supplies the name
     * order the page shows.
     */
    private static Map<String, String> escaped(Map<?, ?> values) {
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            result.put(HtmlEscapers.htmlEscaper().escape(String.valueOf(entry.getKey())),
                    HtmlEscapers.htmlEscaper().escape(String.valueOf(entry.getValue())));
        }
        return result;
    }

    @Override
    public String getTitle() {
        return "Environment";
    }

    @Override
    public String getPath() {
        return "/environment";
    }
}
