/*
 * A clickable label that forwards clicks to the subclass's processClick() while enabled. Clicks
 * made while disabled are dropped, and the disabledLabel style is toggled to match.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public abstract class AddScopeEntryLabel extends Label {

    private boolean disable;

    public AddScopeEntryLabel(String text) {
        super(text);
        // Replaces every existing style name with clickableLabel. It must come before
        // disableClick(...), which only adds or removes the secondary disabled class.
        setStyleName(APPStyle.getCss().clickableLabel());

        this.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if (disable) {
                    return;
                }

                processClick();
            }
        });

        disableClick(false);
    }

    public void disableClick(boolean disable) {
        this.disable = disable;
        this.setStyleName(APPStyle.getCss().disabledLabel(), disable);
    }

    protected abstract void processClick();

}
