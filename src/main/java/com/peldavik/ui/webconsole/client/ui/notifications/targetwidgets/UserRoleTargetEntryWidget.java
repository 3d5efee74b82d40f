/*
 * User role row: a list box offering every RoleType, whose selection getTarget turns into an
 * EMAIL_ROLE target. setData selects the stored role, and setEnabled switches the list box and the
 * delete control.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

public class UserRoleTargetEntryWidget extends NotificationTargetEntryWidget {
    /**
     * Assigned from createValueWidget during the base constructor; it has no initializer, so that
     * assignment is kept.
     */
    private ListBoxExtended roleListBox;

    public UserRoleTargetEntryWidget(int attributeNameLabelWidth, int valueWidgetWidth) {
        super(attributeNameLabelWidth, valueWidgetWidth);
    }

    @Override
    public void setData(NotificationTarget notificationPolicy) {
        // Without a target or a role, the current selection is kept.
        if (notificationPolicy != null && notificationPolicy.getRoleType() != null) {
            roleListBox.setSelectedValue(notificationPolicy.getRoleType().name());
        }
    }

    @Override
    public NotificationTarget getTarget() {
        // Unlike the email rows, this never returns null; valueOf throws IllegalArgumentException
        // if the selected value is not a RoleType constant name.
        return new NotificationTarget.Builder()
                                        .targetType(NotificationTarget.TargetType.EMAIL_ROLE)
                                        .roleType(NotificationTarget.RoleType.valueOf(roleListBox.getSelectedValueAsString()))
                                        .build();
    }

    @Override
    protected String defineItemName() {
        return "User role";
    }

    @Override
    protected Widget createValueWidget(int widthPx) {
        roleListBox = new ListBoxExtended();
        roleListBox.addStyleName(APPStyle.getCss().formBoxListBox());
        roleListBox.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);

        // Each item's value is the exact constant name, which lets setData select by name() and
        // getTarget map back with valueOf. Only the shown text is lower-cased and passed through
        // Tools.replaceUnderscoresBySpace.
        for (NotificationTarget.RoleType roleType : NotificationTarget.RoleType.values()) {
            roleListBox.addItem(Tools.replaceUnderscoresBySpace(roleType.name().toLowerCase()),
                    roleType.name());
        }
        return roleListBox;
    }

    public void setFocus(boolean focus) {
        roleListBox.setFocus(focus);
    }

    @Override
    public void setEnabled(boolean enabled) {
        roleListBox.setEnabled(enabled);
        deleteLabel.setEnabled(enabled);
    }
}
