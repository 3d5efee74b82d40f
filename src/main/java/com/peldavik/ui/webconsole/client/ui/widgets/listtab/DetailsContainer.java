/*
 * Shows a styled shadow bar above a vertical column of content widgets. The static block injects
 * the CSS bundle once, when the class initializes, so the class names are usable before any
 * instance is built. add places each widget at the bottom of the column, below the bar.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;

public class DetailsContainer extends Composite {
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();

    private VerticalPanel contentContainer;

    static {
        CSS.ensureInjected();
    }

    public DetailsContainer() {
        FlowPanel flowPanel = new FlowPanel();
        flowPanel.addStyleName(CSS.container());

        // This panel stays empty; only its style class gives the bar its look.
        HorizontalPanel shadowBar = new HorizontalPanel();
        shadowBar.addStyleName(CSS.shadowBar());
        flowPanel.add(shadowBar);

        contentContainer = new VerticalPanel();
        contentContainer.addStyleName(CSS.contentContainer());
        flowPanel.add(contentContainer);

        initWidget(flowPanel);
    }

    /**
     * Widgets go into contentContainer, not the outer FlowPanel, so they stack vertically under
     * the shadow bar in the order they are added.
     */
    public void add(Widget widget) {
        contentContainer.add(widget);
    }

    public interface Resources extends ClientBundle {
        @Source("css/DetailsContainer.css")
        Css css();

        public interface Css extends CssResource {
            String container();

            String shadowBar();

            String contentContainer();
        }
    }
}
