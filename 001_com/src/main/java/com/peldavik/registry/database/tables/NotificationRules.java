package com.peldavik.registry.database.tables;

import com.peldavik.proto.NOTIFICATIONSDATAMODEL;

/** Rows of the NOTIFICATION_RULES table. */
public final class NotificationRules {

    private NotificationRules() {
    }

    /**
     * The rule a new cluster starts with: it filters on no source, so it matches notifications of
     * every source from severity WARN up.
     */
    public static NOTIFICATIONSDATAMODEL.NotificationRule createDefault(String uuid) {
        return NOTIFICATIONSDATAMODEL.NotificationRule.newBuilder()
                .setUuid(uuid)
                .setSeverity(NOTIFICATIONSDATAMODEL.Severity.WARN)
                .build();
    }
}
