package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/**
 * Dialog box with simple button.
 */
public abstract class OneButtonDialogBoxGeneric extends DialogBoxGeneric {
  private Button button;

  /** Indicate if key event should be consumed or send - here {@link KeyCodes#KEY_ENTER}, {@link KeyCodes#KEY_ESCAPE} */
  @Override
  protected abstract boolean hasKeyEventConsumer(int keyCode);

  public OneButtonDialogBoxGeneric() {
    this(false);
  }

  public OneButtonDialogBoxGeneric(final boolean hideByDefault) {
    super(hideByDefault);
  }

  /** Button used for submitting */
  @Override
  protected Widget createButtonPanel() {
    // This runs during the superclass constructor, so button is set before any subclass
    // constructor body runs.
    button = new Button();
    button.addStyleName(APPStyle.getCss().primaryButton());
    button.getElement().getStyle().setFloat(Style.Float.RIGHT);
    button.addClickHandler(new ClickHandler() {
      @Override public void onClick(ClickEvent event) {
        processOnClick();
      }
    });
    return button;
  }

  /** On submit button click */
  protected abstract void processOnClick();

  protected Button getButton() {
    return button;
  }

  /** Wired up to {@link KeyCodes#KEY_ENTER} event */
  @Override
  protected void onPressEnter() {
    // When the subclass consumes Enter, the click action is skipped; otherwise Enter acts like
    // clicking the button.
    if (hasKeyEventConsumer(KeyCodes.KEY_ENTER)) {
      return;
    }
    processOnClick();
  }

  @Override
  protected void onPressEscape() {
    // Escape falls back to the default behavior only if the subclass does not consume it.
    if (hasKeyEventConsumer(KeyCodes.KEY_ESCAPE)) {
      return;
    }
    super.onPressEscape();
  }
}
