package com.peldavik.registry.authentication;

import com.google.common.base.Strings;

import java.util.List;

/**
 * Builds an LDAP filter that matches group membership by user name or by the user's DNs.
 */
public class LdapFilter {
  private String attributeName;
  private String singleValue;
  private List<String> values;

  private LdapFilter(String attributeName, String singleValue)
  {
    this.attributeName = attributeName;
    this.singleValue = singleValue;
  }

  private LdapFilter(String attributeName, List<String> values)
  {
    this.attributeName = attributeName;
    this.values = values;
  }

  /**
   * Without singleGroup, two or more values yield "(|(a=x)(a=y))"; with it, only the
   * concatenated terms, so the caller must wrap the result.
   */
  public String toFilterString(boolean singleGroup)
  {
    if (!Strings.isNullOrEmpty(singleValue)) {
      return String.format("(%s=%s)", attributeName, escapeFilterValue(singleValue));
    }

    // An empty values list returns just "" or "(|)".
    if (values.size() == 1) {
      return String.format("(%s=%s)", attributeName, escapeFilterValue(values.get(0)));
    }
    String prefix = singleGroup ? "" : "(|";
    String ret = prefix;
    for (String value : values) {
      ret += String.format("(%s=%s)", attributeName, escapeFilterValue(value));
    }

    return singleGroup ? ret : ret + ")";
  }

  // Escapes the characters that are special in LDAP filter values (RFC 4515)
  private static String escapeFilterValue(String value)
  {
    if (value == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '\\': escaped.append("\\5c"); break;
        case '*': escaped.append("\\2a"); break;
        case '(': escaped.append("\\28"); break;
        case ')': escaped.append("\\29"); break;
        case '\0': escaped.append("\\00"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Returns null when no usable filter exists: a missing attribute or user name, or DN-based
   * membership without any DN.
   */
  public static LdapFilter create(String attributeName, LdapUserView user)
  {

    if (attributeName == null || attributeName.isEmpty() ||
            user == null || Strings.isNullOrEmpty(user.getUserName())) return null;

    // memberUid and RFC 2307 member attributes hold plain user names; all others are treated as
    // holding user DNs.
    if (attributeName.equalsIgnoreCase("memberUid")) {
      return new LdapFilter(attributeName, user.getUserName());
    }

    for (String member : LdapDirectory.rfc2307MemberAttributes) {
      if (attributeName.equalsIgnoreCase(member)) {
        return new LdapFilter(attributeName, user.getUserName());
      }
    }

    // For RFC 2307bis and any other user DN used in groups
    if (user.getUserDns() == null || user.getUserDns().isEmpty()) return null;
    return new LdapFilter(attributeName, (List)user.getUserDns());
  }
}
