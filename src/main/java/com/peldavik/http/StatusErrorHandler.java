package com.peldavik.http;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Error pages of the status server: Jetty's error responses without stack traces, so a failing
 * page does not show the server's internals to the browser.
 */
public class StatusErrorHandler extends ErrorHandler {

    public StatusErrorHandler() {
        // Set once here, so every error page from this handler leaves out stack traces.
        setShowStacks(false);
    }
}
