package com.peldavik.common;

import com.peldavik.common.config.AbstractConfig;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.REMOTECONFIGURATION;

/**
 * The setup the registry asks of itself at its start. Unlike {@link ClusterInfo#setupService} a
 * refusal is thrown to the caller, which decides whether to exit, and no global constants are
 * installed: the registry computes its own (LicenseFeatureConstants.applyLicense).
 */
public final class ServiceConfigs {

    private ServiceConfigs() {}

    /** The name a service's devices are registered under: its host name. */
    public static String getClusterName(AbstractConfig config) {
        return ClusterInfo.getLocalHostname(config);
    }

    public static REMOTECONFIGURATION.RemoteServiceConfiguration createServiceConfiguration(AbstractConfig config,
            DIRTYPES.ServiceOrDeviceType serviceOrDeviceType, DIRREGISTRYServiceClient registryClient) {
        DIRREGISTRY.SetupServiceResponse response = registryClient.setupService(DIRREGISTRY.SetupServiceRequest.newBuilder()
                .setServiceUuid(config.getUUID().toString())
                .setServiceType(serviceOrDeviceType)
                .setReleaseVersion("4.6 (b5586d07fc)")
                .setServiceRevision(ServiceRevisions.SERVICE_REVISION)
                .setHostname(getClusterName(config)).build());
        // A refusal from setupService is thrown before this point, so the cluster UUID is recorded
        // only when setup succeeded.
        ClusterInfo.setClusterUuid(response.getClusterUuid());
        return response.getServiceConfig();
    }
}
