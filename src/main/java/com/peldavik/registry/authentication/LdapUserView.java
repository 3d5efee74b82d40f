/*
 * Wraps one LdapUser and collects the distinct DNs found for that same user, so that group lookups
 * can match any of them. Identity fields are read through to the wrapped user. getUserDns exposes
 * the collected list, which LdapFilter.create turns into an OR filter for groups that store member
 * DNs.
 */
package com.peldavik.registry.authentication;

import com.google.common.base.Strings;
import com.peldavik.authorization.LdapUser;

import java.util.ArrayList;
import java.util.List;

public class LdapUserView {
  private LdapUser ldapUser;
  private List<String> userDns;

  public LdapUserView(LdapUser ldapUser)
  {
    this.ldapUser = ldapUser;
    // userDns stays null when the first user has no DN, and getUserDns then returns null.
    if (ldapUser.getUserDn() != null) {
      userDns = new ArrayList<>();
      userDns.add(ldapUser.getUserDn());
    }
  }

  /**
   * Empty fields of the wrapped user are filled from other, and then other's DN is appended. A DN
   * already held, compared ignoring case, is not added again: "CN=a,DC=x" and "cn=a,dc=x" count as
   * one entry.
   */
  public void mergeUser(LdapUser other)
  {
    ldapUser.mergeNullOrEmptyFields(other);
    if (Strings.isNullOrEmpty(other.getUserDn())) return;

    // Created lazily here because the constructor leaves the list null when the first user had no
    // DN.
    if (userDns == null) userDns = new ArrayList<>();
    for (String userDn : userDns) {
      if (userDn.equalsIgnoreCase(other.getUserDn())) {
	return;
      }
    }
    userDns.add(other.getUserDn());
  }

  public List<String> getUserDns() {return userDns; }

  // Delegates to the wrapped LdapUser
  public String getUserDn() { return ldapUser.getUserDn(); }
  public String getDefaultGroupId() { return ldapUser.getDefaultGroupId(); }
  public String getUserName() { return ldapUser.getUserName(); }
  public String getUserIdentifier() { return ldapUser.getUserIdentifier(); }
  public String getUserRole() { return ldapUser.getUserRole(); }
  public List getMemberOfGroups() {return ldapUser.getMemberOfGroups(); }
  public List<String> getAdminTenantIds() { return ldapUser.getAdminTenantIds(); }
  public List<String> getLegacyTenantIds() { return ldapUser.getLegacyTenantIds(); }
  public List<String> getMemberTenantIds() { return ldapUser.getMemberTenantIds(); }
  public String getMail() { return ldapUser.getMail(); }
}
