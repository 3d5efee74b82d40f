/*
 * Serves an unprotected plain-text health check that answers with an unavailable error until
 * markUp has been called, and with a short "up and running" text from then on. Whatever finishes
 * startup must call markUp, or every check keeps failing.
 */
package com.peldavik.statusserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public class HealthPage extends StatusPage {

    /**
     * Volatile, so request threads see the change that markUp makes on another thread without
     * locking. It starts false, so the page reports unavailable until markUp runs.
     */
    private volatile boolean healthy = false;

    @Override
    public String getTitle() {
        return "Status Server Health";
    }

    @Override
    public String getPath() {
        return "/serviceHealth";
    }

    @Override
    public boolean isPlainText() {
        return true;
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void render(String path,
                       HttpServletRequest request,
                       HttpServletResponse response) {
        if (healthy) {
            StatusPageTemplate.sendHtmlOrTextResponse(response,
                                                      "status server is up and running");
        } else {
            StatusPageTemplate.sendUnavailableError(response,
                                                    "Service is not availble");
        }
    }

    /**
     * The switch is one-way: nothing in this class ever sets the flag back to false.
     */
    public void markUp() {
        this.healthy = true;
    }
}
