/*
 * Renders one clickable sub-menu entry as a title between two selection indicators and notifies
 * observers, with no payload, on any click inside the entry. setActive shows or hides both
 * indicators and the active style together, so a caller marks the current entry by calling it with
 * true on that entry and false on the others.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class SubMenuEntryWidget extends Composite
{
    /**
     * The payload type is Void, so observers are always notified with null.
     */
    private final Observable<Void> clickObservable = Observable.createObservable();

    private SimplePanel selectIndicatorLeft;
    private SimplePanel selectIndicatorRight;

    /**
     * Children go in the order left indicator, title, right indicator; both indicators start
     * hidden, so a new entry looks inactive.
     */
    public SubMenuEntryWidget(final String entry)
    {
        FlowPanel entryWidget = new FlowPanel();
        entryWidget.setStyleName(APPStyle.getCss().subMenuEntry());

        selectIndicatorLeft = new SimplePanel();
        selectIndicatorLeft.addStyleName(APPStyle.getCss().selectIndicatorLeft());
        selectIndicatorLeft.setVisible(false);
        entryWidget.add(selectIndicatorLeft);

        Label title = new Label(entry);
        title.setStyleName(APPStyle.getCss().subMenuHeadline());
        entryWidget.add(title);

        // The handler sits on the whole panel, so clicks on the indicators or padding count as
        // well as clicks on the title.
        entryWidget.addDomHandler(new ClickHandler()
        {
            @Override
            public void onClick(ClickEvent event)
            {
                clickObservable.notifyObservers(null);
            }
        }, ClickEvent.getType());

        selectIndicatorRight = new SimplePanel();
        selectIndicatorRight.addStyleName(APPStyle.getCss().selectIndicatorRight());
        selectIndicatorRight.setVisible(false);
        entryWidget.add(selectIndicatorRight);

        initWidget(entryWidget);
    }

    public HandlerRegistration addClickObserver(Observer<Void> observer)
    {
        return clickObservable.registerObserver(observer);
    }

    public void setActive(boolean active)
    {
        if (selectIndicatorLeft != null)
        {
            selectIndicatorLeft.setVisible(active);
        }
        if (selectIndicatorRight != null)
        {
            selectIndicatorRight.setVisible(active);
        }

        // The two-argument setStyleName adds the style when active is true and removes it when
        // false.
        getWidget().setStyleName(APPStyle.getCss().activeSubMenuEntry(), active);
    }
}
