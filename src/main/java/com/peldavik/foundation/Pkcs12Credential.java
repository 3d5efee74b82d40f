/*
 * Loads a private key and its certificate chain from a PKCS#12 container that has no password, and
 * offers them in three forms: as native client options, copied entry by entry into another key
 * store, and as a flat list of certificates. The container string is read as a file when it names
 * a regular file, and otherwise it is decoded as Base64. Both addToKeyStore and getCertificates
 * reload the container through load(), so the only state they share is that constructor string.
 */
package com.peldavik.foundation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * A private key with its certificate chain in a PKCS#12 container without password, given as a
 * file path or as the container itself (Base64).
 */
public class Pkcs12Credential implements CertificateSource {

    /**
     * Opens the container and also protects the key entries copied into the target store, matching
     * the empty password SslOptions.createSslContext passes to its KeyManagerFactory.
     */
    private static final char[] NO_PASSWORD = new char[0];

    private final String container;

    public Pkcs12Credential(String container) {
        this.container = container;
    }

    @Override
    public List<String> toArgs() {
        return List.of("--tls-pkcs12", container);
    }

    @Override
    public void addToKeyStore(KeyStore keyStore) throws KeyStoreException {
        KeyStore pkcs12 = load();
        for (String alias : Collections.list(pkcs12.aliases())) {
            try {
                if (pkcs12.isKeyEntry(alias)) {
                    // Copies each key entry under its own alias, together with its chain; an alias
                    // already in the target store is overwritten.
                    keyStore.setKeyEntry(alias, pkcs12.getKey(alias, NO_PASSWORD), NO_PASSWORD,
                            pkcs12.getCertificateChain(alias));
                } else {
                    keyStore.setCertificateEntry(alias, pkcs12.getCertificate(alias));
                }
            } catch (GeneralSecurityException e) {
                throw new KeyStoreException("Cannot read entry " + alias + " of PKCS#12 container: "
                        + e, e);
            }
        }
    }

    @Override
    public List<Certificate> getCertificates() throws IOException {
        try {
            KeyStore pkcs12 = load();
            List<Certificate> result = new ArrayList<>();
            for (String alias : Collections.list(pkcs12.aliases())) {
                // Certificate-only entries have no chain, so they fall through to the
                // single-certificate branch.
                Certificate[] chain = pkcs12.getCertificateChain(alias);
                if (chain != null) {
                    Collections.addAll(result, chain);
                } else if (pkcs12.getCertificate(alias) != null) {
                    result.add(pkcs12.getCertificate(alias));
                }
            }
            return result;
        } catch (KeyStoreException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private KeyStore load() throws KeyStoreException {
        try {
            byte[] bytes;
            // A string that is not a valid path makes Paths.get throw InvalidPathException, an
            // IllegalArgumentException, which is reported as a KeyStoreException below.
            Path path = container == null ? null : Paths.get(container);
            if (path != null && Files.isRegularFile(path)) {
                bytes = Files.readAllBytes(path);
            } else {
                // The MIME decoder skips line breaks, so Base64 wrapped over several lines still
                // decodes.
                bytes = Base64.getMimeDecoder().decode(String.valueOf(container));
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(bytes), NO_PASSWORD);
            return keyStore;
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new KeyStoreException("Cannot load PKCS#12 container: " + e, e);
        }
    }
}
