/*
 * Pairs an access key id with its key type in a plain holder; the constructor sets both fields and
 * nothing afterwards changes them.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;

/**
 * Holds an access key id together with its type.
 */
public class AccessKeyParameters {

  private String accessKeyId;
  private AccessKeyCredentials.AccessKeyType type;

  public AccessKeyParameters(String accessKeyId, AccessKeyCredentials.AccessKeyType type) {
    this.accessKeyId = accessKeyId;
    this.type = type;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }

  public AccessKeyCredentials.AccessKeyType getType() {
    return type;
  }
}
