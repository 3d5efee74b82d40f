/*
 * Keeps a toggle button's caret icon, enabled state and enabled style in line with whether it is
 * expanded. The constructor applies the collapsed look, then a value-change handler calls
 * setExpandedStyle again with each new toggle value. In COLLAPSE mode the collapsed state also
 * disables the button, so the user can collapse it but only a call to setExpandedStyle(true)
 * enables it again. EXPAND_COLLAPSE stays clickable both ways.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.ToggleButton;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;

/**
 * Toggle button with a caret icon showing whether it is expanded.
 */
public class ExpandPlusButton extends ToggleButton {
  public interface Resources extends ClientBundle {
    @Source("css/ExpandPlusButton.css")
    Css css();

    interface Css extends CssResource {
      String expandButton();
      String expandButtonEnabled();
    }
  }

  public static enum Extention {
    EXPAND_COLLAPSE,
    COLLAPSE
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  private Extention extention;

  public ExpandPlusButton(Extention extention) {
    this.extention = extention;
    addStyleName(CSS.expandButton());
    setExpandedStyle(false);
    addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        setExpandedStyle(event.getValue());
      }
    });
  }

  public void setExpandedStyle(boolean expanded) {
    if (this.extention == Extention.COLLAPSE) {
    }

    if (expanded) {
      setEnabled(true);
      setHTML(SharedIcons.CARET_DOWN_ACTION_ICON);
      setStyleName(CSS.expandButtonEnabled(), true);
    } else {
      setHTML(SharedIcons.CARET_RIGHT_ACTION_ICON);
      // Example: on collapse in EXPAND_COLLAPSE mode the enabled style and the button stay on,
      // while in COLLAPSE mode both are switched off.
      setStyleName(CSS.expandButtonEnabled(), this.extention != Extention.COLLAPSE);
      setEnabled(extention != Extention.COLLAPSE);
    }
  }

}
