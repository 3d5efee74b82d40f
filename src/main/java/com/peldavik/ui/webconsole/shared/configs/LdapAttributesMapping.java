package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;

/**
 * LDAP attribute names for users and access keys. Fields may be null, and the OrDefault getters
 * substitute the values in DEFAULT_CONFIG_FOR_UI.
 */
public class LdapAttributesMapping implements Serializable{
  private static final long serialVersionUID = 1L;
  
  public static class Builder {
    private LdapGroupSearch groupSearch;
    private String userObjectClass;
    private String emailAttribute;
    private String uidAttribute;
    private String accessKeyObjectClass;
    private String accessKeyIdAttribute;
    private String accessKeySecretAttribute;
    private String accessKeyMemberUidAttribute;
    private String accessKeyTenantAttribute;
    private String accessKeyExpirationAttribute;

    public Builder() {}
    
    public Builder groupSearch(LdapGroupSearch groupSearch) {
      this.groupSearch = groupSearch;
      return this;
    }
    
    public Builder userObjectClass(String userObjectClass) {
      this.userObjectClass = userObjectClass;
      return this;
    }
    
    public Builder uidAttribute(String uidAttribute) {
      this.uidAttribute = uidAttribute;
      return this;
    }
    
    public Builder emailAttribute(String emailAttribute) {
      this.emailAttribute = emailAttribute;
      return this;
    }
    
    public Builder accessKeyObjectClass(String accessKeyObjectClass) {
      this.accessKeyObjectClass = accessKeyObjectClass;
      return this;
    }
    
    public Builder accessKeyIdAttribute(String accessKeyIdAttribute) {
      this.accessKeyIdAttribute = accessKeyIdAttribute;
      return this;
    }
    
    public Builder accessKeySecretAttribute(String accessKeySecretAttribute) {
      this.accessKeySecretAttribute = accessKeySecretAttribute;
      return this;
    }
    
    public Builder accessKeyMemberUidAttribute(String accessKeyMemberUidAttribute) {
      this.accessKeyMemberUidAttribute = accessKeyMemberUidAttribute;
      return this;
    }
    
    public Builder accessKeyTenantAttribute(String accessKeyTenantAttribute) {
      this.accessKeyTenantAttribute = accessKeyTenantAttribute;
      return this;
    }
    
    public Builder accessKeyExpirationAttribute(String accessKeyExpirationAttribute) {
      this.accessKeyExpirationAttribute = accessKeyExpirationAttribute;
      return this;
    }

    public LdapAttributesMapping build() {
      return new LdapAttributesMapping(this);
    }
  }

  /**
   * Every attribute defaults to an empty string, and the group search defaults to
   * LdapGroupSearch's own default. That class must be initialized first, which happens on this
   * class's first use.
   */
  private static final LdapAttributesMapping DEFAULT_CONFIG_FOR_UI =
      new Builder()
        .groupSearch(LdapGroupSearch.getDefault())
        .userObjectClass("")
        .emailAttribute("")
        .uidAttribute("")
        .accessKeyObjectClass("")
        .accessKeyIdAttribute("")
        .accessKeySecretAttribute("")
        .accessKeyMemberUidAttribute("")
        .accessKeyTenantAttribute("")
        .accessKeyExpirationAttribute("")
        .build();
  
  private LdapGroupSearch groupSearch;
  private String userObjectClass;
  private String emailAttribute;
  private String uidAttribute;
  private String accessKeyObjectClass;
  private String accessKeyIdAttribute;
  private String accessKeySecretAttribute;
  private String accessKeyMemberUidAttribute;
  private String accessKeyTenantAttribute;
  private String accessKeyExpirationAttribute;
  
  /**
   * No-argument constructor for serialization frameworks; all fields stay null.
   */
  @Deprecated
  public LdapAttributesMapping() {}
  
  public LdapAttributesMapping(Builder builder) {
    this.groupSearch = builder.groupSearch;
    this.userObjectClass = builder.userObjectClass;
    this.emailAttribute = builder.emailAttribute;
    this.uidAttribute = builder.uidAttribute;
    this.accessKeyObjectClass = builder.accessKeyObjectClass;
    this.accessKeyIdAttribute = builder.accessKeyIdAttribute;
    this.accessKeySecretAttribute = builder.accessKeySecretAttribute;
    this.accessKeyMemberUidAttribute = builder.accessKeyMemberUidAttribute;
    this.accessKeyTenantAttribute = builder.accessKeyTenantAttribute;
    this.accessKeyExpirationAttribute = builder.accessKeyExpirationAttribute;
  }

  /**
   * @return the group search settings or null if none was set.
   */
  public LdapGroupSearch getGroupSearch() {
    return groupSearch;
  }

  /**
   * @return the group search settings or the default group search if none was
   * set.
   */
  public LdapGroupSearch getGroupSearchOrDefault() {
    // Falls back to LdapGroupSearch.getDefault() directly. That is the same object
    // DEFAULT_CONFIG_FOR_UI holds.
    return groupSearch == null ? LdapGroupSearch.getDefault() : groupSearch;
  }

  /**
   * @return the user object class or null if none was set.
   */
  public String getUserObjectClass() {
    return userObjectClass;
  }

  /**
   * @return the user object class or empty string if none was set.
   */
  public String getUserObjectClassOrDefault() {
    // Reads the field of the shared default instance, which is always "" because the builder set
    // it so.
    return userObjectClass == null
        ? DEFAULT_CONFIG_FOR_UI.userObjectClass
        : userObjectClass;
  }

  /**
   * @return the access key object class or null if none was set.
   */
  public String getAccessKeyObjectClass() {
    return accessKeyObjectClass;
  }

  /**
   * @return the access key object class or empty string if none was set.
   */
  public String getAccessKeyObjectClassOrDefault() {
    return accessKeyObjectClass == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeyObjectClass
        : accessKeyObjectClass;
  }

  public String getAccessKeyIdAttribute() {
    return accessKeyIdAttribute;
  }

  /**
   * @return The access key id attribute or the default access key id attribute
   * if none was set.
   */
  public String getAccessKeyIdAttributeOrDefault() {
    return accessKeyIdAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeyIdAttribute
        : accessKeyIdAttribute;
  }

  public String getAccessKeySecretAttribute() {
    return accessKeySecretAttribute;
  }

  /**
   * @return the access key secret attribute or empty string if none was set.
   */
  public String getAccessKeySecretAttributeOrDefault() {
    return accessKeySecretAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeySecretAttribute
        : accessKeySecretAttribute;
  }

  public String getAccessKeyMemberUidAttribute() {
    return accessKeyMemberUidAttribute;
  }

  /**
   * @return The access key member id attribute or empty string if none was set.
   */
  public String getAccessKeyMemberUidAttributeOrDefault() {
    return accessKeyMemberUidAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeyMemberUidAttribute
        : accessKeyMemberUidAttribute;
  }

  public String getAccessKeyTenantAttribute() {
    return accessKeyTenantAttribute;
  }

  /**
   * @return The access key tenant attribute or empty string is none was set.
   */
  public String getAccessKeyTenantAttributeOrDefault() {
    return accessKeyTenantAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeyTenantAttribute
        : accessKeyTenantAttribute;
  }

  public String getAccessKeyExpirationAttribute() {
    return accessKeyExpirationAttribute;
  }

  /**
   * @return The access key expiration attribute or empty string if none was
   * set.
   */
  public String getAccessKeyExpirationAttributeOrDefault() {
    return accessKeyExpirationAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.accessKeyExpirationAttribute
        : accessKeyExpirationAttribute;
  }

  public String getEmailAttribute() {
    return emailAttribute;
  }

  /**
   * @return The user's e-mail attribute or empty string if none was set.
   */
  public String getEmailAttributeOrDefault() {
    return emailAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.emailAttribute
        : emailAttribute;
  }

  public String getUidAttribute() {
    return uidAttribute;
  }

  /**
   * @return The user's unique identifier attribute or empty string is none was
   * set.
   */
  public String getUidAttributeOrDefault() {
    return uidAttribute == null
        ? DEFAULT_CONFIG_FOR_UI.uidAttribute
        : uidAttribute;
  }

  /**
   * @return A builder initialized with the current settings.
   */
  public Builder toBuilder() {
    // Copies every field, nulls included, so build() on the result gives an equal mapping. The
    // group search object is shared, not copied.
    return new LdapAttributesMapping.Builder()
        .groupSearch(groupSearch)
        .userObjectClass(userObjectClass)
        .emailAttribute(emailAttribute)
        .uidAttribute(uidAttribute)
        .accessKeyObjectClass(accessKeyObjectClass)
        .accessKeyIdAttribute(accessKeyIdAttribute)
        .accessKeySecretAttribute(accessKeySecretAttribute)
        .accessKeyMemberUidAttribute(accessKeyMemberUidAttribute)
        .accessKeyTenantAttribute(accessKeyTenantAttribute)
        .accessKeyExpirationAttribute(accessKeyExpirationAttribute);
  }

  /**
   * @return The default attribute mapping for display in the UI.
   */
  public static LdapAttributesMapping getDefault() {
    // The same instance is returned on every call. Its fields have no setters, so callers cannot
    // change it through this class.
    return DEFAULT_CONFIG_FOR_UI;
  }
}
