/*
 * Abstract base for one row in the subject scope container: a fixed-width name label, a value
 * widget supplied by the subclass, and a delete label. The container learns of a deletion through
 * addRemoveClickObserver, which registers the observer on the delete label. The operator methods
 * of RemovableScopeWidget do nothing here.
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

public abstract class SubjectScopeWidget extends Composite implements RemovableScopeWidget {
    /**
     * Width of the name column, so the value widgets of all rows line up.
     */
    private static final double FIRST_COLUMN_WIDTH = 340;
    /**
     * Exposed to subclasses; not read in this class.
     */
    protected static final double WIDGET_WIDTH = 224;

    private Label attributeNameLabel;
    protected TenantResolver tenantResolver;
    protected VolumeResolver volumeResolver;

    private DeleteLabel deleteLabel;
    /**
     * Calls defineItemName and createValueWidget from this constructor, so they run before any
     * subclass field initializers or constructor body; implementations must use the resolver
     * parameters, not subclass fields.
     */
    public SubjectScopeWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver) {
        this.tenantResolver = tenantResolver;
        this.volumeResolver = volumeResolver;

        FlexTableExtended table = new FlexTableExtended(0);
        table.setCellPaddingTopPx(APPStyle.getCss().marginItemAndTopLabel());
        initWidget(table);

        attributeNameLabel = new Label(defineItemName());
        attributeNameLabel.addStyleName(APPStyle.getCss().label14_16_M());
        attributeNameLabel.getElement().getStyle().setWidth(FIRST_COLUMN_WIDTH, Style.Unit.PX);
        table.setWidget(0, 0, attributeNameLabel);

        table.setWidget(0, 1, createValueWidget(tenantResolver, volumeResolver));

        deleteLabel = new DeleteLabel();
        table.setWidget(0, 2, deleteLabel);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // Observers fire when the row's delete label is clicked.
        return deleteLabel.registerObserver(observer);
    }

    protected abstract String defineItemName();

    protected abstract Widget createValueWidget(TenantResolver tenantResolver, VolumeResolver volumeResolver);

    @Override
    public void showOperator(boolean isShow) {
        // nothing to do
    }

    @Override
    public void setOperatorValue(String value) {
        // nothing to do
    }
}
