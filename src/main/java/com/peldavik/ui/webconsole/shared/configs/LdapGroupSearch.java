package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * Settings for how LDAP groups are found. Fields are null until set, and this class provides no
 * fallback getters; callers combine it with getDefault() themselves.
 */
public class LdapGroupSearch implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Has no explicit constructor. The implicit public one starts with all fields null.
   */
  public static class Builder {
    private Boolean retrieveFromUser;
    private String groupObjectClass;
    private String groupMemberAttribute;
    private String userMemberAttribute;
    private String groupIdAttribute;
    private String groupSearchBaseDn;

    public Builder retrieveFromUser(Boolean retrieveFromUser) {
      this.retrieveFromUser = retrieveFromUser;
      return this;
    }

    public Builder groupObjectClass(String groupObjectClass) {
      this.groupObjectClass = groupObjectClass;
      return this;
    }

    public Builder groupMemberAttribute(String groupMemberAttribute) {
      this.groupMemberAttribute = groupMemberAttribute;
      return this;
    }

    public Builder userMemberAttribute(String userMemberAttribute) {
      this.userMemberAttribute = userMemberAttribute;
      return this;
    }

    public Builder groupIdAttribute(String groupIdAttribute) {
      this.groupIdAttribute = groupIdAttribute;
      return this;
    }

    public Builder groupSearchBaseDn(String groupSearchBaseDn) {
      this.groupSearchBaseDn = groupSearchBaseDn;
      return this;
    }

    public LdapGroupSearch build() {
      return new LdapGroupSearch(this);
    }
  }

  /**
   * Defaults used for display: groups are read from the user entry, and all attribute names and
   * the base DN are empty strings.
   */
  private static final LdapGroupSearch DEFAULT_CONFIG_FOR_UI =
      new Builder()
        .retrieveFromUser(true)
        .groupObjectClass("")
        .groupMemberAttribute("")
        .userMemberAttribute("")
        .groupIdAttribute("")
        .groupSearchBaseDn("")
        .build();
  
  /**
   * Boxed so that an unset value (null) can be told apart from an explicit false.
   */
  private Boolean retrieveFromUser;
  private String groupObjectClass;
  private String groupMemberAttribute;
  private String userMemberAttribute;
  private String groupIdAttribute;
  private String groupSearchBaseDn;

  /**
   * No-argument constructor for serialization frameworks; every field, including retrieveFromUser,
   * stays null.
   */
  @Deprecated
  public LdapGroupSearch() {}
  
  public LdapGroupSearch(Builder builder) {
    this.retrieveFromUser = builder.retrieveFromUser;
    this.groupObjectClass = builder.groupObjectClass;
    this.groupMemberAttribute = builder.groupMemberAttribute;
    this.userMemberAttribute = builder.userMemberAttribute;
    this.groupIdAttribute = builder.groupIdAttribute;
    this.groupSearchBaseDn = builder.groupSearchBaseDn;
  }

  /**
   * @return Whether the groups should be retrieved from the user object, or
   * null if none was set.
   */
  public Boolean getRetrieveFromUser() {
    return retrieveFromUser;
  }

  /**
   * @return The object class of the group entry or null if none was set.
   */
  public String getGroupObjectClass() {
    return groupObjectClass;
  }

  /**
   * @return The group member attribute or null if none was set.
   */
  public String getGroupMemberAttribute() {
    return groupMemberAttribute;
  }

  /**
   * @return The user member attribute or null if none was set.
   */
  public String getUserMemberAttribute() {
    return userMemberAttribute;
  }

  /**
   * @return The attribute holding the group id or null if none was set.
   */
  public String getGroupIdAttribute() {
    return groupIdAttribute;
  }

  /**
   * @return The search base DN for the group search or null if none was set.
   */
  public String getGroupSearchBaseDn() {
    return groupSearchBaseDn;
  }

  /**
   * @return The default group search for display in the UI.
   */
  public static LdapGroupSearch getDefault() {
    // Returns the single shared instance that LdapAttributesMapping also uses as its default group
    // search.
    return DEFAULT_CONFIG_FOR_UI;
  }
}
