/*
 * Base row widget for one certificate restriction entry: a label naming the entry, a value widget
 * built by the subclass and a delete control, laid out on one row or stacked. Subclasses supply
 * the label text and the value widget. Clicks on the delete control reach the observers registered
 * through addRemoveClickObserver, and the scope container uses these to remove the entry.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

public abstract class CertificateRestrictionScopeWidget extends Composite
        implements RemovableScopeWidget {

    private Label attributeNameLabel;

    private DeleteLabel deleteLabel;

    /**
     * defineItemName and createValueWidget are called from this constructor, before any subclass
     * field initializers run. A subclass that assigns a field in createValueWidget must leave that
     * field without an initializer, or the initializer would reset it once this constructor
     * returns.
     */
    public CertificateRestrictionScopeWidget(TenantResolver tenantResolver,
            VolumeResolver volumeResolver, boolean isInlineRepresentation) {
        FlexTableExtended table = new FlexTableExtended(0);
        initWidget(table);

        attributeNameLabel = new Label(defineItemName());
        attributeNameLabel.addStyleName(APPStyle.getCss().label14_16_M());
        attributeNameLabel.addStyleName(APPStyle.getCss().labelUppercase());
        deleteLabel = new DeleteLabel();
        Widget valueWidget = createValueWidget(tenantResolver, volumeResolver);

        // Inline layout puts name, value and delete control in row 0, columns 0 to 2. Otherwise
        // name and delete share an inner table in row 0, and the value sits alone in row 1 with
        // left padding.
        if (isInlineRepresentation) {
            table.setCellPaddingTopPx(APPStyle.getCss().marginBetweenConfigEntryRows());
            attributeNameLabel.getElement().getStyle().setMarginRight(
                    APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
            table.setWidget(0, 0, attributeNameLabel);

            table.setWidget(0, 1, valueWidget);
            table.setWidget(0, 2, deleteLabel);
        } else {
            FlexTableExtended innerTable = new FlexTableExtended(0);
            innerTable.getElement().getStyle().setMarginBottom(
                    APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
            table.setWidget(0, 0, innerTable);
            innerTable.setWidget(0, 0, attributeNameLabel);
            innerTable.setWidget(0, 1, deleteLabel);

            table.setWidget(1, 0, valueWidget);
            table.getCellFormatter().getElement(1, 0).getStyle().setPaddingLeft(
                    APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);            
        }
    }

    @Override
    public void showOperator(boolean show) {}

    @Override
    public void setOperatorValue(String operator) {}

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        return deleteLabel.registerObserver(observer);        
    }

    protected abstract String defineItemName();

    protected abstract Widget createValueWidget(TenantResolver tenantResolver,
            VolumeResolver volumeResolver);
}
