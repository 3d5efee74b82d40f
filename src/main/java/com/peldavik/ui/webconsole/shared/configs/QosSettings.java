/*
 * Holds three integer quality-of-service settings as a serializable value object: callers set them
 * on Builder, build() copies them into a new instance, and the getters only read them back.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

public class QosSettings implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    /**
     * Any setter left uncalled leaves its value at 0, and build() passes that 0 through unchanged.
     */
    private int ibTrafficClass;
    private int ibServiceLevel;
    private int roceDscp;

    public Builder ibTrafficClass(int ibTrafficClass) {
      this.ibTrafficClass = ibTrafficClass;
      return this;
    }

    public Builder ibServiceLevel(int ibServiceLevel) {
      this.ibServiceLevel = ibServiceLevel;
      return this;
    }

    public Builder roceDscp(int roceDscp) {
      this.roceDscp = roceDscp;
      return this;
    }

    public QosSettings build() {
      return new QosSettings(this);
    }
  }

  private int ibTrafficClass;
  private int ibServiceLevel;
  private int roceDscp;

  @Deprecated
  public QosSettings() {}

  /**
   * Copies the builder's current primitive values, so later builder calls do not affect an
   * instance already built.
   */
  public QosSettings(Builder builder) {
    this.ibTrafficClass = builder.ibTrafficClass;
    this.ibServiceLevel = builder.ibServiceLevel;
    this.roceDscp = builder.roceDscp;
  }

  public int getIbTrafficClass() {
    return ibTrafficClass;
  }

  public int getIbServiceLevel() {
    return ibServiceLevel;
  }

  public int getRoceDscp() {
    return roceDscp;
  }
}
