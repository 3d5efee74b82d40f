package com.peldavik.registry.certificate;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.common.cache.CacheContents;
import com.peldavik.common.streaming.UpdateSender;
import com.peldavik.common.subscription.SubscriptionManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.CertificateDatabase;
import com.peldavik.rpc.RpcContext;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * The certificate records by fingerprint, loaded from the database when this registry becomes
 * primary and kept current by the certificate service, streamed to the services that restrict
 * requests by certificate subject: a new stream gets all records, later responses the changed
 * ones (a record with only its fingerprint for a deleted certificate).
 */
class CertificateCache extends UpdateSender implements DatabaseListener {
    /**
     * Keyed by fingerprint. A new stream's first message is built from a snapshot of this, so it
     * gets every record held at that moment.
     */
    final CacheContents<ByteString, CERTIFICATE.CertificateRecord> contents =
            new CacheContents<>();

    private final CertificateDatabase database;
    private final SubscriptionManager subscriptions;

    CertificateCache(ReplicaStatus replicaStatus, CertificateDatabase database,
                     ExecutorService executorService) {
        super(CERTIFICATE.ListCertificatesResponse.getDefaultInstance());
        this.database = database;
        this.subscriptions = new SubscriptionManager("certificate subjects", executorService);
    }

    @Override
    public void onPrimaryChanged(boolean isPrimary, DIRTYPES.DatabaseSequenceNumber sequenceNumber) {
        // Losing primary drops the streams. The records stay until the next promotion loads them
        // again.
        if (!isPrimary) {
            subscriptions.clear();
            return;
        }
        Map<ByteString, CERTIFICATE.CertificateRecord> records = new HashMap<>();
        for (CERTIFICATE.Certificate certificate : database.listCertificates()) {
            // A certificate without a record has nothing to stream and is left out. If
            // fingerprints repeat, the one listed last wins.
            if (certificate.hasRecord()) {
                records.put(certificate.getRecord().getFingerprintBytes(), certificate.getRecord());
            }
        }
        contents.replaceAll(records);
        Logging.logMessage(Logging.LEVEL_INFO, this, "Loaded %d certificate records", records.size());
    }

    /** Takes the stored certificate (null: deleted) and sends its record to the streams. */
    void update(ByteString fingerprint, CERTIFICATE.Certificate certificate) {
        // The record takes the fingerprint passed in, over whatever the stored record holds, so
        // the cache key and the streamed record agree.
        CERTIFICATE.CertificateRecord record = certificate == null ? null
                : certificate.getRecord().toBuilder().setFingerprintBytes(fingerprint).build();
        contents.put(fingerprint, record);
        // A deletion puts null in the cache but streams a record holding only the fingerprint,
        // because buildMessage casts every update to a record.
        send(subscriptions, record != null ? record
                : CERTIFICATE.CertificateRecord.newBuilder().setFingerprintBytes(fingerprint).build());
    }

    void streamCertificateSubjects(String streamId, RpcContext context) {
        subscriptions.publish(streamId, context, this, null);
    }

    @Override
    public Message buildMessage(Object update) {
        return CERTIFICATE.ListCertificatesResponse.newBuilder()
                .addCertificate((CERTIFICATE.CertificateRecord) update)
                .build();
    }

    @Override
    public Message buildDefaultMessage() {
        return CERTIFICATE.ListCertificatesResponse.newBuilder()
                .addAllCertificate(contents.snapshot().values())
                .build();
    }
}
