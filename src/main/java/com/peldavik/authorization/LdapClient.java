/*
 * Opens connections to one LDAP server through the JDK's JNDI LDAP provider and wraps each one in
 * an LdapContext that the caller must close. Both bind overloads build a fresh environment holding
 * the URL, the referral mode and the timeouts. For SSL, JNDI creates the socket through
 * ConfiguredSocketFactory, which reads the socket factory this bind placed in a thread-local. For
 * START_TLS, the connection opens anonymously and is upgraded with the StartTLS extended
 * operation; only then are the credentials added, and they are checked by reading the root entry.
 * An IOException or NamingException on that path closes the connection before it propagates.
 */
package com.peldavik.authorization;

import com.google.common.base.Strings;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.SslOptions;
import com.peldavik.foundation.logging.Logging;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Connects to one LDAP server (JNDI): binds as the configured bind user for searches, or as a
 * given user to check that user's password.
 */
public class LdapClient {

    /** How the connection to the server is secured. */
    public enum Encryption {
        NONE,
        SSL,
        START_TLS
    }

    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_USER_ROLE =
            new StringConstant("ldap.attributeTypeUserRole", "peldavikUserRole");
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_LEGACY_TENANT_ID =
            new StringConstant("ldap.attributeTypeLegacyTenantId", "peldavikTenantId");
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_ADMIN_TENANT_ID =
            new StringConstant("ldap.attributeTypeAdminTenantId", "peldavikAdminOfTenantId");
    public static final StringConstant ATTRIBUTE_TYPE_PELDAVIK_MEMBER_TENANT_ID =
            new StringConstant("ldap.attributeTypeMemberTenantId", "peldavikMemberOfTenantId");

    /**
     * Milliseconds; each bind passes them to the provider's connect and read timeout properties.
     */
    private static final IntegerConstant CONNECT_TIMEOUT_MS =
            new IntegerConstant("ldap.connectTimeoutMs", 10000);
    private static final IntegerConstant READ_TIMEOUT_MS =
            new IntegerConstant("ldap.readTimeoutMs", 30000);

    private final String url;
    private final String baseDn;
    private final String bindUserDn;
    private final String bindPassword;
    private final String userRdnAttributeName;
    private final boolean referralFollow;
    private final Encryption encryption;
    /**
     * Null means the platform default SSL socket factory is used for both SSL and START_TLS.
     */
    private final SslOptions sslOptions;

    public LdapClient(String url, String baseDn, String bindUserDn, String bindPassword,
            String userRdnAttributeName, boolean referralFollow, Encryption encryption,
            SslOptions sslOptions) {
        this.url = url;
        this.baseDn = baseDn;
        this.bindUserDn = bindUserDn;
        this.bindPassword = bindPassword;
        this.userRdnAttributeName = userRdnAttributeName;
        this.referralFollow = referralFollow;
        // A null encryption is stored as NONE, so bind compares against the enum without a null
        // check.
        this.encryption = encryption == null ? Encryption.NONE : encryption;
        this.sslOptions = sslOptions;
    }

    public String getUrl() {
        return url;
    }

    public String getBaseDn() {
        return baseDn;
    }

    public String getUserRdnAttributeName() {
        return userRdnAttributeName;
    }

    public boolean getReferralFollow() {
        return referralFollow;
    }

    /** The connection settings, one per line (the bind password is not shown). */
    public String getConfiguration() {
        return "url: " + url + "\n"
                + "baseDn: " + baseDn + "\n"
                + "bindUserDn: " + bindUserDn + "\n"
                + "userRdnAttributeName: " + userRdnAttributeName + "\n"
                + "referralFollow: " + referralFollow + "\n"
                + "encryption: " + encryption + (sslOptions != null ? " (custom SSL options)" : "") + "\n";
    }

    /** Binds as the configured bind user (anonymously if none is configured). */
    public LdapContext bind() throws NamingException {
        return bind(bindUserDn, bindPassword);
    }

    /** Binds as the given user; fails with an AuthenticationException on wrong credentials. */
    public LdapContext bind(String userDn, String password) throws NamingException {
        // A new environment on each call, so each bind opens its own connection with its own
        // credentials.
        Hashtable<String, Object> env = new Hashtable<>();
        // The property names below that start with com.sun.jndi.ldap are read by this provider.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        // With "ignore", referrals the server returns are not followed.
        env.put(Context.REFERRAL, referralFollow ? "follow" : "ignore");
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(CONNECT_TIMEOUT_MS.get()));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(READ_TIMEOUT_MS.get()));
        // The factory is chosen once and used both for the SSL socket (through
        // ConfiguredSocketFactory) and for the StartTLS negotiation. It is null only for NONE,
        // which uses neither.
        SSLSocketFactory socketFactory = encryption == Encryption.NONE ? null
                : sslOptions != null ? sslOptions.createSslContext().getSocketFactory()
                : (SSLSocketFactory) SSLSocketFactory.getDefault();
        if (encryption == Encryption.SSL) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            // JNDI builds this factory from the class name by calling its static getDefault(). The
            // factory for this bind therefore has to reach it through the thread-local set below.
            env.put("java.naming.ldap.factory.socket", ConfiguredSocketFactory.class.getName());
        }
        // For NONE and SSL, the credentials go into the initial bind. For START_TLS, the first
        // bind is anonymous, so no password is sent before the connection is encrypted.
        if (encryption != Encryption.START_TLS) {
            putCredentials(env, userDn, password);
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        }

        InitialLdapContext context;
        // The factory is set only around context creation, when the connection is opened. It is
        // removed in finally, so a later bind on this thread never sees a leftover factory, even
        // if creation throws.
        ConfiguredSocketFactory.CURRENT.set(socketFactory);
        try {
            context = new InitialLdapContext(env, null);
        } finally {
            ConfiguredSocketFactory.CURRENT.remove();
        }
        // For NONE and SSL, the constructor has already bound with the credentials, so wrong
        // credentials have thrown there.
        if (encryption != Encryption.START_TLS) {
            return new LdapContext(context, null);
        }

        // The credentials are sent only once the connection is encrypted.
        StartTlsResponse tls = null;
        try {
            // This upgrades the plain connection that is already open. negotiate uses the same
            // factory an SSL bind would use, so custom SSL options apply here as well.
            tls = (StartTlsResponse) context.extendedOperation(new StartTlsRequest());
            tls.negotiate(socketFactory);
            Hashtable<String, Object> credentials = new Hashtable<>();
            putCredentials(credentials, userDn, password);
            // These are the same authentication properties putCredentials would have set for a
            // direct bind, added to the context's environment after TLS is up.
            for (java.util.Map.Entry<String, Object> entry : credentials.entrySet()) {
                context.addToEnvironment(entry.getKey(), entry.getValue());
            }
            // Reading the root entry makes the server check the new credentials now.
            context.getAttributes("", new String[] {"supportedLDAPVersion"});
            return new LdapContext(context, tls);
        } catch (IOException e) {
            closeQuietly(context, tls);
            NamingException ne = new NamingException("StartTLS failed: " + e.getMessage());
            ne.setRootCause(e);
            throw ne;
        } catch (NamingException e) {
            closeQuietly(context, tls);
            throw e;
        }
    }

    /**
     * A null or empty DN selects anonymous authentication and ignores the password. With a DN, a
     * null password is sent as an empty string.
     */
    private static void putCredentials(Hashtable<String, Object> env, String userDn, String password) {
        if (Strings.isNullOrEmpty(userDn)) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userDn);
            env.put(Context.SECURITY_CREDENTIALS, password == null ? "" : password);
        }
    }

    /**
     * Uses LdapContext.close so the TLS session ends before the connection. A close failure is
     * only logged at debug level, so the error that led here is the one that propagates.
     */
    private static void closeQuietly(InitialLdapContext context, StartTlsResponse tls) {
        try {
            new LdapContext(context, tls).close();
        } catch (NamingException e) {
            Logging.logMessage(Logging.LEVEL_DEBUG, LdapClient.class, "Closing LDAP connection failed: %s", e.getMessage());
        }
    }

    /** One bound connection; closing it ends the TLS session (if any) and the connection. */
    public static class LdapContext implements AutoCloseable {
        private final InitialLdapContext context;
        /**
         * Null unless the connection was upgraded with StartTLS.
         */
        private final StartTlsResponse tls;

        LdapContext(InitialLdapContext context, StartTlsResponse tls) {
            this.context = context;
            this.tls = tls;
        }

        /**
         * A null name searches relative to the context itself. A null or empty filter becomes a
         * filter that matches every entry.
         */
        public NamingEnumeration<SearchResult> search(String name, String filter,
                SearchControls controls) throws NamingException {
            return context.search(name == null ? "" : name,
                    Strings.isNullOrEmpty(filter) ? "(objectClass=*)" : filter, controls);
        }

        @Override
        public void close() throws NamingException {
            // A failure closing the TLS session is logged and does not stop the context from being
            // closed.
            if (tls != null) {
                try {
                    tls.close();
                } catch (IOException e) {
                    Logging.logMessage(Logging.LEVEL_DEBUG, LdapClient.class, "Closing LDAP TLS session failed: %s",
                            e.getMessage());
                }
            }
            context.close();
        }
    }

    /**
     * The socket factory JNDI instantiates by class name for SSL connections: it hands out the
     * factory of the bind in progress on this thread (from the custom SSL options or the default).
     */
    public static class ConfiguredSocketFactory extends SocketFactory {
        /**
         * Thread-local because JNDI passes no arguments when it creates this class. Each bind sets
         * the value for its own thread only, so concurrent binds with different SSL options do not
         * share a factory.
         */
        static final ThreadLocal<SSLSocketFactory> CURRENT = new ThreadLocal<>();

        private final SSLSocketFactory delegate;

        private ConfiguredSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * JNDI calls this instead of a constructor. When no bind on this thread has set a factory,
         * it falls back to the platform default SSL socket factory.
         */
        public static SocketFactory getDefault() {
            SSLSocketFactory factory = CURRENT.get();
            return new ConfiguredSocketFactory(
                    factory != null ? factory : (SSLSocketFactory) SSLSocketFactory.getDefault());
        }

        /**
         * Every createSocket variant forwards unchanged to the delegate.
         */
        @Override
        public Socket createSocket() throws IOException {
            return delegate.createSocket();
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException {
            return delegate.createSocket(host, port, localHost, localPort);
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return delegate.createSocket(host, port);
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
                int localPort) throws IOException {
            return delegate.createSocket(address, port, localAddress, localPort);
        }
    }
}
