/*
 * Audit log row in the notification target list. It holds no editable value, so setData ignores
 * its argument and getTarget always returns a new target with only the AUDIT_LOG type set.
 * setEnabled toggles only the inherited delete control.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

public class AuditLogTargetEntryWidget extends NotificationTargetEntryWidget {
    public AuditLogTargetEntryWidget(int attributeNameLabelWidth, int valueWidgetWidth) {
        super(attributeNameLabelWidth, valueWidgetWidth);
    }

    @Override
    public void setData(NotificationTarget target) {

    }

    @Override
    public NotificationTarget getTarget() {
        return new NotificationTarget.Builder()
                                        .targetType(NotificationTarget.TargetType.AUDIT_LOG)
                                        .build();
    }

    @Override
    protected String defineItemName() {
        return "Audit log";
    }

    @Override
    protected Widget createValueWidget(int widthPx) {
        // An empty label still fills the value column, so this row has the same three cells as the
        // other target rows.
        final Label label = new Label("");
        label.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);
        return label;
    }

    @Override
    public void setEnabled(boolean enabled) {
        deleteLabel.setEnabled(enabled);
    }
}
