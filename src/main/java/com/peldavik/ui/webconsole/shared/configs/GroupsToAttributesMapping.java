/*
 * Describes one rule that gives a user a role and admin or member tenant ids according to the
 * groups the user belongs to, assembled through the nested builder. The builder's values pass to
 * the mapping unchanged, with the group list handed over by reference. toIdentifier() flattens the
 * four values into one colon-separated key whose group part does not depend on the order in which
 * groups were added.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The settings how a specific role and tenant attribute is given to a user
 * based on each user's groups defined in the identity management system.
 */
public class GroupsToAttributesMapping implements Serializable {
  private static final long serialVersionUID = 1L;
  
  public static class Builder {
    private UserRole role;
    private String adminOfTenantId;
    private String memberOfTenantId;
    private List<String> groups;

    public Builder() {}
    
    public Builder role(UserRole role) {
      this.role = role;
      return this;
    }
    
    public Builder adminOfTenantId(String adminOfTenantId) {
      this.adminOfTenantId = adminOfTenantId;
      return this;
    }
    
    public Builder memberOfTenantId(String memberOfTenantId) {
      this.memberOfTenantId = memberOfTenantId;
      return this;
    }
    
    public Builder addGroup(String group) {
      if (groups == null) {
        groups = new ArrayList<>();
      }
      groups.add(group);
      return this;
    }
    
    public Builder addAllGroups(Collection<String> c) {
      if (groups == null) {
        groups = new ArrayList<>();
      }
      groups.addAll(c);
      return this;
    }
    
    public GroupsToAttributesMapping build() {
      return new GroupsToAttributesMapping(this);
    }
  }

  /**
   * Plain lexicographic String order via compareTo, so a null group name in the list would make
   * the sort throw NullPointerException.
   */
  private static final Comparator<String> SORT_BY_NAME = new Comparator<String>() {
    @Override
    public int compare(String s1, String s2) {
      return s1.compareTo(s2);
    }
  };

  private UserRole role;
  private String adminOfTenantId;
  private String memberOfTenantId;
  private List<String> groups;

  private static final String SEPARATOR = ":";

  @Deprecated
  public GroupsToAttributesMapping() {}

   public GroupsToAttributesMapping(Builder builder) {
    this.role = builder.role;
    this.adminOfTenantId = builder.adminOfTenantId;
    this.memberOfTenantId = builder.memberOfTenantId;
    this.groups = builder.groups;
  }

  public UserRole getRole() {
    return role;
  }

  public String getAdminOfTenantId() {
    return adminOfTenantId;
  }

  public String getMemberOfTenantId() {
    return memberOfTenantId;
  }

  public List<String> getGroups() {
    return groups;
  }

  /**
   * Creates an identifier from the role, the tenant ids and the sorted groups.
   */
  public String toIdentifier() {
    // Each of the four parts ends with SEPARATOR, and a null part contributes only the separator,
    // so a null value and an empty string give the same key. Example: role null, admin tenant
    // "t1", member tenant null and groups [b, a] give ":t1::[a, b]:", and with nothing set the
    // result is "::::".
    String identifier = "";
    identifier += role != null ? role.name() + SEPARATOR : SEPARATOR;
    identifier += adminOfTenantId != null ? adminOfTenantId + SEPARATOR : SEPARATOR;
    identifier += memberOfTenantId != null ? memberOfTenantId + SEPARATOR : SEPARATOR;
    
    if (groups != null && !groups.isEmpty()) {
      // groups need to be sorted
      ArrayList<String> sortedList = new ArrayList<>(groups);
      // Sorting a copy leaves the caller's group list in its original order. Duplicates are kept,
      // so [a, a] and [a] yield different keys, while null and empty group lists both end the key
      // with a bare separator.
      Collections.sort(sortedList, SORT_BY_NAME);
      identifier += sortedList.toString() + SEPARATOR;
    } else {
      identifier += SEPARATOR;
    }
    
    return identifier;
  }
}
