package com.peldavik.registry.database.accounting;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.RPC;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;

import java.util.ArrayList;
import java.util.List;

/**
 * The registry's certificate tables: certificate authorities and certificates keyed by
 * fingerprint, certificate signing requests keyed by their id.
 */
public class CertificateDatabase {

    private final Table2<CERTIFICATE.CertificateAuthorityRecord> authorities;
    private final Table2<CERTIFICATE.Certificate> certificates;
    private final Table2<CERTIFICATE.CertificateSigningRequest> signingRequests;
    /**
     * The highest id nextCsrId has handed out, so a second call before the first request is stored
     * still gets a new id. Starting at 0 makes the first id 1 when no request is stored.
     */
    private long lastIssuedCsrId = 0;

    public CertificateDatabase(Table2 authorities, Table2 certificates, Table2 signingRequests) {
        this.authorities = authorities;
        this.certificates = certificates;
        this.signingRequests = signingRequests;
    }

    /**
     * Only the certificate is carried over into the stored record.
     */
    public static CERTIFICATE.CertificateAuthorityRecord toRecord(CERTIFICATE.CertificateAuthority authority) {
        return CERTIFICATE.CertificateAuthorityRecord.newBuilder()
                .setCertificate(authority.getCertificate())
                .build();
    }

    /**
     * An authority rebuilt from a record carries only its certificate.
     */
    public static CERTIFICATE.CertificateAuthority toAuthority(CERTIFICATE.CertificateAuthorityRecord record) {
        return CERTIFICATE.CertificateAuthority.newBuilder()
                .setCertificate(record.getCertificate())
                .build();
    }

    /** All certificate tables live in one database, so one batch covers them all. */
    public DatabaseTransaction beginTransaction() {
        return authorities.newBatch();
    }

    // ---- certificate authorities

    public void storeCa(String fingerprint, CERTIFICATE.CertificateAuthorityRecord record, DatabaseTransaction tx) {
        authorities.putIn(fingerprint, record, tx);
    }

    public boolean hasCa(String fingerprint, DatabaseTransaction tx) {
        return authorities.existsIn(fingerprint, tx);
    }

    public void deleteCa(String fingerprint, DatabaseTransaction tx) {
        authorities.deleteIn(fingerprint, tx);
    }

    public List<CERTIFICATE.CertificateAuthorityRecord> listCas() {
        return authorities.listAll();
    }

    // ---- certificate signing requests

    /** The id after the highest one stored or already handed out. */
    public synchronized long nextCsrId() {
        // Synchronized so that two callers never get the same id. Every stored request is read on
        // each call. E.g. stored ids 3 and 7 with 9 handed out give 10; with nothing handed out
        // they give 8.
        long maxId = lastIssuedCsrId;
        for (CERTIFICATE.CertificateSigningRequest csr : signingRequests.listAll()) {
            maxId = Math.max(maxId, csr.getCsrId());
        }
        lastIssuedCsrId = maxId + 1;
        return lastIssuedCsrId;
    }

    public void storeCsr(long csrId, CERTIFICATE.CertificateSigningRequest csr) {
        // Requests are keyed by the id's decimal string; getCsr and deleteCsr must build the key
        // the same way.
        signingRequests.store(Long.toString(csrId), csr);
    }

    public void deleteCsr(long csrId) {
        signingRequests.delete(Long.toString(csrId));
    }

    /** @throws ErrorResponseException ENTITY_NOT_FOUND if there is no such request */
    public CERTIFICATE.CertificateSigningRequest getCsr(long csrId) throws ErrorResponseException {
        CERTIFICATE.CertificateSigningRequest csr = signingRequests.get(Long.toString(csrId));
        if (csr == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Unknown CSR: " + csrId);
        }
        return csr;
    }

    public List<CERTIFICATE.CertificateSigningRequest> listCsrs() {
        return signingRequests.listAll();
    }

    // ---- certificates

    public void storeCertificate(String fingerprint, CERTIFICATE.Certificate certificate) {
        certificates.store(fingerprint, certificate);
    }

    /** @throws ErrorResponseException ENTITY_NOT_FOUND if there is no such certificate */
    public CERTIFICATE.Certificate getCertificate(String fingerprint) throws ErrorResponseException {
        CERTIFICATE.Certificate certificate = certificates.get(fingerprint);
        if (certificate == null) {
            throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND, "Unknown certificate: " + fingerprint);
        }
        return certificate;
    }

    public void deleteCertificate(String fingerprint) {
        certificates.delete(fingerprint);
    }

    public List<CERTIFICATE.Certificate> listCertificates() {
        return certificates.listAll();
    }

    /** The revoked certificates (those with a CRL reason) of the given owning tenant, or of all if null. */
    public List<CERTIFICATE.Certificate> listRevokedCertificates(String owningTenant) {
        List<CERTIFICATE.Certificate> revoked = new ArrayList<>();
        for (CERTIFICATE.Certificate certificate : certificates.listAll()) {
            // A certificate counts as revoked only if its CRL reason is set. A null tenant takes
            // every tenant's certificates.
            if (certificate.hasCrlReason() && (owningTenant == null
                    || owningTenant.equals(certificate.getRecord().getOwningTenant()))) {
                revoked.add(certificate);
            }
        }
        return revoked;
    }

    /**
     * A service registered with the TLS certificate of the given fingerprint: the certificate is
     * recorded as known (with an empty record) unless it is stored already.
     */
    public void recordCertificate(String fingerprint, String subject, String hostname) {
        // A certificate that is already stored is left as it is, so its full record is never
        // replaced by the empty one.
        if (certificates.exists(fingerprint)) {
            return;
        }
        // The new record holds nothing but the fingerprint.
        certificates.store(fingerprint, CERTIFICATE.Certificate.newBuilder()
                .setRecord(CERTIFICATE.CertificateRecord.newBuilder().setFingerprint(fingerprint))
                .build());
        Logging.logMessage(Logging.LEVEL_INFO, this, "Recorded certificate %s (subject %s) of host %s",
                fingerprint, subject, hostname);
    }
}
