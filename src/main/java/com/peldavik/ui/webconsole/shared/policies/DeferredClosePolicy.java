package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/** Fine tune transparent file close operation */
public class DeferredClosePolicy implements Serializable {

  private static final long serialVersionUID = 1;

  public static class Builder {
    private Long deferCloseUpToS;

    /**
     * The value is in seconds; null means unset and 0 means close notifications are not deferred.
     */
    public Builder deferCloseUpToS(Long deferCloseUpToS) {
      this.deferCloseUpToS = deferCloseUpToS;
      return this;
    }

    public DeferredClosePolicy build() {
      return new DeferredClosePolicy(this);
    }
  }

  public DeferredClosePolicy() {}

  public DeferredClosePolicy(final Builder builder) {
    this.deferCloseUpToS = builder.deferCloseUpToS;
  }

  /**
   * Time constraint how long deferred file close notifications may be delayed.
   * Set to 0 to disable deferred close, in this case all close notifications are sent
   * as soon as possible
   */
  private Long deferCloseUpToS;

  /**
   * Time constraint how long deferred file close notifications may be delayed.
   * Set to 0 to disable deferred close, in this case all close notifications are sent
   * as soon as possible
   */
  public Long getDeferCloseUpToS() {
    return deferCloseUpToS;
  }

  /**
   * Time constraint how long deferred file close notifications may be delayed.
   * Set to 0 to disable deferred close, in this case all close notifications are sent
   * as soon as possible
   */
  public Long getDeferCloseUpToSAsPrimitive() {
    // Null maps to 0, which disables deferral. The return type is still a boxed Long despite the
    // name, but this getter never returns null.
    return (deferCloseUpToS == null) ? 0L : deferCloseUpToS;
  }
}
