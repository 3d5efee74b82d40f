/*
 * Declares what the encryption configuration screen offers to the code that drives it. That code
 * pushes key store status and master key slots in, and subscribes to the action requests and
 * navigation targets the screen raises. Each subscription returns a registration handle.
 */
package com.peldavik.ui.webconsole.client.ui.config.encryption;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface EncryptionConfigView {

    /**
     * Guice qualifier for the view binding; runtime retention is needed so the injector can read
     * it when matching injection points.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface EncryptionConfigWidget {}

    public HandlerRegistration addActionObserver(Observer<KeyStoreActionRequest> observer);

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

    public void clearAll();

    public void setData(KeyStoreStatus data);

    public void setKeystoreSlots(List<MasterKeystoreSlotDescriptor> keystoreSlots);
}
