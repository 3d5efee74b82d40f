/*
 * Defines the network configuration form as seen by its presenter. The form can be reset, scrolled
 * to the top, cleared and switched between configuration groups. Save and refresh observers are
 * registered here, and each registration returns a HandlerRegistration that can later remove it.
 * NetworkConfigWidget is a runtime binding annotation used to select this form at injection.
 */
package com.peldavik.ui.webconsole.client.ui.config.network;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.state.NetworkConfigState;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.NetworkConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface NetworkConfigView extends HasConfigurationForm<NetworkConfig> {

    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface NetworkConfigWidget {
    }

    public void reset();

    public void resetScroll();

    public void clearAll();

    public void setViewByTheGroup(NetworkConfigState.NetworkConfigGroup networkConfigGroup);

    public HandlerRegistration addSaveObserver(Observer<NetworkConfig> saveObserver);

    public HandlerRegistration addRefreshObserver(Observer<Void> refreshObserver);
}
