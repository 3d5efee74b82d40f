package com.peldavik.api;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.MGMTAPI;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.proto.RESOLVER;
import com.peldavik.rpc.RetryOptions;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.common.target.DeviceTarget;
import com.peldavik.constants.LongConstant;
import com.peldavik.foundation.PosixErrorException;
import com.peldavik.proto.DIRREGISTRY.FailureDomainInfo;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesRequest;
import com.peldavik.proto.DIRREGISTRY.GetStorageDevicesResponse;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY.StorageDeviceState.Content;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES.ServiceOrDeviceType;
import com.peldavik.proto.DIRVOLUMES.GetVolumeMappingInfosResponse;
import com.peldavik.proto.DIRVOLUMES.GetVolumesResponse;
import com.peldavik.proto.DIRVOLUMES.RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES.VolumeMappingInfo;
import com.peldavik.proto.DIRVOLUMESServiceClient;
import com.peldavik.proto.MGMTAPI.CreateMirroredVolumeRequest;
import com.peldavik.proto.MGMTAPI.CreateVolumeRequest;
import com.peldavik.proto.MGMTAPI.Device;
import com.peldavik.proto.MGMTAPI.DeviceContent.ContentType;
import com.peldavik.proto.MGMTAPI.DeviceHardwareType;
import com.peldavik.proto.MGMTAPI.DeviceList;
import com.peldavik.proto.MGMTAPI.DeviceNetworkEndpoint;
import com.peldavik.proto.MGMTAPI.GetDeviceListRequest;
import com.peldavik.proto.MGMTAPI.GetVolumeListRequest;
import com.peldavik.proto.MGMTAPI.ListVolumeMirrorsRequest;
import com.peldavik.proto.MGMTAPI.ListVolumeMirrorsResponse;
import com.peldavik.proto.MGMTAPI.UnregisterVolumeMirrorRequest;
import com.peldavik.proto.MetricsDataSourceServiceClient;
import com.peldavik.proto.QUOTA.GetQuotaResourceUsageRequest;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.proto.QUOTADATAMODEL.Resource.Unit;
import com.peldavik.proto.QUOTAServiceClient;
import com.peldavik.proto.REGISTRYRESOLVERServiceClient;
import com.peldavik.proto.RESOLVER.NetworkEndpoint;
import com.peldavik.proto.RESOLVER.ResolveTargetRequest;
import com.peldavik.registry.service.RegistryClientFactory;
import com.peldavik.rpc.ChannelFactoryManager;
import com.peldavik.rpc.RetryOptions.RetryBehavior;
import com.peldavik.common.lookup.EventDispatcher;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import lombok.SneakyThrows;

/**
 * The Implementation of a {@link ManagementSession}.
 */
class ManagementSessionImpl implements ManagementSession {
    /**
     * Default is 10485760 bytes, which is 10 MiB.
     */
    private static final LongConstant segmentDumpSizeLimit = new LongConstant(
            "api.fileMetadataDump.segmentDumpSizeLimit",
            10485760L);

    private final DIRREGISTRYServiceClient registryClient;
    private final DIRVOLUMESServiceClient volumesClient;
    private final REGISTRYRESOLVERServiceClient registryResolverClient;
    private final MetricsDataSourceServiceClient metricsClient;
    private final EventDispatcher eventDispatcher;
    private final QUOTAServiceClient quotaClient;
    private final ChannelFactoryManager rpcChannel;

    @Override
    public MGMTAPI.DeviceList getDeviceList(MGMTAPI.GetDeviceListRequest deviceListRequest) {
        // Unavailable devices are listed too. An empty device id list in the request is passed
        // through unchanged to the registry.
        DIRREGISTRY.GetStorageDevicesRequest.Builder reqBuilder = DIRREGISTRY.GetStorageDevicesRequest.newBuilder().setOnlyAvailable(false).addAllDeviceId(deviceListRequest.getDeviceIdList());
        DIRREGISTRY.GetStorageDevicesResponse storageDevicesResponse = registryClient.getStorageDevices(reqBuilder.build());
        String primaryDeviceText = getPrimaryDeviceText();
        MGMTAPI.DeviceList.Builder listBuilder = MGMTAPI.DeviceList.newBuilder();
        for (DIRREGISTRY.StorageDeviceState deviceState : storageDevicesResponse.getDeviceList()) {
            // Kept when no content entry carries a non-empty hostname. If several entries carry
            // one, the last one wins.
            String hostname = "not registered";
            for (DIRREGISTRY.StorageDeviceState.Content content : deviceState.getContentList()) {
                // look for Hostname in all entries, no need to care about the actual ServiceOrDeviceType
                if(content.hasHostname() && !content.getHostname().isEmpty()) {
                    hostname = content.getHostname();
                }
            }

            MGMTAPI.Device.Builder deviceBuilder = MGMTAPI.Device.newBuilder()
                    .setDeviceId(deviceState.getDeviceId())
                    .setDeviceStatus(ProtoConverter.toApiDeviceStatus(deviceState.getStatus()))
                    .setLedStatus(ProtoConverter.toApiLedStatus(deviceState.getLedStatus()))
                    .setHostName(hostname)
                    .setDeviceLabel(deviceState.getLabel())
                    .setDeviceModel(deviceState.getDeviceModel())
                    .setDeviceSerialNumber(deviceState.getDeviceSerialNumber())
                    .setDetectedDiskType(MGMTAPI.DeviceHardwareType.valueOf(deviceState.getDetectedDiskType().name()))
                    .addAllDeviceTags(deviceState.getTags().getTagsList());
            List failureDomainInfos = Lists.newArrayList();
            // Null entries are skipped defensively before conversion.
            for (DIRREGISTRY.FailureDomainInfo dirregistry$failureDomainInfo : deviceState.getFailureDomainInfosList()) {
                if (null != dirregistry$failureDomainInfo) {
                    failureDomainInfos.add(ProtoConverter.toApiFailureDomainInfo(dirregistry$failureDomainInfo));
                }
            }
            deviceBuilder.addAllFailureDomainInfos(failureDomainInfos);
            // Optional fields are copied only when present, so the API message keeps them unset
            // rather than reporting zero for unknown values.
            if (deviceState.hasDeviceCapacity()) {
                deviceBuilder.setTotalDiskSpaceBytes(deviceState.getDeviceCapacity());
            }
            if (deviceState.getDynamicInformation().hasUsedBytes()) {
                deviceBuilder.setUsedDiskSpaceBytes(deviceState.getDynamicInformation().getUsedBytes());
            }
            if (deviceState.getDynamicInformation().hasObjectLoaderFetchingBytes()) {
                deviceBuilder.setObjectLoaderFetchingBytes(deviceState.getDynamicInformation().getObjectLoaderFetchingBytes());
            }
            if (deviceState.getDynamicInformation().hasIsEmpty()) {
                deviceBuilder.setIsEmpty(deviceState.getDynamicInformation().getIsEmpty());
            }
            if (deviceState.getDynamicInformation().hasFileCount()) {
                deviceBuilder.setFileCount(deviceState.getDynamicInformation().getFileCount());
            }
            if (deviceState.getDynamicInformation().hasErrorFileCount()) {
                deviceBuilder.setFileWithErrorCount(deviceState.getDynamicInformation().getErrorFileCount());
            }
            if (deviceState.getDynamicInformation().hasVolumeDatabaseCount()) {
                deviceBuilder.setVolumeDatabaseCount(deviceState.getDynamicInformation().getVolumeDatabaseCount());
            }
            if (deviceState.getDynamicInformation().hasRegistryDatabaseCount()) {
                deviceBuilder.setRegistryDatabaseCount(deviceState.getDynamicInformation().getRegistryDatabaseCount());
            }
            if (deviceState.getDynamicInformation().hasCurrentMountPath()) {
                deviceBuilder.setCurrentMountPath(deviceState.getDynamicInformation().getCurrentMountPath());
            }
            if (deviceState.getDynamicInformation().hasIoErrorCount()) {
                deviceBuilder.setIoErrorCount(deviceState.getDynamicInformation().getIoErrorCount());
            }
            if (deviceState.getDynamicInformation().hasCrcErrorCount()) {
                deviceBuilder.setCrcErrorCount(deviceState.getDynamicInformation().getCrcErrorCount());
            }
            if (deviceState.getDynamicInformation().hasCurrentUtilization()) {
                deviceBuilder.setCurrentUtilization(deviceState.getDynamicInformation().getCurrentUtilization());
            }

            if (deviceState.getDynamicInformation().hasReallocatedSectorCt()) {
                deviceBuilder.setReallocatedSectorCt(deviceState.getDynamicInformation().getReallocatedSectorCt());
            }
            if (deviceState.getDynamicInformation().hasReportedUncorrect()) {
                deviceBuilder.setReportedUncorrect(deviceState.getDynamicInformation().getReportedUncorrect());
            }
            if (deviceState.getDynamicInformation().hasCommandTimeout()) {
                deviceBuilder.setCommandTimeout(deviceState.getDynamicInformation().getCommandTimeout());
            }
            if (deviceState.getDynamicInformation().hasCurrentPendingSector()) {
                deviceBuilder.setCurrentPendingSector(deviceState.getDynamicInformation().getCurrentPendingSector());
            }
            if (deviceState.getDynamicInformation().hasOfflineUncorrectable()) {
                deviceBuilder.setOfflineUncorrectable(deviceState.getDynamicInformation().getOfflineUncorrectable());
            }
            if (deviceState.getDynamicInformation().hasPowerOnHours()) {
                deviceBuilder.setPowerOnHours(deviceState.getDynamicInformation().getPowerOnHours());
            }
            if (deviceState.getDynamicInformation().hasTotalBytesWritten()) {
                deviceBuilder.setTotalBytesWritten(deviceState.getDynamicInformation().getTotalBytesWritten());
            }
            if (deviceState.getDynamicInformation().hasTotalBytesRead()) {
                deviceBuilder.setTotalBytesRead(deviceState.getDynamicInformation().getTotalBytesRead());
            }
            if (deviceState.getDynamicInformation().hasDeviceLifeLeft()) {
                deviceBuilder.setDeviceLifeLeft(deviceState.getDynamicInformation().getDeviceLifeLeft());
            }
            if (deviceState.getDynamicInformation().hasSmartCrcErrorCount()) {
                deviceBuilder.setSmartCrcErrorCount(deviceState.getDynamicInformation().getSmartCrcErrorCount());
            }
            if (deviceState.getDynamicInformation().hasDeviceTemperatureInC()) {
                deviceBuilder.setDeviceTemperatureInC(deviceState.getDynamicInformation().getDeviceTemperatureInC());
            }
            if (deviceState.getDynamicInformation().hasFirmwareVersion()) {
                deviceBuilder.setFirmwareVersionBytes(deviceState.getDynamicInformation().getFirmwareVersionBytes());
            }
            if (deviceState.getDynamicInformation().hasAvailableSpare()) {
                deviceBuilder.setAvailableSpare(deviceState.getDynamicInformation().getAvailableSpare());
            }
            if (deviceState.getDynamicInformation().hasPercentageUsed()) {
                deviceBuilder.setPercentageUsed(deviceState.getDynamicInformation().getPercentageUsed());
            }
            if (deviceState.getDynamicInformation().hasUnsafeShutdowns()) {
                deviceBuilder.setUnsafeShutdowns(deviceState.getDynamicInformation().getUnsafeShutdowns());
            }
            if (deviceState.getDynamicInformation().hasMediaErrors()) {
                deviceBuilder.setMediaErrors(deviceState.getDynamicInformation().getMediaErrors());
            }
            if (deviceState.getDynamicInformation().hasCriticalWarningIndicator()) {
                deviceBuilder.setCriticalWarningIndicator(deviceState.getDynamicInformation().getCriticalWarningIndicator());
            }
            // These timestamps are copied unconditionally, so an unset value arrives as the proto
            // default.
            deviceBuilder.setLastCleanupMs(deviceState.getLastCleanupMs());
            deviceBuilder.setLastFstrimMs(deviceState.getLastFstrimMs());
            deviceBuilder.setLastDeviceAvailableMs(deviceState.getLastDeviceAvailableMs());
            // The device id is compared as decimal text with the primary device text, so a missing
            // primary text never marks a device as primary unless it equals the id's text.
            deviceBuilder.setIsPrimary(String.valueOf(deviceState.getDeviceId()).equals(primaryDeviceText));
            for (DIRREGISTRY.StorageDeviceState.Content content : deviceState.getContentList()) {
                // Content entries not matching the requested device types are left out of the
                // device's content list.
                if (!matchesDeviceType(deviceListRequest, content)) {
                    continue;
                }
                deviceBuilder.addContent(ProtoConverter.toApiDeviceContent(content));
            }

            // With a type filter, a device whose contents all failed the filter is dropped
            // entirely; the health, mount and trim fields below are then never converted for it.
            if (deviceListRequest.getDeviceTypeCount() > 0
                    && deviceBuilder.getContentCount() == 0) {
                // do not add this device to the output list
                // there's either no reported device type matching the filter
                // or no info about a matching device type
                continue;
            }

            if (deviceState.hasDeviceHealth()) {
                deviceBuilder.setDeviceHealth(ProtoConverter.convertToApi(
                        deviceState.getDeviceHealth()));
            }

            if (deviceState.hasFilesystemCheckBeforeMount()) {
                deviceBuilder.setFilesystemCheckBeforeMount(ProtoConverter.convertToApi(
                        deviceState.getFilesystemCheckBeforeMount()));
            }

            if (deviceState.hasMountState()) {
                deviceBuilder.setMountState(ProtoConverter.convertToApi(deviceState.getMountState()));
            }

            if (deviceState.hasTrimDeviceMethod()) {
                deviceBuilder.setTrimDeviceMethod(ProtoConverter.convertToApi(
                        deviceState.getTrimDeviceMethod()));
            }

            listBuilder.addDevices(deviceBuilder.build());
        }
        return listBuilder.build();
    }

    /**
     * Returns true when the request has no device type filter, or when the content type
     * corresponds to one of the requested types: DATA to DATA_DEVICE, REGISTRY to DIR_DEVICE,
     * METADATA to METADATA_DEVICE. Any other requested type never matches.
     */
    private boolean matchesDeviceType(
            MGMTAPI.GetDeviceListRequest deviceListRequest,
            DIRREGISTRY.StorageDeviceState.Content content) {
        if (deviceListRequest.getDeviceTypeCount() > 0) {
            for (MGMTAPI.DeviceContent.ContentType requestedDeviceType : deviceListRequest.getDeviceTypeList()) {
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.DATA
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.DATA_DEVICE) {
                    return true;
                }
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.REGISTRY
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.DIR_DEVICE) {
                    return true;
                }
                if (requestedDeviceType == MGMTAPI.DeviceContent.ContentType.METADATA
                        && content.getContentType() == DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE) {
                    return true;
                }
            }
            return false;
        }

        // no filter --> all devices match
        return true;
    }

    @Override
    public List getDeviceNetworkEndpoints(final long deviceId) {
        List<MGMTAPI.DeviceNetworkEndpoint> returnEndpoints = Lists.newArrayList();
        // A device id of zero or below means all devices: the full device list is fetched and
        // every device is resolved as data, metadata and registry device.
        if (deviceId > 0) {
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DATA_DEVICE), returnEndpoints);
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE), returnEndpoints);
            addEndpoints(new DeviceTarget(deviceId, DIRTYPES.ServiceOrDeviceType.DIR_DEVICE), returnEndpoints);
        }  else {
            MGMTAPI.DeviceList deviceList = getDeviceList(MGMTAPI.GetDeviceListRequest.getDefaultInstance());
            for (MGMTAPI.Device device : deviceList.getDevicesList()) {
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.DATA_DEVICE), returnEndpoints);
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.METADATA_DEVICE), returnEndpoints);
                addEndpoints(new DeviceTarget(device.getDeviceId(), DIRTYPES.ServiceOrDeviceType.DIR_DEVICE), returnEndpoints);
            }
        }

        // Resolving several device types of the same device can return the same endpoint more than
        // once; distinct relies on the protobuf messages' value equality to drop duplicates while
        // keeping first-seen order.
        return returnEndpoints.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Adds one endpoint per resolved address to the given list. The hostname field is filled with
     * the resolved IP, not a name.
     */
    private void addEndpoints(DeviceTarget target, List returnEndpoints) {
        try {
            for (RESOLVER.NetworkEndpoint networkEndpoint : registryResolverClient.resolveTarget(
                    RESOLVER.ResolveTargetRequest.newBuilder().setTarget(target.asTarget()).build()).getAddressList()) {
                returnEndpoints.add(MGMTAPI.DeviceNetworkEndpoint.newBuilder()
                        .setHostname(networkEndpoint.getIp())
                        .setPort(networkEndpoint.getPort())
                        .setDeviceType(ProtoConverter.toApiDeviceType(target.getType()))
                        .build());
            }
        } catch (PosixErrorException e) {
        }
    }

    @Override
    public List getServices(List entityFilter, String tenantFilter) {
        ServiceListSupplier serviceListSupplier = new ServiceListSupplier(registryClient, metricsClient);
        return serviceListSupplier.getServicesFromRegistry(entityFilter, tenantFilter);
    }

    @Override
    public MGMTAPI.ListVolumeMirrorsResponse listVolumeMirrors(MGMTAPI.ListVolumeMirrorsRequest listMirrorsRequest) {
        // Each mirror is copied field by field as raw bytes, so the UUID strings are passed on
        // without decoding.
        List<MRCMANAGEMENT.VolumeMirror> volumeMirrors = eventDispatcher.listVolumeMirrors(listMirrorsRequest.getVolumeUuid());
        MGMTAPI.ListVolumeMirrorsResponse.Builder builder = MGMTAPI.ListVolumeMirrorsResponse.newBuilder();
        for(MRCMANAGEMENT.VolumeMirror volumeMirror : volumeMirrors) {
            builder.addVolumeMirror(MGMTAPI.VolumeMirror.newBuilder()
                    .setVolumeUuidBytes(volumeMirror.getVolumeUuidBytes())
                    .setMirrorClusterUuidBytes(volumeMirror.getMirrorClusterUuidBytes())
                    .setMirrorVolumeUuidBytes(volumeMirror.getMirrorVolumeUuidBytes())
                    .setLastSeenTimestampMillis(volumeMirror.getLastSeenTimestampMillis()));
        }
        return builder.build();
    }

    @Override
    public void unregisterVolumeMirror(MGMTAPI.UnregisterVolumeMirrorRequest request) {
        eventDispatcher.unregisterVolumeMirror(request.getVolumeUuid(), request.getMirrorVolumeUuid());
    }

    @Override
    public void disconnectMirroredVolume(String volumeUuid) {
        // Rejects null and empty UUIDs with IllegalArgumentException before anything is sent.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(volumeUuid), "No volume UUID given");
        eventDispatcher.disconnectMirroredVolume(volumeUuid);
    }

    @Override
    public String createMirroredVolume(MGMTAPI.CreateMirroredVolumeRequest request) {
        return eventDispatcher.createMirroredVolume(
                request.getLocalVolumeName(),
                request.getLocalTenantId(),
                request.getRemoteVolumeUuid(),
                request.getOBSOLETERemoteRegistryTargetList(),
                request.getExternalStorageLocationUuid());
    }

    @Override
    @SneakyThrows
    public List getRemoteVolumeMappingInfo(final List registryTargetList) {
        final List volumeMappingInfos = Lists.newArrayList();

        try {
            for (DIRVOLUMES.VolumeMappingInfo volumeMappingInfo : new RegistryClientFactory(
                    rpcChannel.getChannelFactory(registryTargetList))
                    .createClient(RetryOptions.RetryBehavior.INTERACTIVE)
                    .getVolumeMappingInfos(DIRVOLUMES.GetVolumeMappingInfosRequest.newBuilder()
                            .setIncludeMirrored(false).build())
                    .getVolumeMappingInfoList()) {
                volumeMappingInfos.add(ProtoConverter.convertToApi(volumeMappingInfo));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }

        return volumeMappingInfos;
    }

    @Override
    public List getVolumeList(final MGMTAPI.GetVolumeListRequest request) {
        DIRVOLUMES.GetVolumesResponse volumes = volumesClient.getVolumes(ProtoConverter
                .toGetVolumesRequest(request));
        // The key is built from volume UUID and tenant domain with type VOLUME, and must equal the
        // consuming entity echoed back by the quota service for the lookup below to hit. Two
        // volumes with the same UUID and tenant domain would keep only the last builder.
        Map<QUOTADATAMODEL.ConsumingEntity, MGMTAPI.Volume.Builder> consumingEntityToVolume = Maps.newHashMap();
        for (DIRVOLUMES.RegisteredVolume volume : volumes.getVolumeList()) {
            // Only checked with assertions enabled; the registry is expected to return no deleted
            // volumes.
            assert !volume.hasDeleted() || !volume.getDeleted();
            MGMTAPI.Volume.Builder builder = ProtoConverter.toApiVolumeBuilder(volume);
            consumingEntityToVolume
                    .put(
                            QUOTADATAMODEL.ConsumingEntity
                                    .newBuilder()
                                    .setType(QUOTADATAMODEL.ConsumingEntity.Type.VOLUME)
                                    .setIdentifierBytes(volume.getUuidBytes())
                                    .setTenantIdBytes(
                                            volume.getTenantDomainBytes())
                                    .build(), builder);
        }
        List finalResult = Lists.newArrayList();
        // An empty set would put no entity filter on the quota request, so the quota call is
        // skipped when there are no volumes.
        if (!consumingEntityToVolume.isEmpty()) {
            for (QUOTADATAMODEL.QuotaResourceUsage usage : quotaClient
                    .getQuotaResourceUsage(QUOTA.GetQuotaResourceUsageRequest
                            .newBuilder()
                            .addOnlyResourceUnit(QUOTADATAMODEL.Resource.Unit.PHYSICAL_DISK_SPACE)
                            .addAllOnlyEntity(consumingEntityToVolume.keySet())
                            .build())
                    .getQuotaResourceUsageList()) {
                // Removing the entry both finds the volume for this usage and marks it as handled,
                // so the loop after this block only sees volumes without a usage entry. Usage for
                // an entity not in the map, or a second entry for one already removed, is skipped.
                MGMTAPI.Volume.Builder processed = consumingEntityToVolume.remove(usage.getConsumingEntity());
                if (processed != null) {
                    finalResult.add(processed.setQuotaDiskSpaceBytes(
                            usage.getLimit().getValue()).build());
                }
            }
        }
        // volumes left over have no quota resource usage entry
        for (MGMTAPI.Volume.Builder builder : consumingEntityToVolume.values()) {
            finalResult.add(builder.build());
        }
        return finalResult;
    }

    @Override
    public List getVolumeMappingInfos(MGMTAPI.GetVolumeMappingInfosRequest request) {
        DIRVOLUMES.GetVolumeMappingInfosResponse response = volumesClient.getVolumeMappingInfos(ProtoConverter.convertFromApi(request));

        List infoList = Lists.newArrayList();
        for (DIRVOLUMES.VolumeMappingInfo info : response.getVolumeMappingInfoList()) {
            infoList.add(ProtoConverter.convertToApi(info));
        }

        return infoList;
    }

    @Override
    public String createVolume(MGMTAPI.CreateVolumeRequest request) {
        return eventDispatcher.createVolume(
                request.getName(),
                ProtoConverter.toVolumeConfiguration(request),
                request.getRootUserId(),
                request.getRootGroupId(),
                request.hasAccessMode() ? Integer.parseInt(Integer.toString(request.getAccessMode()), 8) : 0770,
                request.hasRootAcl() ? ProtoConverter.convertFromApi(request.getRootAcl()) : null,
                request.getReplicaDeviceIdsList(),
                Collections2.transform(request.getLabelList(), new LabelConverter(this)));
    }

}
