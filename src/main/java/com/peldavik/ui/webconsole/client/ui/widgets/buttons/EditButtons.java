package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;

/**
 * Widget for showing an edit button which switched to 'Cancel' and 'Save' when clicked
 */
public class EditButtons extends Composite {

  public interface Resources extends ClientBundle {
    @Source("css/EditButtons.css")
    Css css();

    @Source("../images/icon_penW.png")
    ImageResource pen();

    @Source("../images/icon_cancel.png")
    ImageResource cancel();

    @Source("../images/icon_save.png")
    ImageResource save();

    interface Css extends CssResource {
      String buttonContainer();
      String editButton();
      String saveButton();
      String cancelButton();
      String editMode();
      String large();
    }
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Edit")
    @Description("Text for the edit button")
    String editButtonText();

    @DefaultMessage("Cancel")
    @Description("Text for the cancel button")
    String cancelButtonText();

    @DefaultMessage("Save")
    @Description("Text for the save button")
    String saveButtonText();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * One observable per button; each is notified with null because the payload type is Void.
   */
  private final Observable<Void> clickEditObservable = Observable.createObservable();
  private final Observable<Void> clickCancelObservable = Observable.createObservable();
  private final Observable<Void> clickSaveObservable = Observable.createObservable();

  /**
   * Which buttons are visible is driven only by the editMode style on this panel; the buttons
   * themselves are never hidden or shown directly.
   */
  private final FlowPanel buttonPanel = new FlowPanel();


  private final Button editButton;
  private final Button saveButton;
  private final Button cancelButton;


  public EditButtons() {
    // Defaults to right alignment, normal size, and a widget that switches between the edit button
    // and the 'Cancel'/'Save' buttons.
    this(Style.TextAlign.RIGHT, false, false);
  }

  /**
   * <p>If onlyEditMode is true, the widget starts in edit mode and clicking 'Cancel' or 'Save'
   * does not leave it; the edit button gets no click handler.</p>
   */
  public EditButtons(Style.TextAlign align, boolean large, final boolean onlyEditMode) {
    buttonPanel.setStyleName(CSS.buttonContainer());
    buttonPanel.getElement().getStyle().setTextAlign(align);

    editButton = new Button();
    editButton.setText(MESSAGES.editButtonText());
    editButton.addStyleName(CSS.editButton());

    cancelButton = new Button();
    cancelButton.setText(MESSAGES.cancelButtonText());
    cancelButton.addStyleName(CSS.cancelButton());

    saveButton = new Button();
    saveButton.setText(MESSAGES.saveButtonText());
    saveButton.addStyleName(CSS.saveButton());

    if (large) {
      buttonPanel.addStyleName(CSS.large());
    }

    // All three buttons are always in the panel; the stylesheet decides which ones show, based on
    // editMode.
    buttonPanel.add(editButton);
    buttonPanel.add(saveButton);
    buttonPanel.add(cancelButton);

    if (onlyEditMode) {
      // Permanent edit mode: the style is set once here, and no handler below ever removes it.
      buttonPanel.addStyleName(CSS.editMode());
    } else{
      editButton.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          // Observers run before the style changes, so they still see the widget in non-edit mode
          // while they set up for editing.
          clickEditObservable.notifyObservers(null);
          buttonPanel.addStyleName(CSS.editMode());
        }
      });
    }
    cancelButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        clickCancelObservable.notifyObservers(null);
        // Cancel always notifies observers, but only leaves edit mode when leaving is allowed.
        if (!onlyEditMode) {
          buttonPanel.removeStyleName(CSS.editMode());
        }
      }
    });

    saveButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Leaving edit mode comes after the notify call on purpose. An IllegalArgumentException
        // from any observer skips the style removal, so the user stays in edit mode. Any other
        // exception type passes through uncaught.
        try {
          clickSaveObservable.notifyObservers(null);
          // FYI: Observers can throw and IllegalArgumentException to indicate that something
          // is wrong from their perspective. In this case we expect that the correct error message
          // is rendered by the observer and thus should just not reset the edit buttons. In this
          // Case the user is still able to cancel editing, which will reset the edit buttons.
          if (!onlyEditMode) {
            buttonPanel.removeStyleName(CSS.editMode());
          }
        } catch (IllegalArgumentException e) {
          // In this case there was some expected error, which was already displayed to the user
          // on that gui.
        }
      }
    });
    // Must follow all setup, since the panel becomes this Composite's root widget here.
    initWidget(buttonPanel);
  }

  /**
   * Register observer to be notified when the edit button has been clicked, i.e. if the user
   * enters the edit mode. After the observers are notified the save and cancel buttons will be
   * shown for the user to click on.
   */
  public HandlerRegistration addClickEditObserver(Observer<Void> observer) {
    return this.clickEditObservable.registerObserver(observer);
  }

  /**
   * Register observer to be notified when the cancel button has been clicked. After the observers
   * are notified the save and cancel buttons will be hidden again and the edit button will be shown
   * again.
   */
  public HandlerRegistration addClickCancelObserver(Observer<Void> observer) {
    return this.clickCancelObservable.registerObserver(observer);
  }

  /**
   * Register observer to be notified when the save button has been clicked. After the observers are
   * notified the save and cancel buttons will be hidden again and the edit button will be shown
   * again.
   *
   * <p>FYI: Observers can throw and IllegalArgumentException to indicate that something is wrong
   * from their perspective. In this case we expect that the correct error message is rendered by
   * the observer and thus the user can try again to save or cancels the edit action, which resets
   * the edit buttons.
   */
  public HandlerRegistration addClickSaveObserver(Observer<Void> observer) {
    return this.clickSaveObservable.registerObserver(observer);
  }

  /**
   * Also re-enables save, so a save button disabled through setSaveButtonEnabled does not stay
   * disabled into the next edit session. Unlike the cancel handler, this leaves edit mode even
   * when onlyEditMode is set.
   */
  public void reset() {
    buttonPanel.removeStyleName(CSS.editMode());
    saveButton.setEnabled(true);
  }

  /**
   * Only the enabled state changes; the save button stays visible and the mode is untouched.
   */
  public void setSaveButtonEnabled(boolean enabled) {
    saveButton.setEnabled(enabled);
  }

  /**
   * Shows the 'Cancel' and 'Save' buttons if editMode is true, otherwise the edit button.
   */
  public void enableEditMode(boolean editMode) {
    // Notifies no observers, unlike clicking the buttons.
    if (editMode) {
      buttonPanel.addStyleName(CSS.editMode());
    } else {
      buttonPanel.removeStyleName(CSS.editMode());
    }
  }

}
