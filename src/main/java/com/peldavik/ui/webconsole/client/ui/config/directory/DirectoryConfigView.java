/*
 * View contract for the user directory configuration tab. It offers form resets, per-config test
 * status, and observer hooks for save, test, and refresh requests. Saving hands over a
 * UserDirectoryConfigs, while testing hands over an AuthSetup built from one entry.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface DirectoryConfigView extends HasConfigurationForm<UserDirectoryConfigs> {
    /**
     * Guice binding annotation that qualifies an injected dependency. Runtime retention lets Guice
     * read it through reflection.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface SecurityConfigWidget {}

    void reset();

    void resetScroll();

    void clearAll();

    /**
     * configId selects which configuration receives the test status and message.
     */
    void setConfigurationTestStatus(String configId, DirectoryConfigurationTester.TestStatus testStatus, String message);

    HandlerRegistration addSaveObserver(Observer<UserDirectoryConfigs> security);

    HandlerRegistration addTestSecurityObserver(Observer<AuthSetup> authSetupObserver);

    HandlerRegistration addRefreshObserver(Observer<Void> refreshObserver);
}
