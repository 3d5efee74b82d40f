/*
 * Email address row: its text box holds one address, which getTarget turns into an EMAIL target
 * and setData fills from an existing target. setEnabled switches the box together with the delete
 * control.
 */
package com.peldavik.ui.webconsole.client.ui.notifications.targetwidgets;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.notifications.NotificationTarget;

import javax.annotation.Nullable;

public class EmailTargetEntryWidget extends NotificationTargetEntryWidget {
    /**
     * Set during the base constructor's createValueWidget call; with no field initializer here,
     * that value survives into the finished object.
     */
    private TextBox textBox;

    public EmailTargetEntryWidget(int attributeNameLabelWidth, int valueWidgetWidth) {
        super(attributeNameLabelWidth, valueWidgetWidth);
    }

    @Override
    public void setData(NotificationTarget target) {
        // Without a target or an address the box keeps its current text.
        if (target != null && target.getEmailAddress() != null) {
            textBox.setText(target.getEmailAddress());
        }
    }

    @Nullable
    @Override
    public NotificationTarget getTarget() {
        // An empty box gives null, so the config panel leaves this row out of its target list; the
        // address is not trimmed or validated here.
        if (Strings.isNullOrEmpty(textBox.getText())) {
            return null;
        }

        return new NotificationTarget.Builder()
                                        .targetType(NotificationTarget.TargetType.EMAIL)
                                        .emailAddress(textBox.getText())
                                        .build();
    }

    public void setFocus(boolean focus) {
        textBox.setFocus(focus);
    }

    @Override
    public void setEnabled(boolean enabled) {
        deleteLabel.setEnabled(enabled);
        textBox.setEnabled(enabled);
    }

    @Override
    protected String defineItemName() {
        return "Email address";
    }

    @Override
    protected Widget createValueWidget(int widthPx) {
        textBox = new TextBox();
        textBox.addStyleName(APPStyle.getCss().inputField());
        textBox.getElement().getStyle().setWidth(widthPx, Style.Unit.PX);
        return textBox;
    }
}
