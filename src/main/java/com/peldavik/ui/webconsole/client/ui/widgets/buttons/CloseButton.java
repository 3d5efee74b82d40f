/*
 * Wraps a single GWT Button whose label comes from the localized close() message, which defaults
 * to "Close". It adds no behavior of its own; callers decide what closing means through
 * addClickHandler.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;

public class CloseButton extends Composite {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {
    @Description("Text for the close button")
    @DefaultMessage("Close")
    String close();
  }

  private final Button closeBtn;

  public CloseButton() {
    closeBtn = new Button(MESSAGES.close());
    initWidget(closeBtn);
  }
  
  public HandlerRegistration addClickHandler(ClickHandler handler) {
    // Returns the inner button's registration, so removing it detaches the handler from that
    // button.
    return closeBtn.addClickHandler(handler);
  }

}
