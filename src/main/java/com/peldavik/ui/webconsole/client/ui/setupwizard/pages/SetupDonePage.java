/*
 * Shows the last page of the setup wizard, which confirms the setup and then reports its outcome.
 * At first only Back and Save are shown. Save fires the save observers, and Back sends PREV
 * through the inherited direction observable. setData takes a map of per-step reports and rebuilds
 * a five-row status table. handleReport then sorts failed steps into fatal ones (terms,
 * authorization mode, user) and skippable ones (service auth, SMTP, license), and sets the title,
 * message and state. setButtonsVisibility switches the buttons and the link for each of the three
 * states, and outside code reacts through the save, cancel and get-started observables.
 */
package com.peldavik.ui.webconsole.client.ui.setupwizard.pages;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Navigator.Direction;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.SetupReport;
import com.peldavik.ui.webconsole.shared.SetupReport.SetupState;
import com.peldavik.ui.webconsole.shared.SetupReport.SetupStep;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The summary/confirmation page of the individual SetupWizardPages
 */
public class SetupDonePage extends SetupWizardPage {

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Next")
    @Description("Button label")
    String next();

    @DefaultMessage("Back")
    @Description("Button label")
    String back();

    @DefaultMessage("Welcome")
    @Description("Status cell title")
    String welcomeStatusTitle();

    @DefaultMessage("User")
    @Description("Status cell title")
    String userStatusTitle();

    @DefaultMessage("License")
    @Description("Status cell title")
    String licenseStatusTitle();

    @DefaultMessage("Done")
    @Description("Status cell title")
    String doneStatusTitle();

    @DefaultMessage("License key")
    @Description("Item label")
    String licenseKeyLabel();

    @DefaultMessage("Save")
    @Description("Button label")
    String save();

    @DefaultMessage("Add License Key")
    @Description("Title label")
    String addLicense();

    @DefaultMessage("Complete Setup")
    @Description("Title label")
    String completeConfigTitle();

    @DefaultMessage("Terms and Conditions")
    @Description("Title label")
    String termsAndConditions();

    @DefaultMessage("User configuration")
    @Description("Title label")
    String userConfigTitle();

    @DefaultMessage("Service Authentication configuration")
    @Description("Title label")
    String serviceAuthIpConfigTitle();

    @DefaultMessage("SMTP configuration")
    @Description("Title label")
    String smtpConfigTitle();

    @DefaultMessage("License configuration")
    @Description("Title label")
    String licenseConfigTitle();

    @DefaultMessage("Setup")
    @Description("Title label")
    String setupTitle();

    @DefaultMessage("Click here for tutorials on how to get started with your new Peldavik cluster")
    @Description("Anchor")
    String getStarted();

    @DefaultMessage("Go to Peldavik Web Console")
    @Description("Button label")
    String goToWebconsole();

    @DefaultMessage("Cancel")
    @Description("Button label")
    String cancel();

    @DefaultMessage("To finish configuration, please click \"Save\".")
    @Description("Explaining text")
    String doneText1();

    @DefaultMessage("Saving...")
    @Description("Title label")
    String saving();

    @DefaultMessage("Failed")
    @Description("Title label")
    String failed();

    @DefaultMessage("Setup Finished")
    @Description("Title label")
    String finished();

    /**
     * Starts with a br tag so that it begins on a new line below the error table that handleReport
     * builds in front of it.
     */
    @DefaultMessage("<br>Please fix the issues" +
        " and then retry setup. For more details see the log files.")
    @Description("Error message")
    String fatalErrorMessage();

    @DefaultMessage("<br>Some operations failed. You can nevertheless" +
        " get started now.<br>Check the logs for error messages. After" +
        " fixing the issues you can manually complete setup in Peldavik" +
        " webconsole.")
    @Description("Error message")
    String skipableErrorMessage();

    /**
     * Each per-step error ends in a br tag, so when handleReport concatenates several of them,
     * each one stands on its own line inside the table cell.
     */
    @DefaultMessage("Setting authorization mode to internal db failed.<br>")
    @Description("Error message")
    String authModeError();

    /**
     * The doubled apostrophe is the Messages escape for a single quote; one apostrophe alone would
     * start a quoted section and be dropped.
     */
    @DefaultMessage("Failed to accept Peldavik''s Terms and Conditions."
        + "<br>")
    @Description("Error message")
    String termsAndConditionsError();

    @DefaultMessage("Failed to create user.<br>")
    @Description("Error message")
    String createUserError();

    @DefaultMessage("Failed to save configuration for service authentication "
        + "by IP.<br>")
    @Description("Error message")
    String serviceAuthError();

    @DefaultMessage("Failed to save SMTP configuration.<br>")
    @Description("Error message")
    String smtpError();

    @DefaultMessage("Failed to save license.<br>")
    @Description("Error message")
    String licenseError();

    @DefaultMessage("An error occurred.")
    @Description("Error message")
    String errorOnSave();

    @DefaultMessage("A user with that name is already registered." +
        " Click Cancel to proceed to the login screen.")
    @Description("Error message")
    String userExistsError();

    @DefaultMessage("Peldavik basic configuration finished successfully.")
    @Description("Success message")
    String success();

    /**
     * The leading non-breaking space entity keeps this notice attached to the check mark it is
     * appended after in the service auth row.
     */
    @DefaultMessage("&nbsp(needs restart of all services)")
    @Description("Notice")
    String needsServiceRestart();
  }

  private static final WidgetMessages MESSAGES =
      GWT.create(WidgetMessages.class);

  /**
   * Drives setButtonsVisibility; in each state exactly one of save, go-to-web-console and cancel
   * is visible, which handleKeyEvent depends on.
   */
  private enum State {
    BEFORE_SAVE, SETUP_FAILED, SETUP_FINISHED;
  }

  /**
   * Marker searched for in the USER report's message; when present, the user-exists text replaces
   * the generic fatal text.
   */
  private static final CharSequence ENTITY_EXISTS_ALREADY =
      "ENTITY_EXISTS_ALREADY";

  /**
   * Observables carry no payload; every notification passes null.
   */
  private final Observable<Void> saveObservable =
      Observable.<Void>createObservable();
  private final Observable<Void> getStartedObservable =
      Observable.<Void>createObservable();
  private final Observable<Void> cancelObservable =
      Observable.<Void>createObservable();

  /**
   * Holds the explanatory text under the title; the Save handler empties it and handleReport
   * replaces it, so its content always reflects the latest action.
   */
  private HTML stateMessage = new HTML();
  /**
   * Container for the status table; setData clears it first, so repeated calls never stack tables.
   */
  private VerticalPanel statusBoard;
  private Label getStartedLink;
  private Button backButton;
  private Button saveButton;
  private Button goToWebconsoleButton;
  private Button cancelButton;

  /**
   * Widgets are added in display order: message, status board, get-started link as content, then
   * back, save, go-to-web-console and cancel as buttons.
   */
  public SetupDonePage() {
    super(MESSAGES.completeConfigTitle());

    stateMessage.setHTML(MESSAGES.doneText1());
    stateMessage.addStyleName(APPStyle.getCss().label14_17_M_g());
    stateMessage.addStyleName(APPStyle.getCss().labelSetupWizard());
    stateMessage.getElement().getStyle().setMarginBottom(60, Unit.PX);
    super.addContentWidget(stateMessage);

    statusBoard = new VerticalPanel();
    super.addContentWidget(statusBoard);

    backButton = new Button(MESSAGES.back());
    backButton.addStyleName(APPStyle.getCss().secondaryButtonSetupWizard());
    backButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // directionObservable is not declared in this class, so it comes from SetupWizardPage;
        // PREV asks for the previous wizard page.
        directionObservable.notifyObservers(Direction.PREV);
      }
    });
    super.addButton(backButton);

    saveButton = new Button(MESSAGES.save());
    saveButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
    saveButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(final ClickEvent event) {
        // Title and message change before observers are notified, so the page shows the saving
        // state while the save runs; the title stays that way until handleReport sets it again.
        getTitleLabel().setText(MESSAGES.saving());
        stateMessage.setText("");
        saveObservable.notifyObservers(null);
      }
    });
    super.addButton(saveButton);

    getStartedLink = new Label(MESSAGES.getStarted());
    getStartedLink.addStyleName(APPStyle.getCss().label14_16_M());
    getStartedLink.addStyleName(APPStyle.getCss().clickableLabel());
    getStartedLink.getElement().getStyle().setHeight(48, Unit.PX);
    getStartedLink.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // Opens the tutorial page in a new browser tab with default window features.
        Window.open("https://www.vendor.example/first-steps/",
            "_blank", "");
      }
    });
    // Hidden until handleReport reaches SETUP_FINISHED.
    getStartedLink.setVisible(false);
    super.addContentWidget(getStartedLink);

    goToWebconsoleButton = new Button(MESSAGES.goToWebconsole());
    goToWebconsoleButton
        .addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
    goToWebconsoleButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        getStartedObservable.notifyObservers(null);
      }
    });
    goToWebconsoleButton.setVisible(false);
    super.addButton(goToWebconsoleButton);

    cancelButton = new Button(MESSAGES.cancel());
    cancelButton.addStyleName(APPStyle.getCss().primaryButtonSetupWizard());
    cancelButton.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        cancelObservable.notifyObservers(null);
      }
    });
    super.addButton(cancelButton);

    // Start in BEFORE_SAVE: only back and save are shown.
    setButtonsVisibility(State.BEFORE_SAVE);
  }

  /**
   * The returned registration can be used to remove the observer again; the same holds for the two
   * methods below.
   */
  public HandlerRegistration addSaveObserver(Observer<Void> observer) {
    return saveObservable.registerObserver(observer);
  }

  public HandlerRegistration addCancelObserver(Observer<Void> observer) {
    return cancelObservable.registerObserver(observer);
  }

  public HandlerRegistration addGetStartedObserver(Observer<Void> observer) {
    return getStartedObservable.registerObserver(observer);
  }

  /**
   * A null or empty map skips the table entirely, so the board stays empty and handleReport shows
   * the generic failure with only Cancel available.
   */
  public void setData(@Nullable Map<SetupStep, SetupReport> listOfSetupReports) {
    statusBoard.clear();
    if (listOfSetupReports == null || listOfSetupReports.isEmpty()) {
      handleReport(listOfSetupReports);
      return;
    }
    // Fixed 314px box around the table, with bottom padding equal to the table's row gap.
    FlowPanel scrollWrapper = new FlowPanel();
    scrollWrapper.getElement().getStyle().setProperty("maxHeight", "314px");
    scrollWrapper.getElement().getStyle().setHeight(314.0, Unit.PX);
    scrollWrapper.getElement().getStyle()
        .setPaddingBottom(APPStyle.getCss().marginBetweenConfigTableRows(),
            Unit.PX);
    statusBoard.add(scrollWrapper);
    FlexTableExtended table = new FlexTableExtended(0);
    table.setCellPaddingRightPx(APPStyle.getCss().marginBetweenConfigEntryRows());
    table.setCellPaddingBottomPx(APPStyle.getCss().marginBetweenConfigTableRows());

    scrollWrapper.add(table);

    // The table is new, so this is 0; every later row reads getRowCount again, giving rows 0 to 4
    // for terms, user, service auth, SMTP and license.
    int row = table.getRowCount();
    // Terms and conditions row
    table.setWidget(row, 0, new Label(MESSAGES.termsAndConditions()));
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().tableBoxHeader());
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().labelSetupWizard());
    // A configured terms step shows the word "accepted" instead of a check mark; every other case
    // falls back to getStatusSign, for example a dash when the step is absent.
    SetupReport report = listOfSetupReports.get(SetupStep.TERMS_AND_CONDITIONS);
    HTML status =
        new HTML((report != null && report.getState() == SetupState.CONFIGURED)
            ? new SafeHtmlBuilder().appendEscaped("accepted").toSafeHtml()
            : getStatusSign(listOfSetupReports.get(SetupStep.TERMS_AND_CONDITIONS)));
    table.setWidget(row, 1, status);
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().label12_16_M_g());
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().labelSetupWizard());

    // User row
    row = table.getRowCount();
    table.setWidget(row, 0, new Label(MESSAGES.userConfigTitle()));
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().tableBoxHeader());
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().labelSetupWizard());
    // The user row first shows the authorization mode sign and switches to the USER sign only when
    // that report exists and has not failed. Example: auth FAILED gives a cross, auth CONFIGURED
    // with user FAILED gives the user's cross, and auth absent gives a dash whatever the user step
    // says.
    status = new HTML(getStatusSign(listOfSetupReports.get(SetupStep.AUTHORIZATION_MODE)));
    if (listOfSetupReports.get(SetupStep.AUTHORIZATION_MODE) != null &&
        (listOfSetupReports.get(SetupStep.AUTHORIZATION_MODE).getState() != SetupState.FAILED)) {
      status = new HTML(getStatusSign(listOfSetupReports.get(SetupStep.USER)));
    }
    table.setWidget(row, 1, status);
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().label12_16_M_g());
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().labelSetupWizard());

    // Service auth by IP
    row = table.getRowCount();
    table.setWidget(row, 0, new Label(MESSAGES.serviceAuthIpConfigTitle()));
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().tableBoxHeader());
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().labelSetupWizard());
    report = listOfSetupReports.get(SetupStep.SERVICE_AUTH);
    // Builder so that the restart notice can be appended right after the sign, only when service
    // auth is CONFIGURED.
    SafeHtmlBuilder statusMsg = new SafeHtmlBuilder();
    statusMsg.append(getStatusSign(report));
    if (report != null &&
        report.getState() == SetupState.CONFIGURED) {
      statusMsg.appendHtmlConstant(MESSAGES.needsServiceRestart());
    }
    table.setWidget(row, 1, new HTML(statusMsg.toSafeHtml()));
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().label12_16_M_g());
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().labelSetupWizard());

    // SMTP row
    row = table.getRowCount();
    table.setWidget(row, 0, new Label(MESSAGES.smtpConfigTitle()));
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().tableBoxHeader());
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().labelSetupWizard());
    table.setWidget(row, 1, new HTML(getStatusSign(listOfSetupReports.get(SetupStep.SMTP))));
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().label12_16_M_g());
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().labelSetupWizard());

    // License
    row = table.getRowCount();
    table.setWidget(row, 0, new Label(MESSAGES.licenseConfigTitle()));
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().tableBoxHeader());
    table.getCellFormatter().addStyleName(row, 0,
        APPStyle.getCss().labelSetupWizard());
    table.setWidget(row, 1, new HTML(getStatusSign(listOfSetupReports.get(SetupStep.LICENSE))));
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().label12_16_M_g());
    table.getCellFormatter().addStyleName(row, 1,
        APPStyle.getCss().labelSetupWizard());

    // Runs after the table is built so that the title, message and buttons match the rows shown.
    handleReport(listOfSetupReports);
  }

  /**
   * Clicks the first visible of save, go-to-web-console and cancel, which fires that button's
   * click handler; in each State only one of them is visible, so the order only matters if
   * visibility is changed elsewhere.
   */
  public void handleKeyEvent() {
    if (saveButton.isVisible()) {
      saveButton.click();
    } else if (goToWebconsoleButton.isVisible()) {
      goToWebconsoleButton.click();
    } else if (cancelButton.isVisible()) {
      cancelButton.click();
    }
  }

  /**
   * Removing the error style first lets a later successful report clear a red title left by an
   * earlier failure.
   */
  private void handleReport(@Nullable Map<SetupStep, SetupReport> report) {
    getTitleLabel().removeStyleName(APPStyle.getCss().labelError());
    String fatalError = "";
    String skipableError = "";
    // Null or empty means no step reported anything; this is shown as a failed save with only
    // Cancel.
    if (report == null || report.isEmpty()) {
      // setting report failed
      getTitleLabel().addStyleName(APPStyle.getCss().labelError());
      getTitleLabel().setText(MESSAGES.failed());
      stateMessage.setHTML(MESSAGES.errorOnSave());
      setButtonsVisibility(State.SETUP_FAILED);
      return;
    }
    // Each step only counts as an error when its report exists and is FAILED; absent, CONFIGURED
    // and skipped steps add nothing.
    SetupReport entryReport = report.get(SetupStep.TERMS_AND_CONDITIONS);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      fatalError = fatalError.concat(MESSAGES.termsAndConditionsError());
    }
    entryReport = report.get(SetupStep.AUTHORIZATION_MODE);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      fatalError = fatalError.concat(MESSAGES.authModeError());
    }
    entryReport = report.get(SetupStep.USER);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      fatalError = fatalError.concat(MESSAGES.createUserError());
    }
    entryReport = report.get(SetupStep.SERVICE_AUTH);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      skipableError = skipableError.concat(MESSAGES.serviceAuthError());
    }
    entryReport = report.get(SetupStep.SMTP);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      skipableError = skipableError.concat(MESSAGES.smtpError());
    }
    entryReport = report.get(SetupStep.LICENSE);
    if (entryReport != null
        && entryReport.getState() == SetupState.FAILED) {
      skipableError = skipableError.concat(MESSAGES.licenseError());
    }
    // Success text is set first and then overwritten by the fatal branch; with only skippable
    // errors the title stays "Setup Finished".
    getTitleLabel().setText(MESSAGES.finished());
    stateMessage.setHTML(MESSAGES.success());
    // With both kinds of error, the skippable lines are appended to the fatal ones, so the failure
    // table lists everything. Example: user FAILED and SMTP FAILED gives the create-user line
    // followed by the SMTP line.
    if (!fatalError.isEmpty() && !skipableError.isEmpty()) {
      fatalError = fatalError.concat(skipableError);
    }
    // Any fatal error ends the setup as failed and leaves only Cancel, even when skippable errors
    // exist too.
    if (!fatalError.isEmpty()) {
      boolean usernameExists = false;
      // A failed USER step whose message contains the marker switches the trailing text to the
      // user-exists hint that points to Cancel.
      SetupReport userReport = report.get(SetupStep.USER);
      if (userReport != null
          && userReport.getState() == SetupState.FAILED
          && userReport.getMessage().contains(ENTITY_EXISTS_ALREADY)) {
        usernameExists = true;
      }
      String failureMessage = usernameExists
          ? MESSAGES.userExistsError()
          : MESSAGES.fatalErrorMessage();
      getTitleLabel().addStyleName(APPStyle.getCss().labelError());
      getTitleLabel().setText(MESSAGES.failed());
      // Two-cell table: the error icon on the left and the collected error lines on the right,
      // followed by the failure text below it.
      stateMessage.setHTML(new SafeHtmlBuilder()
          .appendHtmlConstant(
              "<table><td valign='center'; style='padding-right: 8px;'>")
          .append(SharedIcons.ERROR_TRIANGLE_ICON)
          .appendHtmlConstant("</td>")
          .appendHtmlConstant("<td valign='center'>" + fatalError + "</td></table>")
          .appendHtmlConstant(failureMessage)
          .toSafeHtml());
      setButtonsVisibility(State.SETUP_FAILED);
      return;
    }
    // Only skippable errors remain: the success message is replaced by a warning table plus the
    // hint that setup can be completed later, but the state is still finished.
    if (!skipableError.isEmpty()) {
      stateMessage.setHTML(new SafeHtmlBuilder()
          .appendHtmlConstant(
              "<table><td valign='center'; style='padding-right: 8px;'>")
          .append(SharedIcons.WARNING_SQUARE_ICON)
          .appendHtmlConstant("</td>")
          .appendHtmlConstant("<td valign='center'>" + skipableError + "</td></table>")
          .appendHtmlConstant(MESSAGES.skipableErrorMessage())
          .toSafeHtml());
    }
    // Reached when there are no fatal errors, with or without skippable ones.
    setButtonsVisibility(State.SETUP_FINISHED);
  }

  /**
   * Sets every control explicitly in each case, so the result does not depend on the previous
   * state.
   */
  private void setButtonsVisibility(final State state) {
    switch (state) {
      case BEFORE_SAVE:
        saveButton.setVisible(true);
        backButton.setVisible(true);
        cancelButton.setVisible(false);
        getStartedLink.setVisible(false);
        goToWebconsoleButton.setVisible(false);
        break;
      case SETUP_FAILED:
        saveButton.setVisible(false);
        backButton.setVisible(false);
        cancelButton.setVisible(true);
        getStartedLink.setVisible(false);
        goToWebconsoleButton.setVisible(false);
        break;
      case SETUP_FINISHED:
        saveButton.setVisible(false);
        backButton.setVisible(false);
        cancelButton.setVisible(false);
        getStartedLink.setVisible(true);
        goToWebconsoleButton.setVisible(true);
        break;
    }
  }

  /**
   * Turns one report into its status cell: a null report gives an escaped em dash, CONFIGURED a
   * check icon, FAILED a cross icon and SKIPED the word "skipped". Any other state throws
   * IllegalStateException, which would abort setData partway through building the table.
   */
  private static SafeHtml getStatusSign(final SetupReport report) {
    if (report == null) {
      return new SafeHtmlBuilder().appendEscaped("\u2014").toSafeHtml();
    }
    switch (report.getState()) {
      case CONFIGURED :
        return new FontAwesome5.Builder().icon(FontAwesome5.Icon.CHECK).build().toSafeHtml();
      case FAILED :
        return new FontAwesome5.Builder().icon(FontAwesome5.Icon.TIMES).build().toSafeHtml();
      case SKIPED :
        return new SafeHtmlBuilder().appendEscaped("skipped").toSafeHtml();
      default :
        throw new IllegalStateException("Unknown setup state: " + report.getState());
    }
  }
}
