package com.peldavik.foundation;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.List;

/** Certificates (and keys) for TLS, from files or containers. */
public interface CertificateSource {

    /** Adds the certificates (and keys) to the key store. */
    void addToKeyStore(KeyStore keyStore) throws KeyStoreException;

    /** The certificates of this source. */
    List getCertificates() throws IOException;

    /** This source as options of the native client (option name, then value); none by default. */
    default List<String> toArgs() {
        // Sources without native-client options need not override this; the list is immutable.
        return List.of();
    }
}
