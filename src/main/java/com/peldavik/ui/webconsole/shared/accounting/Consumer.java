/*
 * Holds one accounting Entity together with a single long usage figure; the Builder collects both
 * values and build() copies them into an instance that only exposes getters.
 */
package com.peldavik.ui.webconsole.shared.accounting;

import java.io.Serializable;

public class Consumer implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Unset fields keep their defaults: a null entity and a usage of 0.
   */
  public static class Builder {
    private Entity entity;
    private long usage;

    public Builder entity(Entity entity) {
      this.entity = entity;
      return this;
    }

    public Builder usage(long usage) {
      this.usage = usage;
      return this;
    }

    public Consumer build() {
      return new Consumer(this);
    }
  }

  private Entity entity;
  private long usage;

  /** Serialization constructor */
  private Consumer() {}

  private Consumer(Builder builder) {
    this.entity = builder.entity;
    this.usage = builder.usage;
  }

  public Entity getEntity() {
    return entity;
  }

  public long getUsage() {
    return usage;
  }
}
