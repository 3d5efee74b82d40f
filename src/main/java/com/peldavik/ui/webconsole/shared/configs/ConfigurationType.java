/*
 * Lists the kinds of configuration. It implements both Serializable and GWT's IsSerializable so
 * the values can cross GWT RPC.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public enum ConfigurationType implements Serializable, IsSerializable {
  FAILURE_DOMAINS,
  TENANT_DOMAIN,
  RULE_CONFIGURATION,
  USER,
  QUOTA_POOL,
  SYSTEM_CONFIGURATION,
  EXTERNAL_STORAGE_LOCATION,
  VIRTUAL_IP,
  EXPORTS,
}
