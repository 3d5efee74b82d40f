/*
 * Keeps an in-memory cache of user configurations and of per-access-key authentication data,
 * filled and pruned through update, removeByUsername and reset and read by the lookup methods.
 * Three concurrent maps share the state: configurations keyed by user id, and two maps keyed by
 * access key id, one holding credentials and secret hashes for GENERAL and DATA keys, the other
 * holding UserEntry records for GENERAL and MANAGEMENT keys. When pruning removes a key from one
 * access-key map, it removes the same key id from the other. Lookups return null for an unknown
 * key, and the secret getters throw AccessDeniedException for an expired one.
 */
package com.peldavik.common.authorization;

import com.peldavik.proto.RPC;
import com.peldavik.proto.USERDATAMODEL;
import com.google.common.collect.Sets;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.UserCredentials;
import com.peldavik.proto.RPC.UserCredentials.Builder;
import com.peldavik.proto.USERDATAMODEL.AccessKeyCredentials;
import com.peldavik.proto.USERDATAMODEL.AccessKeyType;
import com.peldavik.proto.USERDATAMODEL.UserConfiguration;
import com.peldavik.proto.USERDATAMODEL.UserRole;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * This class is a cache of secrets used in authentication.
 * <p>
 * It holds credentials of users (and their groups) which are authorized to access Peldavik.
 */
public class CredentialStore2 implements CredentialStore {
  /**
   * User id bytes mapped to the latest configuration passed to update.
   */
  private final ConcurrentHashMap<ByteString, USERDATAMODEL.UserConfiguration> userConfigurations =
      new ConcurrentHashMap<>();
  /**
   * Access key id mapped to the credentials and secrets of GENERAL and DATA keys that passed the
   * tenant and primary-group checks in update.
   */
  private final ConcurrentHashMap<ByteString, AccessKeyEntry> accessKeyEntries = new ConcurrentHashMap<>();
  /**
   * Access key id mapped to the role, tenants and raw secret of GENERAL and MANAGEMENT keys.
   */
  private final ConcurrentHashMap<ByteString, UserEntry> userEntries = new ConcurrentHashMap<>();

  /**
   * Removes all entries.
   * <p>
   * WARNING: Reset the store only when it will be filled again soon. Otherwise all clients will
   * receive authentication failure until the store has been filled again.
   */
  public void reset() {
    // The three clears are separate calls, so a concurrent reader may briefly see some maps
    // emptied and others still filled.
    userConfigurations.clear();
    accessKeyEntries.clear();
    userEntries.clear();
  }

  /**
   * Removes the configuration and all access keys of the given user.
   */
  public void removeByUsername(ByteString username) {
    userConfigurations.remove(username);

    // Matches keys by the username inside the built credentials, which update sets from the user
    // id, and drops the same key id from userEntries as well.
    Iterator<Map.Entry<ByteString, AccessKeyEntry>> iterator = accessKeyEntries.entrySet().iterator();
    while (iterator.hasNext()) {
      final Map.Entry<ByteString, AccessKeyEntry> entry = iterator.next();
      if (entry.getValue().credentials.getUsernameBytes().equals(username)) {
        ByteString accessKeyId = entry.getKey();
        userEntries.remove(accessKeyId);
        iterator.remove();
      }
    }

    // A second pass catches keys held only in userEntries, such as MANAGEMENT keys, comparing the
    // stored username string with the UTF-8 decoding of the given bytes.
    Iterator<Map.Entry<ByteString, UserEntry>> userIterator = userEntries.entrySet().iterator();
    while (userIterator.hasNext()) {
      final Map.Entry<ByteString, UserEntry> entry = userIterator.next();
      if (entry.getValue().username.equals(username.toStringUtf8())) {

        final ByteString accessKeyId = entry.getKey();
        accessKeyEntries.remove(accessKeyId);
        userIterator.remove();
      }
    }
  }

  /**
   * Updates or add the given user configuration to the store. Will only update affected access keys
   * of the user.
   *
   * Will remove invalid entries (without primary group, tenant, ...) of the user configuration.
   *
   */
  public void update(USERDATAMODEL.UserConfiguration userConfig) {
    // The configuration is stored first and unconditionally, even when none of its keys is
    // accepted below.
    userConfigurations.put(userConfig.getIdBytes(), userConfig);

    // Every configured key id counts as kept here, whatever its type or checks; keys rejected
    // later are removed one by one in the loop below.
    Set validAccessKeys = Sets.newHashSet();
    for (USERDATAMODEL.AccessKeyCredentials credentials : userConfig.getAccessKeyCredentialsList()) {
      validAccessKeys.add(credentials.getAccessKeyIdBytes());
    }

    // Remove access keys of the user that are no longer configured.
    Iterator<Map.Entry<ByteString, AccessKeyEntry>> iterator = accessKeyEntries.entrySet().iterator();
    while (iterator.hasNext()) {
      final Map.Entry<ByteString, AccessKeyEntry> entry = iterator.next();
      // Only keys of this user whose id is absent from the new configuration are dropped, and the
      // same id is dropped from userEntries too.
      if (entry.getValue().credentials.getUsernameBytes().equals(userConfig.getIdBytes())
          && !validAccessKeys.contains(entry.getKey())) {
        ByteString accessKeyId = entry.getKey();
        userEntries.remove(accessKeyId);
        iterator.remove();
      }
    }

    // Same pruning on userEntries, comparing the stored username string with the configuration id.
    Iterator<Map.Entry<ByteString, UserEntry>> userIterator = userEntries.entrySet().iterator();
    while (userIterator.hasNext()) {
      final Map.Entry<ByteString, UserEntry> entry = userIterator.next();
      if (entry.getValue().username.equals(userConfig.getId())
          && !validAccessKeys.contains(entry.getKey())) {

        final ByteString accessKeyId = entry.getKey();
        accessKeyEntries.remove(accessKeyId);
        userIterator.remove();
      }
    }

    // Each configured key is routed by type: GENERAL goes into both maps, DATA only into
    // accessKeyEntries, MANAGEMENT only into userEntries, and a map that does not take the type
    // loses that key id.
    for (USERDATAMODEL.AccessKeyCredentials credentials : userConfig.getAccessKeyCredentialsList())
    {
      if (credentials.getType() == USERDATAMODEL.AccessKeyType.GENERAL_ACCESS_KEY
          || credentials.getType() == USERDATAMODEL.AccessKeyType.DATA_ACCESS_KEY) {
        // Checks run in order and the first failure wins: missing tenant, tenant not among the
        // user's memberships, then missing primary group; each one logs and removes any previously
        // cached entry for the key.
        if (credentials.getTenantId().isEmpty()) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because it has no tenant set", credentials.getAccessKeyId(), userConfig.getId());
          accessKeyEntries.remove(credentials.getAccessKeyIdBytes());
        } else if (!userConfig.getMemberOfTenantIdList().contains(credentials.getTenantId())) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because it is no longer member of tenant %s", credentials.getAccessKeyId(), userConfig.getId(), credentials.getTenantId());
          accessKeyEntries.remove(credentials.getAccessKeyIdBytes());
        } else if (userConfig.getPrimaryGroupBytes() == null || userConfig.getPrimaryGroupBytes().isEmpty()) {
          Logging.logMessage(Logging.LEVEL_INFO, this, "Ignoring access key %s of user %s because the user has no primary group set", credentials.getAccessKeyId(), userConfig.getId());
          accessKeyEntries.remove(credentials.getAccessKeyIdBytes());
        } else {
          final AccessKeyEntry accessKeyEntry = new AccessKeyEntry();
          RPC.UserCredentials.Builder credentialsBuilder = RPC.UserCredentials.newBuilder();

          // Keeps the primary group first in the credentials' group list. Example: primary g1 with
          // groups [g2, g1] gives [g1, g2, g1]; groups [g1, g2] give [g1, g2]; no groups give
          // [g1].
          if (userConfig.getGroupList().isEmpty() || !userConfig.getGroupBytes(0).equals(userConfig.getPrimaryGroupBytes())) {
            credentialsBuilder.addGroupsBytes(userConfig.getPrimaryGroupBytes());
          }

          credentialsBuilder.setUsernameBytes(userConfig.getIdBytes())
              .setTenantDomainBytes(credentials.getTenantIdBytes())
              .addAllGroups(userConfig.getGroupList());

          accessKeyEntry.credentials = credentialsBuilder.build();
          // Both the MD5 hash and the raw secret are cached, serving getSecretHash and
          // getSecretAccessKey respectively.
          accessKeyEntry.secretHash = hashSecret(credentials.getSecretAccessKeyBytes());
          accessKeyEntry.secretAccessKey = credentials.getSecretAccessKeyBytes();
          accessKeyEntry.validUntilMs = credentials.getValidUntilTimestampMs();
          accessKeyEntries.put(credentials.getAccessKeyIdBytes(), accessKeyEntry);
        }
      } else {
        accessKeyEntries.remove(credentials.getAccessKeyIdBytes());
      }

      if (credentials.getType() == USERDATAMODEL.AccessKeyType.GENERAL_ACCESS_KEY
          || credentials.getType() == USERDATAMODEL.AccessKeyType.MANAGEMENT_ACCESS_KEY) {

        // Users with no role default to UNPRIVILEGED_USER; with assertions off and several roles,
        // the first role is used.
        USERDATAMODEL.UserRole role = USERDATAMODEL.UserRole.UNPRIVILEGED_USER;
        if (userConfig.getRoleCount() > 0) {
          assert userConfig.getRoleCount() == 1: userConfig;
          role = userConfig.getRole(0);
        }

        final UserEntry userEntry = new UserEntry();
        userEntry.username = userConfig.getId();
        userEntry.role = role;
        userEntry.adminTenantIds = userConfig.getAdminOfTenantIdList();
        userEntry.memberTenantIds = userConfig.getMemberOfTenantIdList();
        // toByteArray copies the bytes, so this entry holds its own array.
        userEntry.secretKey = credentials.getSecretAccessKeyBytes().toByteArray();
        userEntry.validUntilMs = credentials.getValidUntilTimestampMs();

        userEntries.put(credentials.getAccessKeyIdBytes(), userEntry);
      } else {
        userEntries.remove(credentials.getAccessKeyIdBytes());
      }
    }
  }

  @Override
  public byte[] getSecretHash(ByteString accessKeyId) throws AccessDeniedException {
    // Returns null for an unknown key id but throws for a known expired one, so callers can tell
    // the two cases apart.
    AccessKeyEntry accessKeyEntry = accessKeyEntries.get(accessKeyId);
    if (accessKeyEntry == null) {
      return null;
    }
    if (!accessKeyEntry.isValid()) {
      throw new AccessDeniedException("Access key has expired");
    }
    return accessKeyEntry.secretHash;
  }

  public ByteString getSecretAccessKey(ByteString accessKeyId) throws AccessDeniedException {
    final AccessKeyEntry accessKeyEntry = accessKeyEntries.get(accessKeyId);
    if (accessKeyEntry == null) {
      return null;
    }
    if (!accessKeyEntry.isValid()) {
      throw new AccessDeniedException("Access key has expired");
    }
    return accessKeyEntry.secretAccessKey;
  }

  @Override
  public RPC.UserCredentials getCredentials(ByteString accessKeyId) {
    // Unlike the secret getters, this makes no expiry check, so an expired entry still returns its
    // credentials.
    final AccessKeyEntry accessKeyEntry = accessKeyEntries.get(accessKeyId);
    if (accessKeyEntry == null) {
      return null;
    }
    return accessKeyEntry.credentials;
  }

  /**
   * Hashes the secret with MD5 into a new 16-byte array; the assertion expects a 40-byte secret
   * and is checked only when assertions are enabled.
   */
  static byte[] hashSecret(ByteString input) {
    assert input.size() == 40;

    byte[] output = new byte[16];

    MD5Digest digest = new MD5Digest();
    digest.update(input.toByteArray(), 0, input.size());
    digest.doFinal(output, 0);

    return output;
  }

  public Collection getAllUserConfigurations() {
    // Returns the map's live values view, so later updates and removals show through it.
    return userConfigurations.values();
  }

  @Override
  public USERDATAMODEL.UserConfiguration getUserConfiguration(ByteString userId) {
    return userConfigurations.get(userId);
  }

  @Override
  public UserEntry getUserEntry(ByteString accessKeyId) {
    return userEntries.get(accessKeyId);
  }

  public USERDATAMODEL.UserConfiguration getUserConfigurationByAccessKey(ByteString accessKeyId) {
    // Resolves only through accessKeyEntries, so a MANAGEMENT key, held only in userEntries,
    // yields null; the credentials' username is the user id that keys the configuration map.
    final AccessKeyEntry accessKeyEntry = accessKeyEntries.get(accessKeyId);
    if (accessKeyEntry == null) {
      return null;
    }

    return getUserConfiguration(accessKeyEntry.credentials.getUsernameBytes());
  }
}
