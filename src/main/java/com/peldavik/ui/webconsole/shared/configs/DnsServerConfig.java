/*
 * Serializable DNS server settings: an enable flag, a domain and a list of preferred HTTP frontend
 * networks. They are built through Builder. toBuilder seeds a builder from an existing instance so
 * callers can derive a modified copy.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DnsServerConfig implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final boolean DEFAULT_ENABLE_DNS_SERVER = false;

  public static class Builder {
    private boolean enable;
    private String domain;
    /**
     * Package-private, unlike the other builder fields, so code in this package can read or assign
     * it directly.
     */
    List<String> preferredHttpFrontendNetworks;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder domain(String domain) {
      this.domain = domain;
      return this;
    }

    /**
     * Creates the list on the first call and appends on every call, so repeated calls accumulate.
     * A null collection makes addAll throw NullPointerException.
     */
    public Builder addAllPreferredHttpFrontendNetworks(Collection<String> preferred) {
      if (preferredHttpFrontendNetworks == null) {
        preferredHttpFrontendNetworks = new ArrayList<>();
      }
      preferredHttpFrontendNetworks.addAll(preferred);
      return this;
    }

    /**
     * Stores the given list reference itself. A later addAll call on this builder appends into
     * that same list object.
     */
    public Builder setPreferredHttpFrontendNetworks(List<String> preferredHttpFrontendNetworks) {
      this.preferredHttpFrontendNetworks = preferredHttpFrontendNetworks;
      return this;
    }

    public DnsServerConfig build() {
      return new DnsServerConfig(this);
    }
  }

  private boolean enable;
  private String domain;

  /**
   * Package-private, so classes in this package can access the list without the getter.
   */
  List<String> preferredHttpFrontendNetworks;

  public DnsServerConfig() {}

  public DnsServerConfig(Builder builder) {
    this.enable = builder.enable;
    this.domain = builder.domain;
    this.preferredHttpFrontendNetworks = builder.preferredHttpFrontendNetworks;
  }

  public boolean isEnable() {
    return enable;
  }

  public String getDomain() {
    return domain;
  }

  public List<String> getPreferredHttpFrontendNetworks() {
    return preferredHttpFrontendNetworks;
  }

  /**
   * Passes this instance's own list to the new builder. If that list is non-null, appending
   * through the returned builder changes the list this instance also holds.
   */
  public Builder toBuilder() {
    return new Builder()
        .enable(this.enable)
        .domain(this.domain)
        .setPreferredHttpFrontendNetworks(this.preferredHttpFrontendNetworks);
  }
}
