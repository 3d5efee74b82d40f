/*
 * Keys for NfsConfigScopeContainer cells holding virtual-IP and export entries.
 */
package com.peldavik.ui.webconsole.client.ui.config.nfs;

public enum ScopeKey {
  VIRTUAL_IP_CONFIG, EXPORT_CONFIG;
}
