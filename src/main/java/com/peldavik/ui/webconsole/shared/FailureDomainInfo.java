/*
 * A lighter form of FailureDomain holding only a name and a FailureDomainType, without the IP and
 * network lists. It is set once through the Builder and then only read. The public no-argument
 * constructor leaves both fields null.
 */
package com.peldavik.ui.webconsole.shared;

import java.io.Serializable;

public class FailureDomainInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String name;
    private FailureDomain.FailureDomainType domainType;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder domainType(FailureDomain.FailureDomainType domainType) {
      this.domainType = domainType;
      return this;
    }

    public FailureDomainInfo build() {
      return new FailureDomainInfo(this);
    }
  }

  private String name;
  private FailureDomain.FailureDomainType domainType;

  public FailureDomainInfo() {
  }

  private FailureDomainInfo(Builder builder) {
    this.name = builder.name;
    this.domainType = builder.domainType;
  }

  public String getName() {
    return name;
  }

  public FailureDomain.FailureDomainType getDomainType() {
    return domainType;
  }
}
