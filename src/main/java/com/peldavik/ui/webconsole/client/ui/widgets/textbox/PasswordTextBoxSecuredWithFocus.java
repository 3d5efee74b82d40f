package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.PasswordTextBox;

/**
 * A password box that knows whether it has the keyboard focus. The browser is asked not to fill
 * in or remember what is typed.
 */
public class PasswordTextBoxSecuredWithFocus extends PasswordTextBox {

  /**
   * False until the first focus event.
   */
  private boolean focused;

  public PasswordTextBoxSecuredWithFocus() {
    // "new-password" asks the browser not to fill in a saved password; it is set once, at
    // construction.
    getElement().setAttribute("autocomplete", "new-password");
    addFocusHandler(new FocusHandler() {
      @Override
      public void onFocus(FocusEvent event) {
        focused = true;
      }
    });
    addBlurHandler(new BlurHandler() {
      @Override
      public void onBlur(BlurEvent event) {
        focused = false;
      }
    });
  }

  public boolean isFocused() {
    return focused;
  }
}
