package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.TextBox;

/**
 * A text box that knows whether it has the keyboard focus.
 */
public class TextBoxWithFocus extends TextBox {

  /**
   * False until the first focus event.
   */
  private boolean focused;

  public TextBoxWithFocus() {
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

  /**
   * The trimmed text as a number.
   *
   * @throws NumberFormatException if the text is no whole number
   */
  public long getValueAsLongOrThrow() {
    // Leading and trailing spaces are ignored. Empty text, decimals and values outside the long
    // range throw.
    return Long.parseLong(getText().trim());
  }
}
