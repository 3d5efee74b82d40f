/*
 * Base for one row of the user dialog: a one-row table with the feature's name label in column 0,
 * the subclass's value widget in column 1 and a delete label in column 2. Subclasses supply the
 * label text and the value widget through the two abstract hooks, which the constructor calls in
 * that order. The remove-click observer reports clicks on the delete label. The two operator
 * methods required by the scope-widget interface do nothing here.
 */
package com.peldavik.ui.webconsole.client.ui.config.users.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public abstract class UserFeatureEntryWidget extends Composite implements RemovableScopeWidget {

    /**
     * Assigned before the hooks run, so subclass methods such as the tenant row's setData can use
     * it after construction.
     */
    protected TenantResolver tenantResolver;
    private Label attributeNameLabel;
    private DeleteLabel deleteLabel;

    public UserFeatureEntryWidget(UserFeature userFeature,
                                  TenantResolver tenantResolver,
                                  int nameLabelWidth,
                                  int valueWidth) {
        this.tenantResolver = tenantResolver;

        FlexTableExtended layout = new FlexTableExtended(0);
        layout.getElement().getStyle()
                .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        initWidget(layout);

        // defineItemName is called from the constructor before subclass fields are initialized, so
        // overrides may rely only on their argument.
        attributeNameLabel = new Label(defineItemName(userFeature));
        attributeNameLabel.addStyleName(APPStyle.getCss().label14_16_M());
        attributeNameLabel.getElement().getStyle().setWidth(nameLabelWidth, Style.Unit.PX);
        layout.setWidget(0, 0, attributeNameLabel);

        layout.setWidget(0, 1, createValueWidget(tenantResolver, valueWidth));
        deleteLabel = new DeleteLabel();
        layout.setWidget(0, 2, deleteLabel);
    }

    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);
    }

    @Override
    public void showOperator(boolean b) {
        // nothing to do
    }

    @Override
    public void setOperatorValue(String operatorValue) {
        // nothing to do
    }

    public interface UsersTenantEntry {
        void setData(String value);
        void setFocus(boolean focused);
    }

    protected abstract String defineItemName(UserFeature userFeature);
    protected abstract Widget createValueWidget(TenantResolver tenantResolver, int valueWidth);
}
