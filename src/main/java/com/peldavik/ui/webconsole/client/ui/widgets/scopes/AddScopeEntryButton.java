/*
 * A button that runs the subclass's processClick() on every click unless it has been disabled.
 * disableClick(...) sets the flag and adds or removes the disabledLabel CSS class at the same
 * time.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Button;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public abstract class AddScopeEntryButton extends Button {

    private boolean disable;

    public AddScopeEntryButton(String text) {
        super(text);

        this.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (disable) {
                    return;
                }
                processClick();
            }
        });
        // Starts enabled and makes sure the disabled style is not applied.
        disableClick(false);
    }

    public void disableClick(boolean disable) {
        this.disable = disable;
        this.setStyleName(APPStyle.getCss().disabledLabel(), disable);
    }

    protected abstract void processClick();

}
