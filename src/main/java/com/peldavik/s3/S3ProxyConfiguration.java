/*
 * Holds the S3 proxy's settings on top of AbstractConfig's key-value store, with typed getters and
 * setters for ports, hostnames, TLS material and password-file, Keystone or LDAP authentication.
 * The constructor picks the authentication type from what the source holds at that moment.
 * loadConfig can then override values from a registry message; it also fills LDAP group and
 * attribute mappings that live only in fields, and it may replace the authentication type.
 * validate checks the listed keys, resolves port collisions by resetting one port and logging, and
 * fails on clashing HTTP and HTTPS ports, key sets rejected by checkSslProperties, or missing
 * hostnames.
 */
package com.peldavik.s3;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.peldavik.authorization.LdapClient.Encryption;
import com.peldavik.common.ConfigLoader;
import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;
import com.peldavik.foundation.CertificateSource;
import com.peldavik.foundation.Pkcs12Credential;
import com.peldavik.foundation.PemCredential;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.ConnectionSecurity;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.LdapServerConfig.LdapAttributesMapping.GroupSearch;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig.AuthenticationType;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class S3ProxyConfiguration extends AbstractConfig {
    /**
     * The whole array goes to checkKeys at the start of validate; the inline comments only group
     * the keys by feature.
     */
    private final ConfigKey[] configKeys = {
            // generic
            ConfigKey.RPC_PORT, ConfigKey.HTTP_PORT,
            // S3 http server config
            ConfigKey.S3_PORT, ConfigKey.S3_SECURE_PORT, ConfigKey.S3_ADDRESSES, ConfigKey.S3_CA,
            ConfigKey.S3_CERT, ConfigKey.S3_KEY, ConfigKey.S3_PKCS12,
            ConfigKey.S3_REDIRECT_TO_HTTPS, ConfigKey.S3_HOSTNAME_LIST,
            ConfigKey.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY,
            // Basic authentication configuration
            ConfigKey.S3_PASSWD,
            ConfigKey.S3_KEYSTONE_HOST, ConfigKey.S3_KEYSTONE_USER,
            ConfigKey.S3_KEYSTONE_PASSWORD, ConfigKey.S3_KEYSTONE_PROJECT,
            ConfigKey.S3_KEYSTONE_ALTERNATIVE_MAPPING, // Keystone configuration
            // Keystone client configuration
            ConfigKey.S3_KEYSTONE_USE_SSL,
            // Keystone TLS configuration
            ConfigKey.S3_KEYSTONE_PKCS12, ConfigKey.S3_KEYSTONE_CA, ConfigKey.S3_KEYSTONE_CERT,
            ConfigKey.S3_KEYSTONE_KEY,
            // LDAP client configuration
            ConfigKey.S3_LDAP_URL, ConfigKey.S3_LDAP_BASE_DN, ConfigKey.S3_LDAP_BIND_USER_DN,
            ConfigKey.S3_LDAP_BIND_USER_SECRET, ConfigKey.S3_LDAP_USER_RDN_ATTRIBUTE_NAME,
            ConfigKey.S3_LDAP_REFERRAL_FOLLOW, ConfigKey.S3_LDAP_USE_SSL,
            // LDAP TLS configuration
            ConfigKey.S3_LDAP_PKCS12, ConfigKey.S3_LDAP_CA, ConfigKey.S3_LDAP_CERT,
            ConfigKey.S3_LDAP_KEY,
            // S3B
            ConfigKey.S3_BROWSER_BUCKET_NAME,
            // access log
            ConfigKey.S3_ACCESS_LOG_ENABLE,
            ConfigKey.UUID };

    /**
     * Set by the constructor and replaced in loadConfig only when the registry message carries an
     * authentication type; setting Keystone or LDAP values later does not recompute it.
     */
    private AuthenticationType authenticationType;

    /**
     * The mapping, the group RDN list and the connection security are filled only by loadConfig
     * from a registry LDAP block and stay null otherwise.
     */
    private LdapAttributesMapping ldapAttributesMapping;
    private List groupRdnList;
    private ConnectionSecurity ldapConnectionSecurity;

    /**
     * Keystone wins over LDAP, and LDAP over the password file: with a Keystone host, user and
     * password and also an LDAP URL and base DN, the result is KEYSTONE.
     */
    public S3ProxyConfiguration(ConfigSource configSource) {
        super(configSource);

        if (hasKeystoneConfig()) {
            authenticationType = AuthenticationType.KEYSTONE;
        } else if (hasLdapConfig()) {
            authenticationType = AuthenticationType.LDAP;
        } else {
            authenticationType = AuthenticationType.PASSWORD_FILE;
        }
    }

    /**
     * Returns false at the first failing check; port collisions are corrected in place and only
     * logged, so they do not fail validation.
     */
    public boolean validate() {
        if (!super.checkKeys(configKeys)) {
            return false;
        }

        // The service's own default RPC and HTTP ports for "s3", used as the fallback targets
        // below.
        final int rpcPort = ConfigLoader.defaultRpcPort("s3");
        final int httpConnectionPort = ConfigLoader.defaultHttpPort("s3");

        // do not allow port collisions
        if (getHttpPort() == getS3Port() && getHttpPort() != httpConnectionPort) {
            // Example: http.port and the S3 port are both 8080 and the HTTP default is D;
            // http.port becomes D. If http.port already equals D, this branch is skipped and the
            // else branch resets the S3 port to its default instead.
            setHttpPort(httpConnectionPort);
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and http.port! Changed http.port to %d. Please check your configuration file.",
                    ConfigKey.S3_PORT.getPropertyString(), httpConnectionPort);
        } else if (getHttpPort() == getS3Port()) {
            setS3Port((Integer) ConfigKey.S3_PORT.getDefaultValue());
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and http.port! Changed %s to %d. Please check your configuration file.",
                    ConfigKey.S3_PORT.getPropertyString(), ConfigKey.S3_PORT.getPropertyString(),
                    ConfigKey.S3_PORT.getDefaultValue());
        }

        // do not allow port collisions
        if (getRpcPort() == getS3Port() && getRpcPort() != rpcPort) {
            // Runs after the HTTP check, so it compares against an S3 port that check may already
            // have reset; the same rule applies, moving the RPC port to rpcPort through
            // setListenPort unless it already holds that value.
            setListenPort(rpcPort);
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and rpc.port! Changed rpc.port to %d. Please check your configuration file.",
                    ConfigKey.S3_PORT.getPropertyString(), rpcPort);
        } else if (getRpcPort() == getS3Port()) {
            setS3Port((Integer) ConfigKey.S3_PORT.getDefaultValue());
            Logging.logMessage(
                    Logging.LEVEL_WARN,
                    this,
                    "Port collision for %s and rpc.port! Changed %s to %d. Please check your configuration file.",
                    ConfigKey.S3_PORT.getPropertyString(), ConfigKey.S3_PORT.getPropertyString(),
                    ConfigKey.S3_PORT.getDefaultValue());
        }

        // Unlike the checks above, a clash between the HTTP and HTTPS S3 ports is not corrected
        // and fails validation.
        if (getS3Port() == getS3SecurePort()) {
            Logging.logMessage(
                    Logging.LEVEL_ERROR,
                    this,
                    "Port collision between http (%d) and https port (%d)! Please check your configuration file.",
                    getS3Port(), getS3SecurePort());
            return false;
        }

        // for TLS, either CA and PKCS12 or CA and CERT+KEY have to be specified.
        if (!checkSslProperties(ConfigKey.S3_PKCS12, ConfigKey.S3_CA, ConfigKey.S3_CERT, ConfigKey.S3_KEY)) {
            return false;
        }

        // The same key-set check, run for the Keystone TLS keys and then the LDAP TLS keys.
        if (!checkSslProperties(ConfigKey.S3_KEYSTONE_PKCS12, ConfigKey.S3_KEYSTONE_CA, ConfigKey.S3_KEYSTONE_CERT,
                ConfigKey.S3_KEYSTONE_KEY)) {
            return false;
        }

        if (!checkSslProperties(ConfigKey.S3_LDAP_PKCS12, ConfigKey.S3_LDAP_CA, ConfigKey.S3_LDAP_CERT,
                ConfigKey.S3_LDAP_KEY)) {
            return false;
        }

        // Only informational: redirect without server TLS still validates.
        if (isRedirectToHttps() && !hasServerTlsConfig()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "HTTPs has not been configured. The parameter '%s' has no effect.",
                    ConfigKey.S3_REDIRECT_TO_HTTPS.getPropertyString());
        }

        // The authentication type can come from the registry, so the inner test re-checks that no
        // Keystone or LDAP settings are present; a missing password file is logged as an error but
        // validation still continues.
        if (authenticationType == AuthenticationType.PASSWORD_FILE) {
            if (!hasKeystoneConfig() && !hasLdapConfig() && hasPasswordFile()) {
                if (!new File(getS3Password()).exists()) {
                    Logging.logMessage(
                            Logging.LEVEL_ERROR,
                            this,
                            "S3 password file '%s' does not exist.",
                            getS3Password());
                }
            }
        }

        // A null or empty hostname list fails validation.
        if (!hasHostnames()) {
            return false;
        }

        return true;
    }

    public void loadConfig(SystemConfiguration.S3ProxyConfig configFromRegistry) {
        // With no registry message, every value read from the configuration source stays as it is.
        if (configFromRegistry == null) {
            Logging.logMessage(Logging.LEVEL_INFO, S3ProxyService.class,
                    "No S3 configuration found in Registry, using any values from /etc/peldavik/s3.cfg");
        } else {
            // Ports are applied only when present and positive, so an explicit 0 leaves the
            // configured port in place.
            if (configFromRegistry.hasHttpPort()
                    && configFromRegistry.getHttpPort() > 0) {
                setS3Port(configFromRegistry.getHttpPort());
            }
            if (configFromRegistry.hasHttpsPort()
                    && configFromRegistry.getHttpsPort() > 0) {
                setS3SecurePort(configFromRegistry.getHttpsPort());
            }
            if (configFromRegistry.hasRedirectToHttps()) {
                setRedirectToHttps(configFromRegistry.getRedirectToHttps());
            }
            // An empty list keeps the existing value; otherwise the names are stored joined by
            // commas.
            if (configFromRegistry.getHostnameCount() > 0) {
                final List hostnames = configFromRegistry.getHostnameList();
                setHostnames((String[]) hostnames.toArray(new String[hostnames.size()]));
            }

            // A registry Keystone block takes precedence over an LDAP block; host h with port 5000
            // is stored as "h:5000".
            if (configFromRegistry.hasKeystone()) {
                final SystemConfiguration.KeystoneConfig keystone = configFromRegistry
                        .getKeystone();

                setKeystoneHost(keystone.getHostname() + ":" + keystone.getPort());
                setKeystoneUser(keystone.getAdminUserId());
                setKeystonePassword(keystone.getAdminPassword());
                setKeystoneProject(keystone.getAdminProject());
                setKeystoneAlternativeMapping(keystone.getAlternativeMapping());
            } else if (configFromRegistry.hasLdap()) {
                final LdapServerConfig ldap = configFromRegistry.getLdap();
                setLdapUrl(ldap.getUrl());
                setLdapBaseDn(ldap.getBaseDn());
                setLdapBindUserDn(ldap.getBindUserDn());
                setLdapBindUserSecret(ldap.getBindPassword());
                setLdapUserRdnAttributeName(ldap.getUserRdnAttributeName());
                setLdapReferralFollow(ldap.getReferralFollow());

                // An empty group list leaves groupRdnList unchanged, which is null unless an
                // earlier call set it.
                if (ldap.getGroupRdnCount() > 0) {
                    this.groupRdnList = ldap.getGroupRdnList();
                }

                // configure TLS to LDAP server
                if (ldap.hasConnectionSecurity() || ldap.hasLdapUseSsl()) {
                    if (ldap.hasConnectionSecurity()) {
                        this.ldapConnectionSecurity = ldap.getConnectionSecurity();
                    }
                    if (ldap.hasLdapUseSsl()) {
                        setLdapUseSsl(ldap.getLdapUseSsl());
                    }

                    setLdapPkcs12(ldap.getLdapPkcs12ContainerOrFile());
                    setLdapCert(ldap.getLdapCertContainerOrFile());
                    setLdapKey(ldap.getLdapKeyContainerOrFile());
                    setLdapCa(ldap.getLdapCaContainerOrFile());
                }

                if (ldap.hasLdapAttributesMapping()) {
                    ldapAttributesMapping = ldap.getLdapAttributesMapping();
                }
            }

            // Overrides the constructor's choice regardless of which blocks were loaded above.
            if (configFromRegistry.hasAuthenticationType()) {
                this.authenticationType = configFromRegistry.getAuthenticationType();
            }

            // An empty name leaves the value from the configuration source unchanged.
            if (!configFromRegistry.getBrowserBucketNameBytes().isEmpty()) {
                setBrowserBucketName(configFromRegistry.getBrowserBucketName());
            }

            if (configFromRegistry.hasExclusiveVolumeBucketsOnly()) {
                setExclusiveVolumeBucketsOnly(configFromRegistry.getExclusiveVolumeBucketsOnly());
            }
            if (configFromRegistry.hasEnableAccessLog()) {
                setAccessLogEnabled(configFromRegistry.getEnableAccessLog());
            }
        }
    }

    /**
     * This and the attribute getters below return the registry mapping's field only when a mapping
     * was loaded and that field is set, and null otherwise.
     */
    public GroupSearch getGroupSearch() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasGroupSearch()) {
                return ldapAttributesMapping.getGroupSearch();
            }
        }
        return null;
    }

    /**
     * Null unless loadConfig received a non-empty group RDN list.
     */
    public List getGroupRdnList() {
        return this.groupRdnList;
    }

    /**
     * Null unless the registry LDAP block set connection security; toLdapEncryption then decides
     * from the URL and flags.
     */
    public ConnectionSecurity getConnectionSecurity() {
        return ldapConnectionSecurity;
    }

    public String getUserObjectClass() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasUserObjectClass()) {
                return ldapAttributesMapping.getUserObjectClass();
            }
        }
        return null;
    }

    public String getAccessKeyObjectClass() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeyObjectClass()) {
                return ldapAttributesMapping.getAccessKeyObjectClass();
            }
        }
        return null;
    }

    public String getAccessKeyIdAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeyIdAttribute()) {
                return ldapAttributesMapping.getAccessKeyIdAttribute();
            }
        }
        return null;
    }

    public String getAccessKeySecretAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeySecretAttribute()) {
                return ldapAttributesMapping.getAccessKeySecretAttribute();
            }
        }
        return null;
    }

    public String getAccessKeyMemberUidAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeyMemberUidAttribute()) {
                return ldapAttributesMapping.getAccessKeyMemberUidAttribute();
            }
        }
        return null;
    }

    public String getAccessKeyExpirationAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeyExpirationAttribute()) {
                return ldapAttributesMapping.getAccessKeyExpirationAttribute();
            }
        }
        return null;
    }

    public String getAccessKeyTenantAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasAccessKeyTenantAttribute()) {
                return ldapAttributesMapping.getAccessKeyTenantAttribute();
            }
        }
        return null;
    }

    public String getEmailAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasEmailAttribute()) {
                return ldapAttributesMapping.getEmailAttribute();
            }
        }
        return null;
    }

    public String getUidAttribute() {
        if (ldapAttributesMapping != null) {
            if (ldapAttributesMapping.hasUidAttribute()) {
                return ldapAttributesMapping.getUidAttribute();
            }
        }
        return null;
    }

    /**
     * The stored value is unboxed, so a null value under this key throws a NullPointerException;
     * the other boolean and int getters behave the same way.
     */
    public int getS3Port() {
        return (Integer) getValue(ConfigKey.S3_PORT);
    }

    public int getS3SecurePort() {
        return (Integer) getValue(ConfigKey.S3_SECURE_PORT);
    }

    public void setS3SecurePort(int s3SecurePort) {
        setValue(ConfigKey.S3_SECURE_PORT, s3SecurePort);
    }

    public InetAddress[] getS3Addresses() {
        return (InetAddress[]) getValue(ConfigKey.S3_ADDRESSES);
    }

    public void setS3Addresses(InetAddress[] s3Addresses) {
        setValue(ConfigKey.S3_ADDRESSES, s3Addresses);
    }

    public void setS3Port(int port) {
        setValue(ConfigKey.S3_PORT, port);
    }

    public AuthenticationType getAuthenticationType() {
        return this.authenticationType;
    }

    /* I. Password configuration */
    /**
     * @return the path to the S3 password file.
     */
    public String getS3Password() {
        return (String) getValue(ConfigKey.S3_PASSWD);
    }

    /**
     * True for any non-empty path; whether the file exists is only checked and logged in validate.
     */
    public boolean hasPasswordFile() {
        return !Strings.isNullOrEmpty(getS3Password());
    }


    /* II. Keystone configuration */
    public boolean hasKeystoneConfig() {
        // Needs host, user and password; the project and the alternative mapping are not required.
        return !Strings.isNullOrEmpty(getKeystoneHost())
                && !Strings.isNullOrEmpty(getKeystoneUser())
                && !Strings.isNullOrEmpty(getKeystonePassword());
    }

    public String getKeystoneHost() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_HOST);
    }
    public void setKeystoneHost(String val) {
        setValue(ConfigKey.S3_KEYSTONE_HOST, val);
    }

    public String getKeystoneUser() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_USER);
    }
    public void setKeystoneUser(String val) {
        setValue(ConfigKey.S3_KEYSTONE_USER, val);
    }

    public String getKeystonePassword() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_PASSWORD);
    }
    public void setKeystonePassword(String val) {
        setValue(ConfigKey.S3_KEYSTONE_PASSWORD, val);
    }

    public String getKeystoneProject() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_PROJECT);
    }
    public void setKeystoneProject(String val) {
        setValue(ConfigKey.S3_KEYSTONE_PROJECT, val);
    }

    public boolean isKeystoneAlternativeMapping() {
        return (Boolean) getValue(ConfigKey.S3_KEYSTONE_ALTERNATIVE_MAPPING);
    }
    public void setKeystoneAlternativeMapping(boolean val) {
        setValue(ConfigKey.S3_KEYSTONE_ALTERNATIVE_MAPPING, val);
    }


    /* III. LDAP configuration */
    public boolean hasLdapConfig() {
        // Needs only URL and base DN; the bind DN and secret are optional.
        return !Strings.isNullOrEmpty(getLdapUrl())
                && !Strings.isNullOrEmpty(getLdapBaseDn());
    }

    public String getLdapUrl() {
        return (String) getValue(ConfigKey.S3_LDAP_URL);
    }
    public void setLdapUrl(String val) {
        setValue(ConfigKey.S3_LDAP_URL, val);
    }

    public String getLdapBaseDn() {
        return (String) getValue(ConfigKey.S3_LDAP_BASE_DN);
    }
    public void setLdapBaseDn(String val) {
        setValue(ConfigKey.S3_LDAP_BASE_DN, val);
    }

    public String getLdapBindUserDn() {
        return (String) getValue(ConfigKey.S3_LDAP_BIND_USER_DN);
    }
    public void setLdapBindUserDn(String val) {
        setValue(ConfigKey.S3_LDAP_BIND_USER_DN, val);
    }

    public String getLdapBindUserSecret() {
        return (String) getValue(ConfigKey.S3_LDAP_BIND_USER_SECRET);
    }
    public void setLdapBindUserSecret(String val) {
        setValue(ConfigKey.S3_LDAP_BIND_USER_SECRET, val);
    }

    public String getLdapUserRdnAttributeName() {
        return (String) getValue(ConfigKey.S3_LDAP_USER_RDN_ATTRIBUTE_NAME);
    }
    public void setLdapUserRdnAttributeName(String val) {
        setValue(ConfigKey.S3_LDAP_USER_RDN_ATTRIBUTE_NAME, val);
    }

    public boolean isLdapReferralFollow() {
        return (Boolean) getValue(ConfigKey.S3_LDAP_REFERRAL_FOLLOW);
    }
    public void setLdapReferralFollow(boolean val) {
        setValue(ConfigKey.S3_LDAP_REFERRAL_FOLLOW, val);
    }

    /* IV. Server configuration */
    public String[] getHostnames() {
        // Reads back the comma-joined string written by setHostnames, e.g. {"a","b"} is stored as
        // "a,b".
        return splitList((String) getValue(ConfigKey.S3_HOSTNAME_LIST));
    }

    public void setHostnames(String[] hostNames) {
        setValue(ConfigKey.S3_HOSTNAME_LIST, Joiner.on(",").join(hostNames));
    }

    public boolean hasHostnames() {
        return getValue(ConfigKey.S3_HOSTNAME_LIST) != null
                && !((String) getValue(ConfigKey.S3_HOSTNAME_LIST)).isEmpty();
    }

    public boolean isRedirectToHttps() {
        return (Boolean) getValue(ConfigKey.S3_REDIRECT_TO_HTTPS);
    }
    public void setRedirectToHttps(boolean val) {
        setValue(ConfigKey.S3_REDIRECT_TO_HTTPS, val);
    }

    public String getBrowserBucketName() {
        return (String) getValue(ConfigKey.S3_BROWSER_BUCKET_NAME);
    }

    public void setBrowserBucketName(String browserBucketName) {
        setValue(ConfigKey.S3_BROWSER_BUCKET_NAME, browserBucketName);
    }

    /**
     * && binds tighter than ||, so this means a CA plus either PKCS12 or both cert and key; a CA
     * with only a cert gives false.
     */
    public boolean hasServerTlsConfig() {
        return !Strings.isNullOrEmpty(getServerCa())
                && (!Strings.isNullOrEmpty(getServerPkcs12())
                || !Strings.isNullOrEmpty(getServerCert())
                && !Strings.isNullOrEmpty(getServerKey()));
    }

    public void setLdapUseSsl(boolean useSsl) {
        setValue(ConfigKey.S3_LDAP_USE_SSL, useSsl);
    }
    public void setLdapPkcs12(String pkcs12) {
        setValue(ConfigKey.S3_LDAP_PKCS12, pkcs12);
    }
    public void setLdapCa(String ca) {
        setValue(ConfigKey.S3_LDAP_CA, ca);
    }
    public void setLdapCert(String cert) {
        setValue(ConfigKey.S3_LDAP_CERT, cert);
    }
    public void setLdapKey(String key) {
        setValue(ConfigKey.S3_LDAP_KEY, key);
    }

    /* V. Bucket configuration */
    public boolean isExclusiveVolumeBucketsOnly() {
        return (Boolean) getValue(ConfigKey.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY);
    }

    public void setExclusiveVolumeBucketsOnly(boolean exclusiveBuckets) {
        setValue(ConfigKey.S3_EXCLUSIVE_VOLUME_BUCKET_ONLY, exclusiveBuckets);
    }

    public boolean isAccessLogEnabled() {
        return (Boolean) getValue(ConfigKey.S3_ACCESS_LOG_ENABLE);
    }

    public void setAccessLogEnabled(boolean accessLog){
        setValue(ConfigKey.S3_ACCESS_LOG_ENABLE, accessLog);
    }

    /* VI. Server TLS configuration */
    public SslOptions getS3ServerSecurity() {
        return SslOptions.create(getServerCa(), getServerPkcs12(), getServerCert(), getServerKey(),
                SslRole.SERVER);
    }

    private String getServerPkcs12() {
        return (String) getValue(ConfigKey.S3_PKCS12);
    }

    private String getServerCa() {
        return (String) getValue(ConfigKey.S3_CA);
    }

    private String getServerCert() {
        return (String) getValue(ConfigKey.S3_CERT);
    }

    private String getServerKey() {
        return (String) getValue(ConfigKey.S3_KEY);
    }

    /* VII. Keystone TLS configuration */
    public boolean isKeystoneSecure() {
        // Either the explicit flag or complete TLS material marks Keystone as secure.
        if (isKeystoneUseSsl()) {
            return true;
        } else {
            return hasKeystoneTls();
        }
    }

    public SslOptions getKeystoneServerSecurity() {
        return SslOptions.create(getKeystoneCa(), getKeystonePkcs12(), getKeystoneCert(),
                getKeystoneKey(), SslRole.SERVER);
    }

    /**
     * A CA is required; PKCS12 alone then suffices, otherwise both cert and key are needed, e.g. a
     * CA with only a key gives false.
     */
    public boolean hasKeystoneTls() {
        if (Strings.isNullOrEmpty(getKeystoneCa())) {
            return false;
        }

        if (!Strings.isNullOrEmpty(getKeystonePkcs12())) {
            return true;
        } else {
            return !Strings.isNullOrEmpty(getKeystoneCert())
                    && !Strings.isNullOrEmpty(getKeystoneKey());
        }
    }

    private boolean isKeystoneUseSsl() {
        return (Boolean) getValue(ConfigKey.S3_KEYSTONE_USE_SSL);
    }

    private String getKeystonePkcs12() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_PKCS12);
    }

    private String getKeystoneCa() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_CA);
    }

    private String getKeystoneCert() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_CERT);
    }

    private String getKeystoneKey() {
        return (String) getValue(ConfigKey.S3_KEYSTONE_KEY);
    }

    /* VIII. LDAP TLS configuration */
    public boolean isLdapSecure() {
        // Either the explicit flag or a configured LDAP CA marks LDAP as secure.
        if (isLdapUseSsl()) {
            return true;
        } else {
            return hasLdapTls();
        }
    }

    /**
     * A CA alone is enough here, unlike Keystone. With a CA, PKCS12 is used first, then cert and
     * key together, and otherwise the CA only; without a CA the result is null.
     */
    public SslOptions getLdapClientSecurity() {
        if (hasLdapTls()) {
            if (!Strings.isNullOrEmpty(getLdapPkcs12())) {
                return new SslOptions(
                        Arrays.asList(new CertificateSource[]{new PemCredential(getLdapCa()),
                                new Pkcs12Credential(getLdapPkcs12())}), SslRole.CLIENT);
            } else if (!Strings.isNullOrEmpty(getLdapCert())
                    && !Strings.isNullOrEmpty(getLdapKey())) {
                return new SslOptions(
                        Arrays.asList(new CertificateSource[]{new PemCredential(getLdapCa()),
                                new PemCredential(getLdapCert(), getLdapKey())}), SslRole.CLIENT);
            }
            return new SslOptions(new PemCredential(getLdapCa()), SslRole.CLIENT);
        } else {
            return null;
        }
    }

    /**
     * An explicit connection security wins; any value other than the three cases throws.
     */
    public static Encryption toLdapEncryption(ConnectionSecurity connectionSecurity,
            String ldapUrl, boolean ldapUseSsl, boolean ldapStartTls) {
        if (connectionSecurity != null) {
            switch (connectionSecurity) {
                case NONE:
                    return Encryption.NONE;
                case SSL:
                    return Encryption.SSL;
                case START_TLS:
                    return Encryption.START_TLS;
                default:
                    throw new UnsupportedOperationException(
                            "unsupported connection encryption mode: " + connectionSecurity);
            }
        } else if (ldapUrl != null && ldapUrl.contains("ldaps://") || ldapUseSsl || ldapStartTls) {
            return Encryption.SSL;
        } else {
            return Encryption.NONE;
        }
    }

    /**
     * Only the CA decides; client credentials are optional extras in getLdapClientSecurity.
     */
    public boolean hasLdapTls() {
        return !Strings.isNullOrEmpty(getLdapCa());
    }

    public boolean isLdapUseSsl() {
        return (Boolean) getValue(ConfigKey.S3_LDAP_USE_SSL);
    }

    private String getLdapPkcs12() {
        return (String) getValue(ConfigKey.S3_LDAP_PKCS12);
    }

    private String getLdapCa() {
        return (String) getValue(ConfigKey.S3_LDAP_CA);
    }

    private String getLdapCert() {
        return (String) getValue(ConfigKey.S3_LDAP_CERT);
    }

    private String getLdapKey() {
        return (String) getValue(ConfigKey.S3_LDAP_KEY);
    }
}
