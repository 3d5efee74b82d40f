package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.shared.GwtEvent;

/**
 * Fired by {@link TextBoxWithEvent} and {@link TextAreaWithEvent} whenever their text changes,
 * by typing, pasting or cutting, not only when the focus leaves them.
 */
public class TextChangeEvent extends GwtEvent<TextChangeEventHandler> {

  /**
   * A single type shared by text boxes and text areas; handlers are registered under it with
   * addHandler.
   */
  public static final Type<TextChangeEventHandler> TYPE = new Type<TextChangeEventHandler>();

  /**
   * The text as it was when the change happened, not read again when the event is dispatched.
   */
  private final String text;

  public TextChangeEvent(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  @Override
  public Type<TextChangeEventHandler> getAssociatedType() {
    return TYPE;
  }

  @Override
  protected void dispatch(TextChangeEventHandler handler) {
    handler.onTextChange(this);
  }
}
