/*
 * Mirrors the registry's client certificate subjects into a local fingerprint-keyed map so that
 * lookupSubject can answer without a remote call. Nothing is fetched until start() opens the
 * stream; from then on the RefreshingService base class sends the request through
 * sendStreamRequest and passes each response to handleResponse, which either rebuilds the map or
 * applies changes to it.
 */
package com.peldavik.common.authorization;

import com.google.protobuf.ByteString;
import com.peldavik.common.cache.CacheContents;
import com.peldavik.common.streaming.RefreshingService;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CERTIFICATEServiceClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The restrictions (certificate subjects) of the cluster's client certificates, by fingerprint,
 * kept current by the registry's certificate subject stream: the first response of a stream holds
 * every certificate record, later ones the changed records (a record without subject has no
 * restrictions, or no longer exists).
 */
public class CertificateCache
        extends RefreshingService<CERTIFICATE.StreamCertificateSubjectRequest, CERTIFICATE.ListCertificatesResponse>
        implements RestrictionStore {

    private final String serviceUuid;
    private final CERTIFICATEServiceClient client;
    private final CacheContents<ByteString, CERTIFICATE.CertificateSubject> contents = new CacheContents<>();

    public CertificateCache(String serviceUuid, ScheduledExecutorService executor, CERTIFICATEServiceClient client) {
        super("certificate subjects", serviceUuid, CERTIFICATE.ListCertificatesResponse.getDefaultInstance(), executor);
        this.serviceUuid = serviceUuid;
        this.client = client;
    }

    public void start() {
        // The stream id carries this service's UUID, so each service instance opens a stream of
        // its own.
        startStreaming(CERTIFICATE.StreamCertificateSubjectRequest.newBuilder()
                .setStreamId("certificates#" + serviceUuid).build());
    }

    @Override
    public CERTIFICATE.CertificateSubject lookupSubject(ByteString subjectId) {
        return contents.get(subjectId);
    }

    @Override
    protected void sendStreamRequest(CERTIFICATE.StreamCertificateSubjectRequest request, RpcControl control) {
        client.streamCertificateSubject(request, control);
    }

    @Override
    protected void handleResponse(CERTIFICATE.ListCertificatesResponse response, boolean full) {
        // A full response is first collected into a fresh map and then swapped in whole, so
        // fingerprints missing from it are dropped rather than kept from an earlier stream.
        if (full) {
            Map<ByteString, CERTIFICATE.CertificateSubject> subjects = new HashMap<>();
            for (CERTIFICATE.CertificateRecord record : response.getCertificateList()) {
                // Records without a subject are left out, so a lookup of their fingerprint gives
                // no subject.
                if (record.hasSubject()) {
                    subjects.put(record.getFingerprintBytes(), record.getSubject());
                }
            }
            contents.replaceAll(subjects);
        } else {
            for (CERTIFICATE.CertificateRecord record : response.getCertificateList()) {
                // A changed record without a subject is put as null rather than skipped, so any
                // subject stored earlier for that fingerprint is overwritten.
                contents.put(record.getFingerprintBytes(), record.hasSubject() ? record.getSubject() : null);
            }
        }
    }

    @Override
    protected String getServiceDescription() {
        return "registry";
    }
}
