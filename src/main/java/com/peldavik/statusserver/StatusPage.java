package com.peldavik.statusserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * A module of the status server, served under its path and listed on the landing page.
 */
public abstract class StatusPage {

    /**
     * Title shown in the landing page's menu and in the page header.
     */
    public abstract String getTitle();

    /**
     * Path the page is served under, e.g. "/metrics"; subpaths are routed to it as well.
     */
    public abstract String getPath();

    /**
     * Writes the page for a request whose target is path (the full request path); an IOException
     * is left to the server, which answers the request with an error.
     */
    public abstract void render(String path, HttpServletRequest request, HttpServletResponse response)
            throws IOException;

    /**
     * Hidden pages are served but not listed on the landing page.
     */
    public boolean isHidden() {
        // Listed by default.
        return false;
    }

    /**
     * Protected pages need the admin token unless the server is local only.
     */
    public boolean isProtected() {
        // Protected by default; a page must override this to be reachable without the token.
        return true;
    }

    /**
     * Whether the page writes plain text instead of HTML.
     */
    public boolean isPlainText() {
        // HTML by default.
        return false;
    }
}
