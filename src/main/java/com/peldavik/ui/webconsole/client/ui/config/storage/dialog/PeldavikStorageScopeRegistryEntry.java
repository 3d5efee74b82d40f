/*
 * A single table row with a fixed "Peldavik registry" label, a text field for one registry address
 * and a delete control, meant to be added to and removed from a list of scope rows through
 * RemovableScopeWidget. The owner registers a remove observer via addRemoveClickObserver, fills
 * the row with setData and reads it back with getRegistry.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage.dialog;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.RemovableScopeWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithEvent;

import javax.annotation.Nullable;

/**
 * One removable row holding a single Peldavik registry address plus a delete control for the scope
 * list.
 */
public class PeldavikStorageScopeRegistryEntry extends Composite implements RemovableScopeWidget {
    private TextBoxWithEvent remoteRegistryField;
    private DeleteLabel deleteLabel;

    public PeldavikStorageScopeRegistryEntry(int labelWidth, int textFieldWidth) {
        FlexTableExtended content = new FlexTableExtended(0);
        // The top margin spaces this row from the row above when several entries are stacked.
        content.getElement().getStyle().setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

        initWidget(content);

        Label registryLabel = new Label("Peldavik registry");
        registryLabel.addStyleName(APPStyle.getCss().label14_16_M());
        registryLabel.getElement().getStyle().setWidth(labelWidth, Style.Unit.PX);
        content.setWidget(0, 0, registryLabel);

        remoteRegistryField = new TextBoxWithEvent();
        remoteRegistryField.addStyleName(APPStyle.getCss().inputField());
        remoteRegistryField.getElement().getStyle().setWidth(textFieldWidth, Style.Unit.PX);
        // The placeholder hint shows only while the field is empty.
        remoteRegistryField.getElement().setPropertyString("placeholder",
                SharedMessages.MESSAGES.remoteHostsFieldPlaceholder());
        content.setWidget(0, 1, remoteRegistryField);
        deleteLabel = new DeleteLabel();
        content.setWidget(0, 2, deleteLabel);
    }

    @Override
    public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
        // Returns the registration so the owner can detach its observer, for example once the row
        // has been removed.
        return deleteLabel.registerObserver(observer);
    }

    /**
     * A null value leaves the current text as it is instead of clearing the field.
     */
    public void setData(@Nullable String registry) {
        if (registry != null) {
            remoteRegistryField.setText(registry);
        }
    }

    public String getRegistry() {
        // Returns the raw text without trimming or checks, so it may be empty or contain
        // surrounding spaces.
        return remoteRegistryField.getText();
    }

    public void setFocus(boolean scroll) {
        remoteRegistryField.setFocus(scroll);
    }

    @Override
    public void showOperator(boolean visible) {
        // not in use
    }

    @Override
    public void setOperatorValue(String operator) {
        // not in use
    }
}
