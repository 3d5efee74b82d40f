/*
 * Serves the certificate RPCs: certificate authorities (CAs), certificate signing requests (CSRs),
 * stored certificates with their owner and subject, revocation, and the revocation list (CRL).
 * Each handler first gets an AuthorizedPrincipal from the RpcContext and checks a Permission.
 * Certificate permissions are checked against the owning tenant when the stored record names one,
 * and without a tenant otherwise. Handlers then read or write CertificateDatabase and answer
 * through context.sendResponse. Most certificate writes are also pushed into CertificateCache,
 * keyed by the UTF-8 bytes of the fingerprint. CSRs start PENDING in addCsr and become APPROVED or
 * REJECTED through decideCsr, or APPROVED through addCertificate.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.RPC;
import static com.peldavik.rpc.ErrorResponses.checkArgument;
import static com.peldavik.rpc.ErrorResponses.checkFound;
import static com.peldavik.rpc.ErrorResponses.checkState;

import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.authorization.AccessControl;
import com.peldavik.common.authorization.AuthorizedPrincipal;
import com.peldavik.common.authorization.Permission;
import com.peldavik.common.cache.CacheContents;
import com.peldavik.common.ClusterInfo;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.CERTIFICATE.AddCaRequest;
import com.peldavik.proto.CERTIFICATE.AddCaResponse;
import com.peldavik.proto.CERTIFICATE.AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE.AddCertificateResponse;
import com.peldavik.proto.CERTIFICATE.AddCsrRequest;
import com.peldavik.proto.CERTIFICATE.AddCsrResponse;
import com.peldavik.proto.CERTIFICATE.Certificate;
import com.peldavik.proto.CERTIFICATE.CertificateAuthorityRecord;
import com.peldavik.proto.CERTIFICATE.CertificateRecord;
import com.peldavik.proto.CERTIFICATE.CertificateSigningRequest;
import com.peldavik.proto.CERTIFICATE.CertificateSubject;
import com.peldavik.proto.CERTIFICATE.CrlEntry;
import com.peldavik.proto.CERTIFICATE.CsrState;
import com.peldavik.proto.CERTIFICATE.DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE.DecideCsrResponse;
import com.peldavik.proto.CERTIFICATE.DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCaResponse;
import com.peldavik.proto.CERTIFICATE.DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCertificateResponse;
import com.peldavik.proto.CERTIFICATE.DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCsrResponse;
import com.peldavik.proto.CERTIFICATE.ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE.ExportCertificateResponse;
import com.peldavik.proto.CERTIFICATE.GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE.GetCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE.GetCrlRequest;
import com.peldavik.proto.CERTIFICATE.GetCrlResponse;
import com.peldavik.proto.CERTIFICATE.ListCaRequest;
import com.peldavik.proto.CERTIFICATE.ListCaResponse;
import com.peldavik.proto.CERTIFICATE.ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE.ListCertificatesResponse;
import com.peldavik.proto.CERTIFICATE.ListCsrRequest;
import com.peldavik.proto.CERTIFICATE.ListCsrResponse;
import com.peldavik.proto.CERTIFICATE.RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE.RevokeCertificateResponse;
import com.peldavik.proto.CERTIFICATE.SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateOwnerResponse;
import com.peldavik.proto.CERTIFICATE.SetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateSubjectResponse;
import com.peldavik.proto.CERTIFICATE.StreamCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATEServiceSkeleton;
import com.peldavik.proto.DIRDATAMODEL.AuditEvent.SubjectType;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.registry.crypto.CertificateUtils;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.registry.database.accounting.CertificateDatabase;
import com.peldavik.rpc.RpcContext;

import java.security.Security;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CertificateService extends CERTIFICATEServiceSkeleton {
  /**
   * Stores CAs, CSRs and certificates; each handler reads and writes through it.
   */
  private final CertificateDatabase database;
  /**
   * Mirror of stored certificates, updated after each database write that changes a certificate's
   * content, owner or subject, and source of the subject stream.
   */
  private final CertificateCache cache;
  private final AuditLogService auditLog;
  private final AccessControl authorizer;

  /**
   * Validity given to generated CAs, with a default of 10 * 365 = 3650 days; it is read in
   * milliseconds through getInMs() when addCa creates an authority.
   */
  private static final TimeConstant newCaLifetime =
      new TimeConstant("certificates.newCertificateAuthorityLifetime", 10 * 365, TimeUnit.DAYS);

  public CertificateService(CertificateDatabase database, ReplicaStatus replicaStatus,
                            AuditLogService auditLog, ExecutorService executorService,
                            AccessControl authorizer) {
    // The provider list is JVM-wide, so the lookup by the name BC means that constructing several
    // services leaves a single BouncyCastle registration.
    if (Security.getProvider("BC") == null) {
      Security.addProvider(new BouncyCastleProvider());
    }

    this.database = database;
    this.auditLog = auditLog;
    // The cache reads the same database and runs work on the given executor. It must exist before
    // it is registered as a listener on the replica status two lines below.
    this.cache = new CertificateCache(replicaStatus, database, executorService);
    this.authorizer = authorizer;
    replicaStatus.addListener(cache);
  }

  /**
   * Hands out the cache's live contents object, not a snapshot.
   */
  public CacheContents getCache() {
    return cache.contents;
  }

  @Override
  public void addCa(CERTIFICATE.AddCaRequest request,
                    RpcContext context)
      throws ErrorResponseException {
    // Only principals with CA_MANAGE, which has no tenant scope, may add authorities.
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CA_MANAGE);

    try (DatabaseTransaction t = database.beginTransaction()) {
      final CERTIFICATE.CertificateAuthorityRecord record;
      final String fingerprint;
      // An empty certificate in the request selects generation of a new signing CA. Otherwise the
      // supplied certificate is imported.
      if (request.getCertificateAuthority().getCertificate().getCertificate().isEmpty()) {
        // Generate a signing CA.
        checkArgument(request.getCertificateAuthority().getCertificate().getPrivateKey().isEmpty(),
            "Unexpected private key in request for generating new CA");
        // At most one CA with a private key may exist, so generation fails if findSigningCa
        // already returns one.
        CERTIFICATE.CertificateAuthorityRecord authority = findSigningCa();
        checkState(authority == null, "Certificate Authority for signing already exists");

        // The generated CA's name comes from the cluster UUID, so CAs generated on different
        // clusters get different subjects.
        String subject = "CN=" + ClusterInfo.getClusterUuid() + ", OU=Peldavik";
        record = CertificateUtils.createAuthority(subject,
            newCaLifetime.getInMs());
        fingerprint = CertificateUtils.getFingerprint(record.getCertificate());
        // The generate branch audits under the subject string, while the import branches audit
        // under the fingerprint. All three write the audit event in transaction t, so it commits
        // together with the stored CA.
        auditLog.recordEventWithCallback(principal, "Generated new Certificate Authority (CA) " + subject,
            DIRDATAMODEL.AuditEvent.SubjectType.X509, subject, null, t);
      } else {
        // Import a CA.
        record = CertificateDatabase.toRecord(request.getCertificateAuthority());
        checkArgument(CertificateUtils.isValid(record.getCertificate()), "Invalid CA certificate");
        // A CA without a private key is only trusted for verification, and any number may be
        // imported. A CA with a key is refused when a signing CA already exists.
        checkState(record.getCertificate().getPrivateKey().isEmpty() ||
                findSigningCa() == null,
            "There is already a Certificate Authority (CA) with a private key, only one allowed");

        fingerprint = CertificateUtils.getFingerprint(record.getCertificate());
        if (record.getCertificate().getPrivateKey().isEmpty()) {
          auditLog.recordEventWithCallback(principal, "Imported trusted Certificate Authority (CA) certificate " +
              CertificateUtils.getSubject(record.getCertificate()), DIRDATAMODEL.AuditEvent.SubjectType.X509, fingerprint, null, t);
        } else {
          auditLog.recordEventWithCallback(principal,
              "Imported Certificate Authority (CA) certificate " +
                  CertificateUtils.getSubject(record.getCertificate()) + " for signing CSRs", DIRDATAMODEL.AuditEvent.SubjectType.X509, fingerprint, null, t);
        }
      }

      // The CA is stored under its computed fingerprint. The commit happens before the reply, so a
      // fingerprint is returned only for a committed record.
      database.storeCa(fingerprint, record, t);
      t.commit();

      context.sendResponse(CERTIFICATE.AddCaResponse.newBuilder()
          .setFingerprint(fingerprint)
          .build(), null);
    }
  }

  @Override
  public void deleteCa(CERTIFICATE.DeleteCaRequest request,
                       RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CA_MANAGE);

    try (DatabaseTransaction t = database.beginTransaction()) {
      // Rejects an unknown fingerprint before anything is deleted or audited.
      checkFound(database.hasCa(request.getFingerprint(), t), "Unknown CA: %s",
          request.getFingerprint());

      database.deleteCa(request.getFingerprint(), t);

      // The delete and its audit entry share transaction t and are committed together.
      auditLog.recordEventWithCallback(principal, "Deleted Certificate Authority (CA) certificate for sigining CSRs",
          DIRDATAMODEL.AuditEvent.SubjectType.X509, request.getFingerprint(), null, t);

      t.commit();

      context.sendResponse(CERTIFICATE.DeleteCaResponse.getDefaultInstance(), null);
    }
  }

  @Override
  @SneakyThrows
  public void listCa(CERTIFICATE.ListCaRequest request,
                     RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CA_MANAGE);

    List<CERTIFICATE.CertificateAuthorityRecord> records = database.listCas();
    CERTIFICATE.ListCaResponse.Builder response = CERTIFICATE.ListCaResponse.newBuilder();
    for (CERTIFICATE.CertificateAuthorityRecord record : records) {
      // The fingerprint in each listed entry is recomputed from the stored certificate rather than
      // read from the record.
      response.addCa(CertificateDatabase.toAuthority(record).toBuilder()
          .setFingerprint(CertificateUtils.getFingerprint(record.getCertificate()))
          .build());
    }

    context.sendResponse(response.build(), null);
  }

  @Override
  public void addCsr(CERTIFICATE.AddCsrRequest request,
                     RpcContext context) throws ErrorResponseException {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CSR_MANAGE);

    CERTIFICATE.CertificateSigningRequest csr = request.getCsr();
    // The id is allocated before the CSR is parsed, so a CSR rejected at the subject check below
    // still uses up an id.
    long id = database.nextCsrId();

    String subject = CertificateUtils.getCsrSubject(csr);
    // A null subject from the parser means the CSR could not be read, and the caller gets
    // INVALID_ARGUMENTS.
    if (subject == null) {
      throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
          "Couldn't get subject. Possibly invalid CSR description.");
    }

    // Whatever the client sent, the stored CSR gets the parsed subject, the new id and the PENDING
    // state.
    database.storeCsr(id, csr.toBuilder().setSubject(subject).setCsrId(id).setState(CERTIFICATE.CsrState.PENDING).build());
    CERTIFICATE.AddCsrResponse.Builder reply = CERTIFICATE.AddCsrResponse.newBuilder();

    reply.setCsrId(id);

    context.sendResponse(reply.build(), null);
  }

  @Override
  public void deleteCsr(CERTIFICATE.DeleteCsrRequest request,
                        RpcContext context) throws ErrorResponseException {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CSR_MANAGE);

    // Deletes by id with no state check, so pending, approved and rejected CSRs can all be
    // removed.
    database.deleteCsr(request.getCsrId());

    context.sendResponse(CERTIFICATE.DeleteCsrResponse.getDefaultInstance(), null);
  }

  @Override
  public void decideCsr(CERTIFICATE.DecideCsrRequest request,
                        RpcContext context)
      throws ErrorResponseException {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CSR_MANAGE);

    boolean approve = request.getApprove();
    // When the request has no effective subject, null is passed to signRequest.
    String effectiveSubject = request.hasEffectiveSubject() ? request.getEffectiveSubject() : null;

    // The signing CA is looked up even when the CSR is rejected. It is only required when the CSR
    // is approved.
    CERTIFICATE.CertificateAuthorityRecord signingCa = findSigningCa();
    final CERTIFICATE.CertificateSigningRequest csr;
    try {
      // From here on, every failure is caught below and rethrown as IO_ERROR wrapping the cause.
      // That includes a missing CSR, a CSR that is not pending, and a missing CA.
      csr = database.getCsr(request.getCsrId());

      // Make sure this request has the expected state; only pending CSRs can be decided.
      if (csr.getState() != CERTIFICATE.CsrState.PENDING) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
            "CSR " + csr.getCsrId() + " has state " + csr.getState());
      }

      if (approve) {
        // Approval needs a CA holding a private key. Without one, the not-found error is raised
        // here and then wrapped as IO_ERROR.
        checkFound(signingCa, "No CA available");
        CERTIFICATE.Certificate cert = CertificateUtils
            .signRequest(csr, signingCa, request.getCsrId(), effectiveSubject)
            .toBuilder().build();
        String fingerprint = CertificateUtils.getFingerprint(cert);
        // The issued certificate is saved with a record holding only its fingerprint. It has no
        // owning tenant, so later access is checked with tenant-free permissions.
        CERTIFICATE.Certificate certRecord = cert.toBuilder().setRecord(
            CERTIFICATE.CertificateRecord.newBuilder()
                .setFingerprint(fingerprint))
            .build();
        // The certificate is written to the database before the cache. The CSR is updated last,
        // with a link to the new certificate's fingerprint.
        database.storeCertificate(fingerprint, certRecord);
        cache.update(ByteString.copyFromUtf8(fingerprint), certRecord);
        CERTIFICATE.CertificateSigningRequest.Builder effectiveCsr = csr.toBuilder();
        effectiveCsr.setState(CERTIFICATE.CsrState.APPROVED);
        effectiveCsr.setCertificateFingerprint(fingerprint);
        database.storeCsr(request.getCsrId(), effectiveCsr.build());
      } else {
        // A rejection changes only the state. No certificate is created and the cache is
        // untouched.
        database.storeCsr(csr.getCsrId(), csr.toBuilder().setState(CERTIFICATE.CsrState.REJECTED).build());
      }
    } catch (Throwable e) {
      throw new ErrorResponseException(RPC.ErrorType.IO_ERROR, e);
    }

    context.sendResponse(CERTIFICATE.DecideCsrResponse.getDefaultInstance(), null);
  }

  @Override
  public void listCsr(CERTIFICATE.ListCsrRequest request,
                      RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CSR_MANAGE);

    CERTIFICATE.ListCsrResponse.Builder response = CERTIFICATE.ListCsrResponse.newBuilder();
    // Filtering by state happens in memory over the full CSR list. A request without a state
    // returns every CSR.
    if (request.hasState()) {
      CERTIFICATE.CsrState state = request.getState();
      for (CERTIFICATE.CertificateSigningRequest csr : database.listCsrs()) {
        if (csr.getState() == state) {
          response.addCsr(csr);
        }
      }
    } else {
      response.addAllCsr(database.listCsrs());
    }

    context.sendResponse(response.build(), null);
  }

  @Override
  @SneakyThrows
  public void addCertificate(CERTIFICATE.AddCertificateRequest request,
                             RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    // Creation needs CERTIFICATE_CREATE for the request's tenant bytes, which may be empty when no
    // tenant is given.
    principal.checkPermission(Permission.CERTIFICATE_CREATE, request.getTenantIdBytes());

    String fingerprint = null;
    CERTIFICATE.CertificateRecord.Builder record = CERTIFICATE.CertificateRecord.newBuilder();
    // The owning tenant is set only for a non-empty tenant id, so a request without a tenant
    // produces an unowned record.
    if (!Strings.isNullOrEmpty(request.getTenantId())) {
      record.setOwningTenantBytes(request.getTenantIdBytes());
    }

    checkArgument(request.hasCertificate(), "Please set certificate");

    CERTIFICATE.Certificate cert = request.getCertificate();
    try {
      fingerprint = CertificateUtils.getFingerprint(cert);
      // An existing certificate with the same fingerprint supplies the base record, and its owner
      // must grant CERTIFICATE_UPDATE. ENTITY_NOT_FOUND from the lookup is swallowed so new
      // certificates can go ahead, and any other error is rethrown.
      CERTIFICATE.Certificate existing = database.getCertificate(fingerprint);
      if (existing.hasRecord()) {
        record = existing.getRecord().toBuilder();
        if (record.hasOwningTenant()) {
          principal.checkPermission(Permission.CERTIFICATE_UPDATE, record.getOwningTenantBytes());
        }
      }
    } catch (ErrorResponseException e) {
      if (e.getErrorType() != RPC.ErrorType.ENTITY_NOT_FOUND) {
        throw e;
      }
    }
    assert fingerprint != null;

    // Set record fields if available.
    if (cert.hasRecord()) {
      // A record supplied with the certificate may carry a fingerprint, but it must equal the one
      // computed from the certificate itself.
      if (cert.getRecord().hasFingerprint() && !cert.getRecord().getFingerprint().equals(fingerprint)) {
        throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS,
            "Certificate does not match fingerprint");
      }
      // Fields set in the supplied record override the base, so the owner may change here. For
      // example, an existing record owned by tenant A merged with a record naming tenant B needs
      // UPDATE on A above, then CREATE on B here.
      record.mergeFrom(cert.getRecord());
      if (record.hasOwningTenant()) {
        principal.checkPermission(Permission.CERTIFICATE_CREATE, record.getOwningTenantBytes());
      }
    }
    // The stored fingerprint is always the computed one, whatever the base or the supplied record
    // held.
    record.setFingerprint(fingerprint);

    // A linked CSR is marked APPROVED and pointed at this certificate without any check of its
    // current state.
    if (request.hasCsrId()) {
      CERTIFICATE.CertificateSigningRequest.Builder csr = database.getCsr(request.getCsrId()).toBuilder();
      csr.setState(CERTIFICATE.CsrState.APPROVED);
      csr.setCertificateFingerprint(fingerprint);
      database.storeCsr(request.getCsrId(), csr.build());
    }

    // Create or update the certificate with the updated record.
    CERTIFICATE.Certificate stored = CERTIFICATE.Certificate.newBuilder(cert)
        .setRecord(record)
        .build();

    database.storeCertificate(fingerprint, stored);
    cache.update(ByteString.copyFromUtf8(fingerprint), stored);

    context.sendResponse(CERTIFICATE.AddCertificateResponse.newBuilder().setFingerprint(fingerprint).build(), null);
  }

  @Override
  @SneakyThrows
  public void deleteCertificate(CERTIFICATE.DeleteCertificateRequest request,
                                RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    String fingerprint = request.getFingerprint();
    // Loaded before the permission check, because which permission applies depends on whether the
    // stored record names an owning tenant.
    CERTIFICATE.Certificate certificate = database.getCertificate(fingerprint);
    if (certificate.hasRecord() && certificate.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE, certificate.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE);
    }

    database.deleteCertificate(fingerprint);
    // A null value tells the cache to drop the entry for this fingerprint.
    cache.update(ByteString.copyFromUtf8(fingerprint), null);

    context.sendResponse(CERTIFICATE.DeleteCertificateResponse.getDefaultInstance(), null);
  }

  @Override
  @SneakyThrows
  public void exportCertificate(CERTIFICATE.ExportCertificateRequest request,
                                RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);
    // Export returns the full stored Certificate message, record included, once CERTIFICATE_GET is
    // held for its owner or globally.
    CERTIFICATE.Certificate cert = database.getCertificate(request.getFingerprint());
    if (cert.hasRecord() && cert.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_GET, cert.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_GET);
    }

    context.sendResponse(CERTIFICATE.ExportCertificateResponse.newBuilder()
        .setCertificate(cert)
        .build(), null);
  }

  @Override
  public void listCertificates(CERTIFICATE.ListCertificatesRequest request,
                               RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    CERTIFICATE.ListCertificatesResponse.Builder response =
        CERTIFICATE.ListCertificatesResponse.newBuilder();
    for (CERTIFICATE.Certificate cert : database.listCertificates()) {
      // A certificate without a record is listed only for holders of tenant-free CERTIFICATE_GET.
      // One with a record is checked against its owning tenant bytes, which are empty when the
      // record has no owner.
      if ((!cert.hasRecord() && principal.hasPermission(Permission.CERTIFICATE_GET)) ||
          (cert.hasRecord() &&
              principal.hasPermission(Permission.CERTIFICATE_GET,
                  cert.getRecord().getOwningTenantBytes()))) {
        // Only the record is listed, never the certificate body.
        response.addCertificate(cert.getRecord());
      }
    }

    context.sendResponse(response.build(), null);
  }

  @Override
  @SneakyThrows
  public void setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest request,
                                    RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    checkArgument(request.hasSubject(), "No subject set");
    checkArgument(request.hasFingerprint(), "No fingerprint set");
    String fingerprint = request.getFingerprint();
    CERTIFICATE.CertificateSubject subject = request.getSubject();

    CERTIFICATE.Certificate certificate = database.getCertificate(fingerprint);
    if (certificate.hasRecord() && certificate.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE, certificate.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE);
    }

    // A certificate with no record gets a fresh one. The subject is replaced, and the fingerprint
    // is reset to the key the certificate was looked up by.
    CERTIFICATE.CertificateRecord.Builder record = certificate.hasRecord() ?
        certificate.getRecord().toBuilder() : CERTIFICATE.CertificateRecord.newBuilder();
    record.setSubject(subject);
    record.setFingerprint(fingerprint);

    CERTIFICATE.Certificate stored = CERTIFICATE.Certificate.newBuilder(certificate)
        .setRecord(record)
        .build();

    database.storeCertificate(fingerprint, stored);
    // The cache is updated after the database so that it holds the new subject.
    cache.update(ByteString.copyFromUtf8(fingerprint), stored);

    context.sendResponse(CERTIFICATE.SetCertificateSubjectResponse.getDefaultInstance(), null);
  }

  @Override
  public void getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest request,
                                    RpcContext context)
      throws ErrorResponseException {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    CERTIFICATE.Certificate cert = database.getCertificate(request.getFingerprint());
    if (cert.hasRecord() && cert.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_GET, cert.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_GET);
    }

    // A certificate whose record has no subject answers ENTITY_NOT_FOUND instead of an empty
    // subject.
    if (cert.hasRecord() && cert.getRecord().hasSubject()) {
      context.sendResponse(
          CERTIFICATE.GetCertificateSubjectResponse.newBuilder()
              .setSubject(cert.getRecord().getSubject())
              .build(), null);
    } else {
      throw new ErrorResponseException(RPC.ErrorType.ENTITY_NOT_FOUND,
          "Unknown subject");
    }
  }

  @Override
  public void streamCertificateSubject(
      CERTIFICATE.StreamCertificateSubjectRequest request,
      RpcContext context) {
    // Delegates entirely to the cache, which writes subject updates to the context under the given
    // stream id.
    cache.streamCertificateSubjects(request.getStreamId(), context);
  }

  @Override
  @SneakyThrows
  public void setCertificateOwner(
      CERTIFICATE.SetCertificateOwnerRequest request,
      RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    String fingerprint = request.getFingerprint();
    CERTIFICATE.Certificate certificate = database.getCertificate(fingerprint);
    // A change of owner needs CERTIFICATE_UPDATE twice: for the current owner (or tenant-free when
    // there is none), and then for the new tenant.
    if (certificate.hasRecord() && certificate.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE, certificate.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE);
    }

    principal.checkPermission(Permission.CERTIFICATE_UPDATE, request.getTenantIdBytes());

    CERTIFICATE.Certificate.Builder newCertificate = CERTIFICATE.Certificate.newBuilder(certificate);
    // Only the owning tenant changes. For a certificate with no record, getRecord gives the empty
    // default, so the new record holds only the owner.
    newCertificate.setRecord(
        CERTIFICATE.CertificateRecord.newBuilder(certificate.getRecord())
            .setOwningTenantBytes(request.getTenantIdBytes()));
    database.storeCertificate(fingerprint, newCertificate.build());
    cache.update(ByteString.copyFromUtf8(fingerprint), newCertificate.build());

    context.sendResponse(CERTIFICATE.SetCertificateOwnerResponse.getDefaultInstance(), null);
  }

  @Override
  @SneakyThrows
  public void revokeCertificate(CERTIFICATE.RevokeCertificateRequest request,
                                RpcContext context) {
    AuthorizedPrincipal principal = authorizer.authorize(context);

    String fingerprint = request.getFingerprint();
    CERTIFICATE.Certificate certificate = database.getCertificate(fingerprint);
    if (certificate.hasRecord() && certificate.getRecord().hasOwningTenant()) {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE, certificate.getRecord().getOwningTenantBytes());
    } else {
      principal.checkPermission(Permission.CERTIFICATE_UPDATE);
    }

    CERTIFICATE.Certificate.Builder updatedCertificate = certificate.toBuilder();
    // The CRL reason stored here is what getCrl later reports for this certificate. The cache is
    // not updated, because only this field changes.
    updatedCertificate.setCrlReason(request.getCrlReason());
    database.storeCertificate(fingerprint, updatedCertificate.build());

    context.sendResponse(CERTIFICATE.RevokeCertificateResponse.getDefaultInstance(), null);
  }

  @Override
  public void getCrl(CERTIFICATE.GetCrlRequest request,
                     RpcContext context) {
    // Reading the CRL needs tenant-free CERTIFICATE_GET.
    AuthorizedPrincipal principal = authorizer.authorize(context);
    principal.checkPermission(Permission.CERTIFICATE_GET);

    CERTIFICATE.GetCrlResponse.Builder crlResponse = CERTIFICATE.GetCrlResponse.newBuilder();
    List<CERTIFICATE.Certificate> certificates = database.listRevokedCertificates(null);
    try {
      for (CERTIFICATE.Certificate certificate : certificates) {
        assert certificate.hasCrlReason();
        // Each entry combines the stored reason with the fingerprint and serial number, both read
        // from the certificate itself.
        crlResponse.addCrlEntry(
            CERTIFICATE.CrlEntry.newBuilder()
                .setCrlReason(certificate.getCrlReason())
                .setFingerprint(CertificateUtils.getFingerprint(certificate))
                .setSerialNumber(CertificateUtils.getSerialNumber(certificate)));
      }
    } catch (Exception e) {
      // A failure while building any entry is logged and sent as INTERNAL_SERVER_ERROR. The return
      // then skips the normal response, so only one reply is sent.
      Logging.logError(Logging.LEVEL_ERROR, this, e);
      context.sendError(RPC.ErrorType.INTERNAL_SERVER_ERROR, RPC.POSIXErrno.POSIX_ERROR_NONE,
          "Generating CRL failed: " + e.getMessage());
      return;
    }

    context.sendResponse(crlResponse.build(), null);
  }

  /**
   * Returns the first CA, in listCas order, whose certificate carries a non-empty private key, or
   * null when none does. addCa and decideCsr both rely on this to decide whether a signing CA
   * exists.
   */
  private CERTIFICATE.CertificateAuthorityRecord findSigningCa() {
    List<CERTIFICATE.CertificateAuthorityRecord> allCas = database.listCas();
    if (!allCas.isEmpty()) {
      // Use the first CA that has a private key.
      for (CERTIFICATE.CertificateAuthorityRecord ca : allCas) {
        if (!ca.getCertificate().getPrivateKey().isEmpty()) {
          return ca;
        }
      }
    }
    return null;
  }
}
