/*
 * Applies a requested level before reading the current one, so the page shows the level in force
 * after the request, then lists one link per level that asks for that level again.
 */
package com.peldavik.statusserver;

import com.peldavik.foundation.logging.Logging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the log level and changes it: "?level=N" sets level N (0 emergency ... 7 debug).
 */
public class LogLevelPage extends StatusPage {

    /**
     * Indexed by level number, so its order has to match the Logging level constants from
     * LEVEL_EMERG up.
     */
    private static final String[] LEVEL_NAMES = {
        "emergency", "alert", "critical", "error", "warning", "notice", "info", "debug"
    };

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        String newLevel = request.getParameter("level");
        if (newLevel != null) {
            // The -1 remains when parsing fails, so "abc" takes the same out-of-range path as "9"
            // and prints the error line; " 6 " is trimmed and accepted.
            int level = -1;
            try {
                level = Integer.parseInt(newLevel.trim());
            } catch (NumberFormatException e) {
                // reported below
            }
            if (level >= Logging.LEVEL_EMERG && level <= Logging.LEVEL_DEBUG) {
                // The new level is set on the static Logging class and the change is then logged
                // at notice level.
                Logging.setLevel(level);
                Logging.logMessage(Logging.LEVEL_NOTICE, this, "log level set to %d via the status page",
                        level);
            } else {
                builder.append("<p>Invalid log level, expected 0 to 7.</p>\n");
            }
        }
        int current = Logging.getLevel();
        builder.append("<p>Current log level: " + current + " (" + LEVEL_NAMES[current] + ")</p>\n");
        Map<String, String> levels = new LinkedHashMap<>();
        for (int level = Logging.LEVEL_EMERG; level <= Logging.LEVEL_DEBUG; level++) {
            // The key is link HTML, which HtmlTable writes unescaped, so each level number renders
            // as a clickable link.
            levels.put("<a href=\"" + getPath() + "?level=" + level + "\">" + level + "</a>",
                    LEVEL_NAMES[level]);
        }
        builder.append(HtmlTable.formatMap(levels, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Log level";
    }

    @Override
    public String getPath() {
        return "/loglevel";
    }
}
