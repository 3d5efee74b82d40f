/*
 * Describes one failure domain: a name, its FailureDomainType, and lists of IP and network
 * strings. An instance can be filled through the Builder, or with setters after the public
 * no-argument constructor, so it stays mutable. In both paths the lists are stored by reference,
 * so the caller and this object share them.
 */
package com.peldavik.ui.webconsole.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;
import java.util.List;

public class FailureDomain implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public enum FailureDomainType implements IsSerializable {
    DISK,
    MACHINE,
    RACK,
    ROOM,
    CLUSTER,
    METRO,
    POWER_1,
    POWER_2
  }

  public static class Builder {
    private String name;
    private FailureDomainType domainType;
    private List<String> ip;
    private List<String> network;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder domainType(FailureDomainType domainType) {
      this.domainType = domainType;
      return this;
    }

    public Builder ip(List<String> ip) {
      this.ip = ip;
      return this;
    }

    public Builder network(List<String> network) {
      this.network = network;
      return this;
    }

    public FailureDomain build() {
      return new FailureDomain(this);
    }
  }

  private String name;
  private FailureDomainType domainType;
  private List<String> ip;
  private List<String> network;

  public FailureDomain() {
  }

  /**
   * Private, so only the Builder calls it. Any of the four fields left unset on the builder is
   * null here.
   */
  private FailureDomain(Builder builder) {
    this.name = builder.name;
    this.domainType = builder.domainType;
    this.ip = builder.ip;
    this.network = builder.network;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public FailureDomainType getDomainType() {
    return domainType;
  }

  public void setDomainType(FailureDomainType domainType) {
    this.domainType = domainType;
  }

  public List<String> getIp() {
    return ip;
  }

  /**
   * Replaces the list reference; passing null simply clears it.
   */
  public void setIp(List<String> ip) {
    this.ip = ip;
  }

  public List<String> getNetwork() {
    return network;
  }

  public void setNetwork(List<String> network) {
    this.network = network;
  }
}
