/*
 * A serializable batch of rule changes: rules to create, rules to update, and UUIDs of rules to
 * delete. Each list is created lazily on its first add, so a getter returns null for any category
 * that was never added to.
 */
package com.peldavik.ui.webconsole.shared.notifications;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NotificationRuleConfigRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<NotificationRule> createRules;
    private List<NotificationRule> updateRules;
    private List<String> deleteRuleUuids;

    public void addCreateRule(NotificationRule rule) {
        if (this.createRules == null) {
            this.createRules = new ArrayList<>();
        }
        this.createRules.add(rule);
    }

    public void addUpdateRule(NotificationRule rule) {
        if (this.updateRules == null) {
            this.updateRules = new ArrayList<>();
        }
        this.updateRules.add(rule);
    }

    /**
     * Even an empty collection creates the list, so getDeleteRuleUuids then returns an empty list
     * rather than null; ArrayList.addAll throws NullPointerException for a null collection.
     */
    public void addAllDeleteRuleUuid(Collection<String> ruleUuids) {
        if (this.deleteRuleUuids == null) {
            this.deleteRuleUuids = new ArrayList<>();
        }
        this.deleteRuleUuids.addAll(ruleUuids);
    }

    public List<NotificationRule> getCreateRules() {
        return createRules;
    }

    public List<NotificationRule> getUpdateRules() {
        return updateRules;
    }

    public List<String> getDeleteRuleUuids() {
        return deleteRuleUuids;
    }
}
