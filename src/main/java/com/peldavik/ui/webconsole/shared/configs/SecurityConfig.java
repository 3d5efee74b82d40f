/*
 * Carries one setting, a maximum access-key lifetime held as a long, which is set through Builder
 * (its constructor is private) and can be round-tripped with toBuilder(); it also declares the
 * UserDatabase enum.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class SecurityConfig implements Serializable {
  public static enum UserDatabase {
    NONE,
    DB,
    LDAP,
    KEYSTONE,
    OIDC;
  }

  public static class Builder {

    private long maxAccessKeyLifetimeS;

    public Builder maxAccessKeyLifetimeS(long maxAccessKeyLifetimeS) {
      this.maxAccessKeyLifetimeS = maxAccessKeyLifetimeS;
      return this;
    }

    public SecurityConfig build() {
      return new SecurityConfig(this);
    }
  }

  private static final long serialVersionUID = 1L;

  private long maxAccessKeyLifetimeS;

  public SecurityConfig() {}

  private SecurityConfig(Builder builder) {
    this.maxAccessKeyLifetimeS = builder.maxAccessKeyLifetimeS;
  }

  public long getMaxAccessKeyLifetimeS() {
    return maxAccessKeyLifetimeS;
  }

  /**
   * Seeds a fresh builder with the current lifetime, so toBuilder().build() yields an equal copy;
   * the no-argument constructor leaves it at 0.
   */
  public Builder toBuilder() {
    return new Builder().maxAccessKeyLifetimeS(maxAccessKeyLifetimeS);
  }
}
