/*
 * Maps messages between the management API and the services by reflection. Most methods hand the
 * source message and a fresh builder of the target type to copy, then build. copy walks the
 * source's set fields, uses convertValue to convert nested messages recursively and enum values by
 * descriptor name, and returns the builder. Where the two sides name a field differently or need a
 * mapping by hand, a method copies first and then sets or adds those fields itself. Bare enum
 * values go through convertEnum, which throws IllegalArgumentException where copy would just drop
 * the value.
 */
package com.peldavik.api;

import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.CERTIFICATE;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.KEYSTORE;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.NETWORKTESTMGMT;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.peldavik.proto.POLICIES;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.TENANT;
import com.peldavik.proto.USERDATAMODEL;
import com.peldavik.proto.USERMGMT;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.ProtocolMessageEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts between the management API's messages (MGMTAPI) and the services' own messages. Fields
 * are matched by name, one to one, nested messages and enum values (by name) included; a field
 * (or a field's enum value) the other side doesn't have, or has in another kind, is left out.
 */
final class ProtoConverter {

    private ProtoConverter() {
    }

//SKIP convertToApi <any> <any>
    public static ACCOUNTING.Entity accountingEntityFromApi(MGMTAPI.ConsumingEntity from) {
        // Copies the consuming entity's same-named fields into an accounting entity;
        // quotaEntityFromApi sends the same API message to a quota entity instead.
        return copy(from, ACCOUNTING.Entity.newBuilder()).build();
    }

    public static DIRREGISTRY.GetAuditLogRequest auditLogRequestFromApi(MGMTAPI.GetAuditLogRequest from) {
        // Audit-log requests copy by name; their events come back one by one through
        // auditEventToApi.
        return copy(from, DIRREGISTRY.GetAuditLogRequest.newBuilder()).build();
    }

    public static MGMTAPI.ConsumingEntity consumingEntityToApi(QUOTADATAMODEL.ConsumingEntity from) {
        // The quota model's consuming entity mapped back; quotaUsageToApi uses this for the single
        // consumer it adds.
        return copy(from, MGMTAPI.ConsumingEntity.newBuilder()).build();
    }

    /**
     * Bare enum conversions like this one throw IllegalArgumentException from Enum.valueOf for a
     * value whose name the target enum lacks, rather than dropping it as copy does.
     */
    public static MGMTAPI.FiringRule.AlertState convert(AUTOMATION.AlertState from) {
        return convertEnum(from, MGMTAPI.FiringRule.AlertState.class);
    }

    public static MGMTAPI.FiringRule.RuleSeverity convert(AUTOMATION.RuleDescriptor.Severity from) {
        // Rule severities follow the same by-name rule; a Severity without an API RuleSeverity of
        // that name throws.
        return convertEnum(from, MGMTAPI.FiringRule.RuleSeverity.class);
    }

    public static MGMTAPI.TaskInfo convert(MAINTENANCEAPI.TaskInfo from) {
        return copy(from, MGMTAPI.TaskInfo.newBuilder()).build();
    }

    public static MAINTENANCEAPI.CatchUpSettings convert(MGMTAPI.CatchUpSettings from) {
        // Each task settings message (catch-up, copy files, rebalance and scrub here, and delete
        // files in convertFromApi) converts by plain copy, so a setting without a same-named
        // maintenance field is silently lost.
        return copy(from, MAINTENANCEAPI.CatchUpSettings.newBuilder()).build();
    }

    public static MAINTENANCEAPI.CopyFilesSettings convert(MGMTAPI.CopyFilesSettings from) {
        return copy(from, MAINTENANCEAPI.CopyFilesSettings.newBuilder()).build();
    }

    /** The task ids restrict the answer (named otherwise in the maintenance API). */
    public static MAINTENANCEAPI.GetTasksRequest convert(MGMTAPI.GetTaskListRequest from) {
        // The ids are appended after copy, in their order: ["t1", "t2"] gives two restrictToTaskId
        // entries, and an empty list adds none.
        return copy(from, MAINTENANCEAPI.GetTasksRequest.newBuilder()).addAllRestrictToTaskId(from.getTaskIdList()).build();
    }

    public static MAINTENANCEAPI.RebalanceSettings convert(MGMTAPI.RebalanceSettings from) {
        return copy(from, MAINTENANCEAPI.RebalanceSettings.newBuilder()).build();
    }

    public static MAINTENANCEAPI.ScrubSettings convert(MGMTAPI.ScrubSettings from) {
        return copy(from, MAINTENANCEAPI.ScrubSettings.newBuilder()).build();
    }

    public static MAINTENANCEAPI.TaskPriority convert(MGMTAPI.TaskPriority from) {
        // TaskPriority and TaskType use convertEnum, so an API value without a same-named
        // maintenance constant throws instead of being dropped.
        return convertEnum(from, MAINTENANCEAPI.TaskPriority.class);
    }

    public static MAINTENANCEAPI.TaskType convert(MGMTAPI.TaskType from) {
        return convertEnum(from, MAINTENANCEAPI.TaskType.class);
    }

    public static List<MAINTENANCEAPI.MakeDeviceSettings> convert(List<MGMTAPI.MakeDeviceSettings> from) {
        // The list is sized to the input and filled in the same order, each entry converted on its
        // own by copy; an empty list gives an empty list.
        List<MAINTENANCEAPI.MakeDeviceSettings> result = new ArrayList<>(from.size());
        for (MGMTAPI.MakeDeviceSettings settings : from) {
            result.add(copy(settings, MAINTENANCEAPI.MakeDeviceSettings.newBuilder()).build());
        }
        return result;
    }

    public static AUTOMATION.IndividualAction.ActionType convertActionType(MGMTAPI.RuleAction.ActionType from) {
        // Matches by constant name, so a RuleAction.ActionType constant must exist under the same
        // name in IndividualAction.ActionType.
        return convertEnum(from, AUTOMATION.IndividualAction.ActionType.class);
    }

    public static AUTOMATION.AlertConfiguration convertAlertConfiguration(MGMTAPI.AlertConfiguration from) {
        return copy(from, AUTOMATION.AlertConfiguration.newBuilder()).build();
    }

    public static AUTOMATION.SignalingEntity convertFromApi(MGMTAPI.AlertQualifiers from) {
        return copy(from, AUTOMATION.SignalingEntity.newBuilder()).build();
    }

    public static CONFIGURATION.GlobalConfigurationType convertFromApi(MGMTAPI.ConfigurationType from) {
        // Configuration types map by constant name, so each MGMTAPI.ConfigurationType needs a
        // CONFIGURATION.GlobalConfigurationType constant of the same name.
        return convertEnum(from, CONFIGURATION.GlobalConfigurationType.class);
    }

    public static CONFIGURATION.CreateGlobalConfigurationRequest convertFromApi(MGMTAPI.CreateConfigurationRequest from) {
        return copy(from, CONFIGURATION.CreateGlobalConfigurationRequest.newBuilder()).build();
    }

    public static KEYSTORE.CreateMasterKeystoreSlotRequest convertFromApi(MGMTAPI.CreateMasterKeystoreSlotRequest from) {
        // Keystore requests here and in the other KEYSTORE conversions copy by name, so a field
        // named differently on the two sides ends up absent without error.
        return copy(from, KEYSTORE.CreateMasterKeystoreSlotRequest.newBuilder()).build();
    }

    public static KEYSTORE.CreateNewUserKeystoreSlotRequest convertFromApi(MGMTAPI.CreateNewUserKeystoreSlotRequest from) {
        return copy(from, KEYSTORE.CreateNewUserKeystoreSlotRequest.newBuilder()).build();
    }

    public static USERMGMT.CreateUserRequest convertFromApi(MGMTAPI.CreateUserRequest from) {
        return copy(from, USERMGMT.CreateUserRequest.newBuilder()).build();
    }

    public static MAINTENANCEAPI.DeleteFilesSettings convertFromApi(MGMTAPI.DeleteFilesSettings from) {
        return copy(from, MAINTENANCEAPI.DeleteFilesSettings.newBuilder()).build();
    }

    public static POLICIES.DeletePolicyRulesRequest convertFromApi(MGMTAPI.DeletePolicyRulesRequest from) {
        return copy(from, POLICIES.DeletePolicyRulesRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetAddKeySlotDataRequest convertFromApi(MGMTAPI.GetAddKeySlotDataRequest from) {
        return copy(from, KEYSTORE.GetAddKeySlotDataRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetDefaultKeyStoreSlotParamsRequest convertFromApi(MGMTAPI.GetDefaultKeyStoreSlotParamsRequest from) {
        return copy(from, KEYSTORE.GetDefaultKeyStoreSlotParamsRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetEncryptStatusRequest convertFromApi(MGMTAPI.GetEncryptStatusRequest from) {
        return copy(from, KEYSTORE.GetEncryptStatusRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetEncryptedVolumeKeysRequest convertFromApi(MGMTAPI.GetEncryptedVolumeKeyRequest from) {
        return copy(from, KEYSTORE.GetEncryptedVolumeKeysRequest.newBuilder()).build();
    }

    public static AUTOMATION.GetActiveAlertsRequest convertFromApi(MGMTAPI.GetFiringRulesRequest from) {
        return copy(from, AUTOMATION.GetActiveAlertsRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetKeyStoreSlotWithoutHashRequest convertFromApi(MGMTAPI.GetKeyStoreSlotWithoutHashRequest from) {
        return copy(from, KEYSTORE.GetKeyStoreSlotWithoutHashRequest.newBuilder()).build();
    }

    public static DIRREGISTRY.GetLatestEventRequest convertFromApi(MGMTAPI.GetLatestEventRequest from) {
        return copy(from, DIRREGISTRY.GetLatestEventRequest.newBuilder()).build();
    }

    public static KEYSTORE.GetMasterKeystoreSlotsRequest convertFromApi(MGMTAPI.GetMasterKeystoreSlotsRequest from) {
        return copy(from, KEYSTORE.GetMasterKeystoreSlotsRequest.newBuilder()).build();
    }

    public static DIRVOLUMES.GetVolumeMappingInfosRequest convertFromApi(MGMTAPI.GetVolumeMappingInfosRequest from) {
        return copy(from, DIRVOLUMES.GetVolumeMappingInfosRequest.newBuilder()).build();
    }

    public static GlobalTypes.AccessControlList convertFromApi(MGMTAPI.Acl from) {
        return copy(from, GlobalTypes.AccessControlList.newBuilder()).build();
    }

    public static LABEL.Label convertFromApi(MGMTAPI.Label from) {
        // LabelFromApiFunction applies this to each label.
        return copy(from, LABEL.Label.newBuilder()).build();
    }

    public static NOTIFICATIONSDATAMODEL.NotificationRule convertFromApi(MGMTAPI.NotificationRule from) {
        return copy(from, NOTIFICATIONSDATAMODEL.NotificationRule.newBuilder()).build();
    }

    public static KEYSTORE.RemoveKeystoreSlotRequest convertFromApi(MGMTAPI.RemoveKeystoreSlotRequest from) {
        return copy(from, KEYSTORE.RemoveKeystoreSlotRequest.newBuilder()).build();
    }

    public static KEYSTORE.RemoveMasterKeystoreSlotRequest convertFromApi(MGMTAPI.RemoveMasterKeystoreSlotRequest from) {
        return copy(from, KEYSTORE.RemoveMasterKeystoreSlotRequest.newBuilder()).build();
    }

    public static KEYSTORE.SetEncryptedVolumeKeyRequest convertFromApi(MGMTAPI.SetEncryptedVolumeKeyRequest from) {
        return copy(from, KEYSTORE.SetEncryptedVolumeKeyRequest.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig convertFromApi(MGMTAPI.SystemConfiguration.SmtpServerConfig from) {
        // Converts a mail server config on its own, as ManagementSession.sendEmail receives it
        // separately.
        return copy(from, GLOBALCONFIGURATION.SystemConfiguration.SmtpServerConfig.newBuilder()).build();
    }

    public static KEYSTORE.UnlockMasterKeystoreSlotRequest convertFromApi(MGMTAPI.UnlockMasterKeystoreSlotRequest from) {
        return copy(from, KEYSTORE.UnlockMasterKeystoreSlotRequest.newBuilder()).build();
    }

    public static USERMGMT.UpdateUserRequest convertFromApi(MGMTAPI.UpdateUserRequest from) {
        return copy(from, USERMGMT.UpdateUserRequest.newBuilder()).build();
    }

    public static POLICIES.GetPolicyRuleSetsRequest convertFromApi(MGMTAPI.GetPolicyRuleSetsRequest from) {
        return copy(from, POLICIES.GetPolicyRuleSetsRequest.newBuilder()).build();
    }

    public static POLICIES.GetPolicyRulesRequest convertFromApi(MGMTAPI.GetPolicyRulesRequest from) {
        return copy(from, POLICIES.GetPolicyRulesRequest.newBuilder()).build();
    }

    public static POLICIES.CreatePolicyRuleRequest convertFromApi(MGMTAPI.CreatePolicyRuleRequest from) {
        return copy(from, POLICIES.CreatePolicyRuleRequest.newBuilder()).build();
    }

    public static POLICIES.UpdatePolicyRulesRequest convertFromApi(MGMTAPI.UpdatePolicyRulesRequest from) {
        return copy(from, POLICIES.UpdatePolicyRulesRequest.newBuilder()).build();
    }

    public static POLICIES.CreatePolicyRuleSetRequest convertFromApi(MGMTAPI.CreatePolicyRuleSetRequest from) {
        return copy(from, POLICIES.CreatePolicyRuleSetRequest.newBuilder()).build();
    }

    public static POLICIES.ChangePolicyRulePriorityRequest convertFromApi(MGMTAPI.ChangePolicyRulePriorityRequest from) {
        return copy(from, POLICIES.ChangePolicyRulePriorityRequest.newBuilder()).build();
    }

    public static POLICIES.GetPolicyPresetsRequest convertFromApi(MGMTAPI.GetPolicyPresetsRequest from) {
        return copy(from, POLICIES.GetPolicyPresetsRequest.newBuilder()).build();
    }

    public static USERMGMT.CreateAccessKeyCredentialsRequest convertFromApi(MGMTAPI.CreateAccessKeyCredentialsRequest from) {
        return copy(from, USERMGMT.CreateAccessKeyCredentialsRequest.newBuilder()).build();
    }

    public static USERMGMT.DeleteAccessKeyCredentialsRequest convertFromApi(MGMTAPI.DeleteAccessKeyCredentialsRequest from) {
        return copy(from, USERMGMT.DeleteAccessKeyCredentialsRequest.newBuilder()).build();
    }

    public static USERMGMT.ImportAccessKeyCredentialsRequest convertFromApi(MGMTAPI.ImportAccessKeysRequest from) {
        // The message name changes from ImportAccessKeys to ImportAccessKeyCredentials, which copy
        // ignores, since only field names count.
        return copy(from, USERMGMT.ImportAccessKeyCredentialsRequest.newBuilder()).build();
    }

    public static HEALTHMANAGER.GetDeviceGroupsRequest convertFromApi(MGMTAPI.GetDeviceGroupsRequest from) {
        return copy(from, HEALTHMANAGER.GetDeviceGroupsRequest.newBuilder()).build();
    }

    public static MGMTAPI.GetPolicyRuleSetsResponse convertToApi(POLICIES.GetPolicyRuleSetsResponse from) {
        // From here to the device groups response, each convertToApi is the response side of a
        // request converted by a convertFromApi above.
        return copy(from, MGMTAPI.GetPolicyRuleSetsResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetPolicyRulesResponse convertToApi(POLICIES.GetPolicyRulesResponse from) {
        return copy(from, MGMTAPI.GetPolicyRulesResponse.newBuilder()).build();
    }

    public static MGMTAPI.CreatePolicyRuleResponse convertToApi(POLICIES.CreatePolicyRuleResponse from) {
        return copy(from, MGMTAPI.CreatePolicyRuleResponse.newBuilder()).build();
    }

    public static MGMTAPI.UpdatePolicyRulesResponse convertToApi(POLICIES.UpdatePolicyRulesResponse from) {
        return copy(from, MGMTAPI.UpdatePolicyRulesResponse.newBuilder()).build();
    }

    public static MGMTAPI.DeletePolicyRulesResponse convertToApi(POLICIES.DeletePolicyRulesResponse from) {
        return copy(from, MGMTAPI.DeletePolicyRulesResponse.newBuilder()).build();
    }

    public static MGMTAPI.CreatePolicyRuleSetResponse convertToApi(POLICIES.CreatePolicyRuleSetResponse from) {
        return copy(from, MGMTAPI.CreatePolicyRuleSetResponse.newBuilder()).build();
    }

    public static MGMTAPI.ChangePolicyRulePriorityResponse convertToApi(POLICIES.ChangePolicyRulePriorityResponse from) {
        return copy(from, MGMTAPI.ChangePolicyRulePriorityResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetPolicyPresetsResponse convertToApi(POLICIES.GetPolicyPresetsResponse from) {
        return copy(from, MGMTAPI.GetPolicyPresetsResponse.newBuilder()).build();
    }

    public static MGMTAPI.CreateAccessKeyCredentialsResponse convertToApi(USERMGMT.CreateAccessKeyCredentialsResponse from) {
        return copy(from, MGMTAPI.CreateAccessKeyCredentialsResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetDeviceGroupsResponse convertToApi(HEALTHMANAGER.GetDeviceGroupsResponse from) {
        return copy(from, MGMTAPI.GetDeviceGroupsResponse.newBuilder()).build();
    }

    public static MGMTAPI.RuleDescriptor convertRule(AUTOMATION.RuleDescriptor from) {
        // ConfigProtoConverter.toApi reaches rules through this method as well.
        return copy(from, MGMTAPI.RuleDescriptor.newBuilder()).build();
    }

    public static MGMTAPI.TaskInfo.TaskState convertTaskState(MAINTENANCEAPI.TaskState from) {
        // Task states map by name through convertEnum and throw for a state the API enum lacks.
        return convertEnum(from, MGMTAPI.TaskInfo.TaskState.class);
    }

    public static MGMTAPI.CsrState convertToApi(CERTIFICATE.CsrState from) {
        return convertEnum(from, MGMTAPI.CsrState.class);
    }

    public static MGMTAPI.LicenseVerificationResult convertToApi(CONFIGURATION.LicenseVerificationResult from) {
        return convertEnum(from, MGMTAPI.LicenseVerificationResult.class);
    }

    /**
     * FileSystemCheckBeforeMount, MountState and TrimDeviceMethod map to the API here and back in
     * convertUpdateDeviceRequest, both ways by constant name.
     */
    public static MGMTAPI.Device.FileSystemCheckBeforeMount convertToApi(DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount from) {
        return convertEnum(from, MGMTAPI.Device.FileSystemCheckBeforeMount.class);
    }

    public static MGMTAPI.Device.MountState convertToApi(DIRDATAMODEL.StorageDevice.MountState from) {
        return convertEnum(from, MGMTAPI.Device.MountState.class);
    }

    public static MGMTAPI.Device.TrimDeviceMethod convertToApi(DIRDATAMODEL.StorageDevice.TrimDeviceMethod from) {
        return convertEnum(from, MGMTAPI.Device.TrimDeviceMethod.class);
    }

    public static MGMTAPI.GetLatestEventResponse convertToApi(DIRREGISTRY.GetLatestEventResponse from) {
        return copy(from, MGMTAPI.GetLatestEventResponse.newBuilder()).build();
    }

    public static MGMTAPI.Device.DeviceHealth convertToApi(DIRREGISTRY.StorageDeviceState.DeviceHealth from) {
        return copy(from, MGMTAPI.Device.DeviceHealth.newBuilder()).build();
    }

    public static MGMTAPI.VolumeMappingInfo convertToApi(DIRVOLUMES.VolumeMappingInfo from) {
        // copy can't fill volumeUuid from the registry's uuid, so it is set afterwards: uuid "v1"
        // gives volumeUuid "v1".
        return copy(from, MGMTAPI.VolumeMappingInfo.newBuilder()).setVolumeUuid(from.getUuid()).build();
    }

    public static MGMTAPI.HealthManagerStatus convertToApi(HEALTHMANAGER.HealthManagerStatus from) {
        return copy(from, MGMTAPI.HealthManagerStatus.newBuilder()).build();
    }

    public static MGMTAPI.CreateMasterKeystoreSlotResponse convertToApi(KEYSTORE.CreateMasterKeystoreSlotResponse from) {
        // This and the keystore responses after it come back to the API by plain copy.
        return copy(from, MGMTAPI.CreateMasterKeystoreSlotResponse.newBuilder()).build();
    }

    public static MGMTAPI.CreateNewUserKeystoreSlotResponse convertToApi(KEYSTORE.CreateNewUserKeystoreSlotResponse from) {
        return copy(from, MGMTAPI.CreateNewUserKeystoreSlotResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetAddKeySlotDataResponse convertToApi(KEYSTORE.GetAddKeySlotDataResponse from) {
        return copy(from, MGMTAPI.GetAddKeySlotDataResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetDefaultKeyStoreSlotParamsResponse convertToApi(KEYSTORE.GetDefaultKeyStoreSlotParamsResponse from) {
        return copy(from, MGMTAPI.GetDefaultKeyStoreSlotParamsResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetEncryptStatusResponse convertToApi(KEYSTORE.GetEncryptStatusResponse from) {
        return copy(from, MGMTAPI.GetEncryptStatusResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetEncryptedVolumeKeyResponse convertToApi(KEYSTORE.GetEncryptedVolumeKeysResponse from) {
        // The keystore's plural GetEncryptedVolumeKeysResponse comes back as the API's singular
        // response, just as the request goes the other way in convertFromApi.
        return copy(from, MGMTAPI.GetEncryptedVolumeKeyResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetKeyStoreSlotWithoutHashResponse convertToApi(KEYSTORE.GetKeyStoreSlotWithoutHashResponse from) {
        return copy(from, MGMTAPI.GetKeyStoreSlotWithoutHashResponse.newBuilder()).build();
    }

    public static MGMTAPI.GetMasterKeystoreSlotsResponse convertToApi(KEYSTORE.GetMasterKeystoreSlotsResponse from) {
        return copy(from, MGMTAPI.GetMasterKeystoreSlotsResponse.newBuilder()).build();
    }

    public static MGMTAPI.FileMetadataDump convertToApi(MRCMANAGEMENT.FileMetadataDump from) {
        return copy(from, MGMTAPI.FileMetadataDump.newBuilder()).build();
    }

    public static MGMTAPI.GetNetworkTestResultResponse convertToApi(NETWORKTESTMGMT.GetNetworkTestResultResponse from) {
        return copy(from, MGMTAPI.GetNetworkTestResultResponse.newBuilder()).build();
    }

    public static MGMTAPI.NotificationRule convertToApi(NOTIFICATIONSDATAMODEL.NotificationRule from) {
        // With convertFromApi for NotificationRule, a rule converts both ways; a field that only
        // one side has is lost in a round trip.
        return copy(from, MGMTAPI.NotificationRule.newBuilder()).build();
    }

    public static DIRREGISTRY.UpdateDeviceRequest convertUpdateDeviceRequest(MGMTAPI.UpdateDeviceRequest from) {
        // copy carries the same-named fields first. The conditions below then set the fields the
        // registry names or types differently, each only when the API request has it set, so an
        // unset API field stays unset in the registry request.
        DIRREGISTRY.UpdateDeviceRequest.Builder to = copy(from, DIRREGISTRY.UpdateDeviceRequest.newBuilder());
        if (from.hasSetDeviceStatus()) {
            // By-name enum conversion throws IllegalArgumentException when the registry's Status
            // lacks the API value's name.
            to.setNewStatus(convertEnum(from.getSetDeviceStatus(), DIRDATAMODEL.StorageDevice.Status.class));
        }
        // Tags go over only when updateDeviceTags is true; with the flag on and no tags, an empty
        // DeviceTags message is sent.
        if (from.getUpdateDeviceTags()) {
            to.setDeviceTags(DIRREGISTRY.DeviceTags.newBuilder().addAllTags(from.getDeviceTagsList()));
        }
        if (from.hasDeviceType()) {
            // The single API device type becomes one entry of the registry's repeated deviceType,
            // mapped by fromApiDeviceType: METADATA becomes METADATA_DEVICE.
            to.addDeviceType(fromApiDeviceType(from.getDeviceType()));
        }
        if (from.hasRemoveDeviceType()) {
            // The registry names this field removeDeviceTypes, so copy can't match it.
            to.setRemoveDeviceTypes(from.getRemoveDeviceType());
        }
        if (from.hasSetLedStatus()) {
            // LED status, mount state, filesystem check and trim method all map by constant name
            // and throw on a name the registry enum lacks.
            to.setLedStatus(convertEnum(from.getSetLedStatus(), DIRDATAMODEL.StorageDevice.LEDStatus.class));
        }
        if (from.hasSetDeviceHealth()) {
            // Health is a nested message, copied field by field into the registry's DeviceHealth
            // builder.
            to.setDeviceHealth(copy(from.getSetDeviceHealth(), DIRREGISTRY.StorageDeviceState.DeviceHealth.newBuilder()));
        }
        if (from.hasSetMountState()) {
            to.setMountState(convertEnum(from.getSetMountState(), DIRDATAMODEL.StorageDevice.MountState.class));
        }
        if (from.hasSetFilesystemCheckBeforeMount()) {
            to.setFilesystemCheckBeforeMount(convertEnum(from.getSetFilesystemCheckBeforeMount(),
                    DIRDATAMODEL.StorageDevice.FileSystemCheckBeforeMount.class));
        }
        if (from.hasSetTrimDeviceMethod()) {
            to.setTrimDeviceMethod(convertEnum(from.getSetTrimDeviceMethod(),
                    DIRDATAMODEL.StorageDevice.TrimDeviceMethod.class));
        }
        return to.build();
    }

    public static CERTIFICATE.CertificateSubject fromApi(MGMTAPI.CertificateSubject from) {
        return copy(from, CERTIFICATE.CertificateSubject.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.FailureDomainConfiguration fromApi(MGMTAPI.FailureDomainConfiguration from) {
        // Failure domain configurations copy both ways, here and in toApi below, by name.
        return copy(from, GLOBALCONFIGURATION.FailureDomainConfiguration.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.SystemConfiguration fromApi(MGMTAPI.SystemConfiguration from) {
        return copy(from, GLOBALCONFIGURATION.SystemConfiguration.newBuilder()).build();
    }

    public static USERDATAMODEL.UserConfiguration fromApi(MGMTAPI.UserConfiguration from) {
        return copy(from, USERDATAMODEL.UserConfiguration.newBuilder()).build();
    }

    public static QUOTADATAMODEL.ConsumingEntity quotaEntityFromApi(MGMTAPI.ConsumingEntity from) {
        // quotaFromApi uses this for the first consumer only.
        return copy(from, QUOTADATAMODEL.ConsumingEntity.newBuilder()).build();
    }

    public static QUOTADATAMODEL.QuotaPool quotaFromApi(MGMTAPI.Quota from) {
        // Built by hand rather than by copy: the pool id comes from id, only the first consumer
        // becomes the assigned entity, and each limit becomes one quota resource. For example, a
        // quota with consumers [A, B] and two limits yields a pool assigned to A with two
        // resources.
        QUOTADATAMODEL.QuotaPool.Builder to = QUOTADATAMODEL.QuotaPool.newBuilder().setQuotaPoolId(from.getId());
        if (from.getConsumerCount() > 0) {
            to.setAssignedEntity(quotaEntityFromApi(from.getConsumer(0)));
        }
        for (MGMTAPI.Resource limit : from.getLimitsList()) {
            // One quota Resource per limit, in order; a type that fails to convert aborts the
            // whole conversion.
            to.addQuota(QUOTADATAMODEL.Resource.newBuilder()
                    .setUnit(resourceTypeFromApi(limit.getType()))
                    .setValue(limit.getValue()));
        }
        return to.build();
    }

    public static QUOTADATAMODEL.QuotaPool quotaPoolConfigurationFromApi(MGMTAPI.QuotaPoolConfiguration from) {
        // Unlike quotaFromApi, a pool configuration is copied purely by name, so its id and limits
        // carry over only where names agree.
        return copy(from, QUOTADATAMODEL.QuotaPool.newBuilder()).build();
    }

    public static MGMTAPI.Quota quotaUsageToApi(QUOTADATAMODEL.QuotaResourceUsage from) {
        // Always yields exactly one consumer and one limit, taken from the usage's consuming
        // entity and limit.
        return MGMTAPI.Quota.newBuilder()
                .setId(from.getQuotaPoolId())
                .addConsumer(consumingEntityToApi(from.getConsumingEntity()))
                .addLimits(resourceToApi(from.getLimit()))
                .build();
    }

    public static MGMTAPI.Resource resourceToApi(QUOTADATAMODEL.Resource from) {
        MGMTAPI.Resource.Builder to = copy(from, MGMTAPI.Resource.newBuilder());
        // The type is looked up before hasUnit is checked; for an unset unit, getUnit returns the
        // enum's default and the result is ignored.
        MGMTAPI.Resource.Type type = resourceTypeToApi(from.getUnit());
        // A unit the API doesn't know leaves type unset instead of throwing, unlike the other enum
        // conversions here.
        if (from.hasUnit() && type != null) {
            to.setType(type);
        }
        return to.build();
    }

    public static QUOTADATAMODEL.Resource.Unit resourceTypeFromApi(MGMTAPI.Resource.Type from) {
        // Throws IllegalArgumentException for an API type without a same-named Unit; only the
        // reverse direction guards against that.
        return convertEnum(from, QUOTADATAMODEL.Resource.Unit.class);
    }

    /** Returns null for a unit the API has no resource type for. */
    public static MGMTAPI.Resource.Type resourceTypeToApi(QUOTADATAMODEL.Resource.Unit from) {
        // Looking the name up in the descriptor first keeps convertEnum from throwing
        // IllegalArgumentException.
        return MGMTAPI.Resource.Type.getDescriptor().findValueByName(from.name()) == null
                ? null : convertEnum(from, MGMTAPI.Resource.Type.class);
    }

    public static AUTOMATION.RestrictTime restrictTimeFromApi(MGMTAPI.RestrictTime from) {
        return copy(from, AUTOMATION.RestrictTime.newBuilder()).build();
    }

    public static TENANT.Tenant tenantFromApi(MGMTAPI.TenantDomainConfiguration from) {
        // The API's name and the tenant service's tenantName differ, so copy can't carry it; the
        // hasName check sets it only when present.
        TENANT.Tenant.Builder to = copy(from, TENANT.Tenant.newBuilder());
        if (from.hasName()) {
            to.setTenantName(from.getName());
        }
        return to.build();
    }

    public static MGMTAPI.TenantDomainConfiguration tenantToApi(TENANT.Tenant from) {
        MGMTAPI.TenantDomainConfiguration.Builder to = copy(from, MGMTAPI.TenantDomainConfiguration.newBuilder());
        // The same mapping as tenantFromApi in reverse: tenantName goes to name only when set.
        if (from.hasTenantName()) {
            to.setName(from.getTenantName());
        }
        return to.build();
    }

    /**
     * The registry's volume metadata for a new volume: its tenant ("domain"); empty when the request
     * names none, and the registry then takes the caller's tenant.
     */
    public static DIRVOLUMES.VolumeMetadata toVolumeConfiguration(MGMTAPI.CreateVolumeRequest from) {
        return copy(from, DIRVOLUMES.VolumeMetadata.newBuilder()).build();
    }

    public static MGMTAPI.AuditEvent auditEventToApi(DIRDATAMODEL.AuditEvent from) {
        return copy(from, MGMTAPI.AuditEvent.newBuilder()).build();
    }

    public static MGMTAPI.EntityUsage entityUsageToApi(ACCOUNTING.GetAccountingResponse.EntityUsage from) {
        return copy(from, MGMTAPI.EntityUsage.newBuilder()).build();
    }

    /**
     * The toApi overloads below differ only in parameter type; Java picks the one that matches the
     * argument's static type at compile time.
     */
    public static MGMTAPI.CertificateAuthority toApi(CERTIFICATE.CertificateAuthority from) {
        return copy(from, MGMTAPI.CertificateAuthority.newBuilder()).build();
    }

    public static MGMTAPI.CertificateRecord toApi(CERTIFICATE.CertificateRecord from) {
        return copy(from, MGMTAPI.CertificateRecord.newBuilder()).build();
    }

    public static MGMTAPI.AddCertificateResponse toApi(CERTIFICATE.AddCertificateResponse from) {
        return copy(from, MGMTAPI.AddCertificateResponse.newBuilder()).build();
    }

    public static MGMTAPI.Certificate toApi(CERTIFICATE.Certificate from) {
        return copy(from, MGMTAPI.Certificate.newBuilder()).build();
    }

    public static MGMTAPI.CertificateSubject toApi(CERTIFICATE.CertificateSubject from) {
        return copy(from, MGMTAPI.CertificateSubject.newBuilder()).build();
    }

    public static MGMTAPI.GetConfigurationResponse toApi(CONFIGURATION.GetGlobalConfigurationResponse from) {
        return copy(from, MGMTAPI.GetConfigurationResponse.newBuilder()).build();
    }

    public static MGMTAPI.FailureDomainConfiguration toApi(GLOBALCONFIGURATION.FailureDomainConfiguration from) {
        return copy(from, MGMTAPI.FailureDomainConfiguration.newBuilder()).build();
    }

    public static MGMTAPI.SystemConfiguration toApi(GLOBALCONFIGURATION.SystemConfiguration from) {
        // With fromApi(SystemConfiguration), the system configuration converts both ways by plain
        // copy.
        return copy(from, MGMTAPI.SystemConfiguration.newBuilder()).build();
    }

    public static MGMTAPI.QuotaPoolConfiguration toApi(QUOTADATAMODEL.QuotaPool from) {
        // The reverse of quotaPoolConfigurationFromApi, again purely by name.
        return copy(from, MGMTAPI.QuotaPoolConfiguration.newBuilder()).build();
    }

    public static MGMTAPI.UserConfiguration toApi(USERDATAMODEL.UserConfiguration from) {
        return copy(from, MGMTAPI.UserConfiguration.newBuilder()).build();
    }

    /** The content's type is the API's own (DATA, METADATA, REGISTRY). */
    public static MGMTAPI.DeviceContent toApiDeviceContent(DIRREGISTRY.StorageDeviceState.Content from) {
        // copy carries contentType only if the API enum has a constant with the registry value's
        // name; the switch in toApiDeviceType then sets it whenever the registry message has one,
        // so DATA_DEVICE becomes DATA.
        MGMTAPI.DeviceContent.Builder to = copy(from, MGMTAPI.DeviceContent.newBuilder());
        if (from.hasContentType()) {
            to.setContentType(toApiDeviceType(from.getContentType()));
        }
        return to.build();
    }

    public static MGMTAPI.Device.Status toApiDeviceStatus(DIRDATAMODEL.StorageDevice.Status from) {
        // Device status maps by constant name and throws on a name the API's Device.Status lacks.
        return convertEnum(from, MGMTAPI.Device.Status.class);
    }

    public static MGMTAPI.DeviceContent.ContentType toApiDeviceType(DIRTYPES.ServiceOrDeviceType from) {
        // Only the three device kinds map; any other ServiceOrDeviceType throws
        // IllegalArgumentException, so content of a service type fails the whole conversion.
        switch (from) {
            case DATA_DEVICE:
                return MGMTAPI.DeviceContent.ContentType.DATA;
            case METADATA_DEVICE:
                return MGMTAPI.DeviceContent.ContentType.METADATA;
            case DIR_DEVICE:
                return MGMTAPI.DeviceContent.ContentType.REGISTRY;
            default:
                throw new IllegalArgumentException(from + " is no device type");
        }
    }

    private static DIRTYPES.ServiceOrDeviceType fromApiDeviceType(MGMTAPI.DeviceContent.ContentType from) {
        // The inverse of toApiDeviceType; any other constant throws IllegalArgumentException.
        switch (from) {
            case DATA:
                return DIRTYPES.ServiceOrDeviceType.DATA_DEVICE;
            case METADATA:
                return DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE;
            case REGISTRY:
                return DIRTYPES.ServiceOrDeviceType.DIR_DEVICE;
            default:
                throw new IllegalArgumentException("unknown device type " + from);
        }
    }

    public static MGMTAPI.FailureDomainInfo toApiFailureDomainInfo(DIRREGISTRY.FailureDomainInfo from) {
        return copy(from, MGMTAPI.FailureDomainInfo.newBuilder()).build();
    }

    public static MGMTAPI.Device.LEDStatus toApiLedStatus(DIRDATAMODEL.StorageDevice.LEDStatus from) {
        return convertEnum(from, MGMTAPI.Device.LEDStatus.class);
    }

    /** Fields named otherwise in the registry's volume (and its dynamic info) are set by hand. */
    public static MGMTAPI.Volume.Builder toApiVolumeBuilder(DIRVOLUMES.RegisteredVolume from) {
        // When the registry volume has no dynamic info, this getter gives a default instance, so
        // copy adds nothing from it and the space figures set by hand become 0.
        DIRVOLUMES.DynamicVolumeInfo info = from.getDynamicInfo();
        // The volume is copied first and the dynamic info over it, so a singular field both have
        // ends with the info's value and a repeated one gets both lists appended. The renamed
        // fields are set last by hand, and scheduledForDeletion is true exactly when an erasure
        // request timestamp is present, whatever its value.
        MGMTAPI.Volume.Builder to = copy(info, copy(from, MGMTAPI.Volume.newBuilder()))
                .setVolumeUuid(from.getUuid())
                .addAllBucketNames(from.getBucketNameList())
                .setIsExclusiveVolumeBucket(from.getExclusiveVolumeBucket())
                .setUsedDiskSpaceBytes(info.getBytesUsed())
                .setUsedLogicalSpaceBytes(info.getLogicalBytesUsed())
                .setUsedAllocatedSpaceBytes(info.getAllocatedBytesUsed())
                .setDirectoryCount(info.getDirCount())
                .setScheduledForDeletion(from.hasErasureRequestTimestampMs());
        // Left unset when the registry names no preferred primary replica.
        if (from.hasPreferredPrimaryReplicaId()) {
            to.setPreferredPrimaryReplicaDeviceId(from.getPreferredPrimaryReplicaId());
        }
        // Returns the builder so callers can add more before building.
        return to;
    }

    public static DIRVOLUMES.GetVolumesRequest toGetVolumesRequest(MGMTAPI.GetVolumeListRequest from) {
        // The uuids are appended after copy: ["a", "b"] gives two uuid entries.
        return copy(from, DIRVOLUMES.GetVolumesRequest.newBuilder()).addAllUuid(from.getVolumeUuidList()).build();
    }

    public static MGMTAPI.NetworkEndpoint toNetworkEndpoint(DIRDATAMODEL.NetworkEndpoint from) {
        return copy(from, MGMTAPI.NetworkEndpoint.newBuilder()).build();
    }

    public static MGMTAPI.ServiceDescription.ServiceType toServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType from) {
        // Service types map by constant name and throw on one the API lacks.
        return convertEnum(from, MGMTAPI.ServiceDescription.ServiceType.class);
    }

    public static ACCOUNTING.GetTopConsumerRequest topConsumerRequestFromApi(MGMTAPI.GetTopCapacityConsumerRequest from) {
        // The request and response convert by plain copy; the API's GetTopCapacityConsumer name
        // differs, but only field names matter.
        return copy(from, ACCOUNTING.GetTopConsumerRequest.newBuilder()).build();
    }

    public static MGMTAPI.GetTopCapacityConsumerResponse topConsumerResponseToApi(ACCOUNTING.GetTopConsumerResponse from) {
        return copy(from, MGMTAPI.GetTopCapacityConsumerResponse.newBuilder()).build();
    }

    /** Copies each set field of {@code from} into the field of the same name of {@code to}. */
    static <B extends Message.Builder> B copy(MessageOrBuilder from, B to) {
        // getAllFields lists only fields that are set, and a repeated field only when it is
        // non-empty, so unset fields keep the target's defaults or the values already in the
        // builder.
        for (Map.Entry<FieldDescriptor, Object> field : from.getAllFields().entrySet()) {
            // Fields are matched by name only, never by number.
            FieldDescriptor toField = to.getDescriptorForType().findFieldByName(field.getKey().getName());
            // Java type alone decides kind, so int32 and sint32 match but int32 and int64 don't,
            // nor string and bytes. Two message fields always pass this check, and their contents
            // are compared field by field in the recursion.
            if (toField == null || toField.getJavaType() != field.getKey().getJavaType()
                    || toField.isRepeated() != field.getKey().isRepeated()) {
                continue;
            }
            if (toField.isRepeated()) {
                // Each element converts on its own: an enum element without a counterpart is
                // dropped while the rest are appended, after any elements the builder already
                // held.
                for (Object value : (List<?>) field.getValue()) {
                    Object converted = convertValue(value, to, toField);
                    if (converted != null) {
                        to.addRepeatedField(toField, converted);
                    }
                }
            } else {
                // A singular value overwrites what the builder held; a null conversion leaves it
                // as it was.
                Object converted = convertValue(field.getValue(), to, toField);
                if (converted != null) {
                    to.setField(toField, converted);
                }
            }
        }
        // Returning the builder lets callers chain more setters or feed it to another copy, as
        // toApiVolumeBuilder does.
        return to;
    }

    private static Object convertValue(Object value, Message.Builder to, FieldDescriptor toField) {
        switch (toField.getJavaType()) {
            case MESSAGE:
                // newBuilderForField gives an empty builder of the target field's message type, so
                // nested messages are converted by the same rules to any depth.
                return copy((MessageOrBuilder) value, to.newBuilderForField(toField)).build();
            case ENUM:
                // findValueByName returns null for a missing name, which both callers in copy
                // treat as nothing to set.
                return toField.getEnumType().findValueByName(((EnumValueDescriptor) value).getName());
            default:
                // Other kinds pass through unchanged; the Java type check in copy makes the value
                // fit the target field.
                return value;
        }
    }

    private static <E extends Enum<E>> E convertEnum(ProtocolMessageEnum from, Class<E> to) {
        // Goes by the constant's name, not its number. Enum.valueOf throws
        // IllegalArgumentException for a name the target lacks, which JsonServlet, when it catches
        // one, answers with INVALID_PARAMS.
        return Enum.valueOf(to, from.getValueDescriptor().getName());
    }
}
