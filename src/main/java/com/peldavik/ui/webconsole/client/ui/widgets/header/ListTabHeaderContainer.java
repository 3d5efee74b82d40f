/*
 * Shows one header widget at a time and, on every window scroll, moves its left offset so the
 * header follows horizontal scrolling.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.header;

import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.XssuiLocalStorage;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.utils.Tools;

/**
 * Holds a single header widget and follows horizontal window scrolling.
 */
public class ListTabHeaderContainer extends SimplePanel {

    public ListTabHeaderContainer() {
        setStyleName(APPStyle.getCss().headerContainer());

        Window.addWindowScrollHandler(new Window.ScrollHandler() {
            public void onWindowScroll(Window.ScrollEvent event) {
                // Uses the stored content-left value when there is one and falls back to the
                // stylesheet value otherwise. For example, a value of 200 with the window scrolled
                // 50 to the right gives left: 150px.
                Integer contentLeftInt = (Integer) XssuiLocalStorage.getInstance().get("contentLeftInInt");
                if(null == contentLeftInt) {
                    contentLeftInt = (int) APPStyle.getCss().contentLeft();
                }
                getElement().getStyle().setLeft(
                        contentLeftInt - Tools.getWindowScrollLeft(), Style.Unit.PX);
            }
        });
    }

    @Override
    public void add(IsWidget w) {
        // Clearing first makes each add replace the previous header instead of stacking a second
        // one.
        super.clear();
        super.add(w);
    }

}
