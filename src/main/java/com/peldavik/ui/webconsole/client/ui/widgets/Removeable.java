/*
 * Lets callers register an Observer for remove clicks and get back a HandlerRegistration for
 * detaching it.
 */
package com.peldavik.ui.webconsole.client.ui.widgets;

import com.google.gwt.event.shared.HandlerRegistration;
import com.peldavik.ui.shared.utils.Observer;

public interface Removeable {
    HandlerRegistration addRemoveClickObserver(Observer<Void> observer);
}
