/*
 * Serves a Labels status page at /labels: an HTML table with one row per entity key from the
 * LabelStore, showing that entity's labels in text form.
 */
package com.peldavik.metadata;

import com.google.common.html.HtmlEscapers;
import com.peldavik.proto.LABEL;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status page of the labels the {@link LabelStore} holds (the SYSTEM labels the policy rules
 * match), by entity.
 */
public class RetryTaskVisitor extends StatusPage {
    private final LabelStore labelStore;

    public RetryTaskVisitor(LabelStore labelStore) {
        this.labelStore = labelStore;
    }

    @Override
    public String getTitle() {
        return "Labels";
    }

    @Override
    public String getPath() {
        return "/labels";
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        sb.append("<table class=\"mainTable\">\n<tr class=\"mainTable\"><th>Entity</th><th>Labels</th></tr>\n");
        // Copying into a TreeMap sorts rows by key string, so keys compare character by character:
        // 10/... sorts before 2/....
        for (Map.Entry<String, List<LABEL.Label>> entry : new TreeMap<>(labelStore.getAllLabels()).entrySet()) {
            // Keys and label text are HTML-escaped before being written into the page.
            sb.append("<tr class=\"mainTable\"><td>").append(HtmlEscapers.htmlEscaper().escape(entry.getKey()))
                    .append("</td><td><pre>");
            for (LABEL.Label label : entry.getValue()) {
                // trim drops the trailing newline of the protobuf text form, so each label ends
                // with exactly one newline inside the pre block.
                sb.append(HtmlEscapers.htmlEscaper().escape(label.toString().trim())).append('\n');
            }
            sb.append("</pre></td></tr>\n");
        }
        sb.append("</table>\n");
        StatusPageTemplate.renderFooter(sb);
        sb.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(resp, sb.toString());
    }
}
