package com.peldavik.registry.database.usage;

import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATE.CertificateSubject;

/**
 * Cache entry consisting of a certificate subject and the time at which it was put into
 * the cache.
 */
class CacheEntry {
    /**
     * Null means the subject was looked up and found missing, not that nothing was looked up.
     */
    CERTIFICATE.CertificateSubject subject;
    long cachedAtMillis;
    /**
     * Reference to the lookup that created this entry; not read in this class.
     */
    final CachedSubjectLookup owner;

    CacheEntry(CachedSubjectLookup owner, CERTIFICATE.CertificateSubject subject,
            long cachedAtMillis) {
        this.owner = owner;
        this.subject = subject;
        this.cachedAtMillis = cachedAtMillis;
    }
}
