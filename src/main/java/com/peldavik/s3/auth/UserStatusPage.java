/*
 * Serves an HTML status page that shows the AuthProvider's status and description. On every path
 * except the privacy one it adds a table of access key ids and their user records. The HTML is
 * built in a StringBuilder and sent through StatusPageTemplate.
 */
package com.peldavik.s3.auth;

import com.google.common.html.HtmlEscapers;
import com.peldavik.statusserver.StatusPageTemplate;
import com.peldavik.statusserver.StatusPage;

import java.util.Map;

/**
 * A user database status page.
 * Generates an overview about all the current user.
 *
 */
public class UserStatusPage extends StatusPage {

    private static final String USERS_PATH = "users";
    /**
     * Compared against the lowercased request URI, so any letter case of this suffix hides the key
     * table.
     */
    public static final String PRIVACY_PATH = "users/privacy";

    /**
     * The provider whose configuration, statistics and user directory are rendered.
     */
    private final AuthProvider extractor;

    public UserStatusPage(AuthProvider extractor) {
        this.extractor = extractor;
    }


    @Override
    public void render(
            java.lang.String relativUrl,
            jakarta.servlet.http.HttpServletRequest request,
            jakarta.servlet.http.HttpServletResponse response) {
        StringBuilder html = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(html, getTitle());
        html.append("<h2>Extractor Configuration</h2>");
        html.append("<pre>" + extractor.getStatus() + "</pre>");
        html.append("<h2>Extractor Statistics</h2>");
        html.append("<pre>" + extractor.getDescription() + "</pre>");

        // The privacy view still shows configuration and statistics and omits only the key table.
        if (!request.getRequestURI().toString().toLowerCase()
                .endsWith(PRIVACY_PATH)) {
            html.append("<h2>AccessKeys</h2>");
            html.append("<table class=\"mainTable\">");
            html.append("<tr class=\"mainTable\"><td style=\"font-weight:bold;font-size:16px;\">");
            html.append("AccessKeyId</td>");
            html.append("<td style=\"font-weight:bold;font-size:16px;\">User Data</td></tr>");
            html.append("</td></tr>");

            // Format the user records
            for (Map.Entry<String, UserRecord> users : extractor.getUserDirectory()
                    .entrySet()) {
                UserRecord userData = users.getValue();

                html.append("<tr class=\"mainTable\"><td class=\"uuid\"><nobr>");
                // Keys and user records are HTML-escaped; String.valueOf turns a null key into
                // "null".
                html.append(HtmlEscapers.htmlEscaper().escape(String.valueOf(users.getKey())));
                html.append("</nobr></td><td class=\"dump\"><pre>");
                html.append(HtmlEscapers.htmlEscaper().escape(userData.toString()));
                html.append("</pre></td></tr>");
            }
            html.append("</table></body></html>\n");
        }

        // The complete page is sent in one response once all sections are appended.
        StatusPageTemplate.sendHtmlOrTextResponse(response, html.toString());
    }

    @Override
    public String getTitle() {
        return "S3 User Backend";
    }

    @Override
    public String getPath() {
        // Served under "/users"; the privacy variant is recognised by its URI suffix inside
        // render.
        return "/" + USERS_PATH;
    }

    @Override
    public boolean isHidden() {
        return false;
    }
}
