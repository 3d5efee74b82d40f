/*
 * Represents the caller of an S3 request, either anonymous or identified by an access key, and
 * turns it into RPC UserCredentials. The group list is shared state: buildCredentials reorders it
 * in place, so the order that getGroups and later credentials see depends on earlier calls.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.proto.RPC;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A signed in user with access key or anonymous request.
 */
public class S3Principal implements Principal {
  private static final ByteString ROLE_BYTES = ByteString.copyFromUtf8("UNPRIVILEGED_S3_USER");
  /**
   * Shared by anonymous principals and by any principal built with no groups. It has one entry, so
   * moveToFront never reorders it.
   */
  private final static List<String> DEFAULT_GROUPS = Lists.newArrayList("nobody");

  private final String username;
  private final String accessKeyId;
  private final String tenantDomain;
  private final List<String> groups;
  private final String email;

  /**
   * An anonymous principal is marked by a null access key, which is what isAnonymous tests.
   */
  public S3Principal() {
    username = "anonymous";
    tenantDomain = "ANONYMOUS";
    groups = DEFAULT_GROUPS;
    accessKeyId = null;
    email = null;
  }

  public S3Principal(String username, Collection<String> groups, String accessKeyId, String tenantDomain, String email) {
    assert !Strings.isNullOrEmpty(accessKeyId) : "Anonymous users must not be personalized.";
    this.username = username;
    this.accessKeyId = accessKeyId;
    this.tenantDomain = tenantDomain;
    // A non-empty collection is copied into a new list, so later reordering never touches the
    // caller's collection.
    this.groups = groups.isEmpty() ? DEFAULT_GROUPS : Lists.newArrayList(groups);
    this.email = email;
  }

  public boolean isAnonymous() {
    return Strings.isNullOrEmpty(accessKeyId);
  }

  public RPC.UserCredentials getUserCredentials() {
    return buildCredentials(null);
  }

  /**
   * A null group leaves the order unchanged, which getUserCredentials relies on.
   */
  public RPC.UserCredentials buildCredentials(String group) {
    moveToFront(group, groups);
    return RPC.UserCredentials.newBuilder()
        .setUsername(username)
        .addAllGroups(groups)
        .setRoleBytes(ROLE_BYTES)
        .setTenantDomain(tenantDomain)
        .build();
  }

  public String getTenantDomain() {
    return tenantDomain;
  }

  public String getUserName() {
    return username;
  }

  public Collection<String> getGroups() {
    return groups;
  }

  public String getEmail() {
    return email;
  }

  public String getAccessKeyId() {
    return accessKeyId;
  }


  @Override
  public String toString() {
    return isAnonymous() ? "anonymous" :
        (username + "#" + accessKeyId + "/" + tenantDomain +
            (Strings.isNullOrEmpty(email) ? "" : "(" + email + ")"));
  }

  /**
   * Returns the access key, which is null for an anonymous principal.
   */
  @Override
  public String getName() {
    return accessKeyId;
  }

  /**
   * Swaps rather than shifts: with groups [a, b, c] and "c", the list becomes [c, b, a]. A name
   * that is not in the list leaves it unchanged.
   */
  private static void moveToFront(String user, List<String> groups) {
    if (Strings.isNullOrEmpty(user) || groups.size()<= 1) {
      return;
    }
    int index= groups.indexOf(user);
    if (index> 0) {
      Collections.swap(groups, 0, index);
    }
  }
}
