/*
 * Dialog that asks for a number and, once that number parses as an int, hands it to registered
 * observers and closes. The confirm button and Enter in the text field both go through
 * processOnConfirmation, which runs validate first and stops on failure with an error shown.
 * Cancel only hides the dialog and notifies nobody. Observers register through
 * addUploadDumpObserver and receive the parsed Integer; what happens with it is up to them.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.ConfirmationDialogBoxGeneric;

public class UploadServiceDumpDialogBox extends ConfirmationDialogBoxGeneric {
  
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  
  /**
   * Notified once per successful confirmation, with the value parsed from the text field.
   */
  private final Observable<Integer> uploadServiceDumpObservable = Observable.createObservable();
  
  private TextBox ticketIdField;
  
  static {
    CSS.ensureInjected();
  }

  /**
   * Sets the inherited title, button labels, maximum width and message before renderDialogBox adds
   * the input row.
   */
  public UploadServiceDumpDialogBox() {
    super.setText(MESSAGES.titlePanel());
    super.getConfirmButton().setText(MESSAGES.upload());
    super.getDenyButton().setText(SharedMessages.MESSAGES.cancelButtonText());
    super.getDenyButton().addStyleName(APPStyle.getCss().secondaryButton());
    super.setDialogBoxMaxWidthInPx(470);
    super.setDialogMessage(MESSAGES.infoMessage());
    
    renderDialogBox();
  }
  
  public HandlerRegistration addUploadDumpObserver(Observer<Integer> observer) {
    return uploadServiceDumpObservable.registerObserver(observer);
  }

  @Override
  protected void processYesClick() {
    processOnConfirmation();
  }

  @Override
  protected void processNoClick() {
    hide();
  }

  @Override
  protected boolean hasKeyEventConsumer(int keyCode) {
    // Answers false for every key code; Enter in the text field is handled by that field's own
    // key-down handler instead.
    return false;
  }
  
  private void renderDialogBox() {
    final Label zoneLabel = new Label(MESSAGES.itemLabel());
    zoneLabel.addStyleName(APPStyle.getCss().dialogBoxItemLabel());
    
    ticketIdField = new TextBox();
    ticketIdField.addStyleName(APPStyle.getCss().inputField());
    ticketIdField.addStyleName(CSS.nameField());
    ticketIdField.addKeyDownHandler(new KeyDownHandler() {
      
      @Override
      public void onKeyDown(KeyDownEvent event) {
        // Enter runs the same validate-then-notify path as the confirm button, so typing a number
        // and pressing Enter is enough.
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          processOnConfirmation();
        }
      }
    });
    
    addDialogEntry(MESSAGES.itemLabel(), ticketIdField, 180);
  }

  private void processOnConfirmation() {
    if (!validate()) {
      return;
    }

    // Parsing again cannot throw here, since validate just parsed the same field text
    // successfully.
    uploadServiceDumpObservable.notifyObservers(Integer.valueOf(ticketIdField.getText()));
    hide();
  }
  
  private boolean validate() {
    // Clears any earlier error first, so a now-valid entry does not keep the previous message.
    setErrorMessage("");
    
    if (Strings.isNullOrEmpty(ticketIdField.getText())) { 
      ticketIdField.setFocus(true);
      setErrorMessage(MESSAGES.ticketIdMissing());
      return false;
    }
    try {
      // Only checks that the text parses as an int; e.g. "12a", or "3000000000", which exceeds
      // Integer.MAX_VALUE, throws NumberFormatException and shows invalidTicketId.
      Integer.valueOf(ticketIdField.getText());
    }
    catch (NumberFormatException e) {
      ticketIdField.setFocus(true);
      setErrorMessage(MESSAGES.invalidTicketId());
      return false;
    }
    return true;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Upload Service Dump File to Vendorix Support")
    @Description("Title for the dialog box")
    String titlePanel();
    
    @DefaultMessage("Vendorix support ticket #")
    @Description("Label for field")
    String itemLabel();
    
    /**
     * The doubled apostrophe is MessageFormat quoting and renders as a single apostrophe.
     */
    @DefaultMessage("This will generate service dump file and upload it to Vendorix''s<br>"
        + " ticketing system under the given ticket number. Please ensure that<br>"
        + " https://supportdump-bucket.example is<br>"
        + " reachable from webconsole service.")
    @Description("Default info message")
    String infoMessage();
    
    @DefaultMessage("ticket number is missing")
    @Description("Error message appearing when an device ID is not set.")
    String ticketIdMissing();
    
    @DefaultMessage("Invalid ticket number")
    @Description("Error message appearing when an device ID is not set.")
    String invalidTicketId();
    
    @DefaultMessage("Upload")
    @Description("Button")
    String upload();
    }
   
  public interface Resources extends ClientBundle {
    public static interface Css extends CssResource {
      String nameField();
    }

    @Source("css/" + "UploadServiceDumpDialogBox" + ".css")
    Css css();
  }
}
