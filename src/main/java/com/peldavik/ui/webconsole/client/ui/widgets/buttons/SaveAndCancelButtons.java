package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;

/**
 * This class represents two buttons at the bottom of an forms for the user to confirm an edit
 * action or cancel it.
 * 
 */
public class SaveAndCancelButtons extends TwoButtonsWidget {

  /**
   * The cancel button uses the first slot of TwoButtonsWidget and save uses the second; the
   * getters below depend on that order.
   */
  public interface WidgetMessages extends Messages {
    @Description("Text for the back button")
    @DefaultMessage("Cancel")
    String cancelButton();

    @Description("Text for the save button")
    @DefaultMessage("Save")
    String saveButton();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Separate observables per button; the base class forwards clicks here through the process
   * methods.
   */
  private final Observable<Void> clickCancelObservable = Observable.createObservable();

  private final Observable<Void> clickSaveObservable = Observable.createObservable();

  public SaveAndCancelButtons() {
    super(MESSAGES.cancelButton(), MESSAGES.saveButton());
  }

  /**
   * Register observer to be notified when the cancel button has been clicked.
   */
  public HandlerRegistration addClickCancelObserver(Observer<Void> observer) {
    return this.clickCancelObservable.registerObserver(observer);
  }

  /**
   * Register observer to be notified when the save button has been clicked.
   */
  public HandlerRegistration addClickSaveObserver(Observer<Void> observer) {
    return this.clickSaveObservable.registerObserver(observer);
  }

  /**
   * Enables or disabled the save button.
   */
  public void setSaveButtonEnabled(boolean enabled) {
    this.getSecondButton().setEnabled(enabled);
  }

  @Override
  protected void processFirstButtonClick() {
    // The first button is cancel, so a first-button click notifies cancel observers.
    clickCancelObservable.notifyObservers(null);
  }

  @Override
  protected void processSecondButtonClick() {
    // No exception handling here, unlike EditButtons; an exception thrown by an observer reaches
    // the click handler.
    clickSaveObservable.notifyObservers(null);
  }

  public Button getSaveButton() {
    return this.getSecondButton();
  }

  public Button getCancelButton() {
    return this.getFirstButton();
  }

}
