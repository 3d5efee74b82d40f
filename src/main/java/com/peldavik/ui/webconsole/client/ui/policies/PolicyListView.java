/*
 * Contract for the policy list screen: a presenter pushes rules, presets, details and audit logs
 * into it, and subscribes to user actions such as update, reorder, delete, expand and collapse
 * through observer registrations that return a HandlerRegistration for removal. The nested
 * PolicyListWidget is a Guice binding annotation, kept at runtime so injection can tell this
 * view's binding apart.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.events.AuditEvent;
import com.peldavik.ui.webconsole.shared.policies.ChangePolicyRulePriorityRequest;
import com.peldavik.ui.webconsole.shared.policies.PolicyPreset;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface PolicyListView extends GenericListView {

    /**
     * defaultVolumePolicyCounts is keyed by String. isPolicyFilterData is the same flag that each
     * group entry receives to decide selectability.
     */
    void setData(List<PolicyRule> data, List<PolicyPreset> presets, List<String> policyWizardNames,
        Map<String,Integer> defaultVolumePolicyCounts, boolean isPolicyFilterData);

    /**
     * Only rules whose UUID is in expandedUuids are meant to show details.
     */
    void setDetails(List<PolicyRule> rules, Set<String> expandedUuids);

    @Deprecated
    void setEffectivePolicyQuery(EffectivePolicyQuery query);

    void setLatestLogs(List<AuditEvent> logs);

    HandlerRegistration addExpandGroupObserver(Observer<List<String>> observable);

    HandlerRegistration addUpdatePolicyRule(Observer<PolicyRule> observable);

    HandlerRegistration addReorderPolicyRule(Observer<ChangePolicyRulePriorityRequest> observable);

    HandlerRegistration addDeletePolicyRules(Observer<List<String>> observable);

    @Deprecated
    HandlerRegistration addEffectivePolicyQuery(Observer<EffectivePolicyQuery> observable);

    HandlerRegistration addExpandDetailsObserver(Observer<String> observer);

    HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer);

    HandlerRegistration addCollapseAllObserver(Observer<List<String>> observer);

    /**
     * Retention must be RUNTIME for Guice to read the annotation at injection time.
     */
    @BindingAnnotation
    @Retention(RetentionPolicy.RUNTIME)
    @interface PolicyListWidget {
    }
}
