package com.peldavik.common.remote;

import com.peldavik.proto.CONFIGURATION;
import com.peldavik.proto.CONFIGURATIONServiceClient;
import com.peldavik.proto.GLOBALCONFIGURATION;

/** Reads a service's part of the cluster's system configuration from the registry. */
public class ConfigLookup {
    private final CONFIGURATIONServiceClient client;

    public ConfigLookup(CONFIGURATIONServiceClient client) {
        this.client = client;
    }

    /** The S3 gateway's settings of the current system configuration. */
    public GLOBALCONFIGURATION.SystemConfiguration.S3ProxyConfig fetch() {
        // Asks for the whole system configuration and keeps only the S3 part; errors of the client
        // are not caught.
        return client.getGlobalConfiguration(CONFIGURATION.GetGlobalConfigurationRequest.newBuilder()
                .setConfiguration(CONFIGURATION.GlobalConfigurationType.SYSTEM_CONFIGURATION)
                .build())
                .getSystemConfiguration()
                .getS3Proxy();
    }
}
