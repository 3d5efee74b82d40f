/*
 * The contract that ScopesContainer relies on for its entries: show or hide an operator marker,
 * set its text, and report clicks on the entry's remove control.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.scopes;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;

public interface RemovableScopeWidget extends IsWidget {

    void showOperator(boolean show);

    void setOperatorValue(String value);

    HandlerRegistration addRemoveClickObserver(Observer<Void> observer);
}
