package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.google.gson.GsonBuilder;
import com.peldavik.foundation.logging.Logging;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Header, footer and response helpers shared by the status pages.
 */
public final class StatusPageTemplate {

    /**
     * Closes the body and html elements opened by renderHeaderWithTitle.
     */
    private static final String FOOTER = "<p><a href=\"/\">Back to the status page</a></p>\n</body>\n</html>\n";

    private StatusPageTemplate() {
    }

    /**
     * Starts the document: html head with title and styles. The caller opens the body.
     */
    public static void renderHeader(StringBuilder builder, String title) {
        builder.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>");
        // The title is escaped in both places, so a title containing "<" or "&" cannot break the
        // markup.
        builder.append(HtmlEscapers.htmlEscaper().escape(title));
        builder.append("</title>\n");
        builder.append(StatusPageStyles.getStyles());
        builder.append("</head>\n");
    }

    /**
     * Starts the document and its body with the title as heading.
     */
    public static void renderHeaderWithTitle(StringBuilder builder, String title) {
        renderHeader(builder, title);
        builder.append("<body>\n<h1>");
        builder.append(HtmlEscapers.htmlEscaper().escape(title));
        builder.append("</h1>\n");
    }

    public static String getStandardFooter() {
        return FOOTER;
    }

    public static void renderFooter(StringBuilder builder) {
        builder.append(getStandardFooter());
    }

    /**
     * Sends the content with status 200, as HTML if it is an HTML document and as plain text
     * otherwise.
     */
    public static void sendHtmlOrTextResponse(HttpServletResponse response, String content) {
        // Only a document from renderHeader (or one starting with "<html") is sent as HTML. A
        // fragment, or text with leading whitespace, goes out as plain text.
        boolean html = content.startsWith("<!DOCTYPE html") || content.startsWith("<html");
        send(response, HttpServletResponse.SC_OK,
                (html ? "text/html" : "text/plain") + "; charset=utf-8", content);
    }

    /**
     * Sends the object serialized as JSON with status 200.
     */
    public static void sendJsonResponse(HttpServletResponse response, Object object) {
        // Pretty printing makes the JSON readable in a browser.
        send(response, HttpServletResponse.SC_OK, "application/json; charset=utf-8",
                new GsonBuilder().setPrettyPrinting().create().toJson(object));
    }

    /**
     * Sends status 503 with the message as plain text.
     */
    public static void sendUnavailableError(HttpServletResponse response, String message) {
        send(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "text/plain; charset=utf-8", message);
    }

    private static void send(HttpServletResponse response, int status, String contentType, String content) {
        try {
            // Encoded first so that Content-Length counts bytes, not chars: "é" is one char but
            // two UTF-8 bytes.
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // Status and headers must be set before the body is written, because writing may
            // commit the response.
            response.setStatus(status);
            response.setContentType(contentType);
            response.setContentLength(bytes.length);
            response.getOutputStream().write(bytes);
            response.getOutputStream().flush();
        } catch (IOException e) {
            Logging.logMessage(Logging.LEVEL_WARN, null, "Could not send status page response: %s", e);
        }
    }
}
