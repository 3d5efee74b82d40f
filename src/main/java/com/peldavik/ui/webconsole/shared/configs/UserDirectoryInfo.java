/*
 * Describes one user directory by its name, id, type and disabled flag as a serializable value
 * built through the nested Builder. Each Builder setter replaces one field, and build copies all
 * four into a new instance; disabled is false when it was never set.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.peldavik.ui.webconsole.shared.configs.UserSource.DirectoryType;

import java.io.Serializable;

public class UserDirectoryInfo implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String name;
    private String id;
    private DirectoryType type;
    private boolean disabled;

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder type(DirectoryType type) {
      this.type = type;
      return this;
    }

    public Builder disabled(boolean disabled) {
      this.disabled = disabled;
      return this;
    }

    public UserDirectoryInfo build() {
      return new UserDirectoryInfo(this);
    }
  }


  private String name;
  private String id;
  private DirectoryType type;
  private boolean disabled;


  /**
   * Leaves every reference field null and disabled false; the Builder is the intended way to fill
   * the fields.
   */
  @Deprecated
  public UserDirectoryInfo() {
  }

  /**
   * The fields are read once here, so changing the builder afterwards does not affect this
   * instance.
   */
  public UserDirectoryInfo(Builder builder) {
    name = builder.name;
    id = builder.id;
    type = builder.type;
    disabled = builder.disabled;
  }

  public String getName() {
    return name;
  }

  public String getId() {
    return id;
  }

  public DirectoryType getType() {
    return type;
  }

  public boolean isDisabled() {
    return disabled;
  }
}
