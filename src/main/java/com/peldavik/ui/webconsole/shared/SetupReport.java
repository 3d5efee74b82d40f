/*
 * Serializable result of one setup step: a SetupState and an optional message, both fixed at
 * construction with no setters. The no-argument constructor leaves both null, so code reading a
 * default-built report must handle a null state.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class SetupReport implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum SetupStep {
        TERMS_AND_CONDITIONS,
        USER,
        AUTHORIZATION_MODE,
        LICENSE,
        SMTP,
        SERVICE_AUTH
    }

    public enum SetupState {
        CONFIGURED,
        FAILED,
        SKIPED
    }

    private SetupState state;
    private String message;

    public SetupReport() {

    }

    public SetupReport(SetupState state, String message) {
        this.state = state;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public SetupState getState() {
        return state;
    }
}
