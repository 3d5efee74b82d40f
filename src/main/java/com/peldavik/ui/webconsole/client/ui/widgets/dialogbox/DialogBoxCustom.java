package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.Widget;

public abstract class DialogBoxCustom extends DialogBox {
  private static final String PLACEHOLDER = "placeholder";

  /**
   * Runs the subclass hook after the current event loop, once the constructor and the subclass
   * setup have finished.
   */
  public DialogBoxCustom() {
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        afterTheBrowserEventLoop();
      }
    });
  }

  protected abstract void afterTheBrowserEventLoop();

  public void showCentered() {
    center();
    show();
  }

  @Override
  public void center() {
    // Recomputes the position itself and clamps it at 0 so a popup larger than the window keeps
    // its top-left corner visible.
    super.center();

    int width = Window.getClientWidth();
    int height = Window.getClientHeight();
    int widthPopup = getOffsetWidth();
    int heightPopup = getOffsetHeight();

    // E.g. a 1000 px window and a 400 px popup give left = 500 - 200 = 300.
    int left = width / 2 - widthPopup / 2;
    int top = height / 2 - heightPopup / 2;

    left = left < 0 ? 0 : left;
    top = top < 0 ? 0 : top;

    setPopupPosition(left, top);
  }

  @Override
  public void show() {
    super.show();
    // Fixed position keeps the dialog in place when the page scrolls; it is applied after show so
    // it overrides the styling set by show.
    getElement().getStyle().setPosition(Style.Position.FIXED);
  }

  @Override
  protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
    // check for Escape or Enter
    if (!event.isCanceled()) {
      if (event.getTypeInt() == Event.ONKEYDOWN) {
        if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
          onPressEscape();
        }
        if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ENTER) {
          onPressEnter();
        }
      }
    }
    super.onPreviewNativeEvent(event);
  }

  /**
   * By default Escape closes the dialog and Enter does nothing.
   */
  protected void onPressEscape() {
    hide();
  }

  protected void onPressEnter() {
    // do nothing or override
  }

  /**
   * Sets the placeholder in form elements.
   *
   * <p>
   * Uses GWT's setProperty() method (for simple and custom properties) with a
   * hard-coded identifier ("placeholder"). Like this: <blockquote><code>
   * element.setPropertyString("placeholder", "My placeholder content.")
   * </code></blockquote>
   *
   * @return the given widget
   */
  protected Widget setPlaceholder(Widget widget, String placeholderText) {
    widget.getElement().setPropertyString(PLACEHOLDER, placeholderText);
    return widget;
  }

  /**
   * Checks, if keyCode listener of the key event is set already.
   *
   * @param keyCode
   *          code of the pressed key
   * @return true, if a key listener is already set, false otherwise.
   */
  protected abstract boolean hasKeyEventConsumer(int keyCode);

}
