package com.peldavik.ui.webconsole.client.ui.widgets.dialogbox;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.TwoButtonsWidget;

/**
 * Base class for a dialog box with a confirm and a cancel button.
 *
 * <p>Enter confirms, Escape cancels, unless a field consumes the key.
 */
public abstract class ConfirmationDialogBoxGeneric extends DialogBoxGeneric {

  /** Classnames for CSS styles */
  public interface Resources extends ClientBundle {
    @Source("css/ConfirmationDialogBoxGeneric.css")
    Css css();

    public interface Css extends CssResource {
      String confirmationButtonPanel();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  private TwoButtonsWidget confirmationButtons;

  public ConfirmationDialogBoxGeneric() {
    this(false);
  }

  public ConfirmationDialogBoxGeneric(boolean modal) {
    super(modal);
  }

  /** Confirm button (e.g. to delete) */
  protected Button getConfirmButton() {
    // The second button is Confirm and the first is Cancel, matching the labels given to
    // TwoButtonsWidget.
    return confirmationButtons.getSecondButton();
  }

  /** Deny button (e.g. to not delete) */
  protected Button getDenyButton() {
    return confirmationButtons.getFirstButton();
  }

  protected abstract void processYesClick();

  protected abstract void processNoClick();

  @Override
  protected Widget createButtonPanel() {
    // Built through the parent's button-panel hook; the button getters are only valid after this
    // runs.
    confirmationButtons = new TwoButtonsWidget("Cancel", "Confirm") {
      @Override
      protected void processSecondButtonClick() {
        processYesClick();
      }

      @Override
      protected void processFirstButtonClick() {
        processNoClick();
      }
    };
    confirmationButtons.addStyleName(CSS.confirmationButtonPanel());

    return confirmationButtons;
  }

  @Override
  protected void onPressEnter() {
    // a field consuming the key handles it instead
    if (hasKeyEventConsumer(KeyCodes.KEY_ENTER)) {
      return;
    }
    // Enter confirms exactly like a click on Confirm.
    processYesClick();
  }

  @Override
  protected void onPressEscape() {
    // a field consuming the key handles it instead
    if (hasKeyEventConsumer(KeyCodes.KEY_ESCAPE)) {
      return;
    }

    // Escape cancels exactly like a click on Cancel, replacing the default hide in
    // DialogBoxCustom.
    processNoClick();
  }

}
