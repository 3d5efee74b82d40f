/*
 * Defines the view contract for an S3 proxy configuration screen: form access inherited from
 * HasConfigurationForm, reset and clearing calls, and observers for save, refresh and go-to-target
 * events, each returning a HandlerRegistration for later removal.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface S3ConfigView extends HasConfigurationForm<S3ProxyConfig> {

    void reset();
    
    void resetScroll();
    
    void clearAll();
    
    HandlerRegistration addSaveObserver(Observer<S3ProxyConfig> observer);

    HandlerRegistration addRefreshObserver(Observer<Void> observer);
    
    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);
    
    /**
     * Guice binding qualifier; runtime retention lets the injector read it when resolving
     * bindings.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface S3ConfigWidget{}
    
}
