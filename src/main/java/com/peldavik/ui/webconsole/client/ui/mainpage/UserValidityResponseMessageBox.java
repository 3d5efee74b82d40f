/*
 * Shows a warning dialog saying the session will close, with text chosen by the validity error
 * type. Pressing the button, or Enter while the dialog previews key events, notifies the logout
 * observers and then hides the dialog. The constructor schedules its own deferred display, so
 * constructing the box is enough to show it. Observers added right after construction are
 * registered before it appears.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.NativeEvent;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.DialogBox;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;

public class UserValidityResponseMessageBox extends DialogBox {

  public interface Resources extends ClientBundle {
    @Source("css/UserValidityResponseMessageBox.css")
    Css css();

    public interface Css extends CssResource {
      String dialogContainer();

      String box();
    }
  }

  /**
   * The two body messages contain HTML line breaks, so they are applied with setHTML rather than
   * as plain text.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("Warning")
    @Description("Dialog title.")
    String title();

    @DefaultMessage("Your user account validity could not be confirmed. This session will be closed."
        + "<br>Contact your system administrator."
        + "<br><br><br>")
    @Description("Message")
    String invalidUser();

    @DefaultMessage("Your user role has been changed. This session is therefore not valid anymore and will be closed."
        + "<br>Please login again."
        + "<br><br><br>")
    @Description("Message")
    String invalidRole();

    @DefaultMessage("Close session")
    @Description("Button label")
    String button();
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  private static final WidgetMessages MESSAGES = GWT
      .create(WidgetMessages.class);

  /**
   * Observers are notified with a null Void payload. Only the logout action fires it.
   */
  private final Observable<Void> logoutObservable = Observable
      .<Void>createObservable();

  public UserValidityResponseMessageBox(CheckUserValidityResponse.ResponseErrorType errorType) {
    addStyleName(CSS.box());
    setText(MESSAGES.title());
    FlowPanel widget = new FlowPanel();
    widget.addStyleName(CSS.dialogContainer());

    HTML msg = new HTML();
    msg.addStyleName(APPStyle.getCss().dialogBoxLabel());
    widget.add(msg);

    // Any other error type, or null, leaves the message body empty, but the dialog still shows
    // with its title and button.
    if (errorType == CheckUserValidityResponse.ResponseErrorType.INVALID_USER) {
      msg.setHTML(MESSAGES.invalidUser());
    } else if (errorType == CheckUserValidityResponse.ResponseErrorType.USER_ROLE_CHANGE) {
      msg.setHTML(MESSAGES.invalidRole());
    }

    Button logoutBtn = new Button(MESSAGES.button());
    logoutBtn.addStyleName(APPStyle.getCss().primaryButton());
    logoutBtn.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        processLogout();
      }
    });
    widget.add(logoutBtn);

    setWidget(widget);
    // Glass dims the page behind the box, while the dialog itself stays non-modal.
    setModal(false);
    setGlassEnabled(true);
    setAnimationEnabled(false);
    showCentered();
  }

  public HandlerRegistration addLogoutObserver(Observer<Void> logoutObserver) {
    return logoutObservable.registerObserver(logoutObserver);
  }

  /**
   * Display is deferred until the current event handling finishes, so the widget is fully built
   * and attached before center() measures its offset size.
   */
  public void showCentered() {
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
      @Override
      public void execute() {
        center();
        show();
      }
    });
  }

  @Override
  public void center() {
    // Worked example: a 800x600 window and a 300x200 box give position (250, 200). A box 1000 wide
    // in that window gives lx=-100, which is clamped to 0.
    super.center();
    // Recenter in the visible window, never placing the popup above or left
    // of the viewport.

    int asx = Window.getClientWidth();
    int asy = Window.getClientHeight();
    int sx = getOffsetWidth();
    int sy = getOffsetHeight();

    int lx, ty;
    lx = asx / 2 - sx / 2;
    ty = asy / 2 - sy / 2;
    setPopupPosition((lx < 0) ? 0 : lx, (ty < 0) ? 0 : ty);
  }

  @Override
  public void show() {
    super.show();
    // After showing the popup panel, set position to fixed as it was changed to
    // absolute by the super show method.
    getElement().getStyle().setPosition(Style.Position.FIXED);
  }

  /**
   * Cancelled events are ignored. Enter on any previewed keydown triggers logout, and the event is
   * still passed to the superclass afterwards.
   */
  @Override
  protected void onPreviewNativeEvent(Event.NativePreviewEvent event) {
    NativeEvent nativeEvent = event.getNativeEvent();
    if (!event.isCanceled() && event.getTypeInt() == Event.ONKEYDOWN) {
      if (nativeEvent.getKeyCode() == KeyCodes.KEY_ENTER) {
        processLogout();
      }

    }
    super.onPreviewNativeEvent(event);
  }

  /**
   * Observers run while the dialog is still showing, and it is hidden only after they have all
   * returned.
   */
  private void processLogout() {
    logoutObservable.notifyObservers(null);
    hide();
  }
}
