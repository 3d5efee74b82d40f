package com.peldavik.f.repeats;

import com.peldavik.authorization.ServiceAccessControl;
import com.peldavik.health.capacity.TagDeviceIndex;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.HEALTHMANAGERServiceSkeleton;
import com.peldavik.registry.database.accounting.PolicyView;
import com.peldavik.rpc.RpcContext;
import com.peldavik.statusserver.HealthManagerStatusProvider;

/**
 * The registry's HEALTHMANAGER service over the {@link HealthManager} (as the status provider it
 * is): its status, the mount errors the services' device inspectors report, and the device groups
 * it watches.
 */
public class HealthManagerService extends HEALTHMANAGERServiceSkeleton {

    private final HealthManagerStatusProvider healthManager;

    public HealthManagerService(HealthManagerStatusProvider healthManager) {
        this.healthManager = healthManager;
    }

    @Override
    public void getHealthManagerStatus(HEALTHMANAGER.GetHealthManagerStatusRequest request, RpcContext ctx) {
        // Only calls from services get past this check; the health manager is not asked otherwise.
        ServiceAccessControl.allowOnlyServices(ctx);
        ctx.sendResponse(HEALTHMANAGER.GetHealthManagerStatusResponse.newBuilder()
                .setHealthManagerStatus(healthManager.getHealthManagerStatus()).build(), null);
    }

    /** The device is unmounted and marked defective; not_updated when it already was, with this report. */
    @Override
    public void setDeviceMountError(HEALTHMANAGER.SetDeviceMountErrorRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        // False when the device already had a mount error; the response then sets not_updated.
        boolean updated = healthManager.disableAutoMounting(request.getFsUuid(), request.getErrorReportBytes());
        ctx.sendResponse(HEALTHMANAGER.SetDeviceMountErrorResponse.newBuilder()
                .setNotUpdated(!updated).build(), null);
    }

    @Override
    public void getDeviceGroups(HEALTHMANAGER.GetDeviceGroupsRequest request, RpcContext ctx) {
        ServiceAccessControl.allowOnlyServices(ctx);
        HEALTHMANAGER.GetDeviceGroupsResponse.Builder response = HEALTHMANAGER.GetDeviceGroupsResponse.newBuilder();
        // a group per set of equivalent device tags, with the tags of each placement policy it serves
        for (Object group : healthManager.getDeviceGroupList()) {
            HEALTHMANAGER.DeviceGroup.Builder deviceGroup = HEALTHMANAGER.DeviceGroup.newBuilder();
            // One tag group per placement policy; a group that serves no policy is sent without
            // tag groups.
            for (PolicyView policy : ((TagDeviceIndex) group).getPolicyKeys()) {
                deviceGroup.addTagGroup(HEALTHMANAGER.DeviceGroup.TagGroup.newBuilder()
                        .addAllRequiredTag(policy.getRequiredTags()).addAllForbiddenTag(policy.getForbiddenTags()));
            }
            response.addDeviceGroup(deviceGroup);
        }
        ctx.sendResponse(response.build(), null);
    }
}
