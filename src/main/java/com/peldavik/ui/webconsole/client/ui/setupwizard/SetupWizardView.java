/*
 * Defines the contract between the setup wizard view and its presenter. The presenter pushes data,
 * setup reports, the license result and navigation into the view. It also registers observers for
 * the user's setup request, license check, get-started, step change and cancel actions. Each
 * registration returns a handle for removing that observer.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.shared.PeldavikInitialSetupRequest;
import com.peldavik.ui.webconsole.shared.SetupReport;
import com.peldavik.ui.webconsole.shared.configs.LicenseVerificationResult;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

import javax.annotation.Nullable;

public interface SetupWizardView {
    void setData();

    void reset();

    void setConfigurationStatus(Map<SetupReport.SetupStep, SetupReport> setupReports);

    /**
     * The result may be null.
     */
    void setLicenseVerified(@Nullable LicenseVerificationResult licenseVeriResult);

    void navigateToPage(SetupNavigator.Step step);

    HandlerRegistration addRequestInitialSetupObserver(Observer<PeldavikInitialSetupRequest> ob);

    HandlerRegistration addVerifyLicenseObserver(Observer<String> ob);

    HandlerRegistration addGetStartedObserver(Observer<UserParameter> ob);

    HandlerRegistration addGoToStepObserver(Observer<SetupNavigator.Step> ob);

    HandlerRegistration addCancelObserver(Observer<Void> ob);

    /**
     * A Guice binding annotation, so a binding can be qualified by it; runtime retention keeps it
     * readable by reflection.
     */
    @Retention(value = RetentionPolicy.RUNTIME)
    @BindingAnnotation
    @interface SetupWizardWidget {}
}
