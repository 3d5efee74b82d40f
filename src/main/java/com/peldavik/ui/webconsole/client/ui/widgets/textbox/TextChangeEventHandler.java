/*
 * Callback that TextChangeEvent.dispatch calls on each registered handler.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.textbox;

import com.google.gwt.event.shared.EventHandler;

/**
 * Handles {@link TextChangeEvent}s.
 */
public interface TextChangeEventHandler extends EventHandler {
  /**
   * Called only when the text differs from the last text fired; getText holds the new text.
   */
  void onTextChange(TextChangeEvent event);
}
