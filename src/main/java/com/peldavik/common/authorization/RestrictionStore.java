package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.proto.CERTIFICATE;

/**
 * The restrictions (certificate subjects) registered for client certificates, by subject id (the
 * certificate fingerprint); null for a certificate without restrictions.
 */
public interface RestrictionStore {

    /**
     * CertificateCache also returns null for an unknown fingerprint.
     */
    CERTIFICATE.CertificateSubject lookupSubject(ByteString subjectId);
}
