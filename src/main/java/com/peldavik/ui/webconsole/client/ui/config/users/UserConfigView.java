/*
 * Declares what a presenter uses to drive the user configuration list view. Data, details,
 * security settings and created access key credentials are pushed in through setters, and user
 * actions come back out through observers. Each add method takes an Observer and returns a
 * HandlerRegistration whose removeHandler detaches it again. The nested annotation qualifies this
 * view's binding for Guice injection.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.SecurityConfig;
import com.peldavik.ui.webconsole.shared.configs.SetUserParameters;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface UserConfigView extends GenericListView {

    /**
     * Guice reads binding annotations by reflection, so runtime retention is required for the
     * injector to see this qualifier.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    public @interface UserConfigWidget {
    }

    void setData(List<UserConfiguration> volumes, String newId, Map<String, Integer> userIdToVolumesCount);

    void setDetails(Set<String> ids);

    void setSecurityConfig(SecurityConfig config);

    HandlerRegistration addExpandDetailsObserver(Observer<String> observer);

    HandlerRegistration addDeleteConfigObserver(Observer<List<String>> observer);

    HandlerRegistration addUpdateConfigObserver(Observer<SetUserParameters> observer);

    HandlerRegistration addCreateUserObserver(Observer<SetUserParameters> observer);

    HandlerRegistration addRequestAccessKeyActionObserver(Observer<AccessKeyActionRequest> observer);

    HandlerRegistration addRefreshSecurityConfigObserver(Observer<Void> observer);

    HandlerRegistration addUpdateLifeTime(Observer<SecurityConfig> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

    void setAccessKeyCreated(AccessKeyCredentials data);

    HandlerRegistration addGroupByObserver(final Observer<String> observer);

    HandlerRegistration addExpandGroupObserver(final Observer<List<String>> observer);

    HandlerRegistration addCollapseAllObserver(final Observer<List<String>> observer);

}
