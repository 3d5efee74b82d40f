package com.peldavik.api;

import static com.peldavik.rpc.Checks.checkArgument;

import com.google.protobuf.ByteString;
import com.peldavik.api.supportdump.ResourceListener;
import com.peldavik.api.supportdump.ServiceDump;
import com.peldavik.foundation.AccessDeniedException;
import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.ACCOUNTING;
import com.peldavik.proto.ACCOUNTING.Entity.Type;
import com.peldavik.proto.ACCOUNTINGServiceClient;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.AUTOMATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL.NetworkServiceRegistration.ServiceType;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MAINTENANCEAPI;
import com.peldavik.proto.MAINTENANCEAPIServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.RPC.ErrorType;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ManagementSessionImpl implements ManagementSession {

  private final DIRREGISTRYServiceClient registryClient;
  private final ResourceListener resourceListener;
  private final ClientListCache clientListCache;
  private final MAINTENANCEAPIServiceClient maintenanceClient;
  private final AUTOMATIONServiceClient automationClient;
  private final ACCOUNTINGServiceClient accountingClient;
  private final DIRVOLUMESServiceClient volumesClient;

  @Override
  @SneakyThrows
  public MGMTAPI.GetServiceDumpResponse getServiceDump(String serviceUuid, Integer maxAge)
      throws PBRPCException {
    File singleServiceDump;
    DIRREGISTRY.GetServicesResponse resolved =
        registryClient.getServices(
            DIRREGISTRY.GetServicesRequest.newBuilder().setServiceUuid(serviceUuid).build());
    // The UUID must resolve to exactly one registered service. Zero matches or several matches
    // fail here, and the message includes the number resolved.
    checkArgument(
        resolved.getServiceCount() == 1,
        String.format(
            "Could not resolve service %s (resolved=%s)",
            serviceUuid,
            Integer.valueOf(resolved.getServiceCount())),
        new Object[0]);
    DIRREGISTRY.ServiceDescription serviceDescription = resolved.getService(0);
    // The dump is created with the delegation credentials of the calling thread, so it runs with
    // the caller's permissions.
    ServiceDump serviceDump =
        resourceListener.createServiceDump(
            RpcControl.getDelegationCredentialsForThread(),
            serviceDescription,
            getClusterUuid(),
            maxAge);
    singleServiceDump = serviceDump.getDumpFile();
    int statusCode = serviceDump.getS3UploadResponseCode();

    MGMTAPI.GetServiceDumpResponse.Builder res = MGMTAPI.GetServiceDumpResponse.newBuilder();
    // The dump file may be absent, for example when the dump was only uploaded. In that case the
    // response carries no bytes but still carries the upload status code.
    if (singleServiceDump != null && singleServiceDump.exists()) {
      try (FileInputStream in = new FileInputStream(singleServiceDump)) {
        res.setBytes(ByteString.readFrom(in));
      }
    }
    // The temporary dump file is deleted whether or not it could be read. If the read throws, the
    // try-with-resources exits this method first, so the delete is skipped.
    if (singleServiceDump != null) {
      singleServiceDump.delete();
    }
    res.setS3UploadResponseCode(statusCode);
    return res.build();
  }

  @Override
  public void deleteService(String serviceUuid) throws PBRPCException {
    registryClient.deleteService(
        DIRREGISTRY.DeleteServiceRequest.newBuilder().setServiceUuid(serviceUuid).build());
  }

  @Override
  public List getClientList(MGMTAPI.GetClientListRequest request)
      throws PBRPCException {
    MGMTAPI.GetVolumeMappingInfosRequest.Builder allMountsBuilder =
        MGMTAPI.GetVolumeMappingInfosRequest.newBuilder().setIncludeMirrored(true);

    Set<String> tenantVolumeUuids = null;
    // An empty tenant domain means no tenant filter is applied. tenantVolumeUuids then stays null,
    // which the cache receives as "no restriction", as distinct from an empty set.
    if (!request.getTenantDomainBytes().isEmpty()) {
      // Filter by tenant -> Get tenant volumes
      tenantVolumeUuids = new HashSet<>();
      allMountsBuilder.setTenantDomainBytes(request.getTenantDomainBytes());
      List<MGMTAPI.VolumeMappingInfo> tenantMountInfos =
          getVolumeMappingInfos(allMountsBuilder.build());
      for (MGMTAPI.VolumeMappingInfo tvmi : tenantMountInfos) {
        tenantVolumeUuids.add(tvmi.getVolumeUuid());
      }
    }

    return clientListCache.getClientList(tenantVolumeUuids);
  }

  @Override
  public Map getClientsByVolume(List<String> volumeUuids) throws PBRPCException {
    // The list is copied into a set, so duplicate volume UUIDs are collapsed before the lookup.
    return clientListCache.getClientMetricsForVolume(new HashSet<>(volumeUuids));
  }

  /**
   * Each statistics section is fetched in its own try block, so a failing backend leaves only its
   * own fields unset and the rest of the response is still returned. Access-denied errors are
   * silent. Other RPC errors are logged at level 6 and swallowed.
   */
  @Override
  public MGMTAPI.GetSystemStatisticsResponse getSystemStatistics() throws PBRPCException {
    MGMTAPI.GetSystemStatisticsResponse.Builder res =
        MGMTAPI.GetSystemStatisticsResponse.newBuilder();
    MGMTAPI.SystemStatistics.Builder statistics = MGMTAPI.SystemStatistics.newBuilder();
    try {
      DIRREGISTRY.GetDeviceStatsResponse deviceRes =
          registryClient.getDeviceStats(DIRREGISTRY.GetDeviceStatsRequest.getDefaultInstance());
      statistics.setUnassociatedDeviceCount(deviceRes.getUnassociatedDeviceCount());
      statistics.setUnavailableDeviceCount(deviceRes.getUnavailableDeviceCount());
      statistics.setRegisteredDeviceCount(deviceRes.getRegisteredDeviceCount());
      statistics.setDecommissionedDevice(deviceRes.getDecommissionedDevice());
      statistics.setDefectiveDeviceCount(deviceRes.getDefectiveDeviceCount());
      statistics.setUnmountedAvailableDeviceCount(deviceRes.getUnmountedAvailableDeviceCount());
      statistics.setNotOnlineEmptyUndefectiveDeviceCount(
          deviceRes.getNotOnlineEmptyUndefectiveDeviceCount());
      statistics.setOfflineUndefectiveDeviceCount(deviceRes.getOfflineUndefectiveDeviceCount());
      statistics.setOnlineUnavailableUndefectiveDeviceCount(
          deviceRes.getOnlineUnavailableUndefectiveDeviceCount());
      MGMTAPI.GetUnformattedDevicesResponse unformattedDevicesResponse =
          getUnformattedDevices(
              MGMTAPI.GetUnformattedDevicesRequest.getDefaultInstance());
      statistics.setUnformattedDeviceCount(unformattedDevicesResponse.getUnformattedDeviceCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(6, this, "getDeviceStats failed: %s", pe.getMessage());
      }
    }

    // The capacity and usage metrics are read before the accounting call because the logical
    // capacity computed below is derived from the physical capacity set here. If either metric is
    // missing, physical capacity stays 0, and so logical capacity is also 0.
    try {
      Map<String, SystemMetric> rawCapacity =
          getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_CAPACITY.getValue(), null);
      Map<String, SystemMetric> rawUsage =
          getSystemMetric(UIMetrics.DashboardMetric.DATA_DEVICE_USAGE.getValue(), null);
      if (rawCapacity != null && !rawCapacity.isEmpty()) {
        // Only the first entry of the metric map is used, and only the first value of that entry.
        // Requesting the metric with a null filter is expected to give a single system-wide
        // series.
        SystemMetric systemMetric = rawCapacity.values().iterator().next();
        if (systemMetric != null && systemMetric.values != null && !systemMetric.values.isEmpty()) {
          // The metric value is cast to Double and truncated to long bytes. It is written both
          // into the statistics and into the top-level response fields.
          statistics.setTotalPhysicalCapacity(((Double) systemMetric.values.get(0)).longValue());
          res.setTotalPhysicalCapacity(((Double) systemMetric.values.get(0)).longValue());
        }
      }
      if (rawUsage != null && !rawUsage.isEmpty()) {
        SystemMetric systemMetric = rawUsage.values().iterator().next();
        if (systemMetric != null && systemMetric.values != null && !systemMetric.values.isEmpty()) {
          statistics.setTotalPhysicalUsage(((Double) systemMetric.values.get(0)).longValue());
          res.setTotalPhysicalUsage(((Double) systemMetric.values.get(0)).longValue());
        }
      }
      ACCOUNTING.GetAccountingResponse system_metric_value =
          accountingClient.getAccounting(
              ACCOUNTING.GetAccountingRequest.newBuilder()
                  .addEntityScope(ACCOUNTING.Entity.newBuilder().setType(Type.SYSTEM))
                  .build());
      // Logical usage is the sum of HDD, SSD and NVMe allocated bytes of the first entity returned
      // for the SYSTEM scope. If that response has no entity, getEntityUsage(0) throws, and the
      // throw is not a PBRPCException.
      statistics.setTotalLogicalUsage(
          system_metric_value.getEntityUsage(0).getUsage().getHddAllocatedBytes()
              + system_metric_value.getEntityUsage(0).getUsage().getSsdAllocatedBytes()
              + system_metric_value.getEntityUsage(0).getUsage().getNvmeAllocatedBytes());
      // Logical capacity is estimated as one third of raw physical capacity, e.g. 300 TB physical
      // gives 100 TB logical. The division is on longs, so it truncates.
      statistics.setTotalLogicalCapacity(statistics.getTotalPhysicalCapacity() / 3);
      // If allocated bytes already reach or exceed the one-third estimate, the estimate cannot
      // hold. Logical capacity then falls back to the full physical capacity, so usage never
      // exceeds the reported capacity.
      if (statistics.getTotalLogicalCapacity() <= statistics.getTotalLogicalUsage()) {
        statistics.setTotalLogicalCapacity(statistics.getTotalPhysicalCapacity());
      }
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            6,
            this,
            "get system capacity and usage data failed, because %s",
            pe.getMessage());
      }
    }

    try {
      MAINTENANCEAPI.GetTaskCountResponse getTaskCountRes =
          maintenanceClient.getTaskCount(MAINTENANCEAPI.GetTaskCountRequest.getDefaultInstance());
      for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount taskCount :
          getTaskCountRes.getTaskCountList()) {
        statistics.addTaskCounts(
            MGMTAPI.SystemStatistics.TaskCount.newBuilder()
                .setTaskCount(taskCount.getTaskCount())
                .setTaskWithErrorCount(taskCount.getTaskWithErrorCount())
                .setTaskState(ProtoConverter.convertTaskState(taskCount.getTaskState()))
                .setOBSOLETEHasErrors(taskCount.getTaskWithErrorCount() > 0));
      }
      for (MAINTENANCEAPI.GetTaskCountResponse.TaskCount taskCount :
          getTaskCountRes.getDataMoverTaskCountList()) {
        statistics.addDataMoverTaskCount(
            MGMTAPI.SystemStatistics.TaskCount.newBuilder()
                .setTaskCount(taskCount.getTaskCount())
                .setTaskWithErrorCount(taskCount.getTaskWithErrorCount())
                .setTaskState(ProtoConverter.convertTaskState(taskCount.getTaskState()))
                .setOBSOLETEHasErrors(taskCount.getTaskWithErrorCount() > 0));
      }
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            6, this, "get task count failed, because %s", pe.getMessage());
      }
    }

    try {
      DIRVOLUMES.GetVolumeCountResponse volRes =
          volumesClient.getVolumeCount(DIRVOLUMES.GetVolumeCountRequest.getDefaultInstance());
      statistics.setVolumeCount(volRes.getVolumeCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(6, this, "get volume count failed, because %s", pe.getMessage());
      }
    }

    try {
      AUTOMATION.GetAlertStatsResponse alertStats =
          automationClient.getAlertStats(
              AUTOMATION.GetAlertStatsRequest.getDefaultInstance());
      statistics.setAcknowledgedAlertCount(alertStats.getAcknowledgedAlertCount());
      statistics.setSilencedAlertCount(alertStats.getSilencedAlertCount());
      statistics.setActiveInfoAlertCount(alertStats.getActiveInfoAlertCount());
      statistics.setActiveWarnAlertCount(alertStats.getActiveWarnAlertCount());
      statistics.setActiveErrorAlertCount(alertStats.getActiveErrorAlertCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(
            6, this, "get alert statistics failed, because %s", pe.getMessage());
      }
    }

    try {
      statistics.setClientCount(clientListCache.getClientCount());
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(6, this, "get client count failed, because %s", pe.getMessage());
      }
    }

    try {
      List<DIRREGISTRY.ServiceDescription> services =
          registryClient
              .getServices(DIRREGISTRY.GetServicesRequest.newBuilder().build())
              .getServiceList();
      int availableServices = 0;
      int unavailableServices = 0;
      for (DIRREGISTRY.ServiceDescription serviceDescription : services) {
        // Client registrations appear in the same service list but are counted separately through
        // clientListCache. Skipping them here keeps them out of both service counts.
        if (serviceDescription.getServiceType() == ServiceType.CLIENT) {
          // We shouldn't count clients into the services
          continue;
        }
        // A service counts as available only when it is both available and registered. Anything
        // else, including an available but unregistered service, is counted as unavailable.
        if (serviceDescription.getIsAvailable() && serviceDescription.getIsRegistered()) {
          availableServices++;
        } else {
          unavailableServices++;
        }
      }
      statistics.setAvailableServiceCount(availableServices);
      statistics.setUnavailableServiceCount(unavailableServices);
    } catch (AccessDeniedException pe) {
      // Explicitly ignore access denied exceptions
    } catch (PBRPCException pe) {
      if (pe.getErrorType() != ErrorType.ACCESS_DENIED) {
        Logging.logMessage(6, this, "get service count failed, because %s", pe.getMessage());
      }
    }

    res.setStatistics(statistics);
    return res.build();
  }

  @Override
  public MGMTAPI.ConfigureRuleResponse configureRule(MGMTAPI.ConfigureRuleRequest request)
      throws PBRPCException {
    // Only the fields present in the request are copied, so absent fields leave the corresponding
    // rule settings untouched.
    AUTOMATION.ConfigureRuleRequest.Builder b = AUTOMATION.ConfigureRuleRequest.newBuilder();
    b.setRuleIdentifier(request.getRuleIdentifier());
    if (request.hasSetAlertConfiguration()) {
      b.setSetAlertConfig(ProtoConverter.convertAlertConfiguration(request.getSetAlertConfiguration()));
    }
    if (request.hasSetSensorIdentifier()) {
      b.setSetSensorIdentifier(request.getSetSensorIdentifier());
    }
    if (request.getSetSensorParametersCount() > 0) {
      b.addAllSetSensorParameters(request.getSetSensorParametersList());
    }
    // Legacy actions are converted one by one. An email notify configuration is attached only when
    // the action lists at least one address.
    if (request.getObsoleteSetActionsCount() > 0) {
      AUTOMATION.ActionDescriptor.Builder actionDescriptor =
          AUTOMATION.ActionDescriptor.newBuilder();
      for (MGMTAPI.RuleAction action : request.getObsoleteSetActionsList()) {
        AUTOMATION.IndividualAction.Builder b2 =
            AUTOMATION.IndividualAction.newBuilder()
                .setActionType(ProtoConverter.convertActionType(action.getActionType()));
        if (action.getNotifyEmailAddressCount() > 0) {
          b2.setNotifyConfig(
              AUTOMATION.NotifyConfiguration.newBuilder()
                  .addAllAlertEmailAddress(action.getNotifyEmailAddressList()));
        }
        actionDescriptor.addObsoleteAction(b2.build());
      }
      b.setObsoleteSetActions(actionDescriptor);
    }
    automationClient.configureRule(b.build());
    return MGMTAPI.ConfigureRuleResponse.newBuilder().build();
  }

  @Override
  public MGMTAPI.GetRulesResponse getRules(MGMTAPI.GetRulesRequest request) throws PBRPCException {
    AUTOMATION.GetRulesResponse rulesResp =
        automationClient.getRules(AUTOMATION.GetRulesRequest.getDefaultInstance());
    MGMTAPI.GetRulesResponse.Builder res = MGMTAPI.GetRulesResponse.newBuilder();
    for (AUTOMATION.RuleDescriptor rule : rulesResp.getRuleList()) {
      res.addRule(ProtoConverter.convertRule(rule));
    }
    return res.build();
  }

  @Override
  public MGMTAPI.VolumeConfiguration getEffectiveVolumeConfiguration(
      String clusterUuid, String volumeUuid) throws PBRPCException {
    // Always reports a fixed configuration with replication factor 1
    return MGMTAPI.VolumeConfiguration.newBuilder()
        .setVolumeMetadataConfiguration(
            MGMTAPI.VolumeMetadataConfiguration.newBuilder().setReplicationFactor(1))
        .build();
  }
}
