/*
 * Holds the single key type used by NetworkScopeContainer rows.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

public enum ScopeKey {
    NETWORK
}
