/*
 * Declares what a rule-list screen offers the code that drives it. Rule descriptors, expanded
 * details and currently firing rules are pushed in through the setters. User actions come back out
 * through the add*Observer methods: expanding a rule or group, changing the grouping, editing a
 * rule, going to a target, silencing an alert, or collapsing everything. Each registration returns
 * a HandlerRegistration that can later remove the observer.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.SilenceAlertRequest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface RuleListView extends GenericListView {

    /**
     * Guice binding annotation, kept at runtime so the injector can read it when it qualifies a
     * binding.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface RuleListWidget {
    }

    void setData(List<RuleDescriptor> list, String groupId,  Map<String, Integer> selectedRules);

    void setDetails(List<RuleDescriptor> details, Set<String> expanded);

    void setFiringRules(List<FiringRule> firingRules);

    HandlerRegistration addExpandObserver(Observer<String> observer);

    HandlerRegistration addUpdateObserver(Observer<RuleDescriptor> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

    HandlerRegistration addExpandGroupObserver(Observer<List<String>> observer);

    HandlerRegistration addGroupByObserver(Observer<String> observer);

    HandlerRegistration addSilenceAlertObserver(Observer<SilenceAlertRequest> observer);

    HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);
}
