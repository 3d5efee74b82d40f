package com.peldavik.api;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.constants.LongConstant;
import com.peldavik.proto.AUTOMATION.RuleDescriptor;
import com.peldavik.proto.CERTIFICATE.AddCaRequest;
import com.peldavik.proto.CERTIFICATE.AddCertificateRequest;
import com.peldavik.proto.CERTIFICATE.AddCsrRequest;
import com.peldavik.proto.CERTIFICATE.CertificateAuthority;
import com.peldavik.proto.CERTIFICATE.CertificateRecord;
import com.peldavik.proto.CERTIFICATE.DecideCsrRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCaRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCertificateRequest;
import com.peldavik.proto.CERTIFICATE.DeleteCsrRequest;
import com.peldavik.proto.CERTIFICATE.ExportCertificateRequest;
import com.peldavik.proto.CERTIFICATE.GetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATE.ListCaRequest;
import com.peldavik.proto.CERTIFICATE.ListCertificatesRequest;
import com.peldavik.proto.CERTIFICATE.ListCsrRequest;
import com.peldavik.proto.CERTIFICATE.ListCsrResponse;
import com.peldavik.proto.CERTIFICATE.RevokeCertificateRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateOwnerRequest;
import com.peldavik.proto.CERTIFICATE.SetCertificateSubjectRequest;
import com.peldavik.proto.CERTIFICATEServiceClient;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION.DeleteGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetGlobalConfigurationResponse;
import com.peldavik.proto.CONFIGURATION.GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION.SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.UpdateGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.MGMTAPI.AddCertificateResponse;
import com.peldavik.proto.MGMTAPI.ConfigurationType;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.CreateAccessKeyCredentialsResponse;
import com.peldavik.proto.MGMTAPI.CreateConfigurationRequest;
import com.peldavik.proto.MGMTAPI.CreateConfigurationResponse;
import com.peldavik.proto.MGMTAPI.CreateUserRequest;
import com.peldavik.proto.MGMTAPI.DeleteAccessKeyCredentialsRequest;
import com.peldavik.proto.MGMTAPI.GetConfigurationResponse;
import com.peldavik.proto.MGMTAPI.SetConfigurationRequest;
import com.peldavik.proto.MGMTAPI.UpdateConfigurationRequest;
import com.peldavik.proto.MGMTAPI.UpdateUserRequest;
import com.peldavik.proto.USERMGMT.DeleteUserRequest;
import com.peldavik.proto.USERMGMT.GetUsersRequest;
import com.peldavik.proto.USERMGMT.GetUsersResponse;
import com.peldavik.proto.USERMGMTServiceClient;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

class ManagementSessionImpl implements ManagementSession {
    /**
     * The default limit is 10485760 bytes, that is 10 * 1024 * 1024 = 10 MiB. The value is read
     * under the name given here.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10485760L);

    private final CONFIGURATIONServiceClient configurationClient;
    private final USERMGMTServiceClient userMgmtClient;
    private final CERTIFICATEServiceClient certificateClient;

    @Override
    public String exportConfiguration(MGMTAPI.ConfigurationType configurationType, String configId) {
        CONFIGURATION.GetGlobalConfigurationRequest.Builder crb =
                CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(configurationType));
        // Null and "" are treated alike here and both leave the key unset. getConfigurations only
        // checks for null, so there an empty id is still sent as the key.
        if (!Strings.isNullOrEmpty(configId)) {
            crb.setKey(configId);
        }
        CONFIGURATION.GetGlobalConfigurationResponse result = configurationClient.getGlobalConfiguration(crb.build());
        // Only the first populated field of the response is printed, in this fixed order. If the
        // response carries several kinds, the later ones are ignored. Of the repeated fields only
        // element 0 is exported, so a lookup that matches several entries yields just the first.
        if (result.hasSystemConfiguration()) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getSystemConfiguration()));
        } else if (result.hasFailureDomains()) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getFailureDomains()));
        } else if (result.getUserConfigurationCount() > 0) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getUserConfiguration(0)));
        } else if (result.getQuotaPoolCount() > 0) {
            return TextFormat.printToUnicodeString(ProtoConverter.toApi(result.getQuotaPool(0)));
        } else if (result.getRuleDescriptorCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.toApi(result.getRuleDescriptor(0)));
        } else if (result.getExternalStorageLocationCount() > 0) {
            // The id is cleared before printing, so the exported text carries no id of its own.
            return TextFormat.printToUnicodeString(
                    ConfigProtoConverter.convertToApi(result.getExternalStorageLocation(0))
                    .toBuilder()
                    .clearId());
        } else if (result.getExportsCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.convertToApi(result.getExports(0)));
        } else if (result.getVirtualIpsCount() > 0) {
            return TextFormat.printToUnicodeString(ConfigProtoConverter.convertToApi(result.getVirtualIps(0)));
        } else {
            // An empty string, not null, is returned when the response holds none of the known
            // kinds. Callers cannot tell "nothing found" apart from an empty configuration.
            return "";
        }
    }

    @Override
    public MGMTAPI.GetConfigurationResponse getConfigurations(MGMTAPI.ConfigurationType configurationType, String configId) {
        CONFIGURATION.GetGlobalConfigurationRequest.Builder crb = CONFIGURATION.GetGlobalConfigurationRequest.newBuilder();
        // A null type leaves the type unset in the request. Unlike exportConfiguration, this
        // method accepts a null type.
        if (configurationType != null) {
            crb.setConfiguration(ProtoConverter.convertFromApi(configurationType));
        }
        if (configId != null) {
            crb.setKey(configId);
        }
        CONFIGURATION.GetGlobalConfigurationRequest request = crb.build();
        return ProtoConverter.toApi(configurationClient.getGlobalConfiguration(request));
    }

    @Override
    public MGMTAPI.CreateConfigurationResponse createConfiguration(MGMTAPI.CreateConfigurationRequest request) {
        CONFIGURATION.CreateGlobalConfigurationResponse response = configurationClient.createGlobalConfiguration(ProtoConverter.convertFromApi(request));
        return MGMTAPI.CreateConfigurationResponse.newBuilder().setId(response.getId()).build();
    }

    @Override
    public void updateConfiguration(MGMTAPI.UpdateConfigurationRequest request) throws IOException {
        MGMTAPI.ConfigurationType type = request.getConfigurationType();
        CONFIGURATION.UpdateGlobalConfigurationRequest.Builder crb = CONFIGURATION.UpdateGlobalConfigurationRequest.newBuilder();
        // Every branch that sets a payload must also set its matching type, except
        // SYSTEM_CONFIGURATION. That branch sends the system configuration with no type set. Any
        // type without a case here, such as EXPORTS, ends in UnsupportedOperationException before
        // any request is sent.
        switch (type) {
        case FAILURE_DOMAINS:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.FAILURE_DOMAINS)
                    .setFailureDomainConfiguration(ProtoConverter.fromApi(request.getFailureDomainConfiguration()));
                    break;
        case RULE_CONFIGURATION:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.RULE_CONFIGURATION);
            // The stored rule descriptor is read first and the requested rule configuration is
            // applied on top of it. The update therefore depends on the current server state for
            // that rule identifier.
            AUTOMATION.RuleDescriptor ruleDescriptor = getRuleDescriptor(request.getRuleConfiguration()
                    .getRuleIdentifier());
            crb.setRuleDescriptor(applyRuleConfiguration(ruleDescriptor, request.getRuleConfiguration()));
            break;
        case SYSTEM_CONFIGURATION:
            crb.setSystemConfiguration(ProtoConverter.fromApi(request.getSystemConfiguration()));
            break;
        case USER:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.USER)
                    .setUserConfiguration(ProtoConverter.fromApi(request.getUserConfiguration()));
            break;
        case VIRTUAL_IP:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.VIRTUAL_IP)
                    .setVirtualIp(ConfigProtoConverter.convertFromApi(request.getVirtualIp()));
            break;
        case EXTERNAL_STORAGE_LOCATION:
            crb.setConfigurationType(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                    .setExternalStorageLocation(ConfigProtoConverter.convertFromApi(request.getExternalStorageLocation()));
            break;
        default:
            throw new UnsupportedOperationException("Update configuatiorn is not supported for configuration type " + type);
        }
        configurationClient.updateGlobalConfiguration(crb.build());
    }

    @Override
    public void setConfiguration(MGMTAPI.SetConfigurationRequest request) throws IOException {
        MGMTAPI.ConfigurationType type = request.getConfigurationType();
        String key = request.getConfigurationName();
        CONFIGURATION.SetGlobalConfigurationRequest.Builder crb = CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type))
                .setKey(key);
        // Here the type is taken from the request header and set through convertFromApi before the
        // switch, so the branches only attach the payload. A new configuration type needs a case
        // here as well as in updateConfiguration; otherwise it throws IllegalArgumentException.
        switch (type) {
        case EXTERNAL_STORAGE_LOCATION:
            crb.setExternalStorageLocation(ConfigProtoConverter.convertFromApi(request.getExternalStorageLocation()));
            break;
        case EXPORTS:
            crb.setExports(ConfigProtoConverter.convertFromApi(request.getExports()));
            break;
        case FAILURE_DOMAINS:
            crb.setFailureDomains(ProtoConverter.fromApi(request.getFailureDomainConfiguration()));
            break;
        case RULE_CONFIGURATION:
            AUTOMATION.RuleDescriptor ruleDescriptor = getRuleDescriptor(request.getRuleConfiguration()
                    .getRuleIdentifier());
            crb.setRuleDescriptor(applyRuleConfiguration(ruleDescriptor, request.getRuleConfiguration()));
            break;
        case SYSTEM_CONFIGURATION:
            crb.setSystemConfiguration(ProtoConverter.fromApi(request.getSystemConfiguration()));
            break;
        case USER:
            crb.setUserConfiguration(ProtoConverter.fromApi(request.getUserConfiguration()));
            break;
        case VIRTUAL_IP:
            // Set uses the plural virtual IPs field, while update sends a single virtual IP.
            crb.setVirtualIps(ConfigProtoConverter.convertFromApi(request.getVirtualIps()));
            break;
        default:
            throw new IllegalArgumentException("Unknown type: " + type.toString());
        }
        configurationClient.setGlobalConfiguration(crb.build());
    }

    @Override
    public void deleteConfiguration(MGMTAPI.ConfigurationType configurationType, String id) {
        CONFIGURATION.DeleteGlobalConfigurationRequest.Builder crb =
                CONFIGURATION.DeleteGlobalConfigurationRequest.newBuilder()
                .setConfigurationType(ProtoConverter.convertFromApi(configurationType))
                .setId(id);
        configurationClient.deleteGlobalConfiguration(crb.build());
    }

    @Override
    public MGMTAPI.UserConfiguration createUser(MGMTAPI.CreateUserRequest request) {
        return ProtoConverter.toApi(userMgmtClient.createUser(ProtoConverter.convertFromApi(request)).getUserConfiguration());
    }

    @Override
    public MGMTAPI.CreateAccessKeyCredentialsResponse createAccessKeyCredentials(MGMTAPI.CreateAccessKeyCredentialsRequest request) {
        return ProtoConverter.convertToApi(userMgmtClient.createAccessKeyCredentials(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public void deleteAccessKeyCredentials(MGMTAPI.DeleteAccessKeyCredentialsRequest request) {
        userMgmtClient.deleteAccessKeyCredentials(ProtoConverter.convertFromApi(request));
    }

    @Override
    public MGMTAPI.UserConfiguration updateUser(MGMTAPI.UpdateUserRequest request) {
        return ProtoConverter.toApi(userMgmtClient.updateUser(ProtoConverter.convertFromApi(request)).getUserConfiguration());
    }

    @Override
    public void deleteUser(String userName) {
        // This check rejects both null and "" before any request is built.
        com.peldavik.rpc.ErrorResponses.checkArgument(!Strings.isNullOrEmpty(userName),
                "The user ID must not be empty for delete operation.");
        userMgmtClient.deleteUser(USERMGMT.DeleteUserRequest.newBuilder().setUserName(userName).build());
    }

    @Override
    public java.util.List<MGMTAPI.UserConfiguration> getUsers(java.util.List<String> userIds) {
        USERMGMT.GetUsersRequest.Builder builder = USERMGMT.GetUsersRequest.newBuilder();
        // A null list adds no ids to the request. An empty list has the same effect. What an
        // unfiltered request returns is up to the user service.
        if (userIds != null) {
            builder.addAllUserId(userIds);
        }
        USERMGMT.GetUsersResponse response = userMgmtClient.getUsers(builder.build());
        java.util.List<MGMTAPI.UserConfiguration> result = Lists.newArrayList();
        // The result list is always a new list owned by the caller. It is empty when the response
        // holds no users.
        for (USERDATAMODEL.UserConfiguration userConf : (List<USERDATAMODEL.UserConfiguration>) response.getUserConfigurationList()) {
            result.add(ProtoConverter.toApi(userConf));
        }
        return result;
    }

    @Override
    public void addCa(String caPemFile, String caKeyPemFile) {
        CERTIFICATE.Certificate.Builder certificate = CERTIFICATE.Certificate.newBuilder();
        // Null arguments leave the matching field unset instead of failing in the setter. A CA can
        // be sent without a private key this way.
        if (caPemFile != null) {
            certificate.setCertificate(caPemFile);
        }
        if (caKeyPemFile != null) {
            certificate.setPrivateKey(caKeyPemFile);
        }
        certificateClient.addCa(CERTIFICATE.AddCaRequest.newBuilder()
                .setCertificateAuthority(CERTIFICATE.CertificateAuthority.newBuilder()
                .setCertificate(certificate.build()).build()).build());
    }

    @Override
    public void deleteCa(String fingerprint) {
        certificateClient.deleteCa(CERTIFICATE.DeleteCaRequest.newBuilder().setFingerprint(fingerprint).build());
    }

    @Override
    public java.util.List listCa() {
        java.util.List<CERTIFICATE.CertificateAuthority> caList = certificateClient
                .listCa(CERTIFICATE.ListCaRequest.getDefaultInstance()).getCaList();
        java.util.List result = Lists.newArrayList();
        // The null check guards the response list. If the list is empty, an empty result is
        // returned.
        if (caList != null) {
            for (CERTIFICATE.CertificateAuthority ca : caList) {
                result.add(ProtoConverter.toApi(ca));
            }
        }
        return result;
    }

    @Override
    public long addCsr(MGMTAPI.CertificateSigningRequest csr) {
        // A CSR without a description fails here with IllegalArgumentException before any request
        // is sent. Only the description is copied into the request; other fields of the argument
        // are dropped.
        Preconditions.checkArgument(csr.hasCsrDescription(), "No CSR description");
        return certificateClient.addCsr(CERTIFICATE.AddCsrRequest.newBuilder()
                .setCsr(CERTIFICATE.CertificateSigningRequest.newBuilder()
                .setCsrDescription(csr.getCsrDescription())).build()).getCsrId();
    }

    @Override
    public void deleteCsr(long csrId) {
        certificateClient.deleteCsr(CERTIFICATE.DeleteCsrRequest.newBuilder().setCsrId(csrId).build());
    }

    @Override
    public void decideCsr(long csrId, String effectiveSubject, boolean approve) {
        certificateClient.decideCsr(CERTIFICATE.DecideCsrRequest.newBuilder()
                .setCsrId(csrId)
                .setEffectiveSubject(effectiveSubject)
                .setApprove(approve).build());
    }

    @Override
    public java.util.List<MGMTAPI.CertificateSigningRequest> listCsr(Optional<MGMTAPI.CsrState> stateOptional) {
        CERTIFICATE.ListCsrRequest.Builder builder = CERTIFICATE.ListCsrRequest.newBuilder();
        // A null Optional is treated like an empty one, and both send no state filter.
        if (stateOptional != null && stateOptional.isPresent()) {
            // The state is mapped by its numeric value. This relies on the MGMTAPI and CERTIFICATE
            // enums sharing numbers. forNumber returns null for a number the CERTIFICATE enum
            // lacks, and the setter would then throw.
            builder.setState(CERTIFICATE.CsrState.forNumber(stateOptional.get().getNumber()));
        }
        CERTIFICATE.ListCsrResponse response = certificateClient.listCsr(builder.build());
        // Sized from the response count, so no resizing happens while copying.
        java.util.List<MGMTAPI.CertificateSigningRequest> result = new ArrayList<>(response.getCsrCount());
        for (CERTIFICATE.CertificateSigningRequest csr : (List<CERTIFICATE.CertificateSigningRequest>) response.getCsrList()) {
            result.add(MGMTAPI.CertificateSigningRequest.newBuilder()
                    .setCsrDescription(csr.getCsrDescription())
                    .setCsrId(csr.getCsrId())
                    .setSubject(csr.getSubject())
                    .setCertificateFingerprint(csr.getCertificateFingerprint())
                    .setState(ProtoConverter.convertToApi(csr.getState()))
                    .build());
        }
        return result;
    }

    @Override
    public MGMTAPI.AddCertificateResponse addCertificate(String pemString, String pemKey,
            long optionalFulfilledCsrId) {
        CERTIFICATE.Certificate.Builder certificate = CERTIFICATE.Certificate.newBuilder();
        CERTIFICATE.AddCertificateRequest.Builder certRequestBuilder = CERTIFICATE.AddCertificateRequest.newBuilder();
        if (pemString != null) {
            certificate.setCertificate(pemString);
        }
        if (pemKey != null) {
            certificate.setPrivateKey(pemKey);
        }
        // Zero and negative ids mean "no CSR fulfilled" and leave the field unset. A CSR id must
        // therefore be positive to be linked.
        if (optionalFulfilledCsrId > 0) {
            certRequestBuilder.setCsrId(optionalFulfilledCsrId);
        }
        // The builder is passed, not a built message, so the fields set above are captured at this
        // point.
        certRequestBuilder.setCertificate(certificate);
        return ProtoConverter.toApi(certificateClient.addCertificate(certRequestBuilder.build()));
    }

    @Override
    public MGMTAPI.Certificate exportCertificate(String fingerprint) {
        return ProtoConverter.toApi(certificateClient.exportCertificate(CERTIFICATE.ExportCertificateRequest.newBuilder()
                .setFingerprint(fingerprint).build()).getCertificate());
    }

    @Override
    public void deleteCertificate(String fingerprint) {
        certificateClient.deleteCertificate(CERTIFICATE.DeleteCertificateRequest.newBuilder().setFingerprint(fingerprint).build());
    }

    @Override
    public void revokeCertificate(String fingerprint, MGMTAPI.CrlReason revocationReason) {
        certificateClient.revokeCertificate(CERTIFICATE.RevokeCertificateRequest.newBuilder().setFingerprint(fingerprint)
                .setCrlReason(CERTIFICATE.CrlReason.forNumber(revocationReason.getNumber())).build());
    }

    @Override
    public java.util.List listCertificates() {
        java.util.List result = Lists.newArrayList();
        java.util.List<CERTIFICATE.CertificateRecord> certificates = certificateClient.listCertificates(
                CERTIFICATE.ListCertificatesRequest.getDefaultInstance()).getCertificateList();
        // A null list yields an empty result; each record is converted in order.
        if (certificates != null) {
            for (CERTIFICATE.CertificateRecord cert : certificates) {
                result.add(ProtoConverter.toApi(cert));
            }
        }
        return result;
    }

    @Override
    public void setCertificateSubject(String fingerprint, MGMTAPI.CertificateSubject subject) {
        certificateClient.setCertificateSubject(CERTIFICATE.SetCertificateSubjectRequest.newBuilder().setFingerprint(fingerprint)
                .setSubject(ProtoConverter.fromApi(subject)).build());
    }

    @Override
    public MGMTAPI.CertificateSubject getCertificateSubject(String fingerprint) {
        CERTIFICATE.CertificateSubject subject = certificateClient
                .getCertificateSubject(CERTIFICATE.GetCertificateSubjectRequest.newBuilder()
                .setFingerprint(fingerprint).build()).getSubject();
        return ProtoConverter.toApi(subject);
    }

    @Override
    public void setCertificateOwner(String fingerprint, String tenantId) {
        CERTIFICATE.SetCertificateOwnerRequest.Builder request = CERTIFICATE.SetCertificateOwnerRequest.newBuilder()
                .setFingerprint(fingerprint).setTenantId(tenantId);
        certificateClient.setCertificateOwner(request.build());
    }
}
