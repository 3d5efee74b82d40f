/*
 * Wraps any widget so it can take keyboard focus through GWT's FocusImpl, and reports each
 * setFocus call to registered observers. The focused flag records the last value passed to
 * setFocus, not focus changes made directly by the browser.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.user.client.ui.impl.FocusImpl;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;

public class FocusableWidget extends Composite {
  private static final FocusImpl impl = FocusImpl.getFocusImplForWidget();

  private final Observable<Boolean> onFocusObservable = Observable
      .createObservable();

  private boolean focused;


  public FocusableWidget(Widget widget) {
    initWidget(widget);
  }

  public HandlerRegistration addOnFocusHandler(Observer<Boolean> handler) {
    return onFocusObservable.registerObserver(handler);
  }

  public int getTabIndex() {
    return impl.getTabIndex(getElement());
  }

  public void setFocus(boolean focused) {
    this.focused = focused;

    if (focused) {
      impl.focus(getElement());
    } else {
      impl.blur(getElement());
    }

    // Observers receive the new value after the DOM focus or blur call has been made.
    onFocusObservable.notifyObservers(focused);
  }

  public void setTabIndex(int index) {
    impl.setTabIndex(getElement(), index);
  }

  public boolean isFocused() {
    return focused;
  }

  protected static FocusImpl getFocusImpl() {
    return impl;
  }

  @Override
  protected void onAttach() {
    super.onAttach();

    // An element without a tab index reports -1; setting it to 0 puts the wrapped element in the
    // normal tab order once it is attached.
    if (-1 == getTabIndex()) {
      // Make the element focusable.
      setTabIndex(0);
    }
  }

}
