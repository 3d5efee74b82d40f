/*
 * Holds the settings for devices that become ready to eject: an enable flag, an optional unmount
 * flag and an optional LED type. The fields of the policy and of its builder are public, so they
 * can be set directly as well as through the Builder. The OrDefault getters replace a null unmount
 * flag or LED type with DEFAULT_CONFIG's values, false and NONE.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class EjectableDevicesPolicy implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Choice of LED for a device that is ready to eject; NONE is the default.
   */
  public static enum LedType {
    NONE,
    LOCATE,
    FAILURE,
    ;
  }

  /** Builder for {@link EjectableDevicesPolicy} class. */
  public static class Builder {
    public boolean enable;
    public Boolean unmountOnReadyToEject;
    public LedType ledOnReadyToEject;

    public Builder enable(boolean enable) {
      this.enable = enable;
      return this;
    }

    public Builder unmountOnReadyToEject(Boolean unmountOnReadyToEject) {
      this.unmountOnReadyToEject = unmountOnReadyToEject;
      return this;
    }

    public Builder ledOnReadyToEject(LedType ledOnReadyToEject) {
      this.ledOnReadyToEject = ledOnReadyToEject;
      return this;
    }

    public EjectableDevicesPolicy build() {
      return new EjectableDevicesPolicy(this);
    }
  }

  /**
   * Everything off: enable false, unmount false and LED NONE, so the fallback getters never return
   * null.
   */
  private static final EjectableDevicesPolicy DEFAULT_CONFIG =
      new EjectableDevicesPolicy.Builder()
      .enable(false)
      .unmountOnReadyToEject(false)
      .ledOnReadyToEject(LedType.NONE).build();

  public boolean enable;

  // NOTE: `unmountOnReadyToEject` may be null.
  public Boolean unmountOnReadyToEject;

  // NOTE: `ledOnReadyToEject` may be null.
  public LedType ledOnReadyToEject;

  /** Used during (de)serialization. */
  @Deprecated
  public EjectableDevicesPolicy() {
    // For serialization only.
  }

  public EjectableDevicesPolicy(Builder builder) {
    this.enable = builder.enable;
    this.unmountOnReadyToEject = builder.unmountOnReadyToEject;
    this.ledOnReadyToEject = builder.ledOnReadyToEject;
  }

  public boolean isEnable() {
    return enable;
  }

  public Boolean getUnmountOnReadyToEject() {
    return unmountOnReadyToEject;
  }

  /**
   * Example: a policy whose public field was set to null after construction still returns false
   * here.
   */
  public Boolean getUnmountOnReadyToEjectOrDefault() {
    return unmountOnReadyToEject == null ?
        DEFAULT_CONFIG.getUnmountOnReadyToEject() : unmountOnReadyToEject;
  }

  public LedType getLedOnReadyToEject() {
    return ledOnReadyToEject;
  }

  public LedType getLedOnReadyToEjectOrDefault() {
    return ledOnReadyToEject == null ?
        DEFAULT_CONFIG.getLedOnReadyToEject() : ledOnReadyToEject;
  }

  public static EjectableDevicesPolicy getDefault() {
    return DEFAULT_CONFIG;
  }
}
