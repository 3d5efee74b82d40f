package com.peldavik.api;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.TENANT;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.protobuf.TextFormat;
import com.peldavik.common.MailSender;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.ACCOUNTING.GetAccountingRequest;
import com.peldavik.proto.ACCOUNTING.GetAccountingResponse;
import com.peldavik.proto.ACCOUNTING.GetAccountingResponse.EntityUsage;
import com.peldavik.proto.ACCOUNTING.GetTopConsumerRequest;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.CONFIGURATION.AcceptTermsAndConditionsRequest;
import com.peldavik.proto.CONFIGURATION.CreateGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.DeleteGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATION.GetLicenseDetailsRequest;
import com.peldavik.proto.CONFIGURATION.GetLicenseDetailsResponse;
import com.peldavik.proto.CONFIGURATION.GlobalConfigurationType;
import com.peldavik.proto.CONFIGURATION.SetGlobalConfigurationRequest;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.MGMTAPI.AcceptTermsAndConditionsResponse;
import com.peldavik.proto.MGMTAPI.ConfigurationType;
import com.peldavik.proto.MGMTAPI.ConsumingEntity;
import com.peldavik.proto.MGMTAPI.ExportGroup;
import com.peldavik.proto.MGMTAPI.ExternalStorageLocation;
import com.peldavik.proto.MGMTAPI.FailureDomainConfiguration;
import com.peldavik.proto.MGMTAPI.GetLicenseResponse;
import com.peldavik.proto.MGMTAPI.GetQuotaRequest;
import com.peldavik.proto.MGMTAPI.GetTopCapacityConsumerRequest;
import com.peldavik.proto.MGMTAPI.GetTopCapacityConsumerResponse;
import com.peldavik.proto.MGMTAPI.Label;
import com.peldavik.proto.MGMTAPI.Quota;
import com.peldavik.proto.MGMTAPI.QuotaPoolConfiguration;
import com.peldavik.proto.MGMTAPI.Resource.LimitType;
import com.peldavik.proto.MGMTAPI.RuleConfiguration;
import com.peldavik.proto.MGMTAPI.TenantDomainConfiguration;
import com.peldavik.proto.MGMTAPI.UserConfiguration;
import com.peldavik.proto.MGMTAPI.VirtualIpGroup;
import com.peldavik.proto.QUOTA.GetQuotaPoolsRequest;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageResponse;
import com.peldavik.proto.QUOTADATAMODEL.QuotaPool;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL.Resource;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.TENANT.DeleteTenantRequest;
import com.peldavik.proto.TENANT.GetTenantsRequest;
import com.peldavik.proto.TENANT.GetTenantsResponse;
import com.peldavik.proto.TENANT.SetTenantRequest;
import com.peldavik.proto.TENANT.Tenant;
import com.peldavik.proto.TENANTServiceClient;
import com.peldavik.util.ByteStrings;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class ManagementSessionImpl implements ManagementSession {

    // size limit for one FileMetadataDumpSegment.
    private static final LongConstant segmentDumpSizeLimit =
            new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit",
                    10L * 1024 * 1024);

    private final CONFIGURATIONServiceClient configurationClient;
    private final QUOTAServiceClient quotaClient;
    private final ACCOUNTINGServiceClient accountingClient;
    private final TENANTServiceClient tenantClient;

    @Override
    public void importConfiguration(MGMTAPI.ConfigurationType type, String key,
            String configurationText) {
        // Only the configuration type and key are set here. Each case below fills in exactly one
        // payload field, and the request is sent after the try block.
        CONFIGURATION.SetGlobalConfigurationRequest.Builder req = CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(ProtoConverter.convertFromApi(type)).setKey(key);
        try {
            switch (type) {
            case USER:
                MGMTAPI.UserConfiguration.Builder u = MGMTAPI.UserConfiguration.newBuilder();
                TextFormat.merge(configurationText, u);
                req.setUserConfiguration(ProtoConverter.userConfigurationFromApi(u.build()));
                break;
            case FAILURE_DOMAINS:
                MGMTAPI.FailureDomainConfiguration.Builder fd = MGMTAPI.FailureDomainConfiguration.newBuilder();
                TextFormat.merge(configurationText, fd);
                req.setFailureDomains(ProtoConverter.failureDomainsFromApi(fd.build()));
                break;
            case SYSTEM_CONFIGURATION:
                MGMTAPI.SystemConfiguration.Builder sc = MGMTAPI.SystemConfiguration.newBuilder();
                TextFormat.merge(configurationText, sc);
                req.setSystemConfiguration(ProtoConverter.systemConfigurationFromApi(sc.build()));
                break;
            case EXTERNAL_STORAGE_LOCATION:
                MGMTAPI.ExternalStorageLocation.Builder esl = MGMTAPI.ExternalStorageLocation.newBuilder();
                TextFormat.merge(configurationText, esl);
                configurationClient.createGlobalConfiguration(CONFIGURATION.CreateGlobalConfigurationRequest.newBuilder()
                        .setConfigurationType(CONFIGURATION.GlobalConfigurationType.EXTERNAL_STORAGE_LOCATION)
                        .setExternalStorageLocation(ConfigProtoConverter.convertFromApi(esl.build())).build());
                // External storage locations are created with createGlobalConfiguration rather
                // than set, and the key is not used. The return skips the setGlobalConfiguration
                // call after the switch.
                return;
            case QUOTA_POOL:
                MGMTAPI.QuotaPoolConfiguration.Builder qp = MGMTAPI.QuotaPoolConfiguration.newBuilder();
                TextFormat.merge(configurationText, qp);
                req.setQuotaPool(ProtoConverter.quotaPoolConfigurationFromApi(qp.build()));
                break;
            case RULE_CONFIGURATION:
                MGMTAPI.RuleConfiguration.Builder rc = MGMTAPI.RuleConfiguration.newBuilder();
                TextFormat.merge(configurationText, rc);
                // Rule text is merged onto the rule descriptor currently stored under this key, so
                // fields absent from the text keep their stored values instead of being cleared.
                req.setRuleDescriptor(applyRuleConfiguration(getRuleDescriptor(key), rc.build()));
                break;
            case EXPORTS:
                MGMTAPI.ExportGroup.Builder eg = MGMTAPI.ExportGroup.newBuilder();
                TextFormat.merge(configurationText, eg);
                req.setExports(ConfigProtoConverter.convertFromApi(eg.build()));
                break;
            case VIRTUAL_IP:
                MGMTAPI.VirtualIpGroup.Builder vips = MGMTAPI.VirtualIpGroup.newBuilder();
                TextFormat.merge(configurationText, vips);
                req.setVirtualIps(ConfigProtoConverter.convertFromApi(vips.build()));
                break;
            default:
                throw new IllegalArgumentException("Unknown type: " + type.toString());
            }
        } catch (Throwable e) {
            // Any failure while parsing or converting the text, including the unknown-type
            // exception thrown inside the switch, is rethrown as IllegalArgumentException carrying
            // the cause's text. No set request is sent when parsing fails.
            throw new IllegalArgumentException("Configuration dump could not be parsed: " + e);
        }
        configurationClient.setGlobalConfiguration(req.build());
    }

    @Override
    public List<MGMTAPI.TenantDomainConfiguration> getTenants(List<String> ids) {
        // Null ids are removed in place, so the caller's list is modified and must be mutable. A
        // null list asks for tenants with no id filter.
        if (ids != null) {
            for (Iterator<String> it = ids.iterator(); it.hasNext();) {
                if (it.next() == null) {
                    it.remove();
                }
            }
        }

        TENANT.GetTenantsResponse resp = tenantClient.getTenants(TENANT.GetTenantsRequest
                .newBuilder()
                .addAllTenantId(ids != null ? ids : com.google.common.collect.Lists.newArrayList())
                .build());
        List<MGMTAPI.TenantDomainConfiguration> result = com.google.common.collect.Lists.newArrayList();

        for (TENANT.Tenant t : resp.getTenantList()) {
            result.add(ProtoConverter.tenantToApi(t));
        }
        return result;
    }

    @Override
    public String setTenant(MGMTAPI.TenantDomainConfiguration tenantDomain,
            Collection<MGMTAPI.Label> onCreateLabel) {
        TENANT.SetTenantRequest.Builder builder = TENANT.SetTenantRequest.newBuilder()
                .setTenant(ProtoConverter.tenantFromApi(tenantDomain));

        // onCreateLabel must not be null; pass an empty collection when there are no labels.
        for (MGMTAPI.Label label : onCreateLabel) {
            builder.addOnCreateLabel(ProtoConverter.convertFromApi(label));
        }
        return tenantClient.setTenant(builder.build()).getTenantId();
    }

    @Override
    public void deleteTenant(String tenantId) {
        tenantClient.deleteTenant(TENANT.DeleteTenantRequest.newBuilder()
                .setTenantId(tenantId)
                .build());
    }

    @Override
    public MGMTAPI.ResolveTenantNameResponse resolveTenantName(MGMTAPI.ResolveTenantNameRequest req) {
        TENANT.ResolveTenantNameRequest.Builder builder = TENANT.ResolveTenantNameRequest.newBuilder();
        // Only fields present in the request are copied, so an unset id or name stays unset rather
        // than being sent as empty.
        if (req.hasTenantId()) {
            builder.setTenantIdBytes(req.getTenantIdBytes());
        }
        if (req.hasTenantName()) {
            builder.setTenantNameBytes(req.getTenantNameBytes());
        }

        TENANT.ResolveTenantNameResponse response = tenantClient.resolveTenantName(builder.build());
        return MGMTAPI.ResolveTenantNameResponse.newBuilder()
                .setTenantIdBytes(response.getTenantIdBytes())
                .setTenantNameBytes(response.getTenantNameBytes())
                .build();
    }

    @Override
    public Collection getAccounting(
            Collection<MGMTAPI.ConsumingEntity> usages) {
        // A null or empty scope is rejected before any request is built.
        Preconditions.checkArgument(usages != null && !usages.isEmpty(), "Accounting consuming entity scope is missing.");
        Collection result = com.google.common.collect.Lists.newArrayList();
        ACCOUNTING.GetAccountingRequest.Builder builder = ACCOUNTING.GetAccountingRequest.newBuilder();
        for (MGMTAPI.ConsumingEntity entity : usages) {
            builder.addEntityScope(ProtoConverter.accountingEntityFromApi(entity));
        }
        ACCOUNTING.GetAccountingResponse response = accountingClient.getAccounting(builder.build());
        List<ACCOUNTING.GetAccountingResponse.EntityUsage> list = response.getEntityUsageList();
        for (ACCOUNTING.GetAccountingResponse.EntityUsage usage : list) {
            result.add(ProtoConverter.entityUsageToApi(usage));
        }
        return result;
    }

    @Override
    public MGMTAPI.GetTopCapacityConsumerResponse getTopConsumer(
            MGMTAPI.GetTopCapacityConsumerRequest request) {
        ACCOUNTING.GetTopConsumerRequest req = ProtoConverter.topConsumerRequestFromApi(request);
        return ProtoConverter.topConsumerResponseToApi(accountingClient.getTopConsumer(req));
    }

    @Override
    public List<MGMTAPI.Quota> getQuota(MGMTAPI.GetQuotaRequest request) {
        QUOTA.GetQuotaResourceUsageRequest.Builder builder = QUOTA.GetQuotaResourceUsageRequest.newBuilder();
        // An empty tenant domain means no tenant filter, so the field is left unset.
        if (!ByteStrings.isNullOrEmpty(request.getTenantDomainBytes())) {
            builder.setOnlyTenantIdBytes(request.getTenantDomainBytes());
        }
        for (MGMTAPI.ConsumingEntity entity : request.getOnlyEntityList()) {
            builder.addOnlyEntity(ProtoConverter.quotaEntityFromApi(entity));
        }
        for (MGMTAPI.Resource.Type type : request.getOnlyResourceTypeList()) {
            builder.addOnlyResourceUnit(ProtoConverter.resourceTypeFromApi(type));
        }

        QUOTA.GetQuotaResourceUsageResponse existingQuotas = quotaClient.getQuotaResourceUsage(builder.build());

        List<MGMTAPI.Quota> result = com.google.common.collect.Lists.newArrayList();
        for (QUOTADATAMODEL.QuotaResourceUsage usage : existingQuotas.getQuotaResourceUsageList()) {
            MGMTAPI.Quota quota = ProtoConverter.quotaUsageToApi(usage);
            // Each converted quota is rebuilt with only its first limit, whose type is derived
            // from the usage. This assumes every usage converts to at least one limit, because
            // getLimits(0) throws otherwise.
            result.add(quota.toBuilder().clearLimits()
                    .addLimits(quota.getLimits(0).toBuilder().setLimitType(resolveLimitType(usage)))
                    .build());
        }

        if (request.getIncludeDefaultQuotas()) {
            List<QUOTADATAMODEL.QuotaPool> defaultPools =
                    quotaClient.getQuotaPools(QUOTA.GetQuotaPoolsRequest.getDefaultInstance())
                            .getQuotaPoolList();
            for (QUOTADATAMODEL.QuotaPool pool : defaultPools) {
                // Only default pools are reported, meaning pools assigned to an entity type
                // without a specific identifier. Pools with no assigned entity, or with one bound
                // to a concrete identifier, are skipped.
                if (!pool.hasAssignedEntity() || pool.getAssignedEntity().hasIdentifier()) {
                    continue;
                }

                // An empty entity filter accepts every default pool. Otherwise the pool's
                // converted entity must equal one of the requested entities.
                if (request.getOnlyEntityList().isEmpty()
                        || request.getOnlyEntityList().contains(ProtoConverter.consumingEntityToApi(pool.getAssignedEntity()))) {
                    MGMTAPI.Quota.Builder quotaBuilder = MGMTAPI.Quota.newBuilder()
                            .setId(pool.getQuotaPoolId())
                            .addConsumer(ProtoConverter.consumingEntityToApi(pool.getAssignedEntity()));

                    for (QUOTADATAMODEL.Resource resource : pool.getQuotaList()) {
                        // An empty resource type filter keeps all resources. Otherwise only
                        // resources whose converted type is listed are reported.
                        if (!request.getOnlyResourceTypeList().isEmpty()
                                && !request.getOnlyResourceTypeList().contains(ProtoConverter.resourceTypeToApi(resource.getUnit()))) {
                            continue;
                        }

                        // The same builder is reused for each resource, so clearLimits is needed.
                        // Each result entry carries exactly one DEFAULT_QUOTA limit, and a pool
                        // with several resources produces several entries sharing one id and
                        // consumer.
                        result.add(quotaBuilder.clearLimits()
                                .addLimits(ProtoConverter.resourceToApi(resource).toBuilder()
                                .setLimitType(MGMTAPI.Resource.LimitType.DEFAULT_QUOTA))
                                .build());
                    }
                }
            }
        }
        return result;
    }

    /**
     * The checks run in priority order. A SYSTEM consumer is LICENSE whatever its identifier. A
     * consumer with no identifier is DEFAULT_QUOTA. An identified consumer with a quota pool id is
     * QUOTA, and anything else is DERIVED.
     */
    private static MGMTAPI.Resource.LimitType resolveLimitType(QUOTADATAMODEL.QuotaResourceUsage usage) {
        if (usage.getConsumingEntity().getType()
                .equals(QUOTADATAMODEL.ConsumingEntity.Type.SYSTEM)) {
            return MGMTAPI.Resource.LimitType.LICENSE;
        }

        // An identifier that is present but empty counts as missing.
        if (!usage.getConsumingEntity().hasIdentifier()
                || Strings.isNullOrEmpty(usage.getConsumingEntity().getIdentifier())) {
            return MGMTAPI.Resource.LimitType.DEFAULT_QUOTA;
        }

        if (usage.hasQuotaPoolId() && !Strings.isNullOrEmpty(usage.getQuotaPoolId())) {
            return MGMTAPI.Resource.LimitType.QUOTA;
        }
        return MGMTAPI.Resource.LimitType.DERIVED;
    }

    @Override
    public void setQuota(List<MGMTAPI.Quota> quotas) {
        // Quotas are applied one by one with no rollback. If a call fails part way through, the
        // earlier quotas in the list stay applied.
        for (MGMTAPI.Quota quota : quotas) {
            if (quota.getLimitsCount() == 0) {
                // a quota without limits removes its quota pool
                configurationClient.deleteGlobalConfiguration(
                        CONFIGURATION.DeleteGlobalConfigurationRequest.newBuilder()
                                .setConfigurationType(CONFIGURATION.GlobalConfigurationType.QUOTA_POOL)
                                .setId(quota.getId())
                                .build());
            } else {
                configurationClient.setGlobalConfiguration(
                        CONFIGURATION.SetGlobalConfigurationRequest.newBuilder()
                                .setConfiguration(CONFIGURATION.GlobalConfigurationType.QUOTA_POOL)
                                .setKey(quota.getId())
                                .setQuotaPool(ProtoConverter.quotaFromApi(quota))
                                .build());
            }
        }
    }

    @Override
    public void sendEmail(List<String> receipent, String subject,
            String content, String cc, String bcc, String attachmentName,
            String attachment, File[] attachments, MGMTAPI.SystemConfiguration.SmtpServerConfig smtp,
            boolean setContentHtml) {
        // A null or empty recipient list is rejected before any configuration lookup.
        if (receipent == null || receipent.isEmpty()) {
            throw new IllegalArgumentException("Could not send mail: no recipient specified");
        }
        GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig smtpConfig = null;
        if (smtp != null) {
            smtpConfig = ProtoConverter.convertFromApi(smtp);
        } else {
            // When no SMTP config is passed in, the one from the stored system configuration is
            // used. It is converted to the internal form so that hasSmtp can tell whether it is
            // set.
            MGMTAPI.SystemConfiguration configuration =
                    getConfigurations(MGMTAPI.ConfigurationType.SYSTEM_CONFIGURATION, null)
                            .getSystemConfiguration();
            GLOBALCONFIGURATION.SystemConfiguration systemConfiguration =
                    ProtoConverter.systemConfigurationFromApi(configuration);
            if (systemConfiguration.hasSmtp()) {
                smtpConfig = systemConfiguration.getSmtp();
            }
        }

        // This is reached only when no config was passed in and the stored system configuration
        // has no SMTP section.
        if (smtpConfig == null) {
            throw new IllegalArgumentException(
                    "Could not send mail because of missing mail configuration");
        }

        final MailSender mailSender = new MailSender();
        // One separate mail is sent per recipient, each with the same cc and bcc. A failure on one
        // recipient stops the loop, and the ones before it have already been sent.
        for (String to : receipent) {
            mailSender.sendMail(to, subject, content, null, cc, bcc, attachmentName, attachment,
                    smtpConfig, attachments, setContentHtml);
        }
        Logging.logMessage(6, this, "Sent e-mail to: %s", receipent.toString());
    }

    @Override
    public MGMTAPI.AcceptTermsAndConditionsResponse acceptTermsAndConditions(
            String versionOfTermsAndConditions, String ip) {
        // A null or empty version is rejected. The IP is optional and is sent only when it is
        // non-empty.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(versionOfTermsAndConditions),
                "Version of Terms and Conditions is missing.");

        final CONFIGURATION.AcceptTermsAndConditionsRequest.Builder builder =
                CONFIGURATION.AcceptTermsAndConditionsRequest.newBuilder();
        builder.setVersionOfTermsAndConditions(versionOfTermsAndConditions);
        if (!Strings.isNullOrEmpty(ip)) {
            builder.setAcceptedFromIp(ip);
        }

        configurationClient.acceptTermsAndConditions(builder.build());
        // The server reply is not used; an empty response is returned once the call succeeds.
        return MGMTAPI.AcceptTermsAndConditionsResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.SetLicenseKeyResponse setLicenseKey(MGMTAPI.SetLicenseKeyRequest att) {
        CONFIGURATION.SetLicenseKeyRequest.Builder req = CONFIGURATION.SetLicenseKeyRequest.newBuilder();
        // A key is copied only when one is present; otherwise the request goes out with no key
        // set.
        if (att.hasKey()) {
            req.setKeyBytes(att.getKeyBytes());
        }
        CONFIGURATION.SetLicenseKeyResponse response = configurationClient.setLicenseKey(req.build());
        MGMTAPI.SetLicenseKeyResponse.Builder builder = MGMTAPI.SetLicenseKeyResponse.newBuilder();
        // The verification result is copied only when the server set it, so callers must check
        // hasVerificationResult.
        if (response.hasVerificationResult()) {
            builder.setVerificationResult(ProtoConverter.convertToApi(response.getVerificationResult()));
        }
        return builder.build();
    }

    @Override
    public MGMTAPI.GetLicenseResponse getLicense() {
        CONFIGURATION.GetLicenseDetailsResponse licenseDetails =
                configurationClient.getLicenseDetails(
                        CONFIGURATION.GetLicenseDetailsRequest.getDefaultInstance());
        return MGMTAPI.GetLicenseResponse.newBuilder()
                .setCustomerName(licenseDetails.getCustomerName())
                .setExpiryDateTimestampS(licenseDetails.getExpiryDateTimestampS())
                .setLimitedToTotalLogicalBytes(
                        licenseDetails.getLimitedToTotalAllocatedBytes())
                .setLimitedToTotalDeviceCapacityBytes(
                        licenseDetails.getLimitedToTotalDeviceCapacityBytes())
                .setLimitedToExternalStorageTotalLogicalBytes(
                        licenseDetails.getLimitedToExternalStorageTotalLogicalBytes())
                .setLicenseInfoMessage(
                        licenseDetails.getLicenseInfoMessage())
                .setLicenseWarningMessage(
                        licenseDetails.getLicenseWarningMessage())
                .setFeatureSetBytes(
                        licenseDetails.getFeatureSetBytes())
                .build();
    }
}
