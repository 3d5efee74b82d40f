package com.peldavik.api;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.LABELServiceClient;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.MetricsDataSource;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.rpc.ErrorResponses;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ManagementSessionImpl implements ManagementSession {

  /**
   * The default is 10485760, which is 10 * 1024 * 1024.
   */
  private static final LongConstant SEGMENT_DUMP_SIZE_LIMIT =
      new LongConstant("api.fileMetadataDump.segmentDumpSizeLimit", 10485760L);

  private final DIRREGISTRYServiceClient registryClient;
  private final MetricsDataSourceServiceClient metricsClient;
  private final CONFIGURATIONServiceClient configurationClient;
  private final LABELServiceClient labelClient;

  /**
   * Counts consecutive invalid license verifications and is read by verifyLicense to decide
   * whether to delay.
   */
  private int activeRequestCount = 0;
  @Override
  public MGMTAPI.VerifyLicenseResponse verifyLicense(MGMTAPI.VerifyLicenseRequest request) {
    // Throttle: once three verifications in a row have come back invalid, every further call waits
    // 10 seconds before asking the server again. A valid result resets the count to zero.
    if (activeRequestCount >= 3) {
      // Slow down after repeated invalid license verifications
      try {
        Thread.sleep(10 * 1000);
      } catch (InterruptedException e) {
        // Restore the interrupt flag so callers can still see the interruption; the verification
        // itself still goes ahead.
        Thread.currentThread().interrupt(); // set interrupt flag
      }
    }
    CONFIGURATION.VerifyLicenseRequest.Builder requestBuilder
        = CONFIGURATION.VerifyLicenseRequest.newBuilder();
    if (request.hasKey()) {
      requestBuilder.setKeyBytes(request.getKeyBytes());
    }
    CONFIGURATION.VerifyLicenseResponse response
        = configurationClient.verifyLicense(requestBuilder.build());
    // Only the obsolete validity flag drives the throttle; the detailed verification result is
    // passed through and not checked here.
    if (!response.getOBSOLETEValid()) {
      activeRequestCount++;
    } else {
      activeRequestCount = 0;
    }
    MGMTAPI.VerifyLicenseResponse.Builder responseBuilder =
        MGMTAPI.VerifyLicenseResponse.newBuilder()
            .setOBSOLETEValid(response.getOBSOLETEValid());
    if (response.hasVerificationResult()) {
      responseBuilder.setVerificationResult(
          ProtoConverter.convertToApi(response.getVerificationResult()));
    }
    return responseBuilder.build();
  }

  @Override
  public List getAuditLog(MGMTAPI.GetAuditLogRequest request) {
    List result = Lists.newArrayList();
    DIRREGISTRY.GetAuditLogResponse get_resp =
        registryClient.getAuditLog(ProtoConverter.auditLogRequestFromApi(request));
    for (DIRDATAMODEL.AuditEvent event : get_resp.getAuditEventList()) {
      result.add(ProtoConverter.auditEventToApi(event));
    }
    return result;
  }

  @Override
  public MGMTAPI.GetLatestEventResponse getLatestEvent(MGMTAPI.GetLatestEventRequest request) {
    return ProtoConverter.convertToApi(
        registryClient.getLatestEvent(ProtoConverter.convertFromApi(request)));
  }

  @Override
  public String getApiUrl() {
    DIRREGISTRY.GetServicesRequest request = DIRREGISTRY.GetServicesRequest.newBuilder()
               .addServiceType(DIRDATAMODEL.NetworkServiceRegistration.ServiceType.API_PROXY).build();
    DIRREGISTRY.GetServicesResponse response = registryClient.getServices(request);
    if (response.getServiceCount() == 0) {
        return null;
    }
    String hostname = "";
    // Only the first registered API proxy is used, even if several are returned.
    DIRREGISTRY.ServiceDescription service = response.getService(0);
    if (service.hasAdditionalServiceAddress()) {
        DIRDATAMODEL.NetworkEndpoint endpoint = service.getAdditionalServiceAddress();
        if (!endpoint.getIpAddress().isEmpty()) {
          hostname = endpoint.getIpAddress();
        } else if (!service.getHostname().isEmpty()) {
          hostname = service.getHostname();
        } else {
          return null;
        }
        String protocol = "";
        // Protocol and port are both required. Any other protocol, or either value missing, yields
        // null rather than a partial URL.
        if (!endpoint.hasProtocol()) {
          return null;
        } else if (endpoint.getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTPS) {
          protocol = "https://";
        } else if (endpoint.getProtocol() == DIRDATAMODEL.NetworkEndpoint.Protocol.HTTP) {
          protocol = "http://";
        } else {
          return null;
        }
        int port = 0;
        if (!endpoint.hasPort()) {
          return null;
        } else {
          port = endpoint.getPort();
        }
        return protocol + hostname + ":" + port;
    }
    // A service without an additional address has no usable API endpoint.
    return null;
  }

  private String getPrimaryDeviceText() {
    String res = "";
    // Scope that disables delegation for the poll; it is closed on every path, including the early
    // return.
    try (RpcControl.Scope scope = RpcControl.withNoDelegation();) {
      MetricsDataSource.PollRequest.Builder request =
          MetricsDataSource.PollRequest.newBuilder()
              .setSendDerivedMetrics(true)
              .setSendDescriptions(false)
              .addMetric("/db/replication/primary_device");

      MetricsDataSource.PollResponse response = metricsClient.poll(request.build());
      // Null means no metric stream came back; an empty string means streams were present but no
      // sample matched.
      if (response == null || response.getStreamCount() <= 0) {
        return null;
      }
      for (Metrics.ValueSample sample : response.getStream(0).getSampleList()) {
        for (String qualifier : sample.getQualifierList()) {
          if (qualifier.equals("db=dirdb") ||
              qualifier.startsWith("db=registry-db-")) {
            res = sample.getTextValue();
            // This leaves only the qualifier loop, so a later matching sample overwrites an
            // earlier one and the last match wins.
            break;
          }
        }
      }
    } catch (Exception e) {
      // best effort: return whatever was found so far
    }
    return res;
  }

  AUTOMATION.RuleDescriptor getRuleDescriptor(String name) throws IOException {
    final CONFIGURATION.GetGlobalConfigurationRequest.Builder requestBuilder =
        CONFIGURATION.GetGlobalConfigurationRequest.newBuilder();
    requestBuilder.setConfiguration(ProtoConverter.convertFromApi(
        MGMTAPI.ConfigurationType.RULE_CONFIGURATION));
    requestBuilder.setKey(name);
    final CONFIGURATION.GetGlobalConfigurationResponse response =
        configurationClient.getGlobalConfiguration(requestBuilder.build());
    final List<AUTOMATION.RuleDescriptor> rules = response.getRuleDescriptorList();
    // The lookup is by key, so at most the first descriptor matters; an unknown name is an
    // IOException, not null.
    if (rules.isEmpty()) {
      throw new IOException("Rule '" + name + "' does not exist.");
    }
    return rules.get(0);
  }

  AUTOMATION.RuleDescriptor applyRuleConfiguration(AUTOMATION.RuleDescriptor rule,
      MGMTAPI.RuleConfiguration config) {
    final AUTOMATION.RuleDescriptor.Builder rulBuilder = rule.toBuilder();

    // Alert settings are overwritten from the config; other fields of the descriptor are kept as
    // they were.
    rulBuilder.getAlertConfigBuilder()
        .setAlertAfterSeconds(config.getAlertAfterSeconds())
        .setEnabled(config.getEnabled())
        .setRestrictTime(ProtoConverter.restrictTimeFromApi(config.getRestrictTime()));

    final AUTOMATION.ActionDescriptor.Builder actionBuilder
        = rulBuilder.getObsoleteActionsBuilder();
    // Existing actions are cleared first so the configured list replaces the rule's actions
    // instead of being appended to them.
    actionBuilder.clearObsoleteAction();

    for (final MGMTAPI.RuleAction action : config.getObsoleteActionsList()) {
      final AUTOMATION.NotifyConfiguration.Builder notifyBuilder =
          AUTOMATION.NotifyConfiguration.newBuilder();
      notifyBuilder.addAllAlertEmailAddress(action.getNotifyEmailAddressList());
      final AUTOMATION.IndividualAction.Builder individualActionBuilder =
          AUTOMATION.IndividualAction.newBuilder();
      actionBuilder.addObsoleteAction(individualActionBuilder
          .setActionType(ProtoConverter.actionTypeFromApi(action.getActionType()))
          .setNotifyConfig(notifyBuilder));
    }
    return rulBuilder.build();
  }

  @Override public void regenerateDatabase(MGMTAPI.RegenerateDatabaseRequest request) {
    switch (request.getDatabaseType()) {
      case VOLUME_ACCOUNTING: {
        // The database identifier is passed as the volume restriction, so it must name a volume.
        createTask(MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.REACCOUNT_VOLUMES)
            .setTaskPriority(MGMTAPI.TaskPriority.HIGH)
            .addRestrictToVolumes(request.getDatabaseIdentifier())
            .build());
        break;
      }
      case UPDATE_SCHEMA: {
        createTask(MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.UPDATE_DATABASE_SCHEMA)
            .setTaskPriority(MGMTAPI.TaskPriority.NORMAL)
            .addRestrictToVolumes(request.getDatabaseIdentifier())
            .build());
        break;
      }
      // Any other database type is rejected as an invalid argument.
      default: ErrorResponses.checkArgument(false, "Database regeneration is not yet supported for " +
      		"index " + request.getDatabaseType());
    }
  }

  @Override
  public List getDeviceIds(final String registryUuid) {
    final List result = Lists.newArrayList();
    final DIRREGISTRY.GetStorageDevicesRequest.Builder requestBuilder =
        DIRREGISTRY.GetStorageDevicesRequest.newBuilder();
    // Unavailable devices are included too, so devices of a service that is currently down are
    // still listed.
    requestBuilder.setOnlyAvailable(false);
    DIRREGISTRY.GetStorageDevicesResponse getResp =
        registryClient.getStorageDevices(requestBuilder.build());
    for (DIRREGISTRY.StorageDeviceState storage : getResp.getDeviceList()) {
      for (DIRREGISTRY.StorageDeviceState.Content content : storage.getContentList()) {
        // A device matches if the service holds it now or held it last. The break adds each device
        // at most once even when both UUIDs match.
        if (registryUuid.equals(content.getServiceUuid()) ||
            registryUuid.equals(content.getLastSeenServiceUuid())) {
          result.add(storage.getDeviceId());
          break;
        }
      }
    }
    return result;
  }

  @Override
  public List getLabels(final MGMTAPI.Label.Namespace namespace,
      final String entityId, final MGMTAPI.Label.EntityType entityType,
      final String labelName) {
    final LABEL.GetLabelsRequest.Builder builder = LABEL.GetLabelsRequest.newBuilder()
        .setNamespace(LABEL.Label.Namespace.forNumber(namespace.getNumber()));
    if (entityId != null) {
      builder.setFilterEntityId(entityId);
    }
    if (labelName != null) {
      builder.setLabelName(labelName);
    }
    if (entityType != null) {
      builder.setFilterEntityType(LABEL.Label.EntityType.forNumber(entityType.getNumber()));
    }
    final LABEL.GetLabelsResponse response = labelClient.getLabels(builder.build());

    final List<LABEL.Label> labels = response.getLabelList();
    final List labelsResult = Lists.newArrayList();
    for (final LABEL.Label internalLabel : labels) {
      labelsResult.add(MGMTAPI.Label.newBuilder()
          .setEntityIdBytes(internalLabel.getEntityIdBytes())
          .setNameBytes(internalLabel.getNameBytes())
          .setValueBytes(internalLabel.getValueBytes())
          .setNamespace(MGMTAPI.Label.Namespace.forNumber(
              internalLabel.getNamespace().getNumber()))
          .setEntityType(MGMTAPI.Label.EntityType.forNumber(
              internalLabel.getEntityType().getNumber()))
          .build());
    }
    return labelsResult;
  }

  /**
   * Checks every label before any conversion. The returned iterable converts lazily, so conversion
   * happens when the request builder consumes it, and the input is traversed twice.
   */
  private static Iterable validateLabels(final Iterable mgmtLabels) {
    for (final MGMTAPI.Label label : (Iterable<MGMTAPI.Label>) mgmtLabels) {
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(label.getName()),
          "Label name is missing: " + label.toString());
      ErrorResponses.checkArgument(!Strings.isNullOrEmpty(label.getEntityId()),
          "Enitity Id on label " + label.getName() + " is missing");
      ErrorResponses.checkArgument(label.hasEntityType(),
          "Enitity Type on label " + label.getName() + " is missing");
      ErrorResponses.checkArgument(label.hasNamespace(),
          "Namespace on label " + label.getName() + " is missing");
    }

    return Iterables.transform(mgmtLabels, new LabelFromApiFunction());
  }

  @Override
  public void setLabels(final Iterable labels) {
    final LABEL.SetLabelsRequest.Builder requestBuilder =
        LABEL.SetLabelsRequest.newBuilder();
    // Validation runs before anything is sent; one bad label rejects the whole batch.
    requestBuilder.addAllLabel(validateLabels(labels));

    labelClient.setLabels(requestBuilder.build());
  }

  @Override
  public void deleteLabels(final Iterable labels) {
    final LABEL.DeleteLabelsRequest.Builder requestBuilder =
        LABEL.DeleteLabelsRequest.newBuilder();
    requestBuilder.addAllLabel(validateLabels(labels));

    labelClient.deleteLabels(requestBuilder.build());
  }

  @Override public MGMTAPI.MakeDeviceResponse makeDevice(
      MGMTAPI.MakeDeviceRequest request) {
    try {
      Preconditions.checkArgument(request.hasDeviceType(), "Please provide device type");
      Preconditions.checkArgument(request.hasHandleId(), "Please provide handle id");
      // The handle ID has the form "serviceUuid:diskName", e.g. "abc:sdb". Anything that does not
      // split into exactly two parts, such as "a:b:c" or "abc:", is rejected.
      String[] handleIdArray = request.getHandleId().split(":");
      if (handleIdArray.length != 2) {
        throw new IllegalArgumentException("Invalid handle ID: " + request.getHandleId());
      }
      String serviceUuid = handleIdArray[0];
      String diskName = handleIdArray[1];
      boolean found = false;
      String hostName = null;
      // The disk must currently be reported as unformatted by that service; otherwise the handle
      // is treated as wrong.
      for (MGMTAPI.UnformattedDevice device : getUnformattedDevices(
          MGMTAPI.GetUnformattedDevicesRequest.newBuilder()
              .setServiceUuid(serviceUuid)
              .build()).getUnformattedDeviceList()) {
        if (device.getDiskName().equals(diskName)) {
          found = true;
          hostName = device.getHostname();
          break;
        }
      }
      if (found) {
        MGMTAPI.MakeDeviceSettings.Builder deviceSettings =
            MGMTAPI.MakeDeviceSettings.newBuilder()
                .setDevicePath(diskName)
                .setServiceUuid(serviceUuid)
                .setDeviceType(request.getDeviceType())
                .setFsType(request.hasFsType() ? request.getFsType()
                    : MGMTAPI.MakeDeviceSettings.FsType.EXT4);
        if (request.getInitialDeviceTagCount() > 0) {
          deviceSettings.addAllInitialDeviceTag(request.getInitialDeviceTagList());
        }
        MGMTAPI.CreateTaskRequest.Builder createTaskRequest =
            MGMTAPI.CreateTaskRequest.newBuilder()
                .setTaskType(MGMTAPI.TaskType.MAKE_DEVICE)
                .setTaskPriority(MGMTAPI.TaskPriority.NORMAL)
                .addMakeDeviceSettings(deviceSettings);
        if (request.hasComment()) {
          createTaskRequest.setComment(request.getComment());
        }
        return MGMTAPI.MakeDeviceResponse.newBuilder()
            .setTaskId(createTask(createTaskRequest.build()))
            .setHostName(hostName == null ? "" : hostName)
            .setDeviceName(diskName)
            .build();
      } else {
        throw new IOException("Wrong handle id. Please check the id and try again.");
      }
    } catch (Throwable thrown) {
      // rethrow unchanged, checked exceptions included
      throw rethrowUnchecked(thrown);
    }
  }

  @Override public MGMTAPI.MakeDevicesResponse makeDevices(
      MGMTAPI.MakeDevicesRequest request) {
    // All unformatted devices are fetched once and indexed by handle ID. If a handle ID repeats,
    // the later device wins.
    List<MGMTAPI.UnformattedDevice> unknownDevices =
        getUnformattedDevices(MGMTAPI.GetUnformattedDevicesRequest.newBuilder().build())
            .getUnformattedDeviceList();
    Map<String, MGMTAPI.UnformattedDevice> handleId2Device = new HashMap<>();
    for (MGMTAPI.UnformattedDevice device : unknownDevices) {
      handleId2Device.put(device.getHandleId(), device);
    }

    // All requested devices go into one MAKE_DEVICE task, which yields a single task ID for the
    // whole batch.
    MGMTAPI.CreateTaskRequest.Builder createTaskRequest =
        MGMTAPI.CreateTaskRequest.newBuilder()
            .setTaskType(MGMTAPI.TaskType.MAKE_DEVICE)
            .setTaskPriority(MGMTAPI.TaskPriority.NORMAL);

    for (MGMTAPI.MakeDevicesRequest.Device device: request.getDeviceList()) {
      MGMTAPI.UnformattedDevice unknownDevice =
          handleId2Device.get(device.getHandleId());
      // Any unknown handle or missing device type fails the whole request before a task is
      // created, so no device is formatted partially.
      if (unknownDevice == null) {
        throw new IllegalArgumentException(
            "Device is not found for the handle id '" + device.getHandleId()
                + "'. Please check the id and try again.");
      } else if (!device.hasDeviceType()) {
        throw new IllegalArgumentException(
            "Device type is not provided for the device with handle id '"
                + device.getHandleId() + "'. Please provide device type and try again.");
      }

      MGMTAPI.MakeDeviceSettings.Builder deviceSettings =
          MGMTAPI.MakeDeviceSettings.newBuilder()
              .setDevicePath(unknownDevice.getDiskName())
              .setServiceUuid(unknownDevice.getServiceUuid())
              .setDeviceType(device.getDeviceType())
              .setFsType(device.hasFsType() ? device.getFsType()
                  : MGMTAPI.MakeDeviceSettings.FsType.EXT4);

      if (device.getInitialDeviceTagCount() > 0) {
        deviceSettings.addAllInitialDeviceTag(device.getInitialDeviceTagList());
      }
      createTaskRequest.addMakeDeviceSettings(deviceSettings);
    }

    // The task is created only after every device has been checked. An empty device list still
    // creates a task with no settings.
    return MGMTAPI.MakeDevicesResponse.newBuilder()
        .setTaskId(createTask(createTaskRequest.build()))
        .build();
  }

}
