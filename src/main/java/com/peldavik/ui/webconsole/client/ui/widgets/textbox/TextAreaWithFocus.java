package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.TextArea;

/**
 * A text area that knows whether it has the keyboard focus, so that a dialog leaves the Enter key
 * to it (a line break) instead of confirming.
 */
public class TextAreaWithFocus extends TextArea {

  /**
   * False until the first focus event.
   */
  private boolean focused;

  public TextAreaWithFocus() {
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
   * True if the key belongs to this text area: Enter while it has the focus.
   */
  public boolean isKeyEventConsumer(int keyCode) {
    // Only Enter is claimed, and only while focused; every other key, Escape included, is left to
    // the dialog.
    return focused && keyCode == KeyCodes.KEY_ENTER;
  }
}
