package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.dom.client.BrowserEvents;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.ui.TextArea;

/**
 * A text area that fires a {@link TextChangeEvent} whenever its text changes: on every key,
 * paste, cut or other input, not only when the focus leaves it.
 */
public class TextAreaWithEvent extends TextArea {

  /**
   * Starts empty, so the first non-empty text fires an event whether it is typed or set, and
   * setting "" first fires nothing.
   */
  private String lastText = "";

  public TextAreaWithEvent() {
    // One edit can arrive as several of these events; fireIfChanged fires only when the text
    // differs from the last text it fired.
    sinkEvents(Event.ONKEYUP | Event.ONCHANGE);
    sinkBitlessEvent(BrowserEvents.INPUT);
  }

  public HandlerRegistration addTextChangeEventHandler(TextChangeEventHandler handler) {
    return addHandler(handler, TextChangeEvent.TYPE);
  }

  @Override
  public void onBrowserEvent(Event event) {
    super.onBrowserEvent(event);
    // Every sunk event leads to a comparison, but only a real change fires.
    fireIfChanged();
  }

  @Override
  public void setText(String text) {
    super.setText(text);
    // Text set in code fires the event too, so listeners see both typed and programmatic changes.
    fireIfChanged();
  }

  private void fireIfChanged() {
    String text = getText();
    if (!text.equals(lastText)) {
      lastText = text;
      fireEvent(new TextChangeEvent(text));
    }
  }
}
