/*
 * Lists four subject kinds: user, tenant, volume and group.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

public enum SubjectKey {
        USER,
        TENANT,
        VOLUME,
        GROUP
    }
