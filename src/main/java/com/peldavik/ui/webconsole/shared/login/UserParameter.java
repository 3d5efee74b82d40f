package com.peldavik.ui.webconsole.shared.login;

import java.io.Serializable;

/**
 * A user name with a password, e.g. to log in, to test a user directory or to change the password.
 */
public class UserParameter implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String username;
    private String password;

    public Builder username(String username) {
      this.username = username;
      return this;
    }

    public Builder password(String password) {
      this.password = password;
      return this;
    }

    /**
     * Each call makes a new object from the values set so far; unset fields stay null and nothing
     * is checked.
     */
    public UserParameter build() {
      return new UserParameter(this);
    }
  }

  private String username;
  private String password;

  /**
   * Leaves both fields null; the builder constructor is the one that sets them.
   */
  @Deprecated
  public UserParameter() {
  }

  /**
   * Takes the builder's values as they are at this call; later builder calls do not change this
   * object.
   */
  public UserParameter(Builder builder) {
    this.username = builder.username;
    this.password = builder.password;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }
}
