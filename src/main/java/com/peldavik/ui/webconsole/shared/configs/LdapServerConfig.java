/*
 * An immutable-by-API LDAP server configuration built through the nested Builder, whose values the
 * private constructor copies field by field. Getters come in pairs: the raw getter may return
 * null, while the OrDefault variant falls back to the shared DEFAULT_CONFIG_FOR_UI instance, which
 * holds blank strings and fixed enum choices. getConnectionSecurity derives a value when none was
 * set, from the URL scheme, the deprecated useSsl flag or a CA setting. toBuilder copies a config
 * into a new Builder so a changed copy can be built; lists are passed by reference, not copied.
 */
package com.peldavik.ui.webconsole.shared.configs;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LdapServerConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Selects where user attributes come from; the UI default picks LDAP_GROUP_MEMBERSHIP, and no
     * other code here reads the value.
     */
    public enum DataSource {
        LDAP_ATTRIBUTE, LDAP_GROUP_MEMBERSHIP, LOCAL_DATABASE
    }

    /**
     * START_TLS is returned only when set explicitly, because the fallback in
     * getConnectionSecurity yields only SSL or NONE.
     */
    public enum ConnectionSecurity {
        NONE, SSL, START_TLS
    }

    /**
     * Backs every OrDefault getter and getDefault; strings are blank rather than null, so those
     * getters return "" for unset text, while groupRdns and groupsToAttributesMapping stay null.
     */
    private static final LdapServerConfig DEFAULT_CONFIG_FOR_UI = new Builder()
        .disabled(false)
        .id("")
        .name("")
        .url("")
        .baseDn("")
        .bindUserDn("")
        .bindUserSecret("")
        .userRdnAttributeName("")
        .referralFollow(false)
        .userAttributesSource(DataSource.LDAP_GROUP_MEMBERSHIP)
        .connectionSecurity(ConnectionSecurity.NONE)
        .useSsl(false)
        .caContainerOrFile("")
        .certContainerOrFile("")
        .keyContainerOrFile("")
        .pkcs12ContainerOrFile("")
        .ldapAttributesMapping(LdapAttributesMapping.getDefault())
        .groupRdns(null)
        .groupsToAttributesMapping(null)
        .build();

    /**
     * Joins group RDNs for display, e.g. ["ou=a", "ou=b"] becomes "ou=a, ou=b".
     */
    private static final String GROUP_RDNS_SEPARATOR = ", ";

    private boolean disabled;
    private String id;
    private String name;
    private String url;
    private String baseDn;
    private String bindUserDn;
    private String bindUserSecret;
    private String userRdnAttributeName;
    /**
     * Boxed so that "not set" (null) stays distinct from an explicit false.
     */
    private Boolean referralFollow;
    private DataSource userAttributesSource;
    private List<GroupsToAttributesMapping> groupsToAttributesMapping;
    private List<String> groupRdns;
    /**
     * When null, getConnectionSecurity infers the mode from url, useSsl and caContainerOrFile
     * instead of returning null.
     */
    private ConnectionSecurity connectionSecurity;
    @Deprecated
    private Boolean useSsl;
    private String caContainerOrFile;
    private String certContainerOrFile;
    private String keyContainerOrFile;
    private String pkcs12ContainerOrFile;
    private LdapAttributesMapping ldapAttributesMapping;

    /**
     * Leaves every field null and disabled false; on such an instance getConnectionSecurity
     * returns NONE and the OrDefault getters return the UI defaults.
     */
    @SuppressWarnings("unused")
    public LdapServerConfig() {

    }

    /**
     * Copies references, so any list held by the builder is the same object in the built config.
     */
    private LdapServerConfig(Builder builder) {
        this.disabled = builder.disabled;
        this.id = builder.id;
        this.name = builder.name;
        this.url = builder.url;
        this.baseDn = builder.baseDn;
        this.bindUserDn = builder.bindUserDn;
        this.bindUserSecret = builder.bindUserSecret;
        this.userRdnAttributeName = builder.userRdnAttributeName;
        this.referralFollow = builder.referralFollow;
        this.userAttributesSource = builder.userAttributesSource;
        this.groupsToAttributesMapping = builder.groupsToAttributesMapping;
        this.groupRdns = builder.groupRdns;
        this.connectionSecurity = builder.connectionSecurity;
        this.useSsl = builder.useSsl;
        this.caContainerOrFile = builder.caContainerOrFile;
        this.certContainerOrFile = builder.certContainerOrFile;
        this.keyContainerOrFile = builder.keyContainerOrFile;
        this.pkcs12ContainerOrFile = builder.pkcs12ContainerOrFile;
        this.ldapAttributesMapping = builder.ldapAttributesMapping;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getBindUserDn() {
        return bindUserDn;
    }

    /**
     * Only null is replaced; an empty or blank string set by the caller is returned unchanged, and
     * the other OrDefault getters follow the same rule.
     */
    public String getBindUserDnOrDefault() {
        return bindUserDn == null ? DEFAULT_CONFIG_FOR_UI.getBindUserDn() : bindUserDn;
    }

    public String getBindUserSecret() {
        return bindUserSecret;
    }

    public String getBindUserSecretOrDefault() {
        return bindUserSecret == null ? DEFAULT_CONFIG_FOR_UI.getBindUserSecret() : bindUserSecret;
    }

    public String getUserRdnAttributeName() {
        return userRdnAttributeName;
    }

    public String getUserRdnAttributeNameOrDefault() {
        return userRdnAttributeName == null ? DEFAULT_CONFIG_FOR_UI.getUserRdnAttributeName() : userRdnAttributeName;
    }

    public Boolean getReferralFollow() {
        return referralFollow;
    }

    /**
     * A null value falls back to the default's false.
     */
    public Boolean getReferralFollowOrDefault() {
        return referralFollow == null ? DEFAULT_CONFIG_FOR_UI.getReferralFollow() : referralFollow;
    }

    /**
     * Returns false for null; the result is boxed even though it is never null.
     */
    public Boolean getReferralFollowAsPrimitive() {
        return referralFollow == null ? false : referralFollow.booleanValue();
    }

    public String getUrl() {
        return url;
    }

    public String getUrlOrDefault() {
        return url == null ? DEFAULT_CONFIG_FOR_UI.getUrl() : url;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getBaseDnOrDefault() {
        return baseDn == null ? DEFAULT_CONFIG_FOR_UI.getBaseDn() : baseDn;
    }

    public DataSource getUserAttributesSource() {
        return userAttributesSource;
    }

    public List<GroupsToAttributesMapping> getGroupsToAttributesMapping() {
        return groupsToAttributesMapping;
    }

    public List<String> getGroupRdns() {
        return groupRdns;
    }

    /**
     * A fresh list is created on every call when unset, so adding to it never changes this config.
     */
    public List<String> getGroupRdnsOrEmpty() {
        return groupRdns == null ? new ArrayList<>() : groupRdns;
    }

    /**
     * skipNulls drops null entries, e.g. ["ou=a", null, "ou=b"] gives "ou=a, ou=b"; null gives ""
     * and an empty list also gives "".
     */
    public String getGroupRdnsAsFormattedStringOrEmpty() {
        return groupRdns == null ? "" : Joiner.on(GROUP_RDNS_SEPARATOR)
                .skipNulls()
                .join(groupRdns);
    }

    /**
     * An explicit value always wins; otherwise the first matching condition below yields SSL, and
     * NONE is the result when none holds.
     */
    public ConnectionSecurity getConnectionSecurity() {
        if (connectionSecurity != null) {
            return connectionSecurity;
        } else if ((url != null && url.contains("ldaps://")) || (useSsl != null && useSsl) || !Strings.isNullOrEmpty(caContainerOrFile)) {
            return ConnectionSecurity.SSL;
        }
        return ConnectionSecurity.NONE;
    }

    /**
     * Raw stored flag, which may be null; getConnectionSecurity reads the field directly rather
     * than through this getter.
     */
    @Deprecated
    public Boolean getUseSsl() {
        return useSsl;
    }

    public String getCaContainerOrFile() {
        return caContainerOrFile;
    }

    public String getCaContainerOrFileOrDefault() {
        return caContainerOrFile == null ? DEFAULT_CONFIG_FOR_UI.getCaContainerOrFile() : caContainerOrFile;
    }

    public String getCertContainerOrFile() {
        return certContainerOrFile;
    }

    public String getCertContainerOrFileOrDefault() {
        return certContainerOrFile == null ? DEFAULT_CONFIG_FOR_UI.getCertContainerOrFile() : certContainerOrFile;
    }

    public String getKeyContainerOrFile() {
        return keyContainerOrFile;
    }

    public String getKeyContainerOrFileOrDefault() {
        return keyContainerOrFile == null ? DEFAULT_CONFIG_FOR_UI.getKeyContainerOrFile() : keyContainerOrFile;
    }

    public String getPkcs12ContainerOrFile() {
        return pkcs12ContainerOrFile;
    }

    public String getPkcs12ContainerOrFileOrDefault() {
        return pkcs12ContainerOrFile == null ? DEFAULT_CONFIG_FOR_UI.getPkcs12ContainerOrFile() : pkcs12ContainerOrFile;
    }

    public LdapAttributesMapping getLdapAttributesMapping() {
        return ldapAttributesMapping;
    }

    /**
     * Returns the mapping captured in DEFAULT_CONFIG_FOR_UI when the class was initialised, from
     * LdapAttributesMapping.getDefault().
     */
    public LdapAttributesMapping getLdapAttributesMappingOrDefault() {
        return ldapAttributesMapping == null ? DEFAULT_CONFIG_FOR_UI.getLdapAttributesMapping() : ldapAttributesMapping;
    }

    /**
     * The connection security passed on is the derived value, so a config with a null mode gets a
     * concrete SSL or NONE after a round trip through the builder. The lists go in as the same
     * objects, so a config built from this builder shares them with this one.
     */
    public Builder toBuilder() {
        return new Builder().disabled(isDisabled())
                .id(getId())
                .name(getName())
                .url(getUrl())
                .baseDn(getBaseDn())
                .bindUserDn(getBindUserDn())
                .bindUserSecret(getBindUserSecret())
                .userRdnAttributeName(getUserRdnAttributeName())
                .referralFollow(getReferralFollow())
                .userAttributesSource(getUserAttributesSource())
                .groupsToAttributesMapping(getGroupsToAttributesMapping())
                .groupRdns(getGroupRdns())
                .connectionSecurity(getConnectionSecurity())
                .useSsl(getUseSsl())
                .caContainerOrFile(getCaContainerOrFile())
                .certContainerOrFile(getCertContainerOrFile())
                .keyContainerOrFile(getKeyContainerOrFile())
                .pkcs12ContainerOrFile(getPkcs12ContainerOrFile())
                .ldapAttributesMapping(ldapAttributesMapping);
    }

    /**
     * Setters only store values, with no checks; unset fields stay null, or false for disabled.
     */
    public static class Builder {
        private boolean disabled;
        private String id;
        private String name;
        private String url;
        private String baseDn;
        private String bindUserDn;
        private String bindUserSecret;
        private String userRdnAttributeName;
        private Boolean referralFollow;
        private DataSource userAttributesSource;
        private List<GroupsToAttributesMapping> groupsToAttributesMapping;
        private List<String> groupRdns;
        private ConnectionSecurity connectionSecurity;
        @Deprecated
        private Boolean useSsl;
        private String caContainerOrFile;
        private String certContainerOrFile;
        private String keyContainerOrFile;
        private String pkcs12ContainerOrFile;
        private LdapAttributesMapping ldapAttributesMapping;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder baseDn(String baseDn) {
            this.baseDn = baseDn;
            return this;
        }

        public Builder bindUserDn(String bindUserDn) {
            this.bindUserDn = bindUserDn;
            return this;
        }

        public Builder bindUserSecret(String bindUserSecret) {
            this.bindUserSecret = bindUserSecret;
            return this;
        }

        public Builder userRdnAttributeName(String userRdnAttributeName) {
            this.userRdnAttributeName = userRdnAttributeName;
            return this;
        }

        public Builder referralFollow(Boolean referralFollow) {
            this.referralFollow = referralFollow;
            return this;
        }

        public Builder userAttributesSource(DataSource userAttributesSource) {
            this.userAttributesSource = userAttributesSource;
            return this;
        }

        public Builder groupsToAttributesMapping(List<GroupsToAttributesMapping> groupsToAttributesMapping) {
            this.groupsToAttributesMapping = groupsToAttributesMapping;
            return this;
        }

        public Builder groupRdns(List<String> groupRdns) {
            this.groupRdns = groupRdns;
            return this;
        }

        public Builder connectionSecurity(ConnectionSecurity connectionSecurity) {
            this.connectionSecurity = connectionSecurity;
            return this;
        }

        @Deprecated
        public Builder useSsl(Boolean useSsl) {
            this.useSsl = useSsl;
            return this;
        }

        public Builder caContainerOrFile(String caContainerOrFile) {
            this.caContainerOrFile = caContainerOrFile;
            return this;
        }

        public Builder certContainerOrFile(String certContainerOrFile) {
            this.certContainerOrFile = certContainerOrFile;
            return this;
        }

        public Builder keyContainerOrFile(String keyContainerOrFile) {
            this.keyContainerOrFile = keyContainerOrFile;
            return this;
        }

        public Builder pkcs12ContainerOrFile(String pkcs12ContainerOrFile) {
            this.pkcs12ContainerOrFile = pkcs12ContainerOrFile;
            return this;
        }

        public Builder ldapAttributesMapping(LdapAttributesMapping ldapAttributesMapping) {
            this.ldapAttributesMapping = ldapAttributesMapping;
            return this;
        }

        /**
         * May be called more than once; each built config shares the builder's current list
         * objects.
         */
        public LdapServerConfig build() {
            return new LdapServerConfig(this);
        }
    }

    /**
     * Every caller gets the same instance, the one the OrDefault getters fall back to.
     */
    public static LdapServerConfig getDefault() {
        return DEFAULT_CONFIG_FOR_UI;
    }
}
