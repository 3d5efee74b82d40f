/*
 * Implements the registry's certificate authority on the JDK security APIs and Bouncy Castle ASN.1
 * classes. createAuthority makes a self-signed RSA CA, signRequest issues leaf certificates from
 * PKCS#10 requests, and the other public methods read fingerprint, validity, subject and serial
 * from stored certificates. Both issuing paths assemble the certificate by hand in sign, which
 * builds the to-be-signed structure, signs its DER with the private key and wraps both with the
 * algorithm identifier into PEM. Input is PEM text read through readPem. Parsing and signing
 * failures are reported as ErrorResponseException, null or false rather than as the underlying
 * security exceptions.
 */
package com.peldavik.registry.crypto;

import com.google.common.io.BaseEncoding;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.RPC;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * X.509 operations of the registry's certificate authority. Certificates and keys are kept PEM
 * encoded (CERTIFICATE.Certificate); a certificate signing request is a PKCS#10 request in PEM in
 * the CSR's description. Fingerprints are the lowercase hex SHA-256 of the DER certificate, as the
 * TLS transport computes them for a peer.
 */
public final class CertificateUtils {
    /**
     * New keys are generated with this algorithm, and the CA key is decoded with it in
     * signRequest, so the CA's stored key must be RSA.
     */
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_BITS = 2048;
    /**
     * SIGNATURE_ALGORITHM drives the JCA signer and SIGNATURE_ALGORITHM_ID is written into the
     * certificate; the two must name the same algorithm or verifiers reject the signature.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final AlgorithmIdentifier SIGNATURE_ALGORITHM_ID =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);

    /**
     * One shared SecureRandom serves key generation and random serial numbers.
     */
    private static final SecureRandom random = new SecureRandom();

    private CertificateUtils() {
    }

    /** A new self-signed signing CA with its private key, valid from now for lifetimeMs. */
    public static CERTIFICATE.CertificateAuthorityRecord createAuthority(String subject,
                                                                         long lifetimeMs)
            throws ErrorResponseException {
        try {
            KeyPair keys = newKeyPair();
            X500Name name = toName(subject);
            long now = Clock.currentTimeMillis();
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // Both extensions are marked critical: the CA flag allows this certificate to issue
            // others, and the key usage limits it to signing certificates and revocation lists.
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            extensions.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            // Issuer and subject are the same name and the certificate is signed with its own
            // private key, which makes it self-signed. Validity runs from now to now plus
            // lifetimeMs; for example, a lifetime of 86400000 ms gives one day.
            String certificate = sign(name, name,
                    SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()),
                    new Date(now), new Date(now + lifetimeMs), extensions, keys.getPrivate());
            // The private key is stored PKCS#8-encoded under the "PRIVATE KEY" PEM type, the form
            // signRequest decodes again with PKCS8EncodedKeySpec.
            return CERTIFICATE.CertificateAuthorityRecord.newBuilder()
                    .setCertificate(CERTIFICATE.Certificate.newBuilder()
                            .setCertificate(certificate)
                            .setPrivateKey(toPem("PRIVATE KEY", keys.getPrivate().getEncoded())))
                    .build();
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a malformed subject string, and every failure here
            // is reported as a server error.
            throw new ErrorResponseException(RPC.ErrorType.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Issues a certificate for the public key of the request, signed by the CA, valid until the
     * CA's own end. The subject is the effective one when given, else the request's; the request
     * id is the serial number.
     */
    public static CERTIFICATE.Certificate signRequest(CERTIFICATE.CertificateSigningRequest csr,
                                                      CERTIFICATE.CertificateAuthorityRecord ca,
                                                      long csrId, String effectiveSubject)
            throws ErrorResponseException {
        // A request whose PEM or ASN.1 is unreadable is rejected before any key material is
        // loaded.
        CertificationRequest request = parseCsr(csr);
        if (request == null) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid CSR description of CSR %d", csrId);
        }
        try {
            X509Certificate caCertificate = parse(ca.getCertificate());
            PrivateKey caKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(
                    new PKCS8EncodedKeySpec(readPem(ca.getCertificate().getPrivateKey())));
            // A null effectiveSubject keeps the subject the requester wrote; any other value
            // replaces it and is parsed in RFC 2253 form.
            X500Name subject = effectiveSubject == null
                    ? request.getCertificationRequestInfo().getSubject()
                    : toName(effectiveSubject);
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            // The critical CA=false constraint keeps the issued certificate from acting as a CA.
            extensions.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            // The issuer name is taken from the DER of the CA certificate's subject, so it matches
            // that certificate byte for byte. Validity starts at the current system time and ends
            // with the CA. The serial is the CSR id; for example, id 42 gives serial 42, which
            // getSerialNumber shows as "2a".
            String certificate = sign(
                    X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                    subject, request.getCertificationRequestInfo().getSubjectPublicKeyInfo(),
                    new Date(), caCertificate.getNotAfter(), extensions, caKey,
                    BigInteger.valueOf(csrId));
            return CERTIFICATE.Certificate.newBuilder().setCertificate(certificate).build();
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // Unlike createAuthority, failures here are reported as invalid arguments, carrying
            // the CSR id and the underlying message.
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Could not sign CSR %d: %s", csrId, e.getMessage());
        }
    }

    public static String getFingerprint(CERTIFICATE.Certificate certificate)
            throws ErrorResponseException {
        try {
            // The certificate parser decodes the PEM and re-encodes the certificate to DER.
            // SHA-256 yields 32 bytes, so the fingerprint is 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(parse(certificate).getEncoded());
            return BaseEncoding.base16().lowerCase().encode(digest);
        } catch (GeneralSecurityException | IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid certificate: %s", e.getMessage());
        }
    }

    /** Whether the certificate parses and is valid now. */
    public static boolean isValid(CERTIFICATE.Certificate certificate) {
        try {
            // checkValidity compares against the current system time and throws expired or
            // not-yet-valid exceptions. These are GeneralSecurityExceptions, so they yield false
            // just like a parse failure.
            parse(certificate).checkValidity();
            return true;
        } catch (GeneralSecurityException | IOException e) {
            return false;
        }
    }

    public static String getSubject(CERTIFICATE.Certificate certificate)
            throws ErrorResponseException {
        try {
            // getName returns the RFC 2253 form, the same form getCsrSubject produces.
            return parse(certificate).getSubjectX500Principal().getName();
        } catch (GeneralSecurityException | IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid certificate: %s", e.getMessage());
        }
    }

    /** The serial number in hex. */
    public static String getSerialNumber(CERTIFICATE.Certificate certificate)
            throws ErrorResponseException {
        try {
            // Hex without leading zeros or prefix; for example, serial 255 gives "ff".
            return parse(certificate).getSerialNumber().toString(16);
        } catch (GeneralSecurityException | IOException e) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
                    "Invalid certificate: %s", e.getMessage());
        }
    }

    /** The subject of the request in the CSR's description, null if that is no valid request. */
    public static String getCsrSubject(CERTIFICATE.CertificateSigningRequest csr) {
        CertificationRequest request = parseCsr(csr);
        if (request == null) {
            return null;
        }
        try {
            // The Bouncy Castle name is re-encoded to DER and read by X500Principal, so the result
            // has the same RFC 2253 form as getSubject.
            return new X500Principal(request.getCertificationRequestInfo().getSubject().getEncoded())
                    .getName();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static CertificationRequest parseCsr(CERTIFICATE.CertificateSigningRequest csr) {
        try {
            // Only the first PEM object of the description is read. A malformed body makes
            // getInstance throw IllegalArgumentException, which is mapped to null along with PEM
            // errors.
            return CertificationRequest.getInstance(readPem(csr.getCsrDescription()));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private static X509Certificate parse(CERTIFICATE.Certificate certificate)
            throws CertificateException, IOException {
        // The CertificateFactory reads the DER decoded from the certificate's PEM; the private key
        // field is not involved.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(readPem(certificate.getCertificate())));
    }

    /** A distinguished name written as in RFC 2253 ("CN=host, OU=unit"). */
    private static X500Name toName(String distinguishedName) {
        // X500Principal parses the string and throws IllegalArgumentException if it is malformed;
        // its DER encoding is then converted into the Bouncy Castle name.
        return X500Name.getInstance(new X500Principal(distinguishedName).getEncoded());
    }

    private static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(KEY_BITS, random);
        return generator.generateKeyPair();
    }

    private static String sign(X500Name issuer, X500Name subject, SubjectPublicKeyInfo publicKey,
                               Date notBefore, Date notAfter, ExtensionsGenerator extensions,
                               PrivateKey signingKey)
            throws GeneralSecurityException, IOException {
        // The serial is a random non-negative 64-bit number, in the range 0 to 2^64 - 1.
        return sign(issuer, subject, publicKey, notBefore, notAfter, extensions, signingKey,
                new BigInteger(64, random));
    }

    private static String sign(X500Name issuer, X500Name subject, SubjectPublicKeyInfo publicKey,
                               Date notBefore, Date notAfter, ExtensionsGenerator extensions,
                               PrivateKey signingKey, BigInteger serialNumber)
            throws GeneralSecurityException, IOException {
        V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
        tbsGenerator.setSerialNumber(new ASN1Integer(serialNumber));
        // The algorithm named inside the to-be-signed part must equal the outer one added below,
        // as X.509 requires.
        tbsGenerator.setSignature(SIGNATURE_ALGORITHM_ID);
        tbsGenerator.setIssuer(issuer);
        tbsGenerator.setSubject(subject);
        tbsGenerator.setStartDate(new Time(notBefore));
        tbsGenerator.setEndDate(new Time(notAfter));
        tbsGenerator.setSubjectPublicKeyInfo(publicKey);
        tbsGenerator.setExtensions(extensions.generate());
        TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(signingKey);
        // The signature covers the DER encoding of the to-be-signed part only.
        signature.update(tbs.getEncoded());

        // The certificate is the sequence of to-be-signed part, algorithm identifier and signature
        // bit string, in this order.
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(tbs);
        certificate.add(SIGNATURE_ALGORITHM_ID);
        certificate.add(new DERBitString(signature.sign()));
        return toPem("CERTIFICATE", new DERSequence(certificate).getEncoded());
    }

    private static byte[] readPem(String pem) throws IOException {
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            PemObject object = reader.readPemObject();
            // readPemObject returns null on input without a PEM block; turning that into
            // IOException lets callers map it like any other decoding error.
            if (object == null) {
                throw new IOException("No PEM content");
            }
            return object.getContent();
        }
    }

    private static String toPem(String type, byte[] content) throws IOException {
        StringWriter text = new StringWriter();
        // Closing the writer flushes it, so the text is read only after the try block.
        try (PemWriter writer = new PemWriter(text)) {
            writer.writeObject(new PemObject(type, content));
        }
        return text.toString();
    }
}
