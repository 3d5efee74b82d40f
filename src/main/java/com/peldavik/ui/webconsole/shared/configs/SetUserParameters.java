package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * Parameters for setting a user; which of password and metadata is null tells a new user from a
 * password-only or metadata-only update.
 */
public class SetUserParameters implements Serializable {
  private static final long serialVersionUID = 1L;

  private String userName;
  private String password;
  private UserMetadata metadata;

  /**
   * No-argument constructor needed for serialization; instances are meant to come from the factory
   * methods.
   */
  private SetUserParameters() {}

  private SetUserParameters(String userName, String password, UserMetadata metadata) {
    this.userName = userName;
    this.password = password;
    this.metadata = metadata;
  }

  public String getUserName() {
    return userName;
  }

  public String getPassword() {
    return password;
  }

  public UserMetadata getMetadata() {
    return metadata;
  }

  /**
   * Creates a set to create a completely new user.
   *
   * @param userName The unique name of the user.
   * @param password The user's password.
   * @param metadata The user's metadata.
   */
  public static SetUserParameters createNewUserSet(
      String userName, String password, UserMetadata metadata) {
    return new SetUserParameters(userName, password, metadata);
  }

  /**
   * Creates a set to update a user's metadata.
   *
   * @param userName The unique name of the user.
   * @param metadata The user's metadata.
   */
  public static SetUserParameters createUpdateMetadataSet(String userName, UserMetadata metadata) {
    // Password is left null so only the metadata is set.
    return new SetUserParameters(userName, null, metadata);
  }

  /**
   * Creates a set to update a user's password.
   *
   * @param userName The unique name of the user.
   * @param password The user's password.
   */
  public static SetUserParameters createUpdatePasswordSet(String userName, String password) {
    // Metadata is left null so only the password is set.
    return new SetUserParameters(userName, password, null);
  }
}
