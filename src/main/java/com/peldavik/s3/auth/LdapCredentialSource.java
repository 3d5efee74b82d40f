/*
 * Loads S3 access credentials from an LDAP directory and turns them into a map from access key ID
 * to UserRecord, with each record carrying a tenant, user name, mail, secret and group names. The
 * constructor resolves every attribute and object class name once, falling back to configured
 * defaults, and builds fixed search parameters for users, groups and, when keys live in their own
 * entries, access key objects. getAccessKeys binds once and runs its stages in a set order: access
 * key entries, then users, then groups, with a user-name index and a default-group-ID index passed
 * between stages. Counters of matched and skipped entries are kept in volatile fields and reported
 * by getEndpoint, while getConfiguration prints the resolved schema.
 */
package com.peldavik.s3.auth;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.authorization.LdapClient;
import com.peldavik.authorization.LdapClient.LdapContext;
import com.peldavik.authorization.LdapGroup;
import com.peldavik.authorization.LdapSearchParameters;
import com.peldavik.authorization.LdapUser;
import com.peldavik.authorization.LdapUtility;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.util.ByteStrings;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;

/**
 * Instances hold only resolved configuration and the counters of the last pass, so each
 * getAccessKeys call rebuilds its whole result from the directory.
 */
public class LdapCredentialSource implements CredentialStore {
  /**
   * Sentinel compared case-insensitively with the configured date format; when they match, both
   * formatters are null and expiration values are read as plain long numbers instead of dates.
   */
  static final String disabledDateFormat = "Q";

  /**
   * Default expiration format, for example 2030-01-01T12:00:00.000+02:00; the XXX offset also
   * accepts Z for a zero offset.
   */
  static final String defaultDateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
  /**
   * Fallback format tried when the zoned pattern fails, for example 20300101120000, read in the
   * system default time zone.
   */
  static final String localDateTimePattern = "yyyyMMddHHmmss";

  static final StringConstant dateFormatKey =
      new StringConstant("peldavik.s3.ldap.dateFormat", defaultDateFormatPattern);

  static final StringConstant accessKeyIdAttributeKey =
      new StringConstant("peldavik.s3.ldap.accessKeyIdAttribute", "quobyteS3AccessKeyId");

  static final StringConstant secretAttributeKey =
      new StringConstant("peldavik.s3.ldap.secretAttribute", "quobyteS3Secret");

  static final StringConstant expirationAttributeKey =
      new StringConstant(
          "peldavik.s3.ldap.accessKeyExpirationAttribute", "quobyteS3AccessKeyExpiration");

  static final StringConstant posixGroupMemberAttributeKey =
      new StringConstant("peldavik.s3.ldap.posixGroupMemberAttribute", "memberUid");

  static final StringConstant uidAttributeKey =
      new StringConstant("ldap.s3.ldap.UidAttribute", "uidNumber");
  static final StringConstant mailAttributeKey =
      new StringConstant("peldavik.s3.ldap.mailAttribute", "mail");

  static final StringConstant defaultGroupIdAttributeKey =
      new StringConstant("peldavik.s3.ldap.defaultGroupIdAttribute", "gidNumber");

  /**
   * Empty by default, which leaves hasCustomDefaultGroupId false; when set, its values on user
   * entries supply a group name directly instead of a numeric group ID.
   */
  static final StringConstant customDefaultGroupIdAttributeKey =
      new StringConstant("peldavik.s3.ldap.customDefaultGroupIdAttribute", "");
  /**
   * Case-insensitive suffix that marks which value of the custom group attribute is used; it is
   * stripped before the name is stored.
   */
  static final StringConstant customDefaultGroupIdSuffixKey =
      new StringConstant("peldavik.s3.ldap.customDefaultGroupIdSuffix", "");

  static final StringConstant posixUserObjectClassKey =
      new StringConstant("peldavik.s3.ldap.posixUserObjectClass", "posixaccount");

  static final StringConstant posixGroupObjectClassKey =
      new StringConstant("peldavik.s3.ldap.posixGroupObjectClass", "posixgroup");

  static final StringConstant accessKeyObjectClassKey =
      new StringConstant("peldavik.s3.ldap.accessKeyObjectClass", "accesscredentials");

  public static final StringConstant memberOfAttributeKey =
      new StringConstant("peldavik.s3.ldap.memberOfAttribute", "memberOf");

  /**
   * Group entries are always named through this attribute; unlike the others it has no
   * configuration key.
   */
  static final String commonNameAttribute = "cn";

  /**
   * Tenant key used while access key entries are loaded, for entries that carry no tenant
   * attribute; it must not equal a real tenant ID, or that tenant's keys would be reassigned.
   */
  private static final String unknownTenantIndexKey = "UNKNOWN_TENANT_INDEX_KEY";

  /**
   * Both are null when the disabled format is configured; parseTimestamp branches on
   * zonedFormatter alone.
   */
  final DateTimeFormatter zonedFormatter;
  final DateTimeFormatter localFormatter;

  private final LdapClient ldapClient;
  /**
   * True when keys are stored in entries of their own object class apart from user entries; it
   * decides which searches exist and which branch addUsers takes.
   */
  private final boolean separateAccessKeyObjects;

  /**
   * Fixed at construction and passed to both group stages as groupsAsList.
   */
  private final boolean hasCustomDefaultGroupId;

  private List extraUserAttributes;

  /**
   * Counters from the last getAccessKeys pass, read by getEndpoint. Each is written once at the
   * end of its stage, so a reader sees either the previous or the new value of each field, never a
   * partial tally.
   */
  private volatile int accessKeyCount;
  private volatile int posixUserCount;
  private volatile int usersWithoutCredentialsCount;
  private volatile int expiredCredentialsCount;
  private volatile int credentialsWithoutUserCount;
  private volatile int incompleteCredentialsCount;

  /**
   * After the constructor its group object class, member attribute, ID attribute and search base
   * DN are always filled in.
   */
  GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch
      groupSearch;
  final LdapSearchParameters userSearchParameters;
  final LdapSearchParameters groupSearchParameters;
  final LdapSearchParameters accessKeySearchParameters;

  /**
   * Tenant attribute read from users and from access key entries; also printed by
   * getConfiguration.
   */
  private String memberOfTenantIdAttribute;
  private String uidAttribute;
  private String mailAttribute;

  /**
   * Null arguments take configured defaults. Example with default settings and all nulls: the
   * access key class accesscredentials differs from posixaccount, so keys are read from separate
   * entries; passing the user class again, or an empty string, keeps keys on the user entries.
   */
  public LdapCredentialSource(
      LdapClient ldapClient,
      GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch
          groupSearch,
      List extraUserAttributes,
      String userObjectClass,
      String uidAttribute,
      String mailAttribute,
      String accessKeyObjectClass,
      String accessKeyIdAttr,
      String secretAttr,
      String memberAttr,
      String expirationAttr,
      String memberTenantIdAttr) {
    this.ldapClient = ldapClient;
    this.extraUserAttributes = extraUserAttributes;
    // The formatters are final and built here, so a later change of the date format setting only
    // applies to a new instance.
    if (dateFormatKey.get().equalsIgnoreCase(disabledDateFormat)) {
      zonedFormatter = null;
      localFormatter = null;
    } else {
      localFormatter = DateTimeFormatter.ofPattern(localDateTimePattern);
      zonedFormatter = DateTimeFormatter.ofPattern(dateFormatKey.get());
    }

    // A missing group configuration becomes a plain group search with the POSIX defaults and
    // retrieval from users off.
    if (groupSearch == null) {
      groupSearch =
          GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping
              .GroupSearch.newBuilder()
              .setRetrieveFromUser(false)
              .setGroupObjectClass(posixGroupObjectClassKey.get())
              .setGroupMemberAttribute(posixGroupMemberAttributeKey.get())
              .setGroupIdAttribute(defaultGroupIdAttributeKey.get())
              .build();
    }
    // Each empty field falls back to its configured default; the base DN falls back to the
    // client's base DN, or to an empty string when that is null.
    String groupObjectClass =
        ByteStrings.isNullOrEmpty(groupSearch.getGroupObjectClassBytes())
            ? posixGroupObjectClassKey.get()
            : groupSearch.getGroupObjectClass();
    String groupMemberAttribute =
        ByteStrings.isNullOrEmpty(groupSearch.getGroupMemberAttributeBytes())
            ? posixGroupMemberAttributeKey.get()
            : groupSearch.getGroupMemberAttribute();
    String groupIdAttribute =
        ByteStrings.isNullOrEmpty(groupSearch.getGroupIdAttributeBytes())
            ? defaultGroupIdAttributeKey.get()
            : groupSearch.getGroupIdAttribute();
    String groupSearchBaseDn =
        ByteStrings.isNullOrEmpty(groupSearch.getGroupSearchBaseDnBytes())
            ? (ldapClient.getBaseDn() != null ? ldapClient.getBaseDn() : "")
            : groupSearch.getGroupSearchBaseDn();
    // Taken only when the retrieve flag is not set; when the flag is present, even as false, the
    // user member attribute is filled in as well.
    if (!groupSearch.hasRetrieveFromUser()) {
      // group search
      groupSearch =
          groupSearch
              .toBuilder()
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    } else {
      String userMemberAttribute =
          ByteStrings.isNullOrEmpty(groupSearch.getUserMemberAttributeBytes())
              ? memberOfAttributeKey.get()
              : groupSearch.getUserMemberAttribute();
      // get groups from user options
      groupSearch =
          groupSearch
              .toBuilder()
              .setUserMemberAttribute(userMemberAttribute)
              .setGroupObjectClass(groupObjectClass)
              .setGroupMemberAttribute(groupMemberAttribute)
              .setGroupIdAttribute(groupIdAttribute)
              .setGroupSearchBaseDn(groupSearchBaseDn)
              .build();
    }
    this.groupSearch = groupSearch;

    // Only null falls back to a default; an empty string passed in is kept as is.
    if (accessKeyIdAttr == null) {
      accessKeyIdAttr = accessKeyIdAttributeKey.get();
    }
    if (secretAttr == null) {
      secretAttr = secretAttributeKey.get();
    }
    if (memberAttr == null) {
      memberAttr = posixGroupMemberAttributeKey.get();
    }
    if (expirationAttr == null) {
      expirationAttr = expirationAttributeKey.get();
    }
    if (memberTenantIdAttr == null) {
      memberTenantIdAttr = LdapClient.ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID.get();
    }
    memberOfTenantIdAttribute = memberTenantIdAttr;

    if (userObjectClass == null) {
      userObjectClass = posixUserObjectClassKey.get();
    }
    if (accessKeyObjectClass == null) {
      accessKeyObjectClass = accessKeyObjectClassKey.get();
    }
    // Compared case-insensitively, so PosixAccount and posixaccount count as the same class and
    // keys stay on user entries.
    separateAccessKeyObjects =
        !Strings.isNullOrEmpty(accessKeyObjectClass)
            && !accessKeyObjectClass.equalsIgnoreCase(userObjectClass);

    this.uidAttribute = uidAttribute == null ? uidAttributeKey.get() : uidAttribute;
    this.mailAttribute = mailAttribute == null ? mailAttributeKey.get() : mailAttribute;
    // Without a user object class the filter matches any entry that has the user RDN attribute.
    LdapSearchParameters.Builder userSearchBuilder =
        new LdapSearchParameters.Builder()
            .baseDn(ldapClient.getBaseDn())
            .filter(
                Strings.isNullOrEmpty(userObjectClass)
                    ? ldapClient.getUserRdnAttributeName() + "=*"
                    : "(objectclass=" + userObjectClass + ")")
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.USER_RDN,
                ldapClient.getUserRdnAttributeName())
            .putReturningAttribute(LdapSearchParameters.AttributeKey.UID, this.uidAttribute)
            .putReturningAttribute(LdapSearchParameters.AttributeKey.MAIL, this.mailAttribute)
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.PELDAVIK_LEGACY_TENANT_ID,
                LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get())
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.PELDAVIK_MEMBER_TENANT_ID, memberTenantIdAttr)
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.DEFAULT_GROUP_ID, groupSearch.getGroupIdAttribute());
    // Only when groups come from user entries is the membership attribute fetched with each user.
    if (groupSearch.getRetrieveFromUser()) {
      // get groups from user
      userSearchBuilder.putReturningAttribute(
          LdapSearchParameters.AttributeKey.MEMBER, groupSearch.getUserMemberAttribute());
    }
    // Keys on user entries: the key ID, secret and expiration are read by the user search itself,
    // and no access key search is built.
    if (!separateAccessKeyObjects) {
      userSearchBuilder
          .putReturningAttribute(LdapSearchParameters.AttributeKey.ACCESS_KEY_ID, accessKeyIdAttr)
          .putReturningAttribute(LdapSearchParameters.AttributeKey.ACCESS_KEY_SECRET, secretAttr)
          .putReturningAttribute(
              LdapSearchParameters.AttributeKey.ACCESS_KEY_EXPIRATION, expirationAttr);
    }
    // The custom attribute is only requested when it differs from the group ID attribute, which is
    // already returned as DEFAULT_GROUP_ID.
    hasCustomDefaultGroupId = !Strings.isNullOrEmpty(customDefaultGroupIdAttributeKey.get());
    if (hasCustomDefaultGroupId
        && !groupSearch.getGroupIdAttribute().equals(customDefaultGroupIdAttributeKey.get())) {
      userSearchBuilder.putReturningAttribute(
          LdapSearchParameters.AttributeKey.CUSTOM_DEFAULT_GROUP_ID,
          customDefaultGroupIdAttributeKey.get());
    }
    this.userSearchParameters = userSearchBuilder.build();

    // Groups are searched under the resolved group base DN, returning the common name, member list
    // and group ID.
    this.groupSearchParameters =
        new LdapSearchParameters.Builder()
            .baseDn(groupSearch.getGroupSearchBaseDn())
            .filter("(objectclass=" + groupSearch.getGroupObjectClass() + ")")
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.COMMON_NAME, commonNameAttribute)
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.MEMBER, groupSearch.getGroupMemberAttribute())
            .putReturningAttribute(
                LdapSearchParameters.AttributeKey.DEFAULT_GROUP_ID, groupSearch.getGroupIdAttribute())
            .build();

    // Access key entries are searched from the client's base DN, returning owner name, key data
    // and tenant.
    if (separateAccessKeyObjects) {
      this.accessKeySearchParameters =
          new LdapSearchParameters.Builder()
              .baseDn(ldapClient.getBaseDn())
              .filter(separateAccessKeyObjects ? "(objectclass=" + accessKeyObjectClass + ")" : null)
              .putReturningAttribute(LdapSearchParameters.AttributeKey.MEMBER, memberAttr)
              .putReturningAttribute(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_ID, accessKeyIdAttr)
              .putReturningAttribute(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_SECRET, secretAttr)
              .putReturningAttribute(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_EXPIRATION, expirationAttr)
              .putReturningAttribute(
                  LdapSearchParameters.AttributeKey.PELDAVIK_MEMBER_TENANT_ID, memberTenantIdAttr)
              .build();
    } else {
      this.accessKeySearchParameters = null;
    }
  }

  /**
   * Builds a readable listing of the resolved schema in which each line maps an LDAP attribute to
   * the role it plays. Access key attributes appear under the access key filter or under the user
   * filter, matching where they are actually read.
   */
  @Override
  public String getConfiguration() {
    StringBuilder sb = new StringBuilder();
    sb.append("[LDAP]\n");
    sb.append(ldapClient.getConfiguration());
    sb.append("schema:\n");
    if (separateAccessKeyObjects) {
      sb.append((accessKeySearchParameters != null ? accessKeySearchParameters.getFilter() : "") + "\n");
      sb.append(
          "  "
              + (accessKeySearchParameters != null ?
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.ACCESS_KEY_ID)
                  : "")
              + ": 'accessKeyId'\n");
      sb.append(
          "  "
              + (accessKeySearchParameters != null ?
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.ACCESS_KEY_SECRET)
                  : "")
              + ": 'secretKey'\n");
      sb.append(
          "  "
              + (accessKeySearchParameters != null ?
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.ACCESS_KEY_EXPIRATION)
                  : "")
              + ": '"
              + dateFormatKey.get()
              + "'\n");
      sb.append(
          "  "
              + (accessKeySearchParameters != null ?
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.MEMBER)
                  : "")
              + ": 'posixUserName'\n");
      // Marked optional because a missing tenant on an access key entry falls back to the owning
      // user's tenant.
      sb.append("  " + memberOfTenantIdAttribute + ": 'memberOfTenantId' [optional]\n");
      sb.append("\n");
      sb.append(userSearchParameters.getFilter() + "\n");
    } else {
      sb.append(userSearchParameters.getFilter() + "\n");

      sb.append(
          "  "
              + userSearchParameters.getReturningAttributeByKey(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_ID)
              + ": 'accessKeyId'\n");
      sb.append(
          "  "
              + userSearchParameters.getReturningAttributeByKey(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_SECRET)
              + ": 'secretKey'\n");
      sb.append(
          "  "
              + userSearchParameters.getReturningAttributeByKey(
                  LdapSearchParameters.AttributeKey.ACCESS_KEY_EXPIRATION)
              + ": '"
              + dateFormatKey.get()
              + "'\n");
    }
    sb.append("  " + ldapClient.getUserRdnAttributeName() + ": 'posixUserName'\n");
    sb.append(
        "  " + LdapClient.ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID.get() + ": 'tenantId'\n");
    sb.append("  " + memberOfTenantIdAttribute + ": 'memberOfTenantId'\n");
    sb.append("  " + uidAttribute + ": 'user ID'\n");
    sb.append("  " + mailAttribute + ": 'mail'\n");
    // Same test as in the constructor: a distinct custom attribute supplies the default group, and
    // the group ID attribute is then only secondary.
    if (hasCustomDefaultGroupId
        && !groupSearch.getGroupIdAttribute().equals(customDefaultGroupIdAttributeKey.get())) {
      sb.append("  " + customDefaultGroupIdAttributeKey.get() + ": 'defaultPosixGroupNumber'\n");
      sb.append("  " + groupSearch.getGroupIdAttribute() + ": 'secondaryPosixGroupNumber'\n");
    } else {
      sb.append("  " + groupSearch.getGroupIdAttribute() + ": 'defaultPosixGroupNumber'\n");
    }
    sb.append("\n");
    sb.append(groupSearchParameters.getFilter() + "\n");
    sb.append("  " + commonNameAttribute + ": 'posixGroupName'\n");
    sb.append("  " + groupSearch.getGroupMemberAttribute() + ": 'posixUserName'\n");
    sb.append("  " + groupSearch.getGroupIdAttribute() + ": 'posixGroupNumber'\n");
    sb.append("  " + groupSearch.getGroupSearchBaseDn() + ": 'group search base DN'\n");
    return sb.toString();
  }

  /**
   * Reports the counters as name: value lines; every value is zero before the first getAccessKeys
   * call.
   */
  @Override
  public String getEndpoint() {
    StringBuilder sb = new StringBuilder();
    sb.append("accessKeys: ").append(accessKeyCount).append("\n");
    sb.append("posixUsers: ").append(posixUserCount).append("\n");
    sb.append("usersWithoutCredentials: ").append(usersWithoutCredentialsCount).append("\n");
    sb.append("expiredCredentials: ").append(expiredCredentialsCount).append("\n");
    sb.append("credentialsWithoutUser: ").append(credentialsWithoutUserCount).append("\n");
    sb.append("incompleteCredentials: ").append(incompleteCredentialsCount);
    return sb.toString();
  }

  /**
   * Returns an unmodifiable map from access key ID to UserRecord. The order matters: addUsers
   * looks up separately loaded keys by user name, and the group stages need the default group
   * index and the records addUsers built. The bound context is closed by try-with-resources on
   * every path.
   */
  @Override
  public Map getAccessKeys() throws IOException {
    try (LdapContext context = ldapClient.bind()) {
      Map accessKeys = new HashMap<>();
      // Stays null when keys are on user entries; addUsers only reads it in the separate-entries
      // branch.
      Map unusedSecretsIndex = null;
      if (separateAccessKeyObjects) {
        unusedSecretsIndex = loadSeparateAccessKeys(context, accessKeys);
      }
      Map usersIndex = new HashMap<>();
      Multimap groupsIndex = HashMultimap.create();
      List users = LdapUtility.extractLdapUsers(context, userSearchParameters, extraUserAttributes);
      addUsers(users, accessKeys, groupsIndex, unusedSecretsIndex, usersIndex);

      List groups =
          LdapUtility.extractLdapGroups(
              context, groupSearchParameters);
      // In group search mode groups are linked to users both by group ID and by member name; in
      // user mode only the group ID link is made here, since member groups were added in addUsers.
      if (!groupSearch.getRetrieveFromUser()) {
        addGroupsToUsers(groups, accessKeys, groupsIndex, hasCustomDefaultGroupId, usersIndex);
      } else {
        addGroupsByDefaultGroupId(groups, groupsIndex, hasCustomDefaultGroupId, usersIndex);
      }

      // Counts distinct access key IDs that ended with a record, not the entries found.
      accessKeyCount = usersIndex.size();
      return Collections.unmodifiableMap(usersIndex);
    } catch (NamingException | DateTimeParseException e) {
      throw new IOException("LDAP not accessible: " + e);
    }
  }

  /**
   * Reads every access key entry, fills accessKeys with user name to (tenant to key IDs) and
   * returns key ID to secret. Each entry is checked in turn for key ID, secret, expiration and
   * owner, and counted under the first check it fails. Example: an entry with a key and secret but
   * no owner adds one to credentialsWithoutUser.
   */
  private Map loadSeparateAccessKeys(LdapContext context, Map accessKeys)
      throws NamingException {
    assert (separateAccessKeyObjects);
    // Read once so every entry in the pass is judged against the same time.
    long now = Clock.currentTimeMillis();
    NamingEnumeration searchResults =
        context.search(
            accessKeySearchParameters.getBaseDn(),
            accessKeySearchParameters.getFilter(),
            accessKeySearchParameters.getSearchControls());
    Map unusedSecretIndex = new HashMap<>();
    int incompleteCredentialsCount = 0;
    int credentialsWithoutUserCount = 0;
    int expiredCredentialsCount = 0;
    while (searchResults.hasMore()) {
      SearchResult entry = (SearchResult) searchResults.next();
      if (entry == null) {
        continue;
      }
      Attributes entryAttributes = entry.getAttributes();
      String accessKeyId =
          LdapUtility.parseFirstString(
              LdapUtility.getAttributeOrNull(
                  entryAttributes,
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.ACCESS_KEY_ID)));
      if (Strings.isNullOrEmpty(accessKeyId)) {
        ++incompleteCredentialsCount;
        continue;
      }
      String secret =
          LdapUtility.parseFirstString(
              LdapUtility.getAttributeOrNull(
                  entryAttributes,
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.ACCESS_KEY_SECRET)));
      if (Strings.isNullOrEmpty(secret)) {
        ++incompleteCredentialsCount;
        continue;
      }
      long expiration =
          parseTimestamp(
              LdapUtility.parseFirstString(
                  LdapUtility.getAttributeOrNull(
                      entryAttributes,
                      accessKeySearchParameters.getReturningAttributeByKey(
                          LdapSearchParameters.AttributeKey.ACCESS_KEY_EXPIRATION))));
      // Zero means no expiration value; otherwise a key expires at its exact timestamp. Example:
      // expiration 1000 with now 1000 is skipped as expired.
      if (expiration > 0 && now >= expiration) {
        ++expiredCredentialsCount;
        continue;
      }
      String userName =
          LdapUtility.parseFirstString(
              LdapUtility.getAttributeOrNull(
                  entryAttributes,
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.MEMBER)));
      if (Strings.isNullOrEmpty(userName)) {
        ++credentialsWithoutUserCount;
        continue;
      }
      String tenantId =
          LdapUtility.parseFirstString(
              LdapUtility.getAttributeOrNull(
                  entryAttributes,
                  accessKeySearchParameters.getReturningAttributeByKey(
                      LdapSearchParameters.AttributeKey.PELDAVIK_MEMBER_TENANT_ID)));
      if (Strings.isNullOrEmpty(tenantId)) {
        // replaced by the user's own tenant when the users are read
        tenantId = unknownTenantIndexKey;
      }

      // HashMultimap drops a repeated tenant and key pair, while a repeated key ID keeps the
      // secret of the last entry read.
      if (!accessKeys.containsKey(userName)) {
        accessKeys.put(userName, HashMultimap.create());
      }
      ((Multimap) accessKeys.get(userName)).put(tenantId, accessKeyId);
      unusedSecretIndex.put(accessKeyId, secret);
    }
    // The locals are copied to the fields only after the whole search has been read.
    this.incompleteCredentialsCount = incompleteCredentialsCount;
    this.expiredCredentialsCount = expiredCredentialsCount;
    this.credentialsWithoutUserCount = credentialsWithoutUserCount;
    return unusedSecretIndex;
  }

  /**
   * Turns each directory user into one or more UserRecords indexed by access key ID, and records
   * which keys share each default group ID. In separate mode the user's keys come from
   * userAccessKeys; otherwise the key on the user entry is checked and written back into
   * userAccessKeys so addGroupsToUsers can find it by name.
   */
  private void addUsers(
      List ldapUsers,
      Map userAccessKeys,
      Multimap groupsIndex,
      Map unusedSecretsIndex,
      Map usersIndex) {

    long now = Clock.currentTimeMillis();
    int posixUserCount = 0;
    int usersWithoutCredentialsCount = 0;
    int expiredCredentialsCount = 0;
    int credentialsWithoutUserCount = 0;
    Iterator iter = ldapUsers.iterator();
    while (iter.hasNext()) {
      LdapUser user = (LdapUser) iter.next();
      if (user == null) {
        continue;
      }
      // Tenant preference: first member tenant, then first legacy tenant, else null.
      String userTenantId = null;
      if (user.getMemberTenantIds() != null && !user.getMemberTenantIds().isEmpty()) {
        userTenantId = user.getMemberTenantIds().get(0);
      }
      if (userTenantId == null) {
        if (user.getLegacyTenantIds() != null && !user.getLegacyTenantIds().isEmpty()) {
          userTenantId = user.getLegacyTenantIds().get(0);
        }
      }
      String[] accessKeyIds;
      UserRecord[] records;
      if (separateAccessKeyObjects) {
        // Users with no name or no loaded key are skipped without being counted.
        if (Strings.isNullOrEmpty(user.getUserName())) {
          continue;
        }
        Multimap userKeys = (Multimap) userAccessKeys.get(user.getUserName());
        if (userKeys == null) {
          continue;
        }
        // One record per tenant: a user with keys K1 and K2 under T1 and K3 under the placeholder
        // gets two records, the second using the user's own tenant, and accessKeyIds ends up
        // holding all three keys.
        accessKeyIds = (String[]) userKeys.values().toArray(new String[userKeys.size()]);
        records = new UserRecord[userKeys.keySet().size()];
        int accessKeyIndex = 0;
        int userRecordIndex = 0;
        Iterator userKeysIter = userKeys.asMap().entrySet().iterator();
        while (userKeysIter.hasNext()) {
          Map.Entry userKeyEntry = (Map.Entry) userKeysIter.next();

          String tenantId = (String) userKeyEntry.getKey();
          if (tenantId.equals(unknownTenantIndexKey)) {
            tenantId = userTenantId;
          }
          records[userRecordIndex] =
              new UserRecord(tenantId, user.getUserName(), user.getMail());
          if (groupSearch.getRetrieveFromUser() && user.getMemberOfGroups() != null) {
            Iterator uiter = user.getMemberOfGroups().iterator();
            while (uiter.hasNext()) {
              String group = (String) uiter.next();
              records[userRecordIndex].addGroup(group);
            }
          }
          // Every key of one tenant shares a single record, so usersIndex maps K1 and K2 to the
          // same object.
          Iterator accessKeyIdIter = ((Collection) userKeyEntry.getValue()).iterator();
          while (accessKeyIdIter.hasNext()) {
            String accessKeyId = (String) accessKeyIdIter.next();
            records[userRecordIndex].putCredential(
                accessKeyId, (String) unusedSecretsIndex.get(accessKeyId));
            accessKeyIds[accessKeyIndex++] = accessKeyId;
            usersIndex.put(accessKeyId, records[userRecordIndex]);
          }
          ++userRecordIndex;
          // In this branch posixUserCount counts records, one per user and tenant pair.
          ++posixUserCount;
        }
      } else {
        // A missing ID or secret counts as a user without credentials; an expired key and an empty
        // user name have their own counters.
        if (Strings.isNullOrEmpty(user.getAccessKeyId())) {
          ++usersWithoutCredentialsCount;
          continue;
        }
        if (Strings.isNullOrEmpty(user.getAccessKeySecret())) {
          ++usersWithoutCredentialsCount;
          continue;
        }
        long expiration = parseTimestamp(user.getAccessKeyExpiration());
        if (expiration > 0 && now >= expiration) {
          expiredCredentialsCount++;
          continue;
        }
        if (Strings.isNullOrEmpty(user.getUserName())) {
          ++credentialsWithoutUserCount;
          continue;
        }
        accessKeyIds = new String[] {user.getAccessKeyId()};
        records =
            new UserRecord[] {new UserRecord(userTenantId, user.getUserName(), user.getMail())};
        records[0].putCredential(user.getAccessKeyId(), user.getAccessKeySecret());
        if (groupSearch.getRetrieveFromUser() && user.getMemberOfGroups() != null) {
          Iterator uiter = user.getMemberOfGroups().iterator();
          while (uiter.hasNext()) {
            String group = (String) uiter.next();
            records[0].addGroup(group);
          }
        }
        usersIndex.put(user.getAccessKeyId(), records[0]);

        // Written back so the group stages can find this user's key by name; a null tenant becomes
        // a null key, which HashMultimap accepts.
        Multimap m = HashMultimap.create();
        m.put(userTenantId, user.getAccessKeyId());
        userAccessKeys.put(user.getUserName(), m);
        ++posixUserCount;
      }

      // Example with suffix -grp: values Staff and Dev-GRP give the group Dev to every record of
      // the user. An empty suffix matches the first value whole.
      if (hasCustomDefaultGroupId) {
        Collection customGroups = user.getCustomDefaultGroupIds();
        if (customGroups != null) {
          String suffix = customDefaultGroupIdSuffixKey.get().toLowerCase();
          Iterator customGroupsIter = customGroups.iterator();
          while (customGroupsIter.hasNext()) {
            String group = (String) customGroupsIter.next();
            // only the first value carrying the suffix is used
            if (group.toLowerCase().endsWith(suffix)) {
              group = group.substring(0, group.length() - suffix.length());
              for (UserRecord groupUser : records) {
                groupUser.addGroup(group);
              }
              break;
            }
          }
        }
      }
      // No default group link is recorded when the custom attribute is the group ID attribute
      // itself, or when the user has no default group ID.
      if ((hasCustomDefaultGroupId
              && groupSearch.getGroupIdAttribute().equals(customDefaultGroupIdAttributeKey.get()))
          || Strings.isNullOrEmpty(user.getDefaultGroupId())) {
        continue;
      }

      for (String accessKeyId : accessKeyIds) {
        groupsIndex.put(user.getDefaultGroupId(), accessKeyId);
      }
    }
    // In separate mode the three credential counters were set by loadSeparateAccessKeys, and this
    // guard keeps them from being overwritten with zeros.
    this.posixUserCount = posixUserCount;
    if (!separateAccessKeyObjects) {
      this.usersWithoutCredentialsCount = usersWithoutCredentialsCount;
      this.expiredCredentialsCount = expiredCredentialsCount;
      this.credentialsWithoutUserCount = credentialsWithoutUserCount;
    }
  }

  /**
   * Links group names to records in two ways: by default group ID through groupIdAccessKeysIndex,
   * and by user name through the group's member list. With groupsAsList true the custom attribute
   * already gave a default group, so an ID match is only added; otherwise it goes through
   * promoteGroup. Member names with no known keys, and keys with no record, are skipped.
   */
  private static void addGroupsToUsers(
      List ldapGroups,
      Map userAccessKeysIndex,
      Multimap groupIdAccessKeysIndex,
      boolean groupsAsList,
      Map users) {
    Iterator iter = ldapGroups.iterator();
    while (iter.hasNext()) {
      LdapGroup group = (LdapGroup) iter.next();
      if (group == null) {
        continue;
      }
      // Nameless groups are ignored entirely, even when their ID matches a user.
      if (Strings.isNullOrEmpty(group.getGroupName())) {
        continue;
      }

      if (!Strings.isNullOrEmpty(group.getGroupId())) {
        // An ID with no users yields an empty collection from the multimap, so the loop does
        // nothing.
        Collection groupMemberKeys = groupIdAccessKeysIndex.get(group.getGroupId());
        Iterator groupMemberKeysIter = groupMemberKeys.iterator();
        while (groupMemberKeysIter.hasNext()) {
          String accessKeyId = (String) groupMemberKeysIter.next();
          if (groupsAsList) {
            ((UserRecord) users.get(accessKeyId)).addGroup(group.getGroupName());
          } else {
            ((UserRecord) users.get(accessKeyId)).promoteGroup(group.getGroupName());
          }
        }
      }

      Collection groupMembers = group.getGroupMembers();
      if (groupMembers == null || groupMembers.isEmpty()) {
        continue;
      }
      Iterator groupMembersIter = groupMembers.iterator();
      while (groupMembersIter.hasNext()) {
        String userName = (String) groupMembersIter.next();
        Multimap userKeys = (Multimap) userAccessKeysIndex.get(userName);
        if (userKeys == null) {
          continue;
        }
        Iterator userKeysIter = userKeys.values().iterator();
        Object object;
        while (userKeysIter.hasNext()) {
          String accessKeyId = (String) userKeysIter.next();
          UserRecord u;
          // Separate access key entries can name users that the user search did not return; their
          // key IDs have no record.
          if ((object = users.get(accessKeyId)) == null) {
            continue;
          }
          u = (UserRecord) object;
          u.addGroup(group.getGroupName());
        }
      }
    }
  }

  /**
   * Used when membership is read from user entries, so only the default group ID link is resolved
   * here; groups missing a name or an ID are skipped.
   */
  static void addGroupsByDefaultGroupId(
      List ldapGroups,
      Multimap groupIdAccessKeysIndex,
      boolean groupsAsList,
      Map users) {
    Iterator iter = ldapGroups.iterator();
    while (iter.hasNext()) {
      LdapGroup group = (LdapGroup) iter.next();
      if (group == null) {
        continue;
      }
      if (Strings.isNullOrEmpty(group.getGroupName())
          || Strings.isNullOrEmpty(group.getGroupId())) {
        continue;
      }
      Collection groupMemberKeys = groupIdAccessKeysIndex.get(group.getGroupId());
      Iterator groupMemberKeysIter = groupMemberKeys.iterator();
      while (groupMemberKeysIter.hasNext()) {
        String accessKeyId = (String) groupMemberKeysIter.next();
        if (groupsAsList) {
          ((UserRecord) users.get(accessKeyId)).addGroup(group.getGroupName());
        } else {
          ((UserRecord) users.get(accessKeyId)).promoteGroup(group.getGroupName());
        }
      }
    }
  }

  /**
   * Reads the first value of the attribute and converts it like any other expiration; an empty
   * value gives 0.
   */
  long parseAttributeTimestamp(Attribute timestampAttr) throws NamingException {
    String timestampString = LdapUtility.parseFirstString(timestampAttr);
    return parseTimestamp(timestampString);
  }

  /**
   * Returns epoch milliseconds, or 0 for a null or empty string, which callers treat as never
   * expiring. With formatters disabled the string is read as a decimal long, and a non-numeric
   * value throws NumberFormatException. Otherwise the zoned pattern is tried first, for example
   * 2030-01-01T00:00:00.000Z with the default pattern.
   */
  private long parseTimestamp(String timestampString) {
    if (Strings.isNullOrEmpty(timestampString)) {
      return 0;
    }

    if (zonedFormatter == null) {
      return Long.parseLong(timestampString);
    }
    try {
      return ZonedDateTime.parse(timestampString, zonedFormatter).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      return LocalDateTime.parse(timestampString, localFormatter)
          .atZone(ZoneId.systemDefault())
          .toInstant()
          .toEpochMilli();
    }
  }
}
