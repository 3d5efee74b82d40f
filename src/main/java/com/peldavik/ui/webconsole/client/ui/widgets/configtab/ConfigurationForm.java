/*
 * Abstract edit form laid out as a styled config area above a button panel holding save and cancel
 * buttons, with the cancel button relabelled as discard changes. Subclasses fill the config area
 * through addConfigContainerEntry and supply the three abstract hooks. Cancel calls
 * discardChanges, and save calls saveConfiguration only when isValid returns true.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.SaveAndCancelButtons;

public abstract class ConfigurationForm extends Composite {

    private FlowPanel container = new FlowPanel();
    private FlowPanel configContainer;
    private SaveAndCancelButtons saveAndCancelButtons;

    protected ConfigurationForm() {
        container.setStyleName(APPStyle.getCss().container());

        configContainer = new FlowPanel();
        configContainer.setStyleName(APPStyle.getCss().configurationContainer());
        container.add(configContainer);

        FlowPanel buttonPanel = new FlowPanel();
        buttonPanel.setStyleName(APPStyle.getCss().configButtonBox());
        container.add(buttonPanel);
        saveAndCancelButtons = new SaveAndCancelButtons();
        saveAndCancelButtons.getCancelButton().setText(SharedMessages.MESSAGES.discardChanges());
        saveAndCancelButtons.getCancelButton().addStyleName(APPStyle.getCss().secondaryButton());
        buttonPanel.add(saveAndCancelButtons);

        saveAndCancelButtons.addClickCancelObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                discardChanges();
            }
        });

        saveAndCancelButtons.addClickSaveObserver(new Observer<Void>() {
            @Override
            public void update(Void value) {
                // If the form is invalid, no save happens and this class shows nothing.
                if (isValid())
                    saveConfiguration();
            }
        });
        initWidget(container);
    }

    protected void addConfigContainerEntry(Widget w) {
        configContainer.add(w);
    }

    protected void setButtonsVisible(boolean visible) {
        // Hides or shows the save and cancel buttons together.
        saveAndCancelButtons.setVisible(visible);
    }

    protected void setSaveButtonEnabled(boolean enabled) {
        saveAndCancelButtons.setSaveButtonEnabled(enabled);
    }

    protected void clear() {
        // Empties the outer container, removing the config area and the button panel as well as
        // the entries.
        container.clear();
    }

    protected abstract boolean isValid();

    protected abstract void saveConfiguration();

    protected abstract void discardChanges();
}
