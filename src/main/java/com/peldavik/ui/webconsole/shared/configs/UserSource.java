/*
 * Identifies where a user account comes from: its directory type, directory id, the user's id in
 * that directory and a last-update time in milliseconds. Instances are built through the nested
 * Builder, and most getters return stored values unchanged. Two getters fill gaps:
 * getDirectoryIdOrMaybeLegacyId supplies a fixed id for the internal database and Keystone when
 * none is stored, and getLastUpdateTimestampMillisAsPrimitive turns a missing time into 0.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

import javax.annotation.Nullable;

public class UserSource implements Serializable {
  private static final long serialVersionUID = 1L;

  // DB assigned id for INTERNAL_DATABASE
  public static final String LOCAL_DATABASE_ID = "INTERNAL_DATABASE";
  // The directory name for internal database in user's session data
  public static final String LOCAL_DATABASE_NAME = "DB";
  // DB assigned id for KEYSTONE
  public static final String KEYSTONE_DATABASE_ID = "KEYSTONE";

  /**
   * Only INTERNAL_DATABASE and KEYSTONE have fixed fallback ids in getDirectoryIdOrMaybeLegacyId;
   * LDAP and OIDC depend on a stored directoryId.
   */
  public enum DirectoryType {
    INTERNAL_DATABASE,
    LDAP,
    KEYSTONE,
    OIDC,
  }

  public static class Builder {
    private DirectoryType directoryType;
    private String directoryId;
    /**
     * Boxed Long, so a time that was never set stays null instead of becoming 0.
     */
    private Long lastUpdateTimestampMillis;
    private String userId;

    public Builder directoryType(DirectoryType directoryType) {
      this.directoryType = directoryType;
      return this;
    }

    public Builder directoryId(String directoryId) {
      this.directoryId = directoryId;
      return this;
    }

    public Builder lastUpdateTimestampMillis(Long lastUpdateTimestampMillis) {
      this.lastUpdateTimestampMillis = lastUpdateTimestampMillis;
      return this;
    }

    public Builder userId(String userId) {
      this.userId = userId;
      return this;
    }

    public UserSource build() {
      return new UserSource(this);
    }
  }

  private DirectoryType directoryType;
  private String directoryId;
  private Long lastUpdateTimestampMillis;
  private String userId;

  @Deprecated
  public UserSource() {}

  public UserSource(Builder builder) {
    directoryType = builder.directoryType;
    directoryId = builder.directoryId;
    lastUpdateTimestampMillis = builder.lastUpdateTimestampMillis;
    userId = builder.userId;
  }

  public DirectoryType getDirectoryType() {
    return directoryType;
  }

  public String getDirectoryId() {
    return directoryId;
  }

  @Nullable
  public String getDirectoryIdOrMaybeLegacyId() {
    // The fallback applies only when no id is stored; a stored id is returned whatever the type.
    // For example, KEYSTONE with a null id yields KEYSTONE_DATABASE_ID, while LDAP or OIDC with a
    // null id yields null.
    if (directoryId == null) {
      if (directoryType == DirectoryType.INTERNAL_DATABASE) {
        return LOCAL_DATABASE_ID;
      } else if (directoryType == DirectoryType.KEYSTONE) {
        return KEYSTONE_DATABASE_ID;
      }
    }
    return directoryId;
  }

  public Long getLastUpdateTimestampMillis() {
    return lastUpdateTimestampMillis;
  }

  public long getLastUpdateTimestampMillisAsPrimitive() {
    // Null maps to 0, so an unset time reads as the epoch and sorts before any positive stored
    // time.
    return lastUpdateTimestampMillis == null ? 0 : lastUpdateTimestampMillis;
  }

  public String getUserId() {
    return userId;
  }
}
