package com.peldavik.common.config;

import com.google.common.base.Strings;
import com.peldavik.bridge.BridgeConfig;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.SslRole;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Typed access to the settings of a {@link ConfigSource}: values are parsed by their
 * {@link ConfigKey}'s type, unset keys read as the key's default. Setters write through to the
 * source, so every config built on the same source sees them.
 */
public class AbstractConfig {
    /** Settings "constant.NAME = value" override the global constant NAME. */
    private static final String CONSTANT_OVERRIDE_PREFIX = "constant.";

    private final ConfigSource source;

    public AbstractConfig(ConfigSource source) {
        this.source = source;
    }

    /**
     * An unset key yields its default, which may be null; text that does not parse throws
     * IllegalArgumentException from the key.
     */
    public Object getValue(ConfigKey key) {
        String text = source.getProperty(key.getPropertyString());
        if (text == null) {
            return key.getDefaultValue();
        }
        return key.parse(text);
    }

    public void setValue(ConfigKey key, Object value) {
        // Removing the property, rather than storing an empty string, lets later reads fall back
        // to the key's default.
        if (value == null) {
            source.getProperties().remove(key.getPropertyString());
        } else {
            source.setProperty(key.getPropertyString(), ConfigKey.format(value));
        }
    }

    /** Checks that each key's value can be read as its type; logs each one that cannot. */
    protected boolean checkKeys(ConfigKey[] keys) {
        boolean valid = true;
        for (ConfigKey key : keys) {
            try {
                // Read only to see whether parsing throws; a bad integer throws
                // NumberFormatException, which is an IllegalArgumentException and is caught here.
                getValue(key);
            } catch (IllegalArgumentException e) {
                Logging.logMessage(Logging.LEVEL_ERROR, this, "Invalid value '%s' for %s: %s",
                        source.getProperty(key.getPropertyString()), key.getPropertyString(),
                        e.getMessage());
                // Keeps going so every bad key is logged, not only the first.
                valid = false;
            }
        }
        return valid;
    }

    /**
     * TLS settings are complete when none is set, or a CA is set together with a PKCS12 file or
     * with both a certificate and a key.
     */
    protected boolean checkSslProperties(ConfigKey pkcs12, ConfigKey ca, ConfigKey cert, ConfigKey key) {
        // A key counts as set only when its value is non-empty, so "rpc.ssl.ca =" reads as unset.
        boolean anySet = isSet(pkcs12) || isSet(ca) || isSet(cert) || isSet(key);
        if (!anySet) {
            return true;
        }
        // A CA with only a certificate or only a key is incomplete, and so is a PKCS12 file
        // without a CA.
        if (isSet(ca) && (isSet(pkcs12) || (isSet(cert) && isSet(key)))) {
            return true;
        }
        Logging.logMessage(Logging.LEVEL_ERROR, this,
                "Incomplete TLS configuration: set %s and either %s or both %s and %s.",
                ca.getPropertyString(), pkcs12.getPropertyString(), cert.getPropertyString(),
                key.getPropertyString());
        return false;
    }

    private boolean isSet(ConfigKey key) {
        // Only for String-typed keys; a key of any other type fails the cast.
        return !Strings.isNullOrEmpty((String) getValue(key));
    }

    /** The items of a comma or blank separated list; empty for null. */
    protected static String[] splitList(String list) {
        // "a, b  c" gives {"a", "b", "c"}; an empty string gives an empty array.
        return list == null ? new String[0] : ConfigKey.splitList(list).toArray(new String[0]);
    }

    public int getDebugLevel() {
        return (Integer) getValue(ConfigKey.DEBUG_LEVEL);
    }

    public String getLogFileName() {
        return (String) getValue(ConfigKey.LOG_FILE);
    }

    public void setLogFileName(String logFileName) {
        setValue(ConfigKey.LOG_FILE, logFileName);
    }

    public boolean getLogStdout() {
        return (Boolean) getValue(ConfigKey.LOG_STDOUT);
    }

    /**
     * An empty uuid setting reads as null, so isUuidSet is then false.
     */
    public ServerContext getUUID() {
        return (ServerContext) getValue(ConfigKey.UUID);
    }

    public boolean isUuidSet() {
        return getUUID() != null;
    }

    public void setUuid(ServerContext uuid) {
        setValue(ConfigKey.UUID, uuid);
    }

    public String getHostName() {
        return (String) getValue(ConfigKey.HOSTNAME);
    }

    public void setHostName(String hostName) {
        setValue(ConfigKey.HOSTNAME, hostName);
    }

    public int getRpcPort() {
        return (Integer) getValue(ConfigKey.RPC_PORT);
    }

    public void setListenPort(int port) {
        setValue(ConfigKey.RPC_PORT, port);
    }

    public int getHttpPort() {
        return (Integer) getValue(ConfigKey.HTTP_PORT);
    }

    public void setHttpPort(int port) {
        setValue(ConfigKey.HTTP_PORT, port);
    }

    /** Null: listen on all addresses. */
    public InetAddress[] getRpcAddresses() {
        return (InetAddress[]) getValue(ConfigKey.RPC_ADDRESSES);
    }

    public InetAddress getHttpAddress() {
        return (InetAddress) getValue(ConfigKey.HTTP_ADDRESS);
    }

    public String getHttpAuthenticationToken() {
        return (String) getValue(ConfigKey.HTTP_AUTHENTICATION_TOKEN);
    }

    public boolean isStatusServerAuthenticationDisabled() {
        return (Boolean) getValue(ConfigKey.HTTP_AUTHENTICATION_DISABLED);
    }

    /** The public IP addresses if configured, else the RPC bind addresses; null for neither. */
    public List<InetAddress> getPublicIpOrBindAddresses() {
        // An empty public_ip list also parses to null and so falls back to the bind addresses.
        InetAddress[] addresses = (InetAddress[]) getValue(ConfigKey.PUBLIC_IP);
        if (addresses == null) {
            addresses = getRpcAddresses();
        }
        // Arrays.asList is fixed-size and backed by the parsed array, so it is copied into a list
        // the caller can change.
        return addresses == null ? null : new ArrayList<>(Arrays.asList(addresses));
    }

    /** Null when no service networks are configured. */
    public Subnet[] getServiceNetworks() {
        return (Subnet[]) getValue(ConfigKey.SERVICE_NETWORKS);
    }

    public String[] getRegistryServices() {
        return (String[]) getValue(ConfigKey.REGISTRY_SERVICE_LIST);
    }

    public String getRegistryFsUuid() {
        return (String) getValue(ConfigKey.REGISTRY_FS_UUID);
    }

    public String getAdminPassword() {
        return (String) getValue(ConfigKey.ADMIN_PASSWORD);
    }

    public String getTestDeviceDir() {
        return (String) getValue(ConfigKey.TEST_DEVICE_DIR);
    }

    public boolean getRdmaEnabled() {
        return (Boolean) getValue(ConfigKey.RDMA_ENABLED);
    }

    /** The settings of the native buffer pool (the stand-in bridge takes none: its defaults). */
    public BridgeConfig getRdmaConfig() {
        // A new object on each call; no setting of this config is read.
        return new BridgeConfig();
    }

    /** The global constants overridden in the configuration files, by constant name. */
    public Map<String, String> getConstantOverrides() {
        // Sorted by constant name. "constant.FOO = 5 " gives FOO -> "5": Properties drops the
        // leading blanks and trim drops the trailing ones.
        Map<String, String> overrides = new TreeMap<>();
        for (String name : source.getProperties().stringPropertyNames()) {
            if (name.startsWith(CONSTANT_OVERRIDE_PREFIX)) {
                overrides.put(name.substring(CONSTANT_OVERRIDE_PREFIX.length()),
                        source.getProperty(name).trim());
            }
        }
        return overrides;
    }

    /** True when the RPC TLS settings name a CA and a PKCS12 file or a certificate and key. */
    public boolean isUsingSSL() {
        // The same completeness rule as checkSslProperties, with an empty CA counting as unset.
        String ca = (String) getValue(ConfigKey.CA);
        return !Strings.isNullOrEmpty(ca) && (isSet(ConfigKey.PKCS12)
                || (isSet(ConfigKey.CERT) && isSet(ConfigKey.KEY)));
    }

    /** The TLS options of the RPC connections; null without TLS. */
    public SslOptions createSslOptions() {
        return SslOptions.create((String) getValue(ConfigKey.CA), (String) getValue(ConfigKey.PKCS12),
                (String) getValue(ConfigKey.CERT), (String) getValue(ConfigKey.KEY), SslRole.SERVER);
    }
}
