/*
 * Turns Menu into a sidebar button whose icon swaps between a default and an active HTML icon,
 * with its drop-down aligned LEFT_TOP and fixed. Mouse over, mouse out and focus changes on the
 * button all route to onHover. onHover leaves the icon alone while the button is focused, so the
 * icon showing when focus arrives persists until focus is lost.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;

public abstract class SidebarMenu extends Menu {

    // The style for sidebar-menu.
    public interface Resources extends ClientBundle {
        @Source("css/SidebarMenu.css")
        Css css();

        interface Css extends CssResource {
            String container();

            String icon();
        }
    }

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    static {
        // Injected once when the class loads, so the container and icon classes exist before any
        // instance is built.
        CSS.ensureInjected();
    }

    private FlowPanel iconPanel;
    private HTML iconDefault;
    private HTML iconActive;

    public SidebarMenu(HTML iconDefault, HTML iconActive) {
        // super runs createMenuButtonPanel, which creates iconPanel before the icon fields below
        // are assigned.
        super(PopupPanelAlignable.Align.LEFT_TOP, true);
        this.iconDefault = iconDefault;
        this.iconActive = iconActive;
        iconDefault.addStyleName(CSS.icon());
        iconActive.addStyleName(CSS.icon());
        // Shows the default icon only after both icon fields are set, since onHover reads them.
        onHover(false, false);
    }

    @Override
    protected FocusableWidget createMenuButtonPanel() {
        FlowPanel panel = new FlowPanel();
        panel.addStyleName(CSS.container());
        iconPanel = new FlowPanel();
        iconPanel.addStyleName(APPStyle.getCss().sideBarIconPanel());
        panel.add(iconPanel);

        final FocusableWidget menuButtonPanel = new FocusableWidget(panel);
        menuButtonPanel.addStyleName(APPStyle.getCss().sideBarMenuButton());

        menuButtonPanel.addDomHandler(new MouseOverHandler() {
            @Override
            public void onMouseOver(MouseOverEvent event) {
                onHover(true, menuButtonPanel.isFocused());
            }
        }, MouseOverEvent.getType());

        menuButtonPanel.addDomHandler(new MouseOutHandler() {
            @Override
            public void onMouseOut(MouseOutEvent event) {
                onHover(false, menuButtonPanel.isFocused());
            }
        }, MouseOutEvent.getType());

        menuButtonPanel.addOnFocusHandler(new Observer<Boolean>() {
            @Override
            public void update(Boolean value) {
                // Called with active false, so the default icon returns once focus is lost; while
                // focused nothing changes.
                onHover(false, menuButtonPanel.isFocused());
            }
        });
        return menuButtonPanel;
    }

    // ============================ INTERNAL ========================================================

    private void onHover(boolean active, boolean focused) {
        if (focused) {
            return; // While focused the icon is left as it is.
        }

        HTML html = active ? iconActive : iconDefault;
        // The same icon instances are reused, moved back into the cleared panel on each call.
        iconPanel.clear();
        iconPanel.add(html);
    }
}
