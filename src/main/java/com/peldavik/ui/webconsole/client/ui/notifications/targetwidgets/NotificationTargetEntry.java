/*
 * Contract for a row that loads a NotificationTarget into its controls and builds one back from
 * them.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

public interface NotificationTargetEntry {
    void setData(NotificationTarget notificationPolicy);

    NotificationTarget getTarget();
}
