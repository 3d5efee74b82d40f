/*
 * Declares what the license configuration screen provides to its caller: resetting and clearing
 * the display, receiving the license, its verification result and quota usage, and registering
 * observers for save, verify, refresh and sort actions. Each add-observer method returns a
 * HandlerRegistration that can later remove that observer.
 */
package com.peldavik.ui.webconsole.client.ui.config.license;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.configs.License;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface LicenseConfigView {

    void reset();
    void resetScroll();
    void clearAll();

    void setData(License data);
    void setLicenseVerified(boolean done, boolean isValid, LicenseVerificationResult result);

    void setLicenseUsage(List<Quota> result);

    HandlerRegistration addSaveLicenseKeyObserver(Observer<String> observer);

    HandlerRegistration addRefreshBackObserver(Observer<Void> observer);

    HandlerRegistration addVerifyLicenseObserver(Observer<String> observer);

    HandlerRegistration addSortByObserver(Observer<SortingCriteria> observer);

    /**
     * A Guice binding annotation that tells this widget's binding apart from others of the same
     * type; Guice can only read it because it has RUNTIME retention.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface LicenseConfigWidget {
    }
}
