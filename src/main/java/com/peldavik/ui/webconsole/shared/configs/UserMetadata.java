/*
 * Carries the changes to apply to a user account: email, role, whether to drop existing roles,
 * tenant admin and member ids, group memberships and a primary group. Values are collected through
 * the nested Builder and copied into a new instance by build. Both constructors are private, so
 * other classes can only create instances through the Builder. Every field starts null, so a built
 * instance can tell a field that was never set (null) apart from a list that was given but empty.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.peldavik.ui.webconsole.shared.login.UserRole;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Defines fields for updating associated metadata or attributes of a user account in backend. */
public class UserMetadata implements Serializable {
  private static final long serialVersionUID = 1L;

  public static class Builder {
    private String email;
    private UserRole role;
    /**
     * Boxed Boolean, so it stays null when deleteRoles was never called, as a third state next to
     * true and false.
     */
    private Boolean deleteRoles;
    private List<String> adminOfTenantIds;
    private List<String> memberOfTenantIds;
    private List<String> memberOfGroups;
    private String primaryGroup;

    public Builder email(String email) {
      this.email = email;
      return this;
    }

    /**
     * Creates the list on first use. Duplicates are kept, so adding the same tenant id twice
     * stores it twice.
     */
    public Builder addAdminOfTenantId(String s) {
      if (adminOfTenantIds == null) {
        adminOfTenantIds = new ArrayList<>();
      }
      adminOfTenantIds.add(s);
      return this;
    }

    /**
     * Even an empty collection creates the list, so addAllAdminOfTenantId with an empty list turns
     * the field from null into an empty list. A null collection makes ArrayList.addAll throw
     * NullPointerException.
     */
    public Builder addAllAdminOfTenantId(Collection<String> collection) {
      if (adminOfTenantIds == null) {
        adminOfTenantIds = new ArrayList<>();
      }
      adminOfTenantIds.addAll(collection);
      return this;
    }

    public Builder addMemberOfTenantId(String s) {
      if (memberOfTenantIds == null) {
        memberOfTenantIds = new ArrayList<>();
      }
      memberOfTenantIds.add(s);
      return this;
    }

    public Builder addAllMemberOfTenantId(Collection<String> collection) {
      if (memberOfTenantIds == null) {
        memberOfTenantIds = new ArrayList<>();
      }
      memberOfTenantIds.addAll(collection);
      return this;
    }

    /**
     * Same on-demand list creation as the tenant lists. Single adds and addAll calls can be mixed
     * and append in call order.
     */
    public Builder addMemberOfGroup(String s) {
      if (memberOfGroups == null) {
        memberOfGroups = new ArrayList<>();
      }
      memberOfGroups.add(s);
      return this;
    }

    public Builder addAllMemberOfGroup(Collection<String> collection) {
      if (memberOfGroups == null) {
        memberOfGroups = new ArrayList<>();
      }
      memberOfGroups.addAll(collection);
      return this;
    }

    public Builder primaryGroup(String primaryGroup) {
      this.primaryGroup = primaryGroup;
      return this;
    }

    public Builder role(UserRole role) {
      this.role = role;
      return this;
    }

    public Builder deleteRoles(Boolean deleteRoles) {
      this.deleteRoles = deleteRoles;
      return this;
    }


    /**
     * The result shares the builder's lists, so further adds on this builder also appear in the
     * built object.
     */
    public UserMetadata build() {
      return new UserMetadata(this);
    }
  }


  private String email;
  private UserRole role;
  // If true, existing role assignments would be deleted, and the user would have only the given
  // role. If role is not set, existing role assignments are preserved.
  private Boolean deleteRoles;
  private List<String> adminOfTenantIds;
  private List<String> memberOfTenantIds;
  private List<String> memberOfGroups;
  private String primaryGroup;


  /**
   * Leaves every field null. It is private, so other classes cannot call it.
   */
  private UserMetadata() {}

  private UserMetadata(Builder builder) {
    this.email = builder.email;
    this.adminOfTenantIds = builder.adminOfTenantIds;
    this.memberOfTenantIds = builder.memberOfTenantIds;
    this.memberOfGroups = builder.memberOfGroups;
    this.primaryGroup = builder.primaryGroup;
    this.role = builder.role;
    this.deleteRoles = builder.deleteRoles;
  }

  public String getEmail() {
    return email;
  }

  public List<String> getAdminOfTenantIds() {
    return adminOfTenantIds;
  }

  public List<String> getMemberOfTenantIds() {
    return memberOfTenantIds;
  }

  public List<String> getMemberOfGroups() {
    return memberOfGroups;
  }

  public String getPrimaryGroup() {
    return primaryGroup;
  }

  public UserRole getRole() {
    return role;
  }

  /**
   * May return null when deleteRoles was never set, so unboxing the result straight into a boolean
   * would throw.
   */
  public Boolean getDeleteRoles() {
    return deleteRoles;
  }
}
