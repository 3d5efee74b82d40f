/*
 * Two buttons that publish the direction of each click to observers. The owner of the list decides
 * which directions are allowed, for example at the ends of the list, by calling setEnabledUp and
 * setEnabledDown.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/**
 * Up and down buttons that move an entry within an ordered list; a click is reported as true
 * for up and false for down. A read-only stepper only shows the order and cannot be clicked.
 */
public class StepperWidget extends Composite {

  private final Observable<Boolean> clickedObservable = Observable.createObservable();
  private final Button upButton;
  private final Button downButton;
  /**
   * Read-only overrides every enable call: both setters AND their argument with the negation of
   * this flag, so in read-only mode the buttons stay disabled.
   */
  private final boolean readOnly;

  public StepperWidget(boolean readOnly) {
    this.readOnly = readOnly;
    upButton = createButton(FontAwesome5.Icon.CARET_UP, true);
    downButton = createButton(FontAwesome5.Icon.CARET_DOWN, false);
    FlowPanel panel = new FlowPanel();
    panel.add(upButton);
    panel.add(downButton);
    // Both buttons start enabled unless the stepper is read-only. readOnly is assigned above, so
    // these calls already see it.
    setEnabledUp(true);
    setEnabledDown(true);
    initWidget(panel);
  }

  public HandlerRegistration addClickedObserver(Observer<Boolean> observer) {
    return clickedObservable.registerObserver(observer);
  }

  public void setEnabledUp(boolean enabled) {
    upButton.setEnabled(enabled && !readOnly);
  }

  public void setEnabledDown(boolean enabled) {
    downButton.setEnabled(enabled && !readOnly);
  }

  /**
   * The up flag is captured per button, so the up button always publishes true and the down button
   * always publishes false.
   */
  private Button createButton(FontAwesome5.Icon icon, final boolean up) {
    Button button = new Button(new FontAwesome5.Builder().icon(icon).build().toSafeHtml());
    button.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        clickedObservable.notifyObservers(up);
      }
    });
    return button;
  }
}
