/*
 * Renders an HTML status page with a single table row for one refreshing stream subscription. The
 * row shows the stream's description and whether its first response has been handled. Both are
 * read from the subscription on each request, so the page reflects the current state, and the page
 * is framed and sent through the status page template.
 */
package com.peldavik.common.registry;

import com.google.common.html.HtmlEscapers;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Status page of a service's registry stream: which stream it follows and whether the first
 * response has arrived.
 */
public class SubscriptionStatusPage extends StatusPage {
    private final RefreshingService subscription;

    public SubscriptionStatusPage(RefreshingService subscription) {
        this.subscription = subscription;
    }

    @Override
    public String getTitle() {
        return "Subscriptions";
    }

    @Override
    public String getPath() {
        return "/subscriptions";
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, getTitle());
        sb.append("<table class=\"mainTable\">\n");
        sb.append("<tr class=\"mainTable\"><th>Stream</th><th>Initial response received</th></tr>\n");
        // The description comes from the subscription's name and uuid, so it is escaped to keep
        // their characters from breaking the markup. The boolean prints as true or false.
        sb.append("<tr class=\"mainTable\"><td>").append(HtmlEscapers.htmlEscaper().escape(subscription.toString())).append("</td><td>")
                .append(subscription.hasInitialResponse()).append("</td></tr>\n");
        sb.append("</table>\n");
        StatusPageTemplate.renderFooter(sb);
        StatusPageTemplate.sendHtmlOrTextResponse(response, sb.toString());
    }
}
