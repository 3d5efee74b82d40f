/*
 * Turns LDAP search results into user and group objects. Each extract method runs the search on
 * the given context, walks every non-null entry, reads the attribute names configured in the
 * search parameters through getAttributeOrNull and the parse helpers, and feeds the values to a
 * builder. Attribute values are unescaped with the JNDI Rdn rules, and group or member DNs are
 * reduced to the value of their first RDN. A SearchTrace per call counts the attribute IDs seen
 * across entries and is published to a per-kind ErrorEvent once the enumeration ends. Every log
 * call here is gated by LDAP_ENABLE_DEBUG.
 */
package com.peldavik.authorization;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.authorization.LdapSearchParameters.AttributeKey;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metrics.ErrorEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import lombok.SneakyThrows;

/**
 * Holds only static helpers; the private constructor below keeps it from being instantiated.
 */
public class LdapUtility {
    /**
     * Read through get() at every check rather than cached in a local, and also consulted by
     * SearchTrace, so one switch (default false) turns on all the LDAP debug logging.
     */
    public static final BooleanConstant LDAP_ENABLE_DEBUG =
            new BooleanConstant("ldap.enableDebugLogging", false);
    // shows how many of requested LDAP attributes were found per LDAP search
    private static final ErrorEvent GROUP_SEARCH_STATS = new ErrorEvent(
            "/ldap/search_group", "Shows how many of requested LDAP attributes found per search");
    // shows how many of requested LDAP attributes were found per LDAP search
    private static final ErrorEvent USER_SEARCH_STATS = new ErrorEvent(
            "/ldap/search_user", "Shows how many of requested LDAP attributes found per search");

    private LdapUtility() {
    }

    /**
     * Looks up users using LDAP search
     */
    @SneakyThrows
    public static List extractLdapUsers(LdapClient.LdapContext context,
            final LdapSearchParameters searchParam, final List<String> accountGroups) {
        // The search runs first; a checked NamingException from the enumeration below escapes
        // without a throws clause through @SneakyThrows.
        final NamingEnumeration<SearchResult> answers = context
                .search(searchParam.getBaseDn(), searchParam.getFilter(), searchParam.getSearchControls());
        // Built right after the search call returns, so its recorded start time follows the
        // search; it gathers the attribute counts later sent to USER_SEARCH_STATS.
        final SearchTrace searchTrace = new SearchTrace(searchParam);

        // Raw list of built LdapUser objects; it is empty, not null, when no entry qualifies.
        List users = new ArrayList();
        while (answers.hasMore()) {
            final SearchResult result = answers.next();
            // if null -> ignore
            if (result != null) {
                Attributes attributes = result.getAttributes();
                if (LDAP_ENABLE_DEBUG.get()) {
                    // The clone is what gets logged with the secret attribute removed; removing
                    // from the copy leaves the original attributes intact, so accessKeySecret
                    // below is still filled.
                    final Attributes loggedAttributes = (Attributes) attributes.clone();
                    final String secretKey = searchParam.getReturningAttributeByKey(AttributeKey.ACCESS_KEY_SECRET);
                    if (secretKey != null) {
                        loggedAttributes.remove(secretKey);
                    }
                    Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                            "LDAP search result entry attributes for %s %s: %s", searchParam.getBaseDn(), searchParam.getFilter(),
                            loggedAttributes);
                }

                // Counts every attribute ID of this entry; case sensitivity is passed as the
                // inverse of isCaseIgnored.
                searchTrace.recordAttributes(attributes.getIDs(), !attributes.isCaseIgnored());

                final LdapUser.Builder userBuilder = new LdapUser.Builder();

                // Each single-valued field takes only the first value of the attribute configured
                // for its key; an unconfigured key, a missing attribute or a null first value
                // gives null.
                userBuilder.userName(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.USER_RDN))));

                userBuilder.userIdentifier(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.UID))));

                userBuilder.userRole(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.PELDAVIK_USER_ROLE))));

                userBuilder.mail(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.MAIL))));

                userBuilder.accessKeyId(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.ACCESS_KEY_ID))));

                userBuilder.accessKeySecret(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.ACCESS_KEY_SECRET))));

                userBuilder.accessKeyExpiration(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.ACCESS_KEY_EXPIRATION))));

                userBuilder.defaultGroupId(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.DEFAULT_GROUP_ID))));

                // Multi-valued fields receive all non-empty values, or null when there are none,
                // from parseStringsOrNull.
                userBuilder.addAllCustomDefaultGroupIds(parseStringsOrNull(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.CUSTOM_DEFAULT_GROUP_ID))));

                final Attribute groupsAttribute = getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.MEMBER));
                // A null or empty accountGroups list means no filtering, so every member DN with a
                // usable first RDN is kept.
                final boolean hasGroupSpecified = accountGroups != null && !accountGroups.isEmpty();
                if (groupsAttribute != null) {
                    final NamingEnumeration<?> naming = groupsAttribute.getAll();
                    while (naming.hasMore()) {
                        final Object o = naming.next();
                        String dn;
                        if (o != null) {
                            dn = unescape(o);
                            if (!Strings.isNullOrEmpty(dn)) {
                                boolean addGroup = !hasGroupSpecified; // no group specified -> add every group

                                // check and validate group membership
                                if (!addGroup) {
                                    for (final String group : accountGroups) {
                                        // Example: dn "cn=admins,ou=groups,dc=ex" matches group
                                        // "admins" as an RDN value and "ou=groups" as a whole RDN,
                                        // but not "Admins", because the test is case-sensitive;
                                        // the first match ends the loop.
                                        addGroup = dnMatchesGroup(dn, group);
                                        if (addGroup) {
                                            break;
                                        }
                                    }
                                }

                                if (addGroup) {
                                    // extract group name from the first RDN of the DN
                                    final String groupName = extractFirstRdnValueFromDn(dn);
                                    // A DN whose first part has no "=" yields null and is skipped;
                                    // "cn=admins,ou=groups" adds "admins".
                                    if (!Strings.isNullOrEmpty(groupName)) {
                                        userBuilder.addMemberOfGroup(groupName);
                                    }
                                }
                            }
                        }
                    }
                }

                // Tenant id lists follow the same all-non-empty-values rule as the custom default
                // group ids.
                userBuilder.addAllLegacyTenantIds(parseStringsOrNull(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.PELDAVIK_LEGACY_TENANT_ID))));

                userBuilder.addAllAdminTenantIds(parseStringsOrNull(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.PELDAVIK_ADMIN_TENANT_ID))));

                userBuilder.addAllMemberTenantIds(parseStringsOrNull(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.PELDAVIK_MEMBER_TENANT_ID))));

                try {
                    userBuilder.userDn(result.getNameInNamespace());
                } catch (UnsupportedOperationException e) {
                    // name in namespace not supported -> ignore and proceed
                }

                users.add(userBuilder.build());
            }
        }

        // Appended after the loop so the trace ends with, e.g., "users: 2"; getValue drops
        // appended info when no entry was recorded, so an empty search shows no "users: 0".
        searchTrace.appendInfo("users", users.size());
        USER_SEARCH_STATS.set(searchTrace.getQueryParts(), searchTrace.getValue());

        if (users.isEmpty() && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search returned no results for users");
        }

        return users;
    }

    /**
     * Without a member filter every group that has a CN is returned, including groups with no
     * members.
     */
    public static List extractLdapGroups(LdapClient.LdapContext context,
            final LdapSearchParameters searchParam) {
        return extractLdapGroups(context, searchParam, null);
    }

    @SneakyThrows
    public static List extractLdapGroups(LdapClient.LdapContext context,
            final LdapSearchParameters searchParam, final String memberFilter) {
        // As in extractLdapUsers, NamingException from the search or enumeration escapes
        // undeclared through @SneakyThrows.
        final NamingEnumeration<SearchResult> answers = context
                .search(searchParam.getBaseDn(), searchParam.getFilter(), searchParam.getSearchControls());
        final SearchTrace searchTrace = new SearchTrace(searchParam);

        List peldavikGroups = new ArrayList();
        // Counts groups that ended up with one or more accepted members, reported as
        // groups_with_members.
        int groupsWithMembers = 0;
        while (answers.hasMore()) {
            final SearchResult result = answers.next();
            // if null -> ignore
            if (result != null) {
                Attributes attributes = result.getAttributes();
                if (LDAP_ENABLE_DEBUG.get()) {
                    Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                            "LDAP search result entry attributes for %s %s: %s", searchParam.getBaseDn(), searchParam.getFilter(),
                            attributes);
                }

                searchTrace.recordAttributes(attributes.getIDs(), !attributes.isCaseIgnored());

                // The group name is the first value of the configured COMMON_NAME attribute;
                // entries without it are still counted in the trace but not returned.
                final String groupName = parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.COMMON_NAME)));
                if (Strings.isNullOrEmpty(groupName)) {
                    // group has no CN -> skip such group
                    continue;
                }

                final LdapGroup.Builder groupBuilder = new LdapGroup.Builder();
                groupBuilder.groupName(groupName);
                // groupId is read from the attribute configured under DEFAULT_GROUP_ID, the same
                // key used for a user's default group.
                groupBuilder.groupId(parseFirstString(getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.DEFAULT_GROUP_ID))));

                boolean hasMembers = false;
                final Attribute membersAttribute = getAttributeOrNull(attributes,
                        searchParam.getReturningAttributeByKey(AttributeKey.MEMBER));
                if (membersAttribute != null) {
                    final NamingEnumeration<?> naming = membersAttribute.getAll();
                    while (naming.hasMore()) {
                        // A null value unescapes to null and an empty one stays empty; both are
                        // skipped below.
                        String dn = unescape(naming.next());
                        if (Strings.isNullOrEmpty(dn)) {
                            if (LDAP_ENABLE_DEBUG.get()) {
                                Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                                        "LDAP '%s' attribute has an empty value",
                                        searchParam.getReturningAttributeByKey(AttributeKey.MEMBER));
                            }

                            continue;
                        }

                        String member = dn;
                        // extract RDN from DN : admin from "uid=admin,ou=system"
                        if (member.contains("=") && !Strings.isNullOrEmpty(groupName)) {
                            member = extractFirstRdnValueFromDn(dn);
                        }

                        // filtering result if necessary
                        if (!Strings.isNullOrEmpty(memberFilter) && !memberFilter.equalsIgnoreCase(member)) {
                            // The filter ignores case and is applied after RDN extraction, so
                            // filter "admin" keeps "uid=Admin,ou=system", reduced to "Admin";
                            // values without "=" are compared whole.
                            continue;
                        }

                        hasMembers = true;
                        groupBuilder.addGroupMember(member);
                    }
                }

                // With a filter set, a group is kept only if some member matched; without one,
                // memberless groups are still returned.
                if (hasMembers) {
                    groupsWithMembers++;
                } else if (!Strings.isNullOrEmpty(memberFilter)) {
                    // member filter is set but the group has no matching member -> skip this group
                    continue;
                }

                peldavikGroups.add(groupBuilder.build());
            }
        }

        // Both counters go into the trace, e.g. "groups: 3, groups_with_members: 2", before
        // GROUP_SEARCH_STATS is set.
        searchTrace.appendInfo("groups", peldavikGroups.size());
        searchTrace.appendInfo("groups_with_members", groupsWithMembers);
        GROUP_SEARCH_STATS.set(searchTrace.getQueryParts(), searchTrace.getValue());

        if (peldavikGroups.isEmpty() && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search returned no results for groups");
        }

        return peldavikGroups;
    }

    /**
     * Unlike parseStringsOrNull, this returns an empty collection rather than null when the
     * attribute exists but holds only null or empty values; null comes back only for a null
     * attribute.
     */
    @SneakyThrows
    public static Collection parseAllString(Attribute attribute) {
        if (attribute == null) {
            return null;
        }

        Collection result = Lists.newArrayList();

        final NamingEnumeration<?> naming = attribute.getAll();
        while (naming.hasMore()) {
            final Object o = naming.next();
            if (o != null) {
                String userId = unescape(o);
                if (!Strings.isNullOrEmpty(userId)) {
                    result.add(userId);
                }
            }
        }

        return result;
    }

    /**
     * Reads the attribute's first value, fetching it twice; a null attribute or null value gives
     * null, otherwise the unescaped text.
     */
    public static String parseFirstString(Attribute attribute) throws NamingException {
        if (attribute == null || attribute.get() == null) {
            return null;
        }
        return unescape(attribute.get());
    }

    /**
     * Unescape LDAP value
     */
    public static String unescape(Object value) {
        if (value == null) {
            return null;
        }

        // Non-string values are turned into text first; Rdn.unescapeValue then removes LDAP
        // escapes, so "Smith\, John" becomes "Smith, John".
        return String.valueOf(Rdn.unescapeValue(String.valueOf(value)));
    }

    /**
     * Extract user or group name first RDN value from DN.
     *
     * @param dn, e.g. ou=Users,uid=admin,dc=example,dc=com
     *
     * @return first rdn value, e.g. Users
     */
    public static String extractFirstRdnValueFromDn(String dn) {
        // Splits on every comma and then every equals sign: "uid=admin,ou=system" gives "admin",
        // while a first part without "=" or an empty dn gives null, and a null dn throws
        // NullPointerException.
        final String[] dcDn = dn.split(",");
        String[] split = dcDn[0].split("=");
        if (split.length < 2) {
            return null;
        }

        return split[1];
    }

    /**
     * Checks whether the group is one or more whole RDNs of the DN, or the value of one of its RDNs.
     */
    private static boolean dnMatchesGroup(String dn, String group) {
        // Padding with commas lets the first and last RDN match like inner ones: ",uid=a,ou=g,"
        // contains both ",ou=g," and "=a,".
        final String paddedDn = "," + dn + ",";
        return paddedDn.contains("," + group + ",") || paddedDn.contains("=" + group + ",");
    }

    public static Attribute getAttributeOrNull(Attributes attributes, String key) {
        if (key == null) {
            // requested attribute wasn't set in configs
            return null;
        }

        // The lookup follows the set's own case rule; a missing attribute returns null and is
        // logged only in debug mode.
        Attribute attribute = attributes.get(key);
        if (attribute == null && LDAP_ENABLE_DEBUG.get()) {
            Logging.logMessage(Logging.LEVEL_INFO, LdapUtility.class,
                    "LDAP search result has no '%s' attribute", key);
        }

        return attribute;
    }

    @SneakyThrows
    private static List parseStringsOrNull(Attribute attribute) {
        if (attribute == null) {
            return null;
        }

        // Stays null until the first non-empty value arrives, in contrast to parseAllString.
        List result = null;

        final NamingEnumeration<?> naming = attribute.getAll();
        while (naming.hasMore()) {
            final Object o = naming.next();
            if (o != null) {
                String userId = unescape(o);
                if (!Strings.isNullOrEmpty(userId)) {
                    if (result == null) {
                        result = Lists.newArrayList();
                    }

                    result.add(userId);
                }
            }
        }

        // null if the attribute has no non-empty value
        return result;
    }
}
