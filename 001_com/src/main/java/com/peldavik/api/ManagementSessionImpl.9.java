package com.peldavik.api;

import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCDATAMODEL;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.NOTIFICATIONS;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Preconditions;
import com.google.protobuf.ByteString;
import com.google.protobuf.TextFormat;
import com.peldavik.common.lookup.ConnectionFactory;
import com.peldavik.common.lookup.ServiceClientFactory;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.KEYSTOREServiceClient;
import com.peldavik.proto.MGMTAPI.AcknowledgeAlertRequest;
import com.peldavik.proto.MGMTAPI.AcknowledgeAlertResponse;
import com.peldavik.proto.MGMTAPI.CreateMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.CreateMasterKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.CreateNewUserKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.CreateNewUserKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.CreateNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.DeleteNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.DumpEffectivePolicyRulesRequest;
import com.peldavik.proto.MGMTAPI.DumpEffectivePolicyRulesResponse;
import com.peldavik.proto.MGMTAPI.DumpPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI.DumpPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI.FilterPolicyRulesRequest;
import com.peldavik.proto.MGMTAPI.FilterPolicyRulesResponse;
import com.peldavik.proto.MGMTAPI.GetAddKeySlotDataRequest;
import com.peldavik.proto.MGMTAPI.GetAddKeySlotDataResponse;
import com.peldavik.proto.MGMTAPI.GetDefaultKeyStoreSlotParamsRequest;
import com.peldavik.proto.MGMTAPI.GetDefaultKeyStoreSlotParamsResponse;
import com.peldavik.proto.MGMTAPI.GetEncryptStatusRequest;
import com.peldavik.proto.MGMTAPI.GetEncryptStatusResponse;
import com.peldavik.proto.MGMTAPI.GetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI.GetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI.GetFileMetadataDumpResponse;
import com.peldavik.proto.MGMTAPI.GetKeyStoreSlotWithoutHashRequest;
import com.peldavik.proto.MGMTAPI.GetKeyStoreSlotWithoutHashResponse;
import com.peldavik.proto.MGMTAPI.GetPolicyPresetsRequest;
import com.peldavik.proto.MGMTAPI.GetPolicyPresetsResponse;
import com.peldavik.proto.MGMTAPI.Policies;
import com.peldavik.proto.MGMTAPI.PolicyRule;
import com.peldavik.proto.MGMTAPI.RemoveKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.RemoveKeystoreSlotResponse;
import com.peldavik.proto.MGMTAPI.SetEncryptedVolumeKeyRequest;
import com.peldavik.proto.MGMTAPI.SetEncryptedVolumeKeyResponse;
import com.peldavik.proto.MGMTAPI.SetNotificationRuleResponse;
import com.peldavik.proto.MGMTAPI.SilenceAlertResponse;
import com.peldavik.proto.MGMTAPI.UnlockMasterKeystoreSlotRequest;
import com.peldavik.proto.MGMTAPI.UnlockMasterKeystoreSlotResponse;
import com.peldavik.proto.MRCDATAMODEL.DynamicFileMetadata;
import com.peldavik.proto.MRCDATAMODEL.FileLayout;
import com.peldavik.proto.MRCDATAMODEL.ReplicaSet;
import com.peldavik.proto.MRCDATAMODEL.Segment;
import com.peldavik.proto.MRCMANAGEMENT.FileMetadataDump;
import com.peldavik.proto.MRCMANAGEMENTServiceClient;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.NOTIFICATIONSServiceClient;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import java.io.IOException;
import java.util.List;

/**
 * @brief Allows management operations to be issued via the API service.
 *
 */
class ManagementSessionImpl implements ManagementSession {
    /**
     * This caps the total bytes of stripe dumps gathered in one getFileMetadataDump response. It
     * is read through a LongConstant under the given key, and the default is 10 MiB.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10 * 1024 * 1024);

    private final ServiceClientFactory sessionFactory;
    private final AUTOMATIONServiceClient automationClient;
    private final ConnectionFactory connectionFactory;

    private final KEYSTOREServiceClient keystoreClient;

    private final NOTIFICATIONSServiceClient notificationsClient;

    @Override
    public MGMTAPI.DumpPolicyPresetsResponse dumpPolicyPresets(
            MGMTAPI.DumpPolicyPresetsRequest request) {
        // The incoming request is not consulted. All presets are fetched and rendered with the
        // protobuf toString text form.
        MGMTAPI.GetPolicyPresetsResponse getPolicyPresetsResponse = getPolicyPresets(MGMTAPI.GetPolicyPresetsRequest.getDefaultInstance());
        return MGMTAPI.DumpPolicyPresetsResponse.newBuilder()
                .setProtoDump(getPolicyPresetsResponse.toString())
                .build();
    }

    @Override
    public MGMTAPI.DumpEffectivePolicyRulesResponse dumpEffectivePolicyRules(
            MGMTAPI.DumpEffectivePolicyRulesRequest request) throws ErrorResponseException {
        MGMTAPI.FilterPolicyRulesRequest filterRulesRequest = MGMTAPI.FilterPolicyRulesRequest.newBuilder()
            .setPolicySubject(request.getPolicySubject()).build();
        MGMTAPI.FilterPolicyRulesResponse filterRulesResponse = filterPolicyRules(filterRulesRequest);

        // In policies-only mode, the policies of every matching rule are merged in list order. A
        // rule's preset policies are used in place of its own policies when it has a preset. Later
        // rules overwrite singular fields and append to repeated ones, following protobuf
        // mergeFrom rules.
        if (request.getPoliciesOnly()) {
            MGMTAPI.Policies.Builder policiesBuilder = MGMTAPI.Policies.newBuilder();
            for (MGMTAPI.PolicyRule rule : filterRulesResponse.getPolicyRuleList()) {
                if (rule.hasPolicyPreset()) {
                    policiesBuilder.mergeFrom(rule.getPolicyPreset().getPolicies());
                } else {
                    policiesBuilder.mergeFrom(rule.getPolicies());
                }
            }
            return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(policiesBuilder.toString())
                    .build();
        } else {
            // The full filter response is dumped as its protobuf text form.
            return MGMTAPI.DumpEffectivePolicyRulesResponse.newBuilder()
                    .setProtoDump(filterRulesResponse.toString())
                    .build();
        }
    }

    @Override
    public MGMTAPI.CreateNotificationRuleResponse createNotificationRule(
            MGMTAPI.CreateNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL.NotificationRule rule = ProtoConverter.convertFromApi(request.getRule());

        NOTIFICATIONS.CreateNotificationRuleRequest converted = NOTIFICATIONS.CreateNotificationRuleRequest.newBuilder()
                .setRuleToCreate(rule).build();
        // Only the uuid from the notifications service response is passed back to the caller.
        ByteString uuidBytes = notificationsClient.createNotificationRule(converted).getUuidBytes();
        return MGMTAPI.CreateNotificationRuleResponse.newBuilder().setUuidBytes(uuidBytes).build();
    }

    @Override
    public MGMTAPI.DeleteNotificationRuleResponse deleteNotificationRule(
            MGMTAPI.DeleteNotificationRuleRequest request) {
        NOTIFICATIONS.DeleteNotificationRuleRequest converted = NOTIFICATIONS.DeleteNotificationRuleRequest.newBuilder()
                .setUuidBytes(request.getUuidBytes()).build();
        notificationsClient.deleteNotificationRule(converted);
        // Errors from the notifications service propagate out of this method. Otherwise an empty
        // response is returned.
        return MGMTAPI.DeleteNotificationRuleResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.GetNotificationRulesResponse getNotificationRules(
            MGMTAPI.GetNotificationRulesRequest request) {
        // Request fields are not forwarded, so all rules are fetched and each one is converted to
        // the API form.
        NOTIFICATIONS.GetNotificationRulesRequest converted = NOTIFICATIONS.GetNotificationRulesRequest.getDefaultInstance();
        NOTIFICATIONS.GetNotificationRulesResponse res = notificationsClient.getNotificationRules(converted);
        MGMTAPI.GetNotificationRulesResponse.Builder response = MGMTAPI.GetNotificationRulesResponse.newBuilder();
        for (NOTIFICATIONSDATAMODEL.NotificationRule notificationRule : res.getRuleList()) {
            response.addRule(ProtoConverter.convertToApi(notificationRule));
        }

        return response.build();
    }

    @Override
    public MGMTAPI.SetNotificationRuleResponse setNotificationRule(
            MGMTAPI.SetNotificationRuleRequest request) {
        NOTIFICATIONSDATAMODEL.NotificationRule rule = ProtoConverter.convertFromApi(request.getRule());

        NOTIFICATIONS.SetNotificationRuleRequest converted = NOTIFICATIONS.SetNotificationRuleRequest.newBuilder()
                .setRuleToSet(rule).build();
        notificationsClient.setNotificationRule(converted);
        return MGMTAPI.SetNotificationRuleResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.SilenceAlertResponse silenceAlert(MGMTAPI.SilenceAlertRequest request)
            throws ErrorResponseException {
        // Both a missing duration and a negative one are rejected. Zero is accepted.
        if (!request.hasSilenceForS() || request.getSilenceForS() < 0) {
            throw new ErrorResponseException(RPC.ErrorType.INVALID_ARGUMENTS, "Silence duration must be given");
        }

        AUTOMATION.SilenceAlertRequest.Builder silenceRequestBuilder = AUTOMATION.SilenceAlertRequest.newBuilder()
                .setSilenceForS(request.getSilenceForS());
        // Identifier and qualifiers are optional. When either is absent, the automation request
        // leaves that field unset.
        if (request.hasAlertIdentifier()) {
            silenceRequestBuilder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            silenceRequestBuilder.setEntity(ProtoConverter.convertFromApi(request.getQualifiers()));
        }

        automationClient.silenceAlert(silenceRequestBuilder.build());
        return MGMTAPI.SilenceAlertResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.AcknowledgeAlertResponse acknowledgeAlert(
            MGMTAPI.AcknowledgeAlertRequest request) {
        // Acknowledging reuses the automation silence request with no duration set. Identifier and
        // qualifiers are copied only when present, as in silenceAlert.
        AUTOMATION.SilenceAlertRequest.Builder silenceRequestBuilder = AUTOMATION.SilenceAlertRequest.newBuilder();
        if (request.hasAlertIdentifier()) {
            silenceRequestBuilder.setAlertIdentifierBytes(request.getAlertIdentifierBytes());
        }
        if (request.hasQualifiers()) {
            silenceRequestBuilder.setEntity(ProtoConverter.convertFromApi(request.getQualifiers()));
        }

        automationClient.silenceAlert(silenceRequestBuilder.build());

        return MGMTAPI.AcknowledgeAlertResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.CreateNewUserKeystoreSlotResponse createNewUserKeystoreSlot(
            MGMTAPI.CreateNewUserKeystoreSlotRequest request) {
        // The request is converted to the keystore form and the reply is converted back. The
        // keystore methods below follow the same pattern, and those with no useful reply return an
        // empty default response.
        return ProtoConverter.convertToApi(keystoreClient.createNewUserKeystoreSlot(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.RemoveKeystoreSlotResponse removeKeystoreSlot(
            MGMTAPI.RemoveKeystoreSlotRequest request) {
        keystoreClient.removeKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI.RemoveKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.SetEncryptedVolumeKeyResponse setEncryptedVolumeKey(
            MGMTAPI.SetEncryptedVolumeKeyRequest request) {
        keystoreClient.setEncryptedVolumeKey(ProtoConverter.convertFromApi(request));
        return MGMTAPI.SetEncryptedVolumeKeyResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.UnlockMasterKeystoreSlotResponse unlockMasterKeystoreSlot(
            MGMTAPI.UnlockMasterKeystoreSlotRequest request) {
        keystoreClient.unlockMasterKeystoreSlot(ProtoConverter.convertFromApi(request));
        return MGMTAPI.UnlockMasterKeystoreSlotResponse.getDefaultInstance();
    }

    @Override
    public MGMTAPI.CreateMasterKeystoreSlotResponse createMasterKeystoreSlot(
            MGMTAPI.CreateMasterKeystoreSlotRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.createMasterKeystoreSlot(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetDefaultKeyStoreSlotParamsResponse getDefaultKeyStoreSlotParams(
            MGMTAPI.GetDefaultKeyStoreSlotParamsRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getDefaultKeyStoreSlotParams(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetKeyStoreSlotWithoutHashResponse getKeyStoreSlotWithoutHash(
            MGMTAPI.GetKeyStoreSlotWithoutHashRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getKeyStoreSlotWithoutHash(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetAddKeySlotDataResponse getAddKeySlotData(
            MGMTAPI.GetAddKeySlotDataRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getAddKeySlotData(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetEncryptedVolumeKeyResponse getEncryptedVolumeKey(
            MGMTAPI.GetEncryptedVolumeKeyRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getEncryptedVolumeKeys(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetEncryptStatusResponse getEncryptStatusRequest(
            MGMTAPI.GetEncryptStatusRequest request) {
        return ProtoConverter.convertToApi(keystoreClient.getEncryptStatus(ProtoConverter.convertFromApi(request)));
    }

    @Override
    public MGMTAPI.GetFileMetadataDumpResponse getFileMetadataDump(
            MGMTAPI.GetFileMetadataDumpRequest request) {

        // Both checks throw IllegalArgumentException, not ErrorResponseException. The volume UUID
        // must be non-empty, and there must be either a non-empty path or a file id greater than
        // zero.
        Preconditions.checkArgument(!request.getVolumeUuidBytes().isEmpty(),
                "request is missing volume UUID");
        Preconditions.checkArgument(
                !request.getFileBytes().isEmpty() || request.getFileId() > 0,
                "request is missing file ID or path");

        // The volume management client is addressed by the string "volume:" followed by the volume
        // UUID, with interactive retry behaviour.
        final MRCMANAGEMENTServiceClient mrcClient = connectionFactory.
                createVolumeManagementClient("volume:" + request.getVolumeUuid(), RetryOptions.RetryBehavior.INTERACTIVE);

            MRCMANAGEMENT.GetFileMetadataDumpRequest.Builder apiRequestBuilder =
                    MRCMANAGEMENT.GetFileMetadataDumpRequest.newBuilder()
                    .setVolumeUuidBytes(request.getVolumeUuidBytes());
            // A positive file id takes precedence over the path when both are given. The
            // preconditions above guarantee that at least one of them is present.
            if (request.getFileId() > 0) {
                apiRequestBuilder.setFileId(request.getFileId());
            } else {
                assert !request.getFileBytes().isEmpty();
                apiRequestBuilder.setFilePathBytes(request.getFileBytes());
            }

            final MRCMANAGEMENT.FileMetadataDump fileMetadataDump = mrcClient.
                    getFileMetadataDump(apiRequestBuilder.build()).getFileMetadataDump();

            MGMTAPI.GetFileMetadataDumpResponse.Builder apiResponseBuilder =
                    MGMTAPI.GetFileMetadataDumpResponse.newBuilder()
                    .setFileMetadataDump(ProtoConverter.convertToApi(fileMetadataDump));

            MRCDATAMODEL.FileLayout fileLayout = MRCDATAMODEL.FileLayout.getDefaultInstance();
            if (fileMetadataDump.hasDynamicFileMetadata()) {
                fileLayout = fileMetadataDump.getDynamicFileMetadata().getFileLayout();
            } else if (!fileMetadataDump.getOBSOLETEDynamicFileMetadataBytes().isEmpty()) {
                // A parse failure is not fatal. The message goes into the stripe dump list so the
                // caller can see it, and the empty default layout makes the method return after
                // the metadata dump.
                try {
                    fileLayout = TextFormat.parse(
                            fileMetadataDump.getOBSOLETEDynamicFileMetadata(),
                            MRCDATAMODEL.DynamicFileMetadata.class).
                                getFileLayout();
                } catch (IOException e) {
                    String errMsg = String.format(
                            "segment dump for file %s could not be retrieved: %s",
                            fileMetadataDump.getFilePath(), e);
                    Logging.logMessage(6, this, errMsg);
                    apiResponseBuilder.addStripeMetadataDump(errMsg);
                }
            }
            // With no segments, only the metadata dump is returned, plus a parse error if the
            // text-format fallback failed.
            if (fileLayout.getSegmentList().isEmpty()) {
                return apiResponseBuilder.build();
            }

            assert !request.getVolumeUuidBytes().isEmpty() : "invalid request " + request;
            // The file id comes from the dump result, not from the request, because the request
            // may have named the file only by path.
            assert fileMetadataDump.getFileId() > 0L : "incomplete metadata dump result " +
                            fileMetadataDump;

            // This clears the thread's delegation state before the storage-service calls below are
            // made through sessionFactory.
            RpcControl.clearDelegationForThread();
            STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.Builder stripeDumpRequest =
                    STORAGESERVICEMANAGEMENT.GetStripeMetadataDumpRequest.newBuilder()
                        .setVolumeUuidBytes(request.getVolumeUuidBytes())
                        .setFileId(fileMetadataDump.getFileId());
            if (request.getIncludeObjectDumps()) {
                stripeDumpRequest.setIncludeObjectBlockDumps(request.getIncludeObjectDumps());
            }
            long dumpSize = 0;
            // The same builder is reused for every device. The segment offset, stripe number and
            // device id are overwritten before each build(), while the volume, file id and
            // object-dump flag set above stay fixed.
            for (MRCDATAMODEL.Segment productSegment : fileLayout.getSegmentList()) {
                final long segmentStartOffset = productSegment.getStartOffset();
                // When a segment start offset is given, only a segment with exactly that offset is
                // dumped. An offset that falls inside a segment but is not its start matches
                // nothing.
                if (request.hasSegmentStartOffset() &&
                        request.getSegmentStartOffset() != segmentStartOffset) {
                    continue;
                }
                stripeDumpRequest.setSegmentStartOffset(segmentStartOffset);
                List<MRCDATAMODEL.ReplicaSet> stripes = productSegment.getStripeList();
                for (int i = 0; i < stripes.size(); ++i) {
                    // The stripe number is compared with the position in the segment's stripe
                    // list, not with a stored id. A stripe number past the end of the list matches
                    // nothing and adds no stripe dumps.
                    if (request.hasStripeNumber() && i != request.getStripeNumber()) {
                        continue;
                    }
                    stripeDumpRequest.setStripeNumber(i);
                    for (long deviceId : stripes.get(i).getDeviceIdList()) {
                        stripeDumpRequest.setDeviceId(deviceId);
                        // One device failing does not stop the walk. Its error text is logged and
                        // appended to the stripe dumps, so the caller gets partial results with
                        // the failure shown in line.
                        try {
                            ByteString dumpBytes = sessionFactory.createManagementClientForId(
                                    deviceId, RetryOptions.RetryBehavior.INTERACTIVE).
                                        getStripeMetadataDump(stripeDumpRequest.build()).
                                        getStripeMetadataDumpBytes();
                            if (!dumpBytes.isEmpty()) {
                                apiResponseBuilder.addStripeMetadataDumpBytes(dumpBytes);
                                // Only non-empty dumps count toward the size limit. Error messages
                                // added in the catch block below never count.
                                dumpSize += dumpBytes.size();
                            }
                            // The size limit is checked after a device's dump has been added, so
                            // one response can exceed it by up to one device dump. With the
                            // default of 10 * 1024 * 1024 = 10485760 bytes, dumps of 6 MB and 5 MB
                            // return 11 MB. When the limit is hit, the segment offset and stripe
                            // index are recorded and the loops stop, so any devices left in that
                            // stripe and all later stripes and segments are not queried.
                            if (dumpSize > segmentDumpSizeLimit.get()) {
                                apiResponseBuilder.setLastSegmentStartOffset(segmentStartOffset);
                                apiResponseBuilder.setLastStripeNumber(i);
                                return apiResponseBuilder.build();
                            }
                        } catch (IOException e) {
                            String errMessage = String.format(
                                    "segment dump for file %s (file id:%d, segment offset: %s, stripe: %s, device id: %s) could not be retrieved: %s",
                                    fileMetadataDump.getFilePath(), fileMetadataDump.getFileId(),
                                    segmentStartOffset, i, deviceId, e);
                            Logging.logMessage(6, this,
                                    errMessage);
                            apiResponseBuilder.addStripeMetadataDump(errMessage);
                        }
                    }
                }
            }
            return apiResponseBuilder.build();
    }
}
