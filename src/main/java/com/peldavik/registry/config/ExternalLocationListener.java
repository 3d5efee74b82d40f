package com.peldavik.registry.config;

/**
 * Told when the configuration it depends on (such as the virtual IP groups) has changed.
 */
public interface ExternalLocationListener {

    /**
     * Carries no details of the change; the listener reads again what it depends on.
     */
    void onConfigurationChanged();
}
