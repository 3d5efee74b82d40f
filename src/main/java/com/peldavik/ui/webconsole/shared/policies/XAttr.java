/*
 * Holds an extended attribute's name and value as strings. They are set through the Builder's
 * chained setters and copied into a new attribute by build(), after which the getters are the only
 * access to them.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

/**
 * An extended file attribute: name and value.
 */
public class XAttr implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String name;
    private String value;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder value(String value) {
      this.value = value;
      return this;
    }

    public XAttr build() {
      return new XAttr(this);
    }
  }

  private String name;
  private String value;

  /**
   * Leaves name and value null, the same as an empty Builder.
   */
  @Deprecated
  public XAttr() {
  }

  public XAttr(Builder builder) {
    this.name = builder.name;
    this.value = builder.value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
