/*
 * Models one user account as a serializable record: identity, password hash with its salt and hash
 * method, email, role, last login data, access-key credentials, group membership, tenant ids and
 * the directories the user comes from. Instances are made through Builder, whose list adders
 * create lists lazily and accumulate, and toBuilder() turns an instance back into a builder for
 * edits. From the stored data, getUserType() derives a user type from role and tenant-admin ids,
 * getAccountType() derives an account type from user sources, and extractGroupIdByGroupType()
 * picks one of these, or a fixed id, as a grouping key.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class UserConfiguration implements Serializable {
  public static enum HashMethod {
    SALTED_SHA512,
    SALTED_PBKDF2_SHA512;
  }

  /** Used to group users by user type(role) or user directory(auth_directory) */
  public static enum UserGroupType {
    DIRECTORY,
    USER_TYPE,
    NONE;
  }

  /**
   * Defines main type of user. One of the group type where user could be joined by {@link
   * UserGroupType}.
   */
  public static enum UserType {
    SUPER_USER,
    FILESYSTEM_ADMIN,
    HARDWARE_OPERATOR,
    TENANT_ADMIN,
    UNPRIVILEGED_USER;
  }

  public static enum AccountType {
    // Where source content is null or empty
    BUILT_IN,
    LDAP,
    OIDC,
    KEYSTONE,
    MULTIPLE_DIRECTORIES,
  }

  /** Stub name for user group which does not has info about grouping. */
  public static final String UNGROUPED_ID = "ungroupedUserView";

  private static final long serialVersionUID = 1L;

  private String id;
  private HashMethod hashMethod;
  private String passwordHash;
  private String salt;
  private String email;
  private UserRole role;
  /**
   * Primitive, so an account whose builder never set it reads 0.
   */
  private long lastLoginTimestampMs;
  private List<AccessKeyCredentials> accessKeyCredentialsList;

  private String primaryGroup;
  private List<String> groups;

  private List<String> adminOfTenantIds;
  private List<String> memberOfTenantIds;
  private List<UserSource> userSources;
  private String lastLoginDirectoryId;

  public static class Builder {
    private HashMethod hashMethod;
    private String id;
    private String passwordHash;
    private String salt;
    private String email;
    private UserRole role;
    private long lastLoginTimestampMs;
    private List<AccessKeyCredentials> accessKeyCredentialsList;

    private String primaryGroup;
    private List<String> groups;

    private List<String> adminOfTenantIds;
    private List<String> memberOfTenantIds;
    private List<UserSource> userSources;
    private String lastLoginDirectoryId;

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder hashMethod(HashMethod hashMethod) {
      this.hashMethod = hashMethod;
      return this;
    }

    public Builder passwordHash(String passwordHash) {
      this.passwordHash = passwordHash;
      return this;
    }

    public Builder salt(String salt) {
      this.salt = salt;
      return this;
    }

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    public Builder role(UserRole role) {
      this.role = role;
      return this;
    }

    public Builder lastLoginTimestampMs(long lastLoginTimestampMs) {
      this.lastLoginTimestampMs = lastLoginTimestampMs;
      return this;
    }

    public Builder userSources(List<UserSource> userSources) {
      this.userSources = userSources;
      return this;
    }

    /**
     * Appends to whichever list is currently held, creating an ArrayList only when none is set
     * yet; after userSources(list) the element goes into that passed list.
     */
    public Builder addUserSource(UserSource userSource) {
      if (this.userSources == null) {
        this.userSources = new ArrayList<>();
      }
      this.userSources.add(userSource);
      return this;
    }

    public Builder lastLoginDirectoryId(String lastLoginDirectoryId) {
      this.lastLoginDirectoryId = lastLoginDirectoryId;
      return this;
    }

    public Builder accessKeyCredentialsList(
        List<AccessKeyCredentials> accessKeyCredentialsList) {
      this.accessKeyCredentialsList = accessKeyCredentialsList;
      return this;
    }

    public Builder primaryGroup(String primaryGroup) {
      this.primaryGroup = primaryGroup;
      return this;
    }

    /**
     * Calls accumulate: two calls with ["a"] and ["b"] leave ["a","b"]. A null argument makes
     * ArrayList.addAll throw NullPointerException, and toBuilder passes empty lists in place of
     * null for this reason.
     */
    public Builder addAllGroups(List<String> groups) {
      if (this.groups == null) {
        this.groups = new ArrayList<>();
      }
      this.groups.addAll(groups);
      return this;
    }

    /**
     * Same lazy-create-and-append rule as addAllGroups; once it is called, even with an empty
     * list, the built object gets a non-null list.
     */
    public Builder addAllAdminOfTenantIds(List<String> adminOfTenantIds) {
      if (this.adminOfTenantIds == null) {
        this.adminOfTenantIds = new ArrayList<>();
      }
      this.adminOfTenantIds.addAll(adminOfTenantIds);
      return this;
    }

    public Builder addAllMemberOfTenantIds(List<String> memberOfTenantIds) {
      if (this.memberOfTenantIds == null) {
        this.memberOfTenantIds = new ArrayList<>();
      }
      this.memberOfTenantIds.addAll(memberOfTenantIds);
      return this;
    }

    public UserConfiguration build() {
      return new UserConfiguration(this);
    }
  }

  /**
   * Leaves every field null or 0, so getUserType() yields UNPRIVILEGED_USER and getAccountType()
   * yields BUILT_IN.
   */
  public UserConfiguration() {}

  /**
   * Takes every list by reference, so adding to the same builder after build() also changes the
   * built object's lists.
   */
  private UserConfiguration(Builder builder) {
    this.id = builder.id;
    this.email = builder.email;
    this.hashMethod = builder.hashMethod;
    this.passwordHash = builder.passwordHash;
    this.salt = builder.salt;

    this.adminOfTenantIds = builder.adminOfTenantIds;

    this.role = builder.role;
    this.lastLoginTimestampMs = builder.lastLoginTimestampMs;
    this.userSources = builder.userSources;
    this.accessKeyCredentialsList = builder.accessKeyCredentialsList;

    this.primaryGroup = builder.primaryGroup;
    this.groups = builder.groups;

    this.memberOfTenantIds = builder.memberOfTenantIds;
    this.lastLoginDirectoryId = builder.lastLoginDirectoryId;
  }

  public String getId() {
    return id;
  }

  public HashMethod getHashMethod() {
    return hashMethod;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public String getSalt() {
    return salt;
  }

  public String getEmail() {
    return email;
  }

  public UserRole getRole() {
    return role;
  }

  public long getLastLoginTimestampMs() {
    return lastLoginTimestampMs;
  }

  public List<UserSource> getUserSources() {
    return userSources;
  }

  public String getLastLoginDirectoryId() {
    return lastLoginDirectoryId;
  }

  public List<AccessKeyCredentials> getAccessKeyCredentialsList() {
    return accessKeyCredentialsList;
  }

  public String getPrimaryGroup() {
    return primaryGroup;
  }

  public List<String> getGroups() {
    return groups;
  }

  public List<String> getAdminOfTenantIds() {
    return adminOfTenantIds;
  }

  public List<String> getMemberOfTenantIds() {
    return memberOfTenantIds;
  }

  @Nonnull
  public String extractGroupIdByGroupType(UserGroupType userGroupType) {
    // NONE gives UNGROUPED_ID, DIRECTORY gives the account type's name, such as "LDAP" for a
    // single LDAP source, and USER_TYPE gives the user type's name, such as "TENANT_ADMIN".
    switch (userGroupType) {
      case NONE:
        return UNGROUPED_ID;
      case DIRECTORY:
        return getAccountType().name();
      case USER_TYPE:
        return getUserType().name();
    }
    // Reached only when the switch matches none of its cases; it also meets the compiler's need
    // for a return or throw after a switch without default.
    throw new IllegalStateException("Unknown alert group type: " + userGroupType.name());
  }

  /**
   * Defines user type depended of role which is defined for user. But in case if role is not
   * defined fallback to group.
   */
  @Nonnull
  public UserType getUserType() {
    // Role decides first, and the read-only super-user and filesystem-admin roles fold into their
    // full types.
    if (role != null) {
      switch (role) {
        case SUPER_USER:
        case SUPER_USER_READONLY:
          return UserType.SUPER_USER;
        case FILESYSTEM_ADMIN:
        case FILESYSTEM_ADMIN_READONLY:
          return UserType.FILESYSTEM_ADMIN;
        case HARDWARE_OPERATOR:
          return UserType.HARDWARE_OPERATOR;
        case UNPRIVILEGED_USER:
          // Tenant admin is not a role of its own: an unprivileged user with at least one admin
          // tenant id, such as ["t1"], becomes TENANT_ADMIN, while an empty list counts like null.
          if (adminOfTenantIds != null && !adminOfTenantIds.isEmpty()) {
            return UserType.TENANT_ADMIN;
          } else {
            return UserType.UNPRIVILEGED_USER;
          }
      }
    } else if (adminOfTenantIds != null && !adminOfTenantIds.isEmpty()) {
      // With no role, a non-empty tenant-admin list alone gives TENANT_ADMIN.
      return UserType.TENANT_ADMIN;
    }

    // Also reached by a role value the switch does not list, which then yields UNPRIVILEGED_USER
    // even when tenant-admin ids exist.
    return UserType.UNPRIVILEGED_USER;
  }

  /** Defines Account type depended of user sources. */
  @Nonnull
  public AccountType getAccountType() {
    // Having no sources at all counts the same as one internal-database source: both give
    // BUILT_IN.
    if (userSources == null || userSources.isEmpty()) {
      return AccountType.BUILT_IN;
    }

    // Only a single source is mapped by its directory type; two or more give MULTIPLE_DIRECTORIES
    // without checking their types, even if both are LDAP.
    if (userSources.size() == 1) {
      switch (userSources.get(0).getDirectoryType()) {
        case INTERNAL_DATABASE:
          return AccountType.BUILT_IN;
        case KEYSTONE:
          return AccountType.KEYSTONE;
        case LDAP:
          return AccountType.LDAP;
        case OIDC:
          return AccountType.OIDC;
      }
      // A directory type outside the four cases throws rather than falling through to
      // MULTIPLE_DIRECTORIES.
      throw new IllegalStateException(
          "Unknown directory type: " + userSources.get(0).getDirectoryType());
    }
    return AccountType.MULTIPLE_DIRECTORIES;
  }

  /**
   * Null groups, adminOfTenantIds or memberOfTenantIds become empty lists in the builder. Those
   * lists are copied, but userSources and the credentials list are shared with this instance.
   */
  public Builder toBuilder() {
    // A toBuilder().build() round trip keeps the scalar fields and the shared source and
    // credential lists, but turns null groups and tenant lists into empty ones, so an instance
    // with null groups comes back with [].
    return new Builder()
        .id(getId())
        .email(getEmail())
        .hashMethod(getHashMethod())
        .passwordHash(getPasswordHash())
        .salt(getSalt())
        .addAllAdminOfTenantIds(
            getAdminOfTenantIds() == null ? new ArrayList<String>() : getAdminOfTenantIds())
        .role(getRole())
        .lastLoginTimestampMs(getLastLoginTimestampMs())
        .userSources(getUserSources())
        .lastLoginDirectoryId(getLastLoginDirectoryId())
        .primaryGroup(primaryGroup)
        .addAllGroups(getGroups() == null ? new ArrayList<String>() : getGroups())
        .addAllMemberOfTenantIds(
            getMemberOfTenantIds() == null ? new ArrayList<String>() : getMemberOfTenantIds())
        .accessKeyCredentialsList(getAccessKeyCredentialsList());
  }
}
