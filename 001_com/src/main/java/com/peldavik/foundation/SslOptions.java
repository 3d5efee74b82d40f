package com.peldavik.foundation;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The TLS setup of one side of a connection: the certificate sources (trusted CA certificates, and
 * the own certificate and key, if any) and the role.
 */
public class SslOptions {

    private final List<CertificateSource> sources;
    private final SslRole role;

    public SslOptions(CertificateSource source, SslRole role) {
        this(Collections.singletonList(source), role);
    }

    public SslOptions(List<CertificateSource> sources, SslRole role) {
        this.sources = Collections.unmodifiableList(new ArrayList<>(sources));
        this.role = role;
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
        sources.add(new PemCredential(ca));
        if (!Strings.isNullOrEmpty(pkcs12)) {
            sources.add(new Pkcs12Credential(pkcs12));
        } else if (!Strings.isNullOrEmpty(cert) && !Strings.isNullOrEmpty(key)) {
            sources.add(new PemCredential(cert, key));
        }
        return new SslOptions(sources, role);
    }
}
