/*
 * Builds a login form in which a button click and Enter in either field both run login(). login()
 * sends the trimmed user name and the password, as typed, as a KeyValue to observers added with
 * addLoginObserver. Callers drive the rest of the display. setLoginInProgress disables the button
 * while a request runs, which also makes login() ignore Enter. setErrorMessage shows the outcome,
 * and setClusterName and setUserDirectories fill the labels.
 */
package com.peldavik.ui.webconsole.client;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.PasswordTextBoxSecuredWithFocus;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithFocus;
import com.peldavik.ui.webconsole.client.utils.KeyValue;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The login form: user name and password, sent to the login observers as key and value on the
 * button or Enter. Shows the cluster's name, the user directories a name may be qualified with
 * ("directory/username") and why the last login failed.
 */
public class XssuiLoginDialog extends Composite {

  /** Why the last login failed; NONE clears the message. */
  public enum ErrorCode {
    NONE,
    NOT_AUTHORIZED,
    /**
     * Gives the same text as NOT_AUTHORIZED, and also moves focus back to the user name field.
     */
    HAS_MULTIPLE_DIRTECTORIES,
    CONNECTION_ERROR,
    FAILED
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Log in")
    @Description("Title and button text of the login form")
    String login();

    @DefaultMessage("User name")
    @Description("Label of the user name field")
    String userName();

    @DefaultMessage("Password")
    @Description("Label of the password field")
    String password();

    @DefaultMessage("Logging in...")
    @Description("Shown while a login is in progress")
    String loginInProgress();

    @DefaultMessage("Wrong user name or password.")
    @Description("Login failed because the credentials were not accepted")
    String notAuthorized();

    @DefaultMessage("The server cannot be reached. Please try again later.")
    @Description("Login failed because the server could not be reached")
    String connectionError();

    @DefaultMessage("Login failed.")
    @Description("Login failed for another reason")
    String failed();

    /**
     * {0} gets the comma-joined names of the enabled directories, e.g. "User directories: ad,
     * ldap".
     */
    @DefaultMessage("User directories: {0}")
    @Description("Lists the directories a user name may be qualified with")
    String userDirectories(String directories);
  }

  /**
   * GWT.create binds the messages at compile time, using the locale's translation where there is
   * one and the DefaultMessage texts otherwise.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private final Observable<KeyValue> loginObservable = Observable.createObservable();
  private final Label clusterNameLabel = new Label();
  private final TextBoxWithFocus userNameBox = new TextBoxWithFocus();
  private final PasswordTextBoxSecuredWithFocus passwordBox =
      new PasswordTextBoxSecuredWithFocus();
  private final Label directoriesLabel = new Label();
  private final Label errorLabel = new Label();
  private final Button loginButton = new Button(MESSAGES.login());

  public XssuiLoginDialog() {
    FlowPanel panel = new FlowPanel();
    Label title = new Label(MESSAGES.login());
    title.addStyleName(APPStyle.getCss().detailsHeadline());
    panel.add(title);
    panel.add(clusterNameLabel);
    panel.add(new Label(MESSAGES.userName()));
    panel.add(userNameBox);
    panel.add(new Label(MESSAGES.password()));
    panel.add(passwordBox);
    panel.add(directoriesLabel);
    errorLabel.addStyleName(APPStyle.getCss().labelError());
    panel.add(errorLabel);
    panel.add(loginButton);
    // Hidden until setUserDirectories finds at least one enabled directory.
    directoriesLabel.setVisible(false);

    loginButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        login();
      }
    });
    // A single handler is shared by both fields, so Enter in either one sends the form.
    KeyDownHandler enterHandler = new KeyDownHandler() {
      @Override
      public void onKeyDown(KeyDownEvent event) {
        if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
          login();
        }
      }
    };
    userNameBox.addKeyDownHandler(enterHandler);
    passwordBox.addKeyDownHandler(enterHandler);
    initWidget(panel);
  }

  public HandlerRegistration addLoginObserver(Observer<KeyValue> observer) {
    return loginObservable.registerObserver(observer);
  }

  public void setClusterName(String clusterName) {
    // A null name shows as an empty label rather than the text "null".
    clusterNameLabel.setText(Strings.nullToEmpty(clusterName));
  }

  /**
   * Lists the enabled directories; with none the list is hidden.
   */
  public void setUserDirectories(List<UserDirectoryInfo> directories) {
    // A null list counts as empty, and disabled entries are skipped. E.g. [a enabled, b disabled]
    // gives "User directories: a", shown; all disabled gives an empty list, so the label is
    // hidden.
    List<String> names = new ArrayList<>();
    if (directories != null) {
      for (UserDirectoryInfo directory : directories) {
        if (!directory.isDisabled()) {
          names.add(directory.getName());
        }
      }
    }
    directoriesLabel.setText(MESSAGES.userDirectories(String.join(", ", names)));
    directoriesLabel.setVisible(!names.isEmpty());
  }

  /**
   * While a login is in progress the form can't be sent again.
   */
  public void setLoginInProgress(boolean inProgress) {
    // The disabled state is also what login() checks, so Enter in a field can't resend the form
    // either.
    loginButton.setEnabled(!inProgress);
    loginButton.setText(inProgress ? MESSAGES.loginInProgress() : MESSAGES.login());
  }

  public void setErrorMessage(ErrorCode errorCode) {
    // With no server message, each code shows its own default text.
    setErrorMessage(errorCode, null);
  }

  /**
   * Shows the message for the error code, or the given message if there is one (a server's
   * explanation of a refused login).
   */
  public void setErrorMessage(ErrorCode errorCode, String message) {
    String text;
    // errorCode must not be null, since a switch on null throws NullPointerException.
    switch (errorCode) {
      case NONE:
        text = "";
        break;
      case NOT_AUTHORIZED:
      case HAS_MULTIPLE_DIRTECTORIES:
        // Only these two codes use the given message. E.g. NOT_AUTHORIZED with null or "" shows
        // "Wrong user name or password.", and CONNECTION_ERROR ignores any message.
        text = Strings.isNullOrEmpty(message) ? MESSAGES.notAuthorized() : message;
        break;
      case CONNECTION_ERROR:
        text = MESSAGES.connectionError();
        break;
      // FAILED lands here.
      default:
        text = MESSAGES.failed();
        break;
    }
    errorLabel.setText(text);
    // NONE yields empty text, which hides the label.
    errorLabel.setVisible(!text.isEmpty());
    if (errorCode == ErrorCode.HAS_MULTIPLE_DIRTECTORIES) {
      userNameBox.setFocus(true);
    }
  }

  private void login() {
    // Blocks Enter while a login is in progress, since the button itself can't be clicked then.
    if (!loginButton.isEnabled()) {
      return;
    }
    // Only the name is trimmed, so " dir/user " goes out as "dir/user"; the password keeps any
    // leading or trailing blanks.
    loginObservable.notifyObservers(new KeyValue(userNameBox.getText().trim(),
        passwordBox.getText()));
  }
}
