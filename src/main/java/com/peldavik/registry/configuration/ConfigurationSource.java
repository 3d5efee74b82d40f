/*
 * Supplies the system configuration to the registry's components: either a fixed message given at
 * construction or, after setSystemConfigSource has been called, the one read from the system
 * config database. Until then, database reads and every write fail with a RETRY error. The typed
 * getters each read the whole configuration and return one section. getSmtpConfiguration falls
 * back to the registry's config file when the stored configuration names no SMTP host.
 */
package com.peldavik.registry.configuration;

import com.google.common.base.Strings;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.GLOBALCONFIGURATION.SystemConfiguration;
import com.peldavik.registry.RegistryConfig;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.accounting.SystemConfigDatabase;

import lombok.SneakyThrows;

/**
 * The system configuration the registry's components work with: the one stored in the registry
 * database once its source is set, or a fixed one (e.g. a configuration under test). SMTP
 * settings not in the system configuration come from the registry's own config file.
 */
public class ConfigurationSource {

    private final RegistryConfig registryConfig;
    /**
     * Non-null only with the second constructor, and when set it is returned ahead of any database
     * source.
     */
    private final SystemConfiguration fixedConfiguration;
    /**
     * Volatile, so a source set by one thread is seen by others. Each reader copies it into a
     * local once, so the null check and the call see the same source.
     */
    private volatile SystemConfigDatabase source;

    public ConfigurationSource(RegistryConfig registryConfig) {
        this.registryConfig = registryConfig;
        this.fixedConfiguration = null;
    }

    public ConfigurationSource(SystemConfiguration configuration) {
        this.registryConfig = null;
        this.fixedConfiguration = configuration;
    }

    public void setSystemConfigSource(SystemConfigDatabase source) {
        this.source = source;
    }

    /** The configuration as the transaction sees it (null: the stored one). */
    public SystemConfiguration getSystemConfiguration(DatabaseTransaction transaction)
            throws ErrorResponseException {
        if (fixedConfiguration != null) {
            return fixedConfiguration;
        }
        SystemConfigDatabase database = source;
        // Before setSystemConfigSource has run, callers get RETRY rather than a null
        // configuration.
        if (database == null) {
            throw new ErrorResponseException(com.peldavik.proto.RPC.ErrorType.RETRY,
                    "System configuration not available yet");
        }
        return database.getSystemConfiguration(transaction);
    }

    /**
     * SneakyThrows lets the RETRY error escape as an undeclared exception, from this method and
     * from every getter built on it.
     */
    @SneakyThrows
    public SystemConfiguration getSystemConfiguration() {
        return getSystemConfiguration(null);
    }

    public void setSystemConfiguration(SystemConfiguration configuration) throws ErrorResponseException {
        // Writes go to the database source even when a fixed configuration is in use, since the
        // fixed one is not consulted here.
        SystemConfigDatabase database = source;
        if (database == null) {
            throw new ErrorResponseException(com.peldavik.proto.RPC.ErrorType.RETRY,
                    "System configuration not available yet");
        }
        database.setSystemConfiguration(configuration);
    }

    public SystemConfiguration.PeldavikNameServiceConfig getQnsConfig() throws ErrorResponseException {
        return getSystemConfiguration(null).getQnsConfig();
    }

    public SystemConfiguration.S3ProxyConfig getS3ProxyConfig() throws ErrorResponseException {
        return getSystemConfiguration(null).getS3Proxy();
    }

    /** Stores the system configuration with the S3 proxy settings replaced. */
    public void setS3ProxyConfig(SystemConfiguration.S3ProxyConfig s3ProxyConfig)
            throws ErrorResponseException {
        // Read-modify-write: the current configuration is read, its S3 proxy section replaced, and
        // the whole configuration stored again, so every other section is written back unchanged.
        setSystemConfiguration(getSystemConfiguration(null).toBuilder()
                .setS3Proxy(s3ProxyConfig).build());
    }

    public SystemConfiguration.HealthManagerConfig getHealthManagerConfig() throws ErrorResponseException {
        return getSystemConfiguration(null).getHealthManagerConfig();
    }

    public SystemConfiguration.RegistryConfig getRegistryConfig() {
        return getSystemConfiguration().getRegistryConfig();
    }

    public SystemConfiguration.RegistryPlacementPolicy getRegistryPlacementPolicy() {
        return getSystemConfiguration().getRegistryPlacementPolicy();
    }

    public SystemConfiguration.ClientConfig getClientConfig() {
        return getSystemConfiguration().getClientConfig();
    }

    public SystemConfiguration.DeviceManagerConfig getDeviceManagerConfig() {
        return getSystemConfiguration().getDeviceManagerConfig();
    }

    public SystemConfiguration.DnsServerConfig getDnsServerConfig() {
        return getSystemConfiguration().getDnsServerConfig();
    }

    public SystemConfiguration.MetadataChangeStreamConfig getMetadataChangeStreamConfig() {
        return getSystemConfiguration().getMetadataChangeStreamConfig();
    }

    public SystemConfiguration.NetworkConfig getNetworkConfig() {
        return getSystemConfiguration().getNetwork();
    }

    /** Whether the system configuration sets the fsck-before-mount mode of the devices. */
    public boolean isAutoFsckEnabled() {
        // Only the field's presence is tested, not its value.
        return getSystemConfiguration().getDeviceManagerConfig().hasFsckBeforeMount();
    }

    /**
     * The SMTP server of the system configuration, else the one of the registry's config file,
     * null if neither names a host.
     */
    public SystemConfiguration.SmtpServerConfig getSmtpConfiguration() {
        SystemConfiguration configuration = getSystemConfiguration();
        // A stored SMTP section with an empty host counts as absent, so the config file is
        // consulted; for example, a stored empty host with port 25 falls back to the file's host.
        if (configuration.hasSmtp() && !configuration.getSmtp().getHost().isEmpty()) {
            return configuration.getSmtp();
        }
        // With the fixed-configuration constructor there is no registry config, so this path
        // returns null.
        if (registryConfig == null || Strings.isNullOrEmpty(registryConfig.getMailSmtpHost())) {
            return null;
        }
        // A null TLS flag in the config file becomes false through Boolean.TRUE.equals.
        SystemConfiguration.SmtpServerConfig.Builder smtp = SystemConfiguration.SmtpServerConfig.newBuilder()
                .setHost(registryConfig.getMailSmtpHost())
                .setPort(registryConfig.getMailSmtpPort())
                .setUseTls(Boolean.TRUE.equals(registryConfig.getMailSmtpUseTls()));
        // Optional file settings are copied only when non-null, as protobuf builder setters reject
        // null.
        if (registryConfig.getMailSmtpUsername() != null) {
            smtp.setUsername(registryConfig.getMailSmtpUsername());
        }
        if (registryConfig.getMailSmtpPassword() != null) {
            smtp.setPassword(registryConfig.getMailSmtpPassword());
        }
        if (registryConfig.getMailSmtpDefaultSender() != null) {
            smtp.setDefaultSender(registryConfig.getMailSmtpDefaultSender());
        }
        return smtp.build();
    }
}
