/*
 * Resolves certificate subjects by id, putting a bounded LRU map keyed by the raw id bytes in
 * front of the certificate database. Each lookup either serves an unexpired CacheEntry or reads
 * the certificate, stores the outcome with the current clock time, and returns it. Misses are
 * cached as null subjects too, so repeated lookups for an absent subject reach the database at
 * most once per TTL.
 */
package com.peldavik.registry.database.usage;

import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.RPC;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.RestrictionStore;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.LruCache;
import com.peldavik.proto.CERTIFICATE.Certificate;
import com.peldavik.proto.CERTIFICATE.CertificateSubject;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.registry.database.accounting.CertificateDatabase;
import lombok.SneakyThrows;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CachedSubjectLookup implements RestrictionStore {
    private static final TimeConstant SUBJECT_CACHE_TTL = new TimeConstant("registry.authorization.subjectCache.ttl",
            42, TimeUnit.SECONDS);
    private static final IntegerConstant SUBJECT_CACHE_SIZE = new IntegerConstant("registry.authorization.subjectCache.size",
            1_000);
    private final Map subjectCache;
    private final long ttlMillis;
    private final CertificateDatabase certificateRepository;

    /**
     * TTL and capacity are read once here, so later changes to these constants do not affect an
     * existing instance.
     */
    public CachedSubjectLookup(CertificateDatabase certificateRepository) {
        this.subjectCache = new LruCache(SUBJECT_CACHE_SIZE.get());
        this.ttlMillis = SUBJECT_CACHE_TTL.getInMs();
        this.certificateRepository = certificateRepository;
    }

    /**
     * Retrieve a certificate subject via the certificate repository and cache the result,
     * also a missing subject, until the cache TTL expires.
     */
    @Override
    @SneakyThrows
    public CERTIFICATE.CertificateSubject lookupSubject(ByteString subjectIdBytes) {
        final String subjectId = subjectIdBytes.toStringUtf8();
        CacheEntry cacheEntry = (CacheEntry) this.subjectCache.get(subjectIdBytes);
        final long nowMillis = Clock.currentTimeMillis();
        // An entry stays valid up to and including its TTL: with a 42000 ms TTL and cachedAtMillis
        // 1000, a lookup at 43000 is served from cache and one at 43001 refetches.
        if (cacheEntry == null || cacheEntry.cachedAtMillis + ttlMillis < nowMillis) {
            try {
                final CERTIFICATE.Certificate certificate = this.certificateRepository
                        .getCertificate(subjectId);
                assert certificate != null && certificate.hasRecord() : certificate;
                if (certificate.getRecord().hasSubject()) {
                    this.subjectCache.put(subjectIdBytes,
                            new CacheEntry(this, certificate.getRecord().getSubject(), nowMillis));
                    return certificate.getRecord().getSubject();
                } else {
                    this.subjectCache.put(subjectIdBytes, new CacheEntry(this, null, nowMillis));
                    return null;
                }
            } catch (ErrorResponseException e) {
                // Only not-found is cached as a miss; any other error is rethrown and leaves the
                // existing entry untouched, so the next call retries the database.
                if (e.getErrorType() == RPC.ErrorType.ENTITY_NOT_FOUND) {
                    this.subjectCache.put(subjectIdBytes, new CacheEntry(this, null, nowMillis));
                    return null;
                }
                throw e;
            }
        } else {
            return cacheEntry.subject;
        }
    }

}
