/*
 * Carries the client type and client IP by which policy subjects can be filtered, assembled
 * through the nested Builder, whose values the constructor copies by reference. hasNoFilter
 * reports whether neither criterion is set.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class ClientPolicySubjectForFilter implements Serializable {

  private static final long serialVersionUID = 1;

  public static class Builder {
    private ClientScope.ClientType clientType;
    private String clientIp;

    public Builder clientType(ClientScope.ClientType clientType) {
      this.clientType = clientType;
      return this;
    }

    public Builder clientIp(String clientIp) {
      this.clientIp = clientIp;
      return this;
    }

    public ClientPolicySubjectForFilter build() {
      return new ClientPolicySubjectForFilter(this);
    }
  }

  /** @deprecated use {@link Builder} instead */
  @Deprecated
  public ClientPolicySubjectForFilter() {}

  public ClientPolicySubjectForFilter(final Builder builder) {
    this.clientType = builder.clientType;
    this.clientIp = builder.clientIp;
  }

  private ClientScope.ClientType clientType;
  private String clientIp;

  public ClientScope.ClientType getClientType() {
    return clientType;
  }

  public String getClientIp() {
    return clientIp;
  }

  /**
   * An empty IP string counts as unset, so a null clientType with clientIp "" yields true, while
   * any non-null clientType yields false.
   */
  public boolean hasNoFilter() {
    return (clientType == null && (clientIp == null || clientIp.isEmpty()));
  }
}
