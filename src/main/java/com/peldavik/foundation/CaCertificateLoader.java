/*
 * Collects CA certificates from PEM files and directories named in the tls.caCertificatePaths
 * property plus a fixed list of system locations, keeping only those inside their validity period.
 * The constructor loads all paths at once. loadCertificatesFrom walks files and directories
 * recursively. readCertificates cuts every BEGIN/END block out of a file, Base64-decodes it,
 * parses it as X.509 and stores it in hostCertificates keyed by subject. Later, addToKeyStore
 * copies every kept certificate into a KeyStore, while addIssuersToKeyStore copies only those
 * whose subject matches the issuer of a certificate in a given chain, each under an alias numbered
 * by the shared static counter.
 */
package com.peldavik.foundation;

import com.google.common.base.Strings;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.security.auth.x500.X500Principal;

public final class CaCertificateLoader implements CertificateSource {
    /**
     * These locations are searched after any paths from the property. A path that is neither a
     * regular file nor a directory is skipped by loadCertificatesFrom.
     */
    private final static List defaultCertPaths = Stream.of("/etc/ssl/certs", "/etc/pki/tls/certs/ca-bundle.crt", "/etc/pki/ca-trust/source/anchors", "/etc/pki/ca-trust/extracted/pem/tls-ca-bundle.pem").map(s -> Paths.get(s)).collect(Collectors.toList());
    // Trusted certificates are expected to be in this property. Multiple paths are expected to be separated by comma and accepted in both file and directory format.
    private final static StringConstant caPathsProperty = new StringConstant("tls.caCertificatePaths", null);
    private static final String certificateType = "X.509";
    private final static String beginMarker = "-----BEGIN (?:TRUSTED )?CERTIFICATE-----";
    private final static String endMarker = "-----END (?:TRUSTED )?CERTIFICATE-----";
    // The Pattern.DOTALL is needed as if there are multiple certificates in one file the goal is just to get
    // the block (substring, actually) matching pattern from beginMarker to endMarker which may have whatever
    // symbols (including new line) inside.
    private final static Pattern pemPattern = Pattern.compile(beginMarker + "(.*?)" + endMarker, Pattern.DOTALL);
    /**
     * A running number from aliasCounter is appended to this prefix, giving aliases such as
     * host_certificate_0 and host_certificate_1.
     */
    private final static String hostCertPrefix = "host_certificate_";

    /**
     * The counter is static, so numbering continues across instances and across calls, and two
     * loads into the same KeyStore get different aliases from it.
     */
    private static int aliasCounter = 0;
    /**
     * Keyed by the subject principal, so a later certificate with the same subject replaces the
     * earlier one.
     */
    Map hostCertificates = new HashMap<>();

    public CaCertificateLoader() {
        final List certPaths = new ArrayList<>();
        if (!Strings.isNullOrEmpty(caPathsProperty.get())) {
            // Entries are split on commas and trimmed, and empty ones, as in "a,,b" or with a
            // trailing comma, are dropped.
            final String[] caPaths = caPathsProperty.get().split(",");
            for (int i = 0; i < caPaths.length; i++) {
                final String s = caPaths[i].trim();
                if (s.length() == 0) {
                    continue;
                }
                final Path p = Paths.get(s);
                certPaths.add(p);
            }
        }
        // Property paths come first. When two certificates have the same subject, one read later
        // from a default location replaces the one taken from the property.
        certPaths.addAll(defaultCertPaths);
        loadCertificatePaths(certPaths);
    }

    // Adds loaded host certificates to the specified keyStore
    @Override
    public void addToKeyStore(KeyStore keyStore) throws KeyStoreException {
        for (Object cert : hostCertificates.values()) {
            keyStore.setCertificateEntry(hostCertPrefix + aliasCounter++, (Certificate) cert);
        }
    }

    public void addIssuersToKeyStore(Certificate[] certChain, KeyStore keyStore) throws KeyStoreException {
        for (final Certificate cert : certChain) {
            final X509Certificate peerCert = (X509Certificate) cert;
            final X500Principal caName = peerCert.getIssuerX500Principal();
            // The issuer DN of each chain element is looked up among the stored subject keys, so
            // only direct issuers that are present on the host are added.
            final Certificate hostsCert = (Certificate)hostCertificates.get(caName);
            if (hostsCert == null) {
                // An issuer that is missing on the host is only logged, so the rest of the chain
                // is still processed.
                Logging.logMessage(Logging.LEVEL_WARN, this, "Certificate authority with issuer DN '%s' is not found on the host. This may cause communication failures.", peerCert.getIssuerX500Principal());
                continue;
            }
            keyStore.setCertificateEntry(hostCertPrefix + aliasCounter++, hostsCert);
        }
    }

    private Map loadCertificatePaths(List certPaths) {
        HashMap result = new HashMap();
        for (Iterator i = certPaths.iterator(); i.hasNext();) {
            loadCertificatesFrom((Path) i.next());
        }

        return result;
    }

    private void loadCertificatesFrom(Path path) {
        try {
            // Regular files are parsed directly. Each entry of a directory is handled by
            // recursion, so nested directories are searched too. Paths that are neither, such as
            // missing ones, are ignored.
            if (Files.isRegularFile(path)) {
                try (InputStream in = Files.newInputStream(path, StandardOpenOption.READ)) {
                    readCertificates(in);
                }
            } else if (Files.isDirectory(path)) {
                // listFiles yields null when the directory cannot be listed, and that case is
                // handled like an empty directory.
                File[] files = path.toFile().listFiles();
                if (files != null) {
                    File[] arrayOfFile = files;
                    int i = arrayOfFile.length;
                    for (int j = 0; j < i; j++) {
                        File file = arrayOfFile[j];
                        loadCertificatesFrom(file.toPath());
                    }
                }
            }
        } catch (CertificateException e) {
            // A parse failure is wrapped in an IOException that names the path. Both kinds of
            // IOException leave through sneakyThrow, so one unreadable file aborts the whole
            // constructor.
            IOException exception = new IOException("Cannot read certificate from the path " + path + " due to: " + e.getMessage());
            exception.addSuppressed(e);
            throw sneakyThrow(exception);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    void readCertificates(InputStream in) throws CertificateException {
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
        // Lines are rejoined with the platform separator so the DOTALL pattern can match blocks
        // that span lines. The reader decodes bytes with the default charset.
        final String certificates = bufferedReader.lines().collect(Collectors.joining(System.lineSeparator()));
        final Matcher matcher = pemPattern.matcher(certificates);
        while(matcher.find()) {
            final String group = matcher.group(1);
            final String certificateBody = stripLineBreaks(group);
            // Invalid Base64 raises IllegalArgumentException, which passes through
            // loadCertificatesFrom unwrapped.
            byte[] bytes = Base64.getDecoder().decode(certificateBody);
            CertificateFactory certFactory = CertificateFactory.getInstance(certificateType);
            X509Certificate x509Certificate = (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            // Add only valid (non-expired) certificates to the list of available issuers.
            if (isValid(x509Certificate)) {
                // Certificates with the same subject overwrite each other.
                hostCertificates.put(x509Certificate.getSubjectX500Principal(), x509Certificate);
            }
        }
    }

    /**
     * checkValidity compares against the current time. An expired or not-yet-valid certificate
     * yields false instead of an exception.
     */
    private static boolean isValid(X509Certificate x509Certificate) {
        try {
            x509Certificate.checkValidity();
            return true;
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return false;
        }
    }

    // The basic Base64 decoder rejects line breaks, so they are removed from the certificate body
    static String stripLineBreaks(String certificateBody) {
        // Example: "MIIB\r\nAbc\n" becomes "MIIBAbc", and surrounding spaces are trimmed after the
        // line breaks are removed.
        return certificateBody.replaceAll("[\\n|\\r]+", "").trim();
    }

    // Not implemented
    @Override
    public List getCertificates() throws IOException {
        throw new IOException("Not implemented");
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
