/*
 * View contract for the notification rule list screen: it fills and reads a list-of-rules form
 * through HasConfigurationForm and reports save requests and refresh requests to registered
 * observers, each registration returning a handle for removal. NotificationRuleListWidget is a
 * runtime Guice binding annotation for qualifying an injected instance.
 */
package com.peldavik.ui.webconsole.client.ui.notifications;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.HasConfigurationForm;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRule;
import com.peldavik.ui.webconsole.shared.notifications.NotificationRuleConfigRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public interface NotificationRuleListView extends HasConfigurationForm<List<NotificationRule>> {

    public HandlerRegistration addSaveObserver(Observer<NotificationRuleConfigRequest> observer);

    public HandlerRegistration addRefreshObserver(Observer<Void> observer);

    public void reset();

    public void resetScroll();

    public void clearAll();

    @BindingAnnotation
    @Retention(value = RetentionPolicy.RUNTIME)
    public @interface NotificationRuleListWidget {
    }
}
