/*
 * Serves the /tenants status page as one HTML table, with one row per entry of the tenant
 * repository's authorization map. Each key and value is written through its string form. The page
 * builds its own head and styles, then sends the result through the shared template helper.
 */
package com.peldavik.metadata;

import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageStyles;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

/**
 * Status page to show the local tenant repository.
 */
public class TenantsStatusPage extends StatusPage {
    private final TenantStream tenantRepo;

    public TenantsStatusPage(TenantStream tenantRepo) {
        this.tenantRepo = tenantRepo;
    }

    @Override
    public String getTitle() {
        return "Tenants";
    }

    @Override
    public String getPath() {
        return "/tenants";
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse resp) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><meta charset=\"UTF-8\">");
        // The title text is the page title, followed by a fixed suffix.
        sb.append("<title>").append(getTitle()).append("&nbsp;\u00b7 Peldavik</title>");
        sb.append(StatusPageStyles.getStyles());
        sb.append("</head>");
        // The visible heading is fixed text and differs from getTitle().
        sb.append("<body><h1>").append("Peldavik&nbsp;\u00b7 IP-based Access Control")
                .append("</h1>\n");

        sb.append("<h3>Local Tenant Repository</h3>\n");
        sb.append("<table class=\"mainTable\">\n");
        sb.append("<tr class=\"mainTable\">")
                .append("<th>Tenant UUID</th>")
                .append("<th>Access Rules</th></tr>\n");
        // Rows follow the iteration order of the returned map. The key and value are appended
        // through String.valueOf, so the value appears as its toString output inside a pre block.
        for (Map.Entry entry : tenantRepo.getTenantAuthorizations().entrySet()) {
            sb.append("<tr class=\"mainTable\"><td>").append(entry.getKey()).append("</td>")
                    .append("<td><pre>").append(entry.getValue()).append("</pre>")
                    .append("</td></tr>\n");
        }
        sb.append("</table>\n");
        sb.append("</body></html>\n");
        StatusPageTemplate.sendHtmlOrTextResponse(resp, sb.toString());
    }
}
