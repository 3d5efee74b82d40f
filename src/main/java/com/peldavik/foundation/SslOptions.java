package com.peldavik.foundation;

import com.google.common.base.Strings;
import com.peldavik.constants.BooleanConstant;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The TLS setup of one side of a connection: the certificate sources (trusted CA certificates, and
 * the own certificate and key, if any) and the role.
 */
public class SslOptions {

    /** Whether a TLS server takes X.509-authenticated connections only (no IP authentication). */
    private static final BooleanConstant X509_ONLY = new BooleanConstant("ssl.x509Only", false);

    private final List<CertificateSource> sources;
    private final SslRole role;

    public SslOptions(CertificateSource source, SslRole role) {
        this(Collections.singletonList(source), role);
    }

    public SslOptions(List<CertificateSource> sources, SslRole role) {
        // A copy, so later changes to the caller's list do not affect these options.
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
        this.role = role;
    }

    public boolean isX509Only() {
        return X509_ONLY.get();
    }

    /**
     * The CA is always the trust source. A PKCS12 credential wins over a PEM certificate/key pair;
     * with neither, only the peer is verified. Null when no CA is configured (no TLS). Each value
     * is a file path or the content itself.
     */
    public static SslOptions create(String ca, String pkcs12, String cert, String key, SslRole role) {
        if (Strings.isNullOrEmpty(ca)) {
            return null;
        }
        List<CertificateSource> sources = new ArrayList<>();
        // The CA source comes first, so toArgs emits --tls-ca before any credential.
        sources.add(new PemCredential(ca));
        // A certificate without a key, or a key without a certificate, is ignored.
        if (!Strings.isNullOrEmpty(pkcs12)) {
            sources.add(new Pkcs12Credential(pkcs12));
        } else if (!Strings.isNullOrEmpty(cert) && !Strings.isNullOrEmpty(key)) {
            sources.add(new PemCredential(cert, key));
        }
        return new SslOptions(sources, role);
    }

    /** These options as the native client takes them: each certificate source's options. */
    public List<String> toArgs() {
        List<String> args = new ArrayList<>();
        for (CertificateSource source : sources) {
            args.addAll(source.toArgs());
        }
        return args;
    }

    /**
     * The IP addresses the certificates of these options are issued for (their subject alternative
     * names of type IP address), in order and without repeats.
     */
    public List<String> getIpAddresses() {
        List<String> addresses = new ArrayList<>();
        for (CertificateSource source : sources) {
            try {
                // Certificates are read and parsed anew on every call.
                for (Object certificate : source.getCertificates()) {
                    // Non-X.509 certificates and ones without subject alternative names add
                    // nothing.
                    if (!(certificate instanceof X509Certificate)
                            || ((X509Certificate) certificate).getSubjectAlternativeNames() == null) {
                        continue;
                    }
                    for (List<?> name : ((X509Certificate) certificate).getSubjectAlternativeNames()) {
                        // Type 7 is iPAddress (RFC 5280).
                        if (Integer.valueOf(7).equals(name.get(0)) && !addresses.contains(name.get(1))) {
                            addresses.add((String) name.get(1));
                        }
                    }
                }
            } catch (java.io.IOException | CertificateParsingException e) {
                // Unreadable certificates count as a configuration error, reported unchecked with
                // the role.
                throw new IllegalArgumentException("Invalid TLS configuration for " + role + ": "
                        + e.getMessage(), e);
            }
        }
        return addresses;
    }

    /**
     * The TLS context of these options: the own certificate and key (if any) as key material, the
     * CA certificates as trust material. The role decides only which side uses it.
     */
    public SSLContext createSslContext() {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading from null makes an empty store; a key store must be loaded before entries go
            // in.
            keyStore.load(null, null);
            for (CertificateSource source : sources) {
                source.addToKeyStore(keyStore);
            }
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Empty password, the same one each credential uses for its key entry.
            keyManagers.init(keyStore, new char[0]);
            TrustManagerFactory trustManagers =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same store is the trust source, so every certificate entry, the CA ones
            // included, is trusted.
            trustManagers.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            // A null random source means the platform default.
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException | java.io.IOException e) {
            throw new IllegalArgumentException("Invalid TLS configuration for " + role + ": "
                    + e.getMessage(), e);
        }
    }
}
