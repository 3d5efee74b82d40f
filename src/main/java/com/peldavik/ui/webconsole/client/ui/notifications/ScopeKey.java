package com.peldavik.ui.webconsole.client.ui.notifications;

/**
 * Enumeration defining keys for possible scopes.
 */
public enum ScopeKey {
    /** Scope for the notification rule configuration. */
    NOTIFICATION_RULE_CONFIG;
}
