package com.peldavik.statusserver;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Protected page that shows the administrative token to a user who already logged in with it.
 */
class AdminTokenPage extends StatusPage {

    private final String token;

    AdminTokenPage(String token) {
        this.token = token;
    }

    @Override
    public String getTitle() {
        return "Administrative Token";
    }

    @Override
    public String getPath() {
        return "/token";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isPlainText() {
        // Plain text, so the token is sent as it is, with no page around it.
        return true;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // The whole answer is the token itself.
        StatusPageTemplate.sendHtmlOrTextResponse(response, token);
    }
}
