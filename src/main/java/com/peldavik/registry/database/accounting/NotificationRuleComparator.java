package com.peldavik.registry.database.accounting;

import com.peldavik.proto.NOTIFICATIONSDATAMODEL;
import com.google.common.collect.Lists;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationRule;
import com.peldavik.proto.NOTIFICATIONSDATAMODEL.NotificationSource;

import java.util.Comparator;
import java.util.List;

/**
 * Orders {@link NOTIFICATIONSDATAMODEL.NotificationRule}s by a priority derived from severity and filter sources.
 */
public class NotificationRuleComparator implements Comparator<NOTIFICATIONSDATAMODEL.NotificationRule> {

    /**
     * Source order used to score rules that filter on no source.
     */
    private static final List<NOTIFICATIONSDATAMODEL.NotificationSource> defaultSourceOrder = Lists.newArrayList(
            NOTIFICATIONSDATAMODEL.NotificationSource.ALERT_MANAGER,
            NOTIFICATIONSDATAMODEL.NotificationSource.QUOTA_MANAGER,
            NOTIFICATIONSDATAMODEL.NotificationSource.HEALTH_MANAGER);

    private static final NotificationRuleComparator INSTANCE = new NotificationRuleComparator();

    private NotificationRuleComparator() {
    }

    public static NotificationRuleComparator getInstance() {
        return INSTANCE;
    }

    /**
     * Lower priority sorts first.
     */
    public int compareRules(NOTIFICATIONSDATAMODEL.NotificationRule o1, NOTIFICATIONSDATAMODEL.NotificationRule o2) {
        return Integer.compare(priority(o1), priority(o2));
    }

    /**
     * Each source subtracts 4 minus its enum number, so lower-numbered sources lower the score
     * more. Severity is shifted left by 4, i.e. times 16, so it dominates while the source part
     * stays in range. For example, severity 2 with sources numbered 1 and 3 gives 32 + (10 - 3 -
     * 1) = 38.
     */
    private static int priority(NOTIFICATIONSDATAMODEL.NotificationRule rule) {
        // Start with a default priority; each filter source lowers it.
        int priority = 10;

        // Rules without filter sources are treated as filtering on the default sources.
        List<NOTIFICATIONSDATAMODEL.NotificationSource> queue = rule.getFilterSourceCount() > 0 ?
                rule.getFilterSourceList() :
                defaultSourceOrder;
        for (NOTIFICATIONSDATAMODEL.NotificationSource source : queue) {
            priority -= (4 - source.getNumber());
        }

        // Weight the severity above the source adjustment.
        return (rule.getSeverity().getNumber() << 4) + priority;
    }

    @Override
    public int compare(NOTIFICATIONSDATAMODEL.NotificationRule o1, NOTIFICATIONSDATAMODEL.NotificationRule o2) {
        return this.compareRules(o1, o2);
    }
}
