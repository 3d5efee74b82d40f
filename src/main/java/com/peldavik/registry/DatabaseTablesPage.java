/*
 * Serves an index page of registry database tables and passes deeper paths on to the matching
 * subpage. The index lists each subpage's link and title in the order the constructor sorted them.
 * Any other path is matched against the subpage paths, and the request gets a 404 when none fits.
 */
package com.peldavik.registry;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DatabaseTablesPage extends StatusPage {
    static final String basePath = "/db";
    private final List<StatusPage> subpages;

    /**
     * Sorts the caller's list in place with SubpageComparator and keeps that same list, so the
     * index order is fixed at construction.
     */
    public DatabaseTablesPage(List<StatusPage> subpages) {
        this.subpages = subpages;
        Collections.sort(subpages, new SubpageComparator(this));
    }

    @Override
    public String getTitle() {
        return "Registry Database Tables";
    }

    @Override
    public String getPath() {
        return basePath;
    }

    @Override
    public void render(String subpath, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Both "/db" and "/db/" render the index, and the comparison ignores case.
        if (subpath.equalsIgnoreCase(basePath) || subpath.equalsIgnoreCase(basePath + "/")) {
            StringBuilder builder = new StringBuilder();
            StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
            for (final StatusPage subpage : subpages) {
                builder.append("<a href=\"" + subpage.getPath() + "\">" + subpage.getTitle() + "</a></br>");
            }
            builder.append("</body></html>\n");
            StatusPageTemplate.sendHtmlOrTextResponse(resp, builder.toString());
        } else {
            boolean isSubmodule = false;
            // Plus signs become spaces before matching, but the subpage still receives the
            // original subpath. The first subpage whose path matches, with or without a trailing
            // slash, handles the request.
            String fullyDecodedPath = subpath.replaceAll("\\+", " ");
            for (StatusPage subpage : subpages) {
                if (fullyDecodedPath.equalsIgnoreCase(subpage.getPath()) ||
                        fullyDecodedPath.equalsIgnoreCase(subpage.getPath() + "/")) {
                    subpage.render(subpath, req, resp);
                    isSubmodule = true;
                    break;
                }
            }
            if (!isSubmodule) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                Logging.logMessage(Logging.LEVEL_ERROR, this,
                        "Cannot find submodule for the path %s", subpath);
            }
        }
    }

    @Override
    public boolean isHidden() {
        return true;
    }
}
