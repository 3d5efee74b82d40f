/*
 * Cell keys: subject permission entries and host restriction entries.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

public enum ScopeKey {

        SUBJECT_RESTRICTION,
        HOST_RESTRICTION
    }
