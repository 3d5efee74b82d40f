/*
 * Keeps a boolean toggled state on a GWT Label, flips it on every click and passes the new value
 * to the registered observers. Each constructor calls the matching Label constructor and then
 * installs one click handler through activateToggling, and that handler is never removed.
 * setToggled changes the state without notifying anyone, so observers only see changes made by
 * clicks.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.label;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.HasDirection;
import com.google.gwt.i18n.shared.DirectionEstimator;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;

/**
 * Special Label that can be used to toggle some action.
 * The toggled state of the Label gets inverted on click.
 * Thereby it can be used to trigger another action.
 */
public class ToggleLabel extends Label {
    private final Observable<Boolean> toggleObservable = Observable.createObservable();

    /**
     * Whether the Label is toggled or not.
     */
    private boolean isToggled;

    public boolean isToggled() {
        return isToggled;
    }

    /**
     * Sets the state silently. For example, setToggled(true) followed by one click notifies
     * observers with false.
     */
    public void setToggled(boolean isToggled) {
        this.isToggled = isToggled;
    }

    public ToggleLabel() {
        super();
        activateToggling();
    }

    public ToggleLabel(Element element) {
        super(element);
        activateToggling();
    }

    public ToggleLabel(String text, boolean wordWrap) {
        super(text, wordWrap);
        activateToggling();
    }

    public ToggleLabel(String text, HasDirection.Direction dir) {
        super(text, dir);
        activateToggling();
    }

    public ToggleLabel(String text, DirectionEstimator directionEstimator) {
        super(text, directionEstimator);
        activateToggling();
    }

    public ToggleLabel(String text) {
        super(text);
        activateToggling();
    }

    /**
     * Runs once per constructor call. A second call would add a second handler, so each click
     * would flip the state twice, end where it started and notify twice.
     */
    private void activateToggling() {
        addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent clickEvent) {
                // The state is flipped before notifying, so observers receive the new value: a
                // false state becomes true, and true is sent.
                isToggled = !isToggled;
                toggleObservable.notifyObservers(isToggled);
            }
        });
    }

    public HandlerRegistration addTogglingObserver(Observer<Boolean> observer) {
        return toggleObservable.registerObserver(observer);
    }
}
