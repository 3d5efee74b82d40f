/*
 * Loads PEM certificates and private keys for TLS, given either as file paths or as the PEM text
 * itself. With only certificates, each certificate becomes its own trusted entry in a KeyStore.
 * With a private key as well, the whole chain is stored under one key entry. Keys in PKCS#8,
 * PKCS#1 RSA or SEC1 EC form are converted to PKCS#8 and decoded by trying several algorithms in
 * turn. The same values can be passed on as command-line options instead, through toArgs.
 */
package com.peldavik.foundation;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificates in PEM format: either trusted (CA) certificates, or a certificate chain with its
 * private key. Each part is given as a file path or as the PEM text itself.
 */
public class PemCredential implements CertificateSource {

    /**
     * The backreference makes the END label match the BEGIN label. DOTALL lets the body span
     * lines, and the reluctant .*? stops at the first matching END, so several blocks in one text
     * are found one by one.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile(
            "-----BEGIN ([A-Z0-9 ]+)-----(.*?)-----END \\1-----", Pattern.DOTALL);
    /**
     * Key entries are stored with an empty password.
     */
    private static final char[] NO_PASSWORD = new char[0];

    /**
     * Shared by all instances and advanced only inside the synchronized nextAlias, so each alias
     * is unique within the JVM, for example pem_ca_0, pem_ca_1, pem_key_2.
     */
    private static int aliasCounter = 0;

    private final String certificates;
    private final String privateKey;

    /** Trusted certificates. */
    public PemCredential(String certificates) {
        this(certificates, null);
    }

    /** A certificate chain (first the own certificate) and its private key. */
    public PemCredential(String certificates, String privateKey) {
        this.certificates = certificates;
        this.privateKey = privateKey;
    }

    @Override
    public List<String> toArgs() {
        // A CA set gives two elements; a chain with a key gives four, each option name followed by
        // its value.
        return privateKey == null ? List.of("--tls-ca", certificates)
                : List.of("--tls-cert", certificates, "--tls-key", privateKey);
    }

    @Override
    public void addToKeyStore(KeyStore keyStore) throws KeyStoreException {
        List<Certificate> chain;
        try {
            chain = getCertificates();
        } catch (IOException e) {
            // The interface allows only KeyStoreException, so I/O failures are wrapped with their
            // message and cause.
            throw new KeyStoreException(e.getMessage(), e);
        }
        if (privateKey == null) {
            for (Certificate certificate : chain) {
                keyStore.setCertificateEntry(nextAlias("pem_ca_"), certificate);
            }
        } else {
            try {
                // The chain is stored in file order, so its first certificate must be the one that
                // belongs to the key.
                keyStore.setKeyEntry(nextAlias("pem_key_"), readPrivateKey(), NO_PASSWORD,
                        chain.toArray(new Certificate[0]));
            } catch (IOException e) {
                throw new KeyStoreException(e.getMessage(), e);
            }
        }
    }

    @Override
    public List<Certificate> getCertificates() throws IOException {
        List<Certificate> result = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Only blocks whose label ends in CERTIFICATE are parsed; key blocks in the same text
            // are ignored.
            for (byte[] der : blocks(read(certificates), "CERTIFICATE")) {
                result.add(factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read certificate " + describe(certificates) + ": " + e, e);
        }
        // An empty result is an error, so addToKeyStore never stores a key with an empty chain.
        if (result.isEmpty()) {
            throw new IOException("No certificate in " + describe(certificates));
        }
        return result;
    }

    /** The private key, in PKCS#8 ("PRIVATE KEY"), PKCS#1 ("RSA ...") or SEC1 ("EC ...") form. */
    private PrivateKey readPrivateKey() throws IOException {
        String pem = read(privateKey);
        Matcher matcher = PEM_BLOCK.matcher(pem);
        // Blocks of other labels are skipped, so a certificate before the key in the same text is
        // passed over. The first recognised key block is returned.
        while (matcher.find()) {
            String type = matcher.group(1);
            byte[] der = Base64.getMimeDecoder().decode(matcher.group(2).trim());
            try {
                if (type.equals("PRIVATE KEY")) {
                    return pkcs8(der);
                } else if (type.equals("RSA PRIVATE KEY")) {
                    // A PKCS#1 RSA key is wrapped in a PKCS#8 PrivateKeyInfo with the
                    // rsaEncryption identifier and NULL parameters so that KeyFactory can decode
                    // it.
                    return pkcs8(new PrivateKeyInfo(new AlgorithmIdentifier(
                            PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                            RSAPrivateKey.getInstance(der)).getEncoded());
                } else if (type.equals("EC PRIVATE KEY")) {
                    ECPrivateKey key = ECPrivateKey.getInstance(der);
                    // A SEC1 EC key is wrapped with the id_ecPublicKey identifier and the curve
                    // parameters taken from the key itself.
                    return pkcs8(new PrivateKeyInfo(new AlgorithmIdentifier(
                            X9ObjectIdentifiers.id_ecPublicKey, key.getParametersObject()),
                            key).getEncoded());
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // Runtime exceptions from parsing the DER are turned into IOException as well,
                // naming the source but not the key text.
                throw new IOException("Cannot read private key " + describe(privateKey) + ": " + e, e);
            }
        }
        throw new IOException("No private key in " + describe(privateKey));
    }

    private static PrivateKey pkcs8(byte[] der) throws GeneralSecurityException {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
        GeneralSecurityException last = null;
        // Each algorithm is tried in order and the first KeyFactory that accepts the encoding
        // wins; an algorithm missing from the JVM fails the same way and is skipped.
        for (String algorithm : new String[] {"RSA", "EC", "Ed25519", "DSA"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(spec);
            } catch (GeneralSecurityException e) {
                last = e;
            }
        }
        // When no algorithm accepts the key, the failure from the last one tried (DSA) is
        // rethrown.
        throw last;
    }

    private static List<byte[]> blocks(String pem, String type) {
        List<byte[]> result = new ArrayList<>();
        Matcher matcher = PEM_BLOCK.matcher(pem);
        while (matcher.find()) {
            // endsWith also accepts labels such as "TRUSTED CERTIFICATE". The MIME decoder
            // tolerates the line breaks inside the body.
            if (matcher.group(1).endsWith(type)) {
                result.add(Base64.getMimeDecoder().decode(matcher.group(2).trim()));
            }
        }
        return result;
    }

    /** The PEM text: the value itself if it is PEM, else the content of the file it names. */
    private static String read(String pemOrPath) throws IOException {
        if (pemOrPath == null || pemOrPath.isEmpty()) {
            throw new IOException("No PEM file or content given");
        }
        // Any value containing a BEGIN marker is taken as PEM text; everything else is treated as
        // a path.
        if (pemOrPath.contains("-----BEGIN ")) {
            return pemOrPath;
        }
        return new String(Files.readAllBytes(Paths.get(pemOrPath)), StandardCharsets.US_ASCII);
    }

    private static String describe(String pemOrPath) {
        // PEM text is replaced by a placeholder so that error messages show a path but never the
        // key or certificate content.
        return pemOrPath != null && pemOrPath.contains("-----BEGIN ") ? "(PEM content)" : pemOrPath;
    }

    private static synchronized String nextAlias(String prefix) {
        return prefix + aliasCounter++;
    }
}
