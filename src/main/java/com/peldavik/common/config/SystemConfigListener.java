package com.peldavik.common.config;

import com.peldavik.proto.GLOBALCONFIGURATION;

/** A component that follows the cluster's system configuration as the registry publishes it. */
public interface SystemConfigListener {
    /** Called with the current system configuration, first on subscription, then on each change. */
    void onSystemConfigurationChanged(GLOBALCONFIGURATION.SystemConfiguration systemConfiguration);
}
