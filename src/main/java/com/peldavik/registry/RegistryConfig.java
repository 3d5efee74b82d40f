/*
 * Gives typed read access to the registry settings on top of AbstractConfig. Each getter fetches
 * one key through getValue and casts it to the expected type, while checkConfig hands the fixed
 * key list to the base-class check and returns its verdict. A value stored under a different type
 * than the cast expects fails with ClassCastException at the call. The int getters also throw
 * NullPointerException on a null value, because the cast unboxes it.
 */
package com.peldavik.registry;

import static com.peldavik.common.config.ConfigKey.*;

import com.peldavik.common.config.AbstractConfig;
import com.peldavik.common.config.ConfigKey;
import com.peldavik.common.config.ConfigSource;

/**
 * Data structure for parsing and checking all necessary registry config entries.
 */
public class RegistryConfig extends AbstractConfig {
    /**
     * Only these keys are passed to the base-class check; a key read by a getter but absent here
     * is not covered by checkConfig.
     */
    private final ConfigKey[] CONFIG_KEYS = new ConfigKey[] { DEBUG_LEVEL,
                                                              RPC_PORT, HTTP_PORT, RPC_ADDRESSES,
                                                              CA, PKCS12, CERT, KEY, UUID, ADMIN_PASSWORD,
                                                              PUBLIC_IP,
                                                              MAIL_SMTP_HOST, MAIL_SMTP_PORT,
                                                              MAIL_SMTP_USERNAME, MAIL_SMTP_PASSWORD,
                                                              MAIL_SMTP_USETLS,
                                                              MAIL_SMTP_DEFAULT_SENDER, ENABLED_NETWORKS,
                                                              USER_AUTHENTICATOR,
                                                              LDAP_URL, LDAP_BASE_DN,
                                                              KEYSTONE_HOST, KEYSTONE_PORT,
                                                              KEYSTONE_ADMIN_ID,
                                                              KEYSTONE_ADMIN_PASSWORD,
                                                              QNS_ID, QNS_SECRET,
                                                              DNS_PORT, LICENSE_KEY
    };

    public RegistryConfig(ConfigSource configSource) {
        super(configSource);
    }

    public boolean checkConfig() {
        // The result comes entirely from checkKeys in AbstractConfig; this class adds no checks of
        // its own.
        return super.checkKeys(CONFIG_KEYS);
    }

    public int getCapabilityTimeoutSeconds() {
        return (int) getValue(CAPABILITY_TIMEOUT_SECONDS);
    }

    public String getEnabledNetworks() {
        return (String) getValue(ENABLED_NETWORKS);
    }

    public String getMailSmtpHost() {
        return (String) getValue(MAIL_SMTP_HOST);
    }

    public int getMailSmtpPort() {
        return (int) getValue(MAIL_SMTP_PORT);
    }

    public String getMailSmtpUsername() {
        return (String) getValue(MAIL_SMTP_USERNAME);
    }

    public String getMailSmtpPassword() {
        return (String) getValue(MAIL_SMTP_PASSWORD);
    }

    /**
     * Boxed return type, so a null value passes through to the caller instead of failing on
     * unboxing as the int getters do.
     */
    public Boolean getMailSmtpUseTls() {
        return (Boolean) getValue(MAIL_SMTP_USETLS);
    }

    public String getMailSmtpDefaultSender() {
        return (String) getValue(MAIL_SMTP_DEFAULT_SENDER);
    }

    public String getUserAuthenticator() {
        return (String) getValue(USER_AUTHENTICATOR);
    }

    public String getLdapUrl() {
        return (String) getValue(LDAP_URL);
    }

    public String getLdapBaseDn() {
        return (String) getValue(LDAP_BASE_DN);
    }

    public String getKeystoneHost() {
        return (String) getValue(KEYSTONE_HOST);
    }

    public int getKeystonePort() {
        return (int) getValue(KEYSTONE_PORT);
    }

    public String getKeystoneAdminId() {
        return (String) getValue(KEYSTONE_ADMIN_ID);
    }

    public String getKeystoneAdminPassword() {
        return (String) getValue(KEYSTONE_ADMIN_PASSWORD);
    }

    public String getQnsId() {
        return (String) getValue(QNS_ID);
    }

    public String getQnsSecret() {
        return (String) getValue(QNS_SECRET);
    }

    public int getDnsPort() {
        return (int) getValue(DNS_PORT);
    }

    public String getLicenseKey() {
        return (String) getValue(LICENSE_KEY);
    }
}
