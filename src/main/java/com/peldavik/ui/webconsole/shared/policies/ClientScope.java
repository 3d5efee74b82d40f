package com.peldavik.ui.webconsole.shared.policies;

import com.google.common.base.Strings;

import java.io.Serializable;

/** A scope in which a rule's subject is considered applicable. */
public class ClientScope implements Serializable {

  private static final long serialVersionUID = 1;

  /**
   * Scope definitions are meant to be used with a single criterion, i.e. only one criterion per
   * scope type is allowed.
   */
  public enum FilterType {
    /** CIDR definition, e.g. 192.168.42.1/32 or 2001:db8::/48 */
    IP_ADDRESS,
    /** CIDR definition, e.g. 10.1.0.0/16 or 2001:db8::/40 */
    NETWORK,
    /**
     * client type, e.g. NATIVE, NFS. All other parameters must be empty, including the CIDR
     * subnets.
     */
    CLIENT_TYPE;
  }

  /** Principally, the method of access control the client is using */
  public enum ClientType {
    NATIVE,
    S3,
    NFS,
  }

  /**
   * The builder lets both a network and a client type be set, although getFilterType reports only
   * one of them.
   */
  public static class Builder {
    private String clientNetworkInCidr;
    private ClientType clientType;

    public Builder clientNetworkInCidr(String clientNetworkInCidr) {
      this.clientNetworkInCidr = clientNetworkInCidr;
      return this;
    }

    public Builder clientType(ClientType clientType) {
      this.clientType = clientType;
      return this;
    }

    public ClientScope build() {
      return new ClientScope(this);
    }
  }

  public ClientScope() {}

  public ClientScope(Builder builder) {
    this.clientNetworkInCidr = builder.clientNetworkInCidr;
    this.clientType = builder.clientType;
  }

  /**
   * Includes all clients within the CIDR networks. The same value syntax for IP address filters is
   * allowed here
   */
  private String clientNetworkInCidr;

  /** Only clients connecting in a specific method are matched */
  private ClientType clientType;

  public String getClientNetworkInCidr() {
    return clientNetworkInCidr;
  }

  public ClientType getClientType() {
    return clientType;
  }

  public FilterType getFilterType() {
    if (!Strings.isNullOrEmpty(clientNetworkInCidr)) {
      if (clientNetworkInCidr.endsWith("/32")) return FilterType.IP_ADDRESS;
      return FilterType.NETWORK;
    }
    if (clientType != null) {
      return FilterType.CLIENT_TYPE;
    }
    // Null when neither criterion is set; callers must handle a scope with no filter.
    return null;
  }
}
