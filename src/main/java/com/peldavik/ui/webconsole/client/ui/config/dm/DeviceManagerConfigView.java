package com.peldavik.ui.webconsole.client.ui.config.dm;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.DeviceManagerConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * View for editing the device manager configuration. Presenters listen for save and refresh
 * through the observers declared here.
 */
public interface DeviceManagerConfigView extends
        HasConfigurationForm<DeviceManagerConfig> {
    
    void reset();

    /**
     * Reset scroll offset to top
     */
    void resetScroll();

    void clearAll();

    /**
     * @param observer
     *            Is informed on click on the save event
     */
    HandlerRegistration addSaveObserver(Observer<DeviceManagerConfig> observer);

    /**
     * @param observer
     *            Is informed on click on the refresh event
     */
    HandlerRegistration addRefreshObserver(Observer<Void> observer);
    
    /**
     * Guice binding annotation marking the injected device manager config widget.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface DeviceManagerConfigWidget {
    }
}
