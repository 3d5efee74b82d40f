/*
 * Builds a panel for trying a directory login. It shows a warning icon beside a title, a read-only
 * directory name, username and password fields and a test button, then a hidden notice line and a
 * status line. Clicking the button joins the directory name and username and hands the result,
 * with the password, to every observer added through addTestConfigObserver. The owner reports
 * progress back through setStatus, switches the inputs with setEnabled and sets the name through
 * setDirctoryName. The whole composite starts invisible, so its owner must make it visible before
 * it appears.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Strings;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PasswordTextBox;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

public class DirectoryConfigurationTester extends Composite {

  /**
   * The three states setStatus can show; each one picks the icon placed before the message.
   */
  public static enum TestStatus {
    SUCCESS, PROCESSING, FAILURE
  }

  /**
   * Left margin of the outer panel, used again for the notice line and status table inside it, so
   * those two sit a further 41px in from the icon table.
   */
  private static final int MARGIN_LEFT = 41;
  private static final int MARGIN_BOTTOM = 54;
  /**
   * Fixed pixel width given to the title, the notice line and the status line.
   */
  private static final int TITLE_PANEL_WIDTH = 655;

  /**
   * Right padding and font size, both in pixels, of the cell holding the warning icon.
   */
  private static final int SIGN_PADDING_RIGHT = 18;
  private static final int SIGN_SIZE = 18;

  private static final String USERNAME = "Username";
  private static final String PASSWORD = "Password";
  private static final String DIRECTORY_NAME = "Directory name";

  /**
   * Fires once per click of the test button with the username and password built in the click
   * handler; callers join through addTestConfigObserver.
   */
  private final Observable<UserParameter> testConfigObservable = Observable.createObservable();

  /**
   * Status line that setStatus rewrites; it is empty until the first call.
   */
  private final HTML testStatus;
  private final TextBox userIdField;
  private final PasswordTextBox userPasswordField;
  private final Button testLdapButton;
  /**
   * Holds the name set by setDirctoryName; its trimmed text decides whether the username is sent
   * with a prefix.
   */
  private Label directoryNameLabel;
  /**
   * Fixed "untitled" notice whose visibility only the flag passed to setDirctoryName changes.
   */
  private HTML noticeLabel;

  /**
   * title goes into an HTML widget, so markup in it, such as a line break, is rendered rather than
   * shown as text.
   */
  public DirectoryConfigurationTester(String title, String testBtnTitle) {

    FlowPanel tablePanel = new FlowPanel();
    tablePanel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);

    tablePanel.getElement().getStyle().setMarginLeft(MARGIN_LEFT, Style.Unit.PX);

    tablePanel.getElement().getStyle().setMarginBottom(MARGIN_BOTTOM, Style.Unit.PX);
    // Once initWidget runs, hiding this root panel hides the whole composite, so it stays hidden
    // until the owner shows it.
    tablePanel.setVisible(false);

    FlexTableExtended container = new FlexTableExtended(0);
    tablePanel.add(container);

    /**
     * A warning sign on the first column and, on the second column, a nested table with the title,
     * the directory name, username and password fields and the test {@link Button}.
     */

    HTML infoSign = new HTML(SharedIcons.WARNING_TRIANGLE_ICON);
    container.setWidget(0, 0, infoSign);

    container.getCellFormatter().getElement(0, 0).getStyle().setPaddingRight(SIGN_PADDING_RIGHT,
        Style.Unit.PX);
    container.getCellFormatter().getElement(0, 0).getStyle().setFontSize(SIGN_SIZE,
        Style.Unit.PX);


    FlexTableExtended testPanel = new FlexTableExtended(0);
    container.setWidget(0, 1, testPanel);

    HTML title_panel = new HTML(title);
    title_panel.addStyleName(APPStyle.getCss().label14_21_M());
    title_panel.getElement().getStyle().setWidth(TITLE_PANEL_WIDTH, Style.Unit.PX);
    title_panel.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    testPanel.setWidget(0, 0, title_panel);

    FlexTableExtended propertyPanel = new FlexTableExtended(0);
    testPanel.setWidget(1, 0, propertyPanel);


    FlexTableExtended directoryNamePanel = new FlexTableExtended(0);
    directoryNameLabel = new Label();
    directoryNameLabel.addStyleName(APPStyle.getCss().label14_16_R());
    directoryNameLabel.addStyleName(APPStyle.getCss().inputField());
    directoryNameLabel.addStyleName(APPStyle.getCss().rowElementLabel());
    // The name sits right-aligned, directly before the "/" label in the next cell, which matches
    // the prefix the click handler builds.
    directoryNameLabel.getElement().getStyle().setBackgroundColor("white");
    directoryNameLabel.getElement().getStyle().setTextAlign(Style.TextAlign.RIGHT);
    directoryNameLabel.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    directoryNamePanel.setWidget(0, 0, directoryNameLabel);

    Label slashLable = new Label("/");
    slashLable.addStyleName(APPStyle.getCss().dialogBoxLabel());
    slashLable.getElement().getStyle()
        .setFontSize(21, Style.Unit.PX);
    slashLable.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    slashLable.getElement().getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    directoryNamePanel.setWidget(0, 1, slashLable);

    // pos is read again from row 0's cell count before each entry is placed, so the name,
    // username, password and button fill successive columns of that row.
    int pos = propertyPanel.getCellCountOrZero(0);
    ConfigEntry directoryNameEntry = new ConfigEntry(DIRECTORY_NAME, directoryNamePanel, 0);
    propertyPanel.setWidget(0, pos, directoryNameEntry);


    pos = propertyPanel.getCellCountOrZero(0);
    userIdField = new TextBox();
    userIdField.addStyleName(APPStyle.getCss().inputField());
    ConfigEntry userEntry = new ConfigEntry(USERNAME, userIdField, 0);
    propertyPanel.setWidget(0, pos, userEntry);

    pos = propertyPanel.getCellCountOrZero(0);
    userPasswordField = new PasswordTextBox();
    userPasswordField.addStyleName(APPStyle.getCss().inputField());
    ConfigEntry passwordEntry = new ConfigEntry(PASSWORD, userPasswordField, 0);
    passwordEntry.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    propertyPanel.setWidget(0, pos, passwordEntry);

    pos = propertyPanel.getCellCountOrZero(0);
    testLdapButton = new Button(testBtnTitle);
    testLdapButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    testLdapButton.getElement().getStyle()
        .setMarginLeft(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    testLdapButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {

        // Example: a label of " KEYSTONE " trims to "KEYSTONE", so username "admin" is sent as
        // "KEYSTONE/admin". With a blank label the username goes as typed. Only the name is
        // trimmed; the username and password are passed unchanged.
        String directoryName = directoryNameLabel.getText().trim();
        // Prefix the username with the directory name, if there is one
        testConfigObservable.notifyObservers(new UserParameter.Builder()
            .username(!Strings.isNullOrEmpty(directoryName)
                ? directoryName.concat("/").concat(userIdField.getText())
                : userIdField.getText())
            .password(userPasswordField.getText()).build());

      }
    });
    propertyPanel.setWidget(0, pos, testLdapButton);
    propertyPanel.getCellFormatter().setVerticalAlignment(0, pos,
        HasVerticalAlignment.ALIGN_BOTTOM);

    noticeLabel = new HTML();
    noticeLabel.addStyleName(APPStyle.getCss().label12_16_M_g());
    noticeLabel.getElement().getStyle().setWidth(TITLE_PANEL_WIDTH, Style.Unit.PX);
    noticeLabel.getElement().getStyle().setMarginLeft(MARGIN_LEFT, Style.Unit.PX);
    noticeLabel.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    noticeLabel.setHTML(new SafeHtmlBuilder().append(SharedIcons.INFO_SQUARE_ICON)
        .appendHtmlConstant("&nbsp").appendHtmlConstant("Directory name is untitled.")
        .toSafeHtml());
    noticeLabel.setVisible(false);
    tablePanel.add(noticeLabel);

    FlexTableExtended statusPanel = new FlexTableExtended(0);
    statusPanel.getElement().getStyle().setMarginLeft(MARGIN_LEFT, Style.Unit.PX);
    statusPanel.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    tablePanel.add(statusPanel);

    testStatus = new HTML();
    testStatus.addStyleName(APPStyle.getCss().label12_16_M_g());
    testStatus.getElement().getStyle().setWidth(TITLE_PANEL_WIDTH, Style.Unit.PX);
    statusPanel.setWidget(0, 0, testStatus);

    initWidget(tablePanel);
    

  }

  /**
   * Returns the observable's registration so the caller can detach the observer later.
   */
  public HandlerRegistration addTestConfigObserver(Observer<UserParameter> observer) {
    return testConfigObservable.registerObserver(observer);
  }

  /**
   * Each call replaces the previous status. The icon follows from status, and msg comes after a
   * non-breaking space. msg is appended as an HTML constant, so any markup in it is rendered. A
   * null status makes the enum switch throw a NullPointerException before any case runs. The
   * default branch is reached only by an enum value that has no case here.
   */
  public void setStatus(TestStatus status, String msg) {
    switch (status) {
      case FAILURE:
        testStatus.setHTML(new SafeHtmlBuilder().append(SharedIcons.ERROR_CIRCLE)
            .appendHtmlConstant("&nbsp").appendHtmlConstant(msg).toSafeHtml());
        break;
      case PROCESSING:
        testStatus.setHTML(new SafeHtmlBuilder().append(SharedIcons.SPINNER)
            .appendHtmlConstant("&nbsp").appendHtmlConstant(msg).toSafeHtml());
        break;
      case SUCCESS:
        testStatus.setHTML(new SafeHtmlBuilder()
            .append(SharedIcons.SUCCESS_CIRCLE)
            .appendHtmlConstant("&nbsp")
            .appendHtmlConstant(msg)
            .toSafeHtml());
        break;
      default:
        throw new IllegalStateException("Unknown test status: " + status);
    }
  }

  /**
   * Only the two text fields and the button change; the name label and status line are left as
   * they are.
   */
  public void setEnabled(boolean enabled) {
    userIdField.setEnabled(enabled);
    userPasswordField.setEnabled(enabled);
    testLdapButton.setEnabled(enabled);
  }

  /**
   * name becomes the prefix used on the next click. status shows the untitled notice when true and
   * hides it when false, whatever name holds.
   */
  public void setDirctoryName(String name, boolean status) {
    noticeLabel.setVisible(status);
    directoryNameLabel.setText(name);

  }

}
