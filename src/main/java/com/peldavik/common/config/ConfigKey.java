/*
 * Each constant pairs a property name with the class of its value and a default.
 * AbstractConfig.getValue returns the default when the property is absent and otherwise calls
 * parse. parse trims the text and converts it to the key's class. Callers then cast the result to
 * that class. format turns values back into text that parse can read again.
 * ConfigSource.loadDefaults and AbstractConfig.setValue use format to write values into the
 * properties. List types split their text on runs of commas and whitespace.
 */
package com.peldavik.common.config;

import com.peldavik.common.ids.ServerContext;
import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * The parameters of the service configuration files: the property name, the type of the value
 * and its default (null: unset).
 */
public enum ConfigKey {
    // generic
    DEBUG_LEVEL("debug.level", Integer.class, 6),
    /**
     * A null default is skipped by loadDefaults, so the property stays absent and getValue returns
     * null.
     */
    LOG_FILE("logfile", String.class, null),
    LOG_STDOUT("log.stdout", Boolean.class, false),
    UUID("uuid", ServerContext.class, null),
    HOSTNAME("hostname", String.class, ""),
    RPC_PORT("rpc.port", Integer.class, 0),
    HTTP_PORT("http.port", Integer.class, 0),
    RPC_ADDRESSES("rpc.bind_addresses", InetAddress[].class, null),
    HTTP_ADDRESS("http.bind_address", InetAddress.class, null),
    HTTP_AUTHENTICATION_TOKEN("http.authentication_token", String.class, null),
    HTTP_AUTHENTICATION_DISABLED("http.disable_authentication", Boolean.class, false),
    PUBLIC_IP("public_ip", InetAddress[].class, null),
    SERVICE_NETWORKS("service_networks", Subnet[].class, null),
    /**
     * The empty array is formatted as "". Reading "" back splits into no items, which gives an
     * empty array again.
     */
    REGISTRY_SERVICE_LIST("registry", String[].class, new String[0]),
    REGISTRY_FS_UUID("registry.fs_uuid", String.class, ""),
    CONSTANT_OVERRIDES("constants", String.class, ""),
    ADMIN_PASSWORD("admin_password", String.class, ""),
    REMOTE_TIME_SYNC("remote_time_sync", Integer.class, 30000),
    CAPABILITY_TIMEOUT_SECONDS("capability_timeout", Integer.class, 600),
    STORAGE_DEVICE_CHECK_INTERVAL_MS("storage_device_check_interval_ms", Integer.class, 10000),
    NOATIME("no_atime", Boolean.class, true),
    TEST_DEVICE_DIR("test.device_dir", String.class, null),
    RDMA_ENABLED("rdma.enabled", Boolean.class, false),
    // TLS of the RPC connections
    CA("rpc.ssl.ca", String.class, null),
    PKCS12("rpc.ssl.pkcs12", String.class, null),
    CERT("rpc.ssl.cert", String.class, null),
    KEY("rpc.ssl.key", String.class, null),
    // registry
    MAIL_SMTP_HOST("mail.smtp.host", String.class, null),
    MAIL_SMTP_PORT("mail.smtp.port", Integer.class, 25),
    MAIL_SMTP_USERNAME("mail.smtp.username", String.class, null),
    MAIL_SMTP_PASSWORD("mail.smtp.password", String.class, null),
    MAIL_SMTP_USETLS("mail.smtp.use_tls", Boolean.class, false),
    MAIL_SMTP_DEFAULT_SENDER("mail.smtp.default_sender", String.class, ""),
    ENABLED_NETWORKS("enabled_networks", String.class, null),
    USER_AUTHENTICATOR("user_authenticator", String.class, null),
    LDAP_URL("ldap.url", String.class, null),
    LDAP_BASE_DN("ldap.base_dn", String.class, null),
    KEYSTONE_HOST("keystone.host", String.class, null),
    KEYSTONE_PORT("keystone.port", Integer.class, 35357),
    KEYSTONE_ADMIN_ID("keystone.admin_id", String.class, null),
    KEYSTONE_ADMIN_PASSWORD("keystone.admin_password", String.class, null),
    QNS_ID("qns.id", String.class, null),
    QNS_SECRET("qns.secret", String.class, null),
    DNS_PORT("dns.port", Integer.class, 53),
    LICENSE_KEY("license_key", String.class, ""),
    // api
    API_PORT("api.port", Integer.class, 8787),
    API_SECURE_PORT("api.secure.port", Integer.class, 8788),
    API_ADDRESSES("api.bind_addresses", InetAddress[].class, null),
    API_CA("api.ssl.ca", String.class, null),
    API_CERT("api.ssl.cert", String.class, null),
    API_KEY("api.ssl.key", String.class, null),
    API_PKCS12("api.ssl.pkcs12", String.class, null),
    API_REDIRECT_TO_HTTPS("api.redirect_to_https", Boolean.class, false),
    // webconsole
    WEBCONSOLE_PORT("webconsole.port", Integer.class, 8080),
    WEBCONSOLE_SECURE_PORT("webconsole.secure.port", Integer.class, 8443),
    WEBCONSOLE_ADDRESSES("webconsole.bind_addresses", InetAddress[].class, null),
    WEBCONSOLE_CA("webconsole.ssl.ca", String.class, null),
    WEBCONSOLE_CERT("webconsole.ssl.cert", String.class, null),
    WEBCONSOLE_KEY("webconsole.ssl.key", String.class, null),
    WEBCONSOLE_PKCS12("webconsole.ssl.pkcs12", String.class, null),
    WEBCONSOLE_REDIRECT_TO_HTTPS("webconsole.redirect_to_https", Boolean.class, false),
    WEBCONSOLE_JETTY_TEMP_DIR("webconsole.jetty_temp_dir", String.class, null),
    // s3
    S3_PORT("s3.port", Integer.class, 80),
    S3_SECURE_PORT("s3.secure.port", Integer.class, 443),
    S3_ADDRESSES("s3.bind_addresses", InetAddress[].class, null),
    S3_CA("s3.ssl.ca", String.class, null),
    S3_CERT("s3.ssl.cert", String.class, null),
    S3_KEY("s3.ssl.key", String.class, null),
    S3_PKCS12("s3.ssl.pkcs12", String.class, null),
    S3_REDIRECT_TO_HTTPS("s3.redirect_to_https", Boolean.class, false),
    S3_HOSTNAME_LIST("s3.hostname", String.class, ""),
    S3_EXCLUSIVE_VOLUME_BUCKET_ONLY("s3.exclusive_volume_bucket_only", Boolean.class, false),
    S3_PASSWD("s3.password_file", String.class, null),
    S3_KEYSTONE_HOST("s3.keystone.host", String.class, null),
    S3_KEYSTONE_USER("s3.keystone.user", String.class, null),
    S3_KEYSTONE_PASSWORD("s3.keystone.password", String.class, null),
    S3_KEYSTONE_PROJECT("s3.keystone.project", String.class, null),
    S3_KEYSTONE_ALTERNATIVE_MAPPING("s3.keystone.alternative_mapping", Boolean.class, false),
    S3_KEYSTONE_USE_SSL("s3.keystone.use_ssl", Boolean.class, false),
    S3_KEYSTONE_PKCS12("s3.keystone.ssl.pkcs12", String.class, null),
    S3_KEYSTONE_CA("s3.keystone.ssl.ca", String.class, null),
    S3_KEYSTONE_CERT("s3.keystone.ssl.cert", String.class, null),
    S3_KEYSTONE_KEY("s3.keystone.ssl.key", String.class, null),
    S3_LDAP_URL("s3.ldap.url", String.class, null),
    S3_LDAP_BASE_DN("s3.ldap.base_dn", String.class, null),
    S3_LDAP_BIND_USER_DN("s3.ldap.bind_user_dn", String.class, null),
    S3_LDAP_BIND_USER_SECRET("s3.ldap.bind_user_secret", String.class, null),
    S3_LDAP_USER_RDN_ATTRIBUTE_NAME("s3.ldap.user_rdn_attribute_name", String.class, "uid"),
    S3_LDAP_REFERRAL_FOLLOW("s3.ldap.referral_follow", Boolean.class, false),
    S3_LDAP_USE_SSL("s3.ldap.use_ssl", Boolean.class, false),
    S3_LDAP_PKCS12("s3.ldap.ssl.pkcs12", String.class, null),
    S3_LDAP_CA("s3.ldap.ssl.ca", String.class, null),
    S3_LDAP_CERT("s3.ldap.ssl.cert", String.class, null),
    S3_LDAP_KEY("s3.ldap.ssl.key", String.class, null),
    S3_BROWSER_BUCKET_NAME("s3.browser_bucket_name", String.class, null),
    S3_ACCESS_LOG_ENABLE("s3.access_log.enable", Boolean.class, false);

    /**
     * The property name in the configuration files, also returned by toString so that log messages
     * show it.
     */
    private final String propertyString;

    /**
     * Chooses the branch of parse that converts the text.
     */
    private final Class<?> type;

    /**
     * Returned unparsed by AbstractConfig.getValue when the property is missing, so it must
     * already be an instance of type.
     */
    private final Object defaultValue;

    ConfigKey(String propertyString, Class<?> type, Object defaultValue) {
        this.propertyString = propertyString;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getPropertyString() {
        return propertyString;
    }

    public Class<?> getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return propertyString;
    }

    /** Parses the text of a configuration file into a value of this key's type. */
    Object parse(String text) throws IllegalArgumentException {
        // Trimming applies to every type, including String, so " 8080 " parses as 8080.
        String value = text.trim();
        if (type == String.class) {
            return value;
        }
        if (type == Integer.class) {
            // NumberFormatException is an IllegalArgumentException, so AbstractConfig.checkKeys
            // catches bad input such as "80a".
            return Integer.valueOf(value);
        }
        if (type == Boolean.class) {
            // Only "true" or "false", in any case, are accepted. A bare Boolean.valueOf would
            // silently turn "yes" into false.
            if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                throw new IllegalArgumentException("not a boolean: " + value);
            }
            return Boolean.valueOf(value);
        }
        if (type == ServerContext.class) {
            // Empty text reads as unset, the same as this key's null default.
            return value.isEmpty() ? null : new ServerContext(value);
        }
        // The items used by the list branches below. For example, "a, b" becomes [a, b].
        List<String> items = splitList(value);
        if (type == String[].class) {
            // Empty text gives an empty array, not null, unlike the address and subnet arrays.
            return items.toArray(new String[0]);
        }
        if (type == InetAddress.class) {
            // The whole text is one host, not split into items.
            return value.isEmpty() ? null : toAddress(value);
        }
        if (type == InetAddress[].class) {
            InetAddress[] addresses = new InetAddress[items.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = toAddress(items.get(i));
            }
            // An empty list becomes null, so "rpc.bind_addresses =" reads the same as unset, which
            // AbstractConfig treats as all addresses.
            return addresses.length == 0 ? null : addresses;
        }
        if (type == Subnet[].class) {
            Subnet[] subnets = new Subnet[items.size()];
            for (int i = 0; i < subnets.length; i++) {
                try {
                    // Any failure from Subnet.parse is wrapped, so callers only ever see
                    // IllegalArgumentException.
                    subnets[i] = Subnet.parse(items.get(i));
                } catch (Exception e) {
                    throw new IllegalArgumentException("invalid subnet " + items.get(i), e);
                }
            }
            return subnets.length == 0 ? null : subnets;
        }
        // None of the constants declared above reach this line, because each of their types has a
        // branch.
        throw new IllegalArgumentException("unsupported type " + type.getSimpleName());
    }

    /** Writes a value back in the form parse reads. */
    static String format(Object value) {
        if (value instanceof InetAddress) {
            // The numeric address, so a key set from a resolved host name is written back as its
            // IP, which getByName reads without a lookup.
            return ((InetAddress) value).getHostAddress();
        }
        if (value instanceof Object[]) {
            // Items are joined with commas, so {"a","b"} becomes "a,b" and an empty array becomes
            // "".
            StringBuilder text = new StringBuilder();
            for (Object item : (Object[]) value) {
                if (text.length() > 0) {
                    text.append(',');
                }
                text.append(item instanceof InetAddress ? ((InetAddress) item).getHostAddress()
                                                        : String.valueOf(item));
            }
            return text.toString();
        }
        // Integers, booleans and strings use String.valueOf, so 8080 becomes "8080" and true
        // becomes "true".
        return String.valueOf(value);
    }

    private static InetAddress toAddress(String text) {
        try {
            // Host names are resolved through DNS here, while literal IP addresses are only
            // parsed.
            return InetAddress.getByName(text);
        } catch (UnknownHostException e) {
            // The failure is wrapped as IllegalArgumentException, so checkKeys reports the unknown
            // host.
            throw new IllegalArgumentException("unknown host " + text, e);
        }
    }

    static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        // A leading separator yields an empty first item, which the check below drops. For
        // example, ", a b" splits into "", "a", "b" and returns [a, b]. Empty text likewise
        // returns an empty list.
        for (String item : text.split("[,\\s]+")) {
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }
}
