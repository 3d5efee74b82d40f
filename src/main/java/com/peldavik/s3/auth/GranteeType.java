package com.peldavik.s3.auth;

/**
 * Kinds of ACL grantees. ID, EMAIL_ADDRESS and URI are the S3 kinds; USER and GROUP are POSIX
 * users and groups, written as ID grantees whose value starts with their prefix.
 * REQUESTING_USER is the placeholder of canned ACLs.
 */
public enum GranteeType {
  /**
   * USER and GROUP share ID's element, xsi:type and header key; only the value prefix user: or
   * group: sets them apart.
   */
  ID("ID", "CanonicalUser", "id", ""),
  EMAIL_ADDRESS("EmailAddress", "AmazonCustomerByEmail", "emailAddress", ""),
  URI("URI", "Group", "uri", ""),
  USER("ID", "CanonicalUser", "id", "user:"),
  GROUP("ID", "CanonicalUser", "id", "group:"),
  REQUESTING_USER("ID", "CanonicalUser", "id", "");

  private final String elementName;
  private final String xsiType;
  private final String headerType;
  final String prefix;

  GranteeType(String elementName, String xsiType, String headerType, String prefix) {
    this.elementName = elementName;
    this.xsiType = xsiType;
    this.headerType = headerType;
    this.prefix = prefix;
  }

  public String getXsiType() {
    return xsiType;
  }

  public String getPrefix() {
    return prefix;
  }

  /** True if an XML element of this name holds a grantee of this kind. */
  public boolean matches(String elementName, String value) {
    // A null value or an empty prefix matches any value of the element, so ID matches "user:x" and
    // "x" while USER matches only "user:x".
    return this.elementName.equals(elementName)
        && (value == null || prefix.isEmpty() || value.startsWith(prefix));
  }

  /** The kind for an xsi:type; with a value, an ID value with a user or group prefix. */
  public static GranteeType fromXsiType(String xsiType, String value) {
    // Only the three S3 kinds are looked up, so REQUESTING_USER never comes from here; ID values
    // are then split by prefix.
    for (GranteeType type : new GranteeType[] {ID, EMAIL_ADDRESS, URI}) {
      if (type.xsiType.equals(xsiType)) {
        return type == ID ? withPrefix(value) : type;
      }
    }
    // An unknown type fails with IllegalArgumentException.
    throw new IllegalArgumentException("Unknown grantee type " + xsiType);
  }

  /** The kind for a grant header's key (id, emailAddress, uri). */
  public static GranteeType fromHeaderType(String headerType, String value) {
    for (GranteeType type : new GranteeType[] {ID, EMAIL_ADDRESS, URI}) {
      if (type.headerType.equals(headerType)) {
        return type == ID ? withPrefix(value) : type;
      }
    }
    throw new IllegalArgumentException("Unknown grantee type " + headerType);
  }

  private static GranteeType withPrefix(String value) {
    // user: is tested before group:; a null value stays ID.
    if (value != null && value.startsWith(USER.prefix)) {
      return USER;
    }
    if (value != null && value.startsWith(GROUP.prefix)) {
      return GROUP;
    }
    return ID;
  }

  @Override
  public String toString() {
    // The XML element name, so USER and GROUP print as ID.
    return elementName;
  }
}
