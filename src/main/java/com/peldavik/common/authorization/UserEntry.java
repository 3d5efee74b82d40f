/*
 * Per-access-key record of a user's name, role, tenant memberships and raw secret, valid while
 * DelegationAuthorizer.isNotExpired accepts its expiry.
 */
package com.peldavik.common.authorization;

import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERDATAMODEL.UserRole;

import java.util.Collection;

public class UserEntry {
  public String username;
  public Collection adminTenantIds;
  public Collection memberTenantIds;
  public USERDATAMODEL.UserRole role;
  public byte[] secretKey;
  public long validUntilMs;

  public boolean isValid() {
    return DelegationAuthorizer.isNotExpired(validUntilMs);
  }
}
