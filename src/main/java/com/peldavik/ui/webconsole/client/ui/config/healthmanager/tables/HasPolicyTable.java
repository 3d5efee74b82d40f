package com.peldavik.ui.webconsole.client.ui.config.healthmanager.tables;

import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;

/**
 * Configuration form that can also produce the edited policy object.
 */
public interface HasPolicyTable<T> extends HasConfigurationForm<T> {


    /**
     * return null if no policy was set and the policy isn't enabled.
     */
    T getPolicy();


}
