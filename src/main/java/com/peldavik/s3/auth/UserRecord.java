/*
 * Holds one user's tenant domain, name and email, a map from access key id to secret, and an
 * ordered group list. Credentials and groups are added step by step after construction through the
 * put, add and group methods. A record counts as incomplete until it has a tenant, a name and at
 * least one credential.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.proto.USERDATAMODEL;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserRecord {
  private final String tenantDomain;
  private final String userName;
  private final Map<String, String> credentials;
  private final String email;
  private final List<String> groups;

  // TODO need groups and prioritize group as it is specified in URI for
  // what's auto-created

  UserRecord(String tenantDomain, String userName, String email) {
    this.tenantDomain = tenantDomain;
    this.userName = userName;
    this.email = email;
    this.credentials = new HashMap<>(); // instead of a builder
    this.groups = Lists.newArrayList();
  }

  boolean isIncomplete() {
    return Strings.isNullOrEmpty(tenantDomain)
        || Strings.isNullOrEmpty(userName)
        || credentials.isEmpty();
  }

  String getUserName() {
    return userName;
  }

  String getSecretKey(String accessKeyId) {
    return credentials.get(accessKeyId);
  }

  String getTenantDomain() {
    return tenantDomain;
  }

  String getEmail() {
    return email;
  }

  List<String> getGroups() {
    return groups;
  }

  /**
   * Removes the first match and then inserts the group at the front, so a group that was absent is
   * added there.
   */
  protected void promoteGroup(String group) {
    groups.remove(group);
    groups.add(0, group);
  }

  protected void addGroup(String group) {
    // Names are trimmed and lower-cased before the duplicate check, so " Admin" and "admin" are
    // stored once.
    String g = group.trim().toLowerCase(); // TODO where to enforce more strictly?
    if (!groups.contains(g)) {
      groups.add(g);
    }
  }

  /**
   * A repeated access key id replaces the earlier secret.
   */
  void putCredential(String accessKeyId, String secretAccessKey) {
    this.credentials.put(accessKeyId, secretAccessKey);
  }

  void addCredentials(USERDATAMODEL.AccessKeyCredentials accessKexCredentials) {
    this.credentials.put(accessKexCredentials.getAccessKeyId(),
        accessKexCredentials.getSecretAccessKey());
  }

  @Override
  public String toString() {
    return (isIncomplete() ? "(INCOMPLETE) " : "") + userName + "/" + tenantDomain +
        ", email: " + email + ((groups != null && !groups.isEmpty()) ? ", groups: " + String.join(", ", groups) : "");
  }
}
