package com.peldavik.authorization;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.naming.directory.SearchControls;

/**
 * Base DN, filter and the attributes one LDAP search returns, each attribute under the key the
 * result parsers look it up by.
 */
public class LdapSearchParameters {

    /** What a returned attribute means to the parsers; the value is the attribute's LDAP name. */
    public enum AttributeKey {
        USER_RDN,
        UID,
        MAIL,
        COMMON_NAME,
        MEMBER,
        DEFAULT_GROUP_ID,
        CUSTOM_DEFAULT_GROUP_ID,
        ACCESS_KEY_ID,
        ACCESS_KEY_SECRET,
        ACCESS_KEY_EXPIRATION,
        PELDAVIK_USER_ROLE,
        PELDAVIK_LEGACY_TENANT_ID,
        PELDAVIK_ADMIN_TENANT_ID,
        PELDAVIK_MEMBER_TENANT_ID
    }

    private final String baseDn;
    private final String filter;
    private final Map<AttributeKey, String> returningAttributes;

    private LdapSearchParameters(Builder builder) {
        this.baseDn = builder.baseDn;
        this.filter = builder.filter;
        // The builder's map is an EnumMap, so copying it works even when it is empty. Iteration
        // follows the key declaration order.
        this.returningAttributes = Collections.unmodifiableMap(new EnumMap<>(builder.returningAttributes));
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getFilter() {
        return filter;
    }

    /** The attribute name configured for the key, null if none is. */
    public String getReturningAttributeByKey(AttributeKey key) {
        // Null for a key that was never put or was put with a null name.
        return returningAttributes.get(key);
    }

    public Map<AttributeKey, String> getReturningAttributeByKeyMap() {
        return returningAttributes;
    }

    /** A subtree search returning the configured attributes (unset ones are not requested). */
    public SearchControls getSearchControls() {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        // Several keys may name the same attribute, so duplicates are dropped; null and empty
        // names are skipped. If nothing is left, the array is empty and the search returns no
        // attributes at all, rather than all of them.
        controls.setReturningAttributes(returningAttributes.values().stream()
                .filter(name -> name != null && !name.isEmpty())
                .distinct()
                .toArray(String[]::new));
        return controls;
    }

    public static class Builder {
        private String baseDn;
        private String filter;
        private final Map<AttributeKey, String> returningAttributes = new EnumMap<>(AttributeKey.class);

        public Builder baseDn(String baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        public Builder filter(String filter) {
            this.filter = filter;
            return this;
        }

        public Builder putReturningAttribute(AttributeKey key, String attributeName) {
            returningAttributes.put(key, attributeName);
            return this;
        }

        public LdapSearchParameters build() {
            return new LdapSearchParameters(this);
        }
    }
}
