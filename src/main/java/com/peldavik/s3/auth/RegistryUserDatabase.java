/*
 * Serves S3 credential lookups from a CredentialStore: secret keys and principals by access key,
 * tenant domains by email, and a directory of usable access keys. Lookups that find nothing, or
 * that the store denies, surface as S3 errors instead of nulls. The directory is rebuilt on every
 * getUserDirectory call, and that rebuild is also what refreshes the access-key and user counts
 * shown by getDescription.
 */
package com.peldavik.s3.auth;

import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.CredentialStore;
import com.peldavik.common.authorization.DelegationAuthorizer;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.proto.USERDATAMODEL.AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL.AccessKeyType;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.s3.acl2.S3ErrorCode;
import com.peldavik.s3.acl2.S3Exception;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

public class RegistryUserDatabase implements AuthProvider {
  private final CredentialStore credentialStore;

  /**
   * Both counts stay 0 until getUserDirectory has run, and afterwards reflect the last build.
   */
  private int accessKeyCount;
  private int posixUserCount;

  public RegistryUserDatabase(CredentialStore credentialStore) {
    this.credentialStore = credentialStore;
  }

  @Override
  public void start() {
  }

  @Override
  @SneakyThrows
  public String lookupSecretKey(String accessKeyId) {
    try {
      // A null key and an AccessDeniedException from the store both yield InvalidAccessKeyId, so
      // callers cannot tell unknown keys from denied ones.
      ByteString secretKey = credentialStore.getSecretAccessKey(ByteString.copyFromUtf8(accessKeyId));
      if (secretKey == null) {
        throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
      }
      return secretKey.toStringUtf8();
    } catch (AccessDeniedException e) {
      throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
    }
  }

  @Override
  @SneakyThrows
  public S3Principal authenticate(String accessKey) {
    ByteString accessKeyBs = ByteString.copyFromUtf8(accessKey);
    // The user configuration supplies only the email; username, groups and tenant domain come from
    // the credentials record, and both lookups must succeed.
    USERDATAMODEL.UserConfiguration ucfg = credentialStore.getUserConfigurationByAccessKey(accessKeyBs);
    if (ucfg == null) {
      throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
    }
    RPC.UserCredentials creds = credentialStore.getCredentials(accessKeyBs);
    if (creds == null) {
      throw new S3Exception(S3ErrorCode.InvalidAccessKeyId);
    }

    return new S3Principal(creds.getUsername(), creds.getGroupsList(), accessKey,
        creds.getTenantDomain(), ucfg.getEmail());
  }

  @Override
  @SneakyThrows
  public String lookupTenantDomain(String email) {
    ByteString emailBs = ByteString.copyFromUtf8(email);
    USERDATAMODEL.UserConfiguration userRecord = null;
    // The email match is on raw UTF-8 bytes, so it is case-sensitive, and a second user with the
    // same email makes the grant ambiguous.
    for (USERDATAMODEL.UserConfiguration u : (Collection<USERDATAMODEL.UserConfiguration>) credentialStore.getAllUserConfigurations()) {
      if (u.getEmailBytes().equals(emailBs)) {
        if (userRecord != null) {
          // Duplicate!
          throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
        }
        userRecord = u;
      }
    }
    // No matching user and a user without keys are both unresolvable, while more than one key of
    // any type is ambiguous.
    if (userRecord == null || userRecord.getAccessKeyCredentialsCount() == 0) {
      throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
    }
    if (userRecord.getAccessKeyCredentialsCount() != 1) {
      throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
    }
    String tenantDomain = null;
    // With exactly one key left, the tenant comes from it unless it is a management key, in which
    // case tenantDomain stays null and the email is unresolvable.
    for (USERDATAMODEL.AccessKeyCredentials creds : userRecord.getAccessKeyCredentialsList()) {
      if (creds.getType() == USERDATAMODEL.AccessKeyType.MANAGEMENT_ACCESS_KEY) {
        continue;
      }
      if (tenantDomain == null) {
        tenantDomain = creds.getTenantId();
      } else if (!tenantDomain.equals(creds.getTenantId())) {
        throw new S3Exception(S3ErrorCode.AmbiguousGrantByEmailAddress);
      }
      assert tenantDomain.equals(creds.getTenantId());
    }
    if (tenantDomain == null) {
      throw new S3Exception(S3ErrorCode.UnresolvableGrantByEmailAddress);
    }
    return tenantDomain;
  }

  @Override
  public String getStatus() {
    StringBuilder sb = new StringBuilder();
    sb.append("[REGISTRY_USER_DATABASE]\n");
    return sb.toString();
  }

  @Override
  public String getDescription() {
    StringBuilder sb = new StringBuilder();
    sb.append("accessKeys: " + accessKeyCount + "\n");
    sb.append("posixUsers: " + posixUserCount);
    return sb.toString();
  }

  @Override
  public Map getUserDirectory() {
    return buildCredentialMap();
  }

  private ImmutableMap buildCredentialMap() {
    ImmutableMap.Builder mapBuilder = ImmutableMap.builder();
    int accessKeys = 0;
    // posixUserCount is reset here and incremented in place, while accessKeyCount is only assigned
    // after the loop.
    posixUserCount = 0;

    Collection<USERDATAMODEL.UserConfiguration> configurations = credentialStore.getAllUserConfigurations();
    for (USERDATAMODEL.UserConfiguration cfg : configurations) {
      List<USERDATAMODEL.AccessKeyCredentials> relevantCredentials =
          filterAccessKeys(cfg.getAccessKeyCredentialsList());
      // Counts are taken before the sanity checks below, so they include keys later skipped for a
      // missing tenant, lost membership or expiry.
      if (relevantCredentials.size() > 0) {
        accessKeys += relevantCredentials.size();
        posixUserCount += 1;
      }
      for (USERDATAMODEL.AccessKeyCredentials keyCredentials : relevantCredentials) {

        // sanity checks
        if (keyCredentials.getTenantId().isEmpty()) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Ignoring access key %s of user %s because it has no tenant set",
              keyCredentials.getAccessKeyId(), cfg.getId());
          continue;
        }
        // Keys whose tenant is no longer among the user's tenant memberships drop out of the
        // directory.
        if (!cfg.getMemberOfTenantIdList().contains(keyCredentials.getTenantId())) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Ignoring access key %s of user %s because it is no longer member of tenant %s",
              keyCredentials.getAccessKeyId(), cfg.getId(), keyCredentials.getTenantId());
          continue;
        }
        if (!DelegationAuthorizer.isNotExpired(keyCredentials.getValidUntilTimestampMs())) {
          Logging.logMessage(Logging.LEVEL_INFO, this,
              "Ignoring access key %s of user %s because it is expired",
              keyCredentials.getAccessKeyId(), cfg.getId(), keyCredentials.getTenantId());
          continue;
        }

        // Each record holds one key and all of the user's groups, so a user with two valid keys
        // appears under two map entries.
        UserRecord userRecord = new UserRecord(keyCredentials.getTenantId(), cfg.getId(), cfg.getEmail());
        userRecord.addCredentials(keyCredentials);

        for (String group : cfg.getGroupList()) {
          userRecord.addGroup(group);
        }
        // Guava's builder throws IllegalArgumentException at build time if the same access key id
        // is put twice.
        mapBuilder.put(keyCredentials.getAccessKeyId(), userRecord);
      }
    }
    accessKeyCount = accessKeys;
    return mapBuilder.build();
  }

  private List<USERDATAMODEL.AccessKeyCredentials> filterAccessKeys(
      List<USERDATAMODEL.AccessKeyCredentials> original) {
    List<USERDATAMODEL.AccessKeyCredentials> ret = Lists.newArrayList();
    for (USERDATAMODEL.AccessKeyCredentials keyCredentials : original) {
      // Only general and data keys enter the directory; other types, including management keys,
      // are dropped.
      if (keyCredentials.getType() == USERDATAMODEL.AccessKeyType.GENERAL_ACCESS_KEY ||
          keyCredentials.getType() == USERDATAMODEL.AccessKeyType.DATA_ACCESS_KEY) {
        ret.add(keyCredentials);
      }
    }
    return ret;
  }
}
