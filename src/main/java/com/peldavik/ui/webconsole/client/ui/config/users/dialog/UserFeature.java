/*
 * Lists the four kinds of row the user dialog can hold: two tenant-based and two group-based.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

public enum UserFeature {
    ADMIN_OF_TENANT,
    MEMBER_OF_TENANT,
    MEMBER_OF_GROUP,
    PRIMARY_GROUP
}
