/*
 * Builds the configuration page from every ConfigKey. Each property name is escaped and mapped
 * either to its escaped, formatted value from the config or, when the name looks secret, to a
 * placeholder. The TreeMap sorts rows by escaped name before HtmlTable renders them.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shows the service's configuration: every setting with its current (or default) value. Values of
 * passwords, tokens, secrets and keys are not shown.
 */
public class ConfigStatusDisplay extends StatusPage {
    private final AbstractConfig config;

    public ConfigStatusDisplay(AbstractConfig config) {
        this.config = config;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> values = new TreeMap<>();
        for (ConfigKey key : ConfigKey.values()) {
            String name = key.getPropertyString();
            // The placeholder goes in unescaped so its italics render; real values are always
            // escaped.
            values.put(HtmlEscapers.htmlEscaper().escape(name),
                    isSecret(name) ? "<i>hidden</i>" : HtmlEscapers.htmlEscaper().escape(format(config.getValue(key))));
        }
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(HtmlTable.formatMap(values, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    private static boolean isSecret(String name) {
        // Lower-casing makes the checks ignore case. "key" only counts at the end: x.signingKey is
        // hidden, while x.keyCount is shown.
        String lower = name.toLowerCase();
        return lower.contains("password") || lower.contains("token") || lower.contains("secret")
                || lower.endsWith("key");
    }

    private static String format(Object value) {
        // A null value shows as an empty cell rather than "null".
        if (value == null) {
            return "";
        } else if (value.getClass().isArray()) {
            // Arrays are joined with ", " through reflection, so primitive arrays work too:
            // int[]{1, 2} gives "1, 2" rather than the array's identity string.
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < Array.getLength(value); i++) {
                b.append(i == 0 ? "" : ", ").append(Array.get(value, i));
            }
            return b.toString();
        }
        return value.toString();
    }

    @Override
    public String getTitle() {
        return "Configuration";
    }

    @Override
    public String getPath() {
        return "/config";
    }
}
