/*
 * Extends ConfigFormWidget with an LDAP configuration form made of four titled ConfigTables:
 * authentication (bind DN and password), connection, LDAP parameters and group search. The
 * sections are appended with addRowEntry in that order. Plain text fields come from createField,
 * while the three attribute fields are suggest boxes built with the inherited timer. The
 * connection widget, the group search widget and the referrals switch forward their own change
 * events straight to the inherited typedInFieldObservable, so observers hear about every edit
 * through one channel. Callers read and fill values through the getters and can add more widgets
 * with appendCustomField.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.collect.ImmutableList;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.directory.LdapConnectionWidget;
import com.peldavik.ui.webconsole.client.ui.config.directory.LdapGroupSearchWidget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.QuestionIcon;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * Composite widget to edit LDAP entries
 */

public class LdapFormWidget extends ConfigFormWidget {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES =
      GWT.create(Resources.class);
  public static final Resources.Css CSS = RES.css();
  static {
    // Injected in the static initializer so the stylesheet is present once the class loads, before
    // any instance uses its class names.
    CSS.ensureInjected();
  }

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Authentication")
    @Description("Title")
    String authenticationTableTitle();

    @DefaultMessage("Defines the settings for LDAP binding.")
    @Description("Notice")
    String authenticationTableNotice();

    @DefaultMessage("Bind User DN")
    @Description("Label for the bind user dn")
    String bindUserDn();

    @DefaultMessage("Bind User Password")
    @Description("Label for the bind password")
    String bindPassword();

    @DefaultMessage("Connection")
    @Description("Title")
    String connectionTableTitle();

    @DefaultMessage("Defines the connection to the LDAP server and its encryption mode.")
    @Description("Notice")
    String connectionTableNotice();

    @DefaultMessage("LDAP parameters")
    @Description("Title")
    String parametersTableTitle();

    @DefaultMessage("Specifies parameters and attributes for LDAP operations.")
    @Description("Notice")
    String parametersTableNotice();

    @DefaultMessage("Search base DN")
    @Description("Label for the base dn")
    String baseDn();

    @DefaultMessage("Specifies the starting point in the LDAP tree to be used for the search of users and groups.<br>"
        + "Example: dc=example,dc=com")
    @Description("Help")
    String baseDnHelp();

    @DefaultMessage("User login attribute")
    @Description("Label")
    String userRdnAttribute();

    @DefaultMessage("User unique ID attribute")
    @Description("Label")
    String userIdentifierAttribute();

    @DefaultMessage("The attribute that defines the unique user identifier in the directory (e.g. uidNumber)")
    @Description("Help text")
    String userIdentifierAttributeHelp();

    @DefaultMessage("Email attribute")
    @Description("Label")
    String emailAttribute();

    @DefaultMessage("Identifies the LDAP attribute that defines the email address (e.g. mail). "
        + "Email addresses of LDAP users are fetched from the LDAP directory and can be used "
        + "by Peldavik monitoring for sending the notifications. Please check the email is configured "
        + "in LDAP to ensure working notifications.")
    @Description("Help text")
    String emailAttributeUserConfigHelp();

    @DefaultMessage("Identifies the LDAP attribute that defines the e-mail address (e.g. mail).")
    @Description("Help text")
    String emailAttributeHelp();

    @DefaultMessage("Support LDAP referrals")
    @Description("Label")
    String supportReferrals();

    @DefaultMessage("Different LDAP installations can use different attributes for specifying "
        + "the RDN of the user needed for user lookups in LDAP directory. "
        + "For example: for RDN uid=unix_user or sAMAccountName=windows_user, "
        + "attribute will be \"uid\" and \"sAMAccountName\" respectively.")
    @Description("Help text")
    String userRdnAttributeHelp();

    @DefaultMessage("Enable this option, if your organization has multiple LDAP servers, "
        + "which do not share the same information. "
        + "If you have only one LDAP server you may want to turn this option off to speed up user login.")
    @Description("Help text")
    String supportReferralsHelp();


    @DefaultMessage("LDAP group search")
    @Description("Title")
    String groupSearchTableTitle();

    /**
     * In GWT Messages patterns a doubled single quote yields one apostrophe, because a lone quote
     * acts as an escape character; this also applies to the filter help below.
     */
    @DefaultMessage("Defines the method to retrieve the user''s groups. "
        + "Dependent on LDAP installation and setup it can be chosen between two methods.<br>"
        + "<b>Search user object</b> method provides the LDAP groups based on the <i>user member</i> attribute. "
        + "To resolve the primary group name based on the value of <i>group id</i> attribute you need additionally "
        + "specify the LDAP <i>group object class</i> and the <i>group member</i> attribute.<br>"
        + "<b>Search group object</b> method retrieves the groups of user by searching them in the LDAP group directory.<br>")
    @Description("Comment")
    String groupSearchTableNotice();

    @DefaultMessage("Filters to refine the group list result")
    @Description("Item label")
    String groupResultRefinement();

    @DefaultMessage("e.g. OU=Groups, MyDepartment")
    @Description("Placeholder")
    String groupFilterFieldPlaceholder();

    @DefaultMessage("These filters work for cases, where the result of the group retrieval is a list of DNs.<br><br>"
        + "Example:<br>"
        + "if the user''s group membership is the following list"
        + "<br><i>cn=admin,OU=groups,OU=MyDepartment,DC=Company,DC=com"
        + "<br>cn=user,OU=groups,OU=OtherDepartment,DC=Company,DC=com"
        + "<br></i>"
        + "then using keyword <i>OU=MyDepartment</i>, "
        + "will return only the group <i>admin</i>")
    @Description("Placeholder")
    String groupFilterFieldQuestion();

    @DefaultMessage("comma-separated list of keywords (case sensitive)")
    @Description("Comment")
    String groupFilterFieldComment();
  }

  public interface Resources extends ClientBundle {
    @Source("css/LdapFormWidget.css")
    Css css();

    interface Css extends CssResource {
      String field();
      String supportRefferalsQuestion();
      String userRdnField();
    }
  }

  /**
   * Offered as suggestions in userRdnField; the text in parentheses names the kind of directory in
   * which each attribute is typical.
   */
  private static final ImmutableList<String> USER_RDN_SUGGESTIONS =
      ImmutableList.of(
          "uid (Unix, Linux)",
          "sAMAccountName (Active Directory)",
          "cn");
  /**
   * The user ID and email suggestion lists play the same role for userIdentifierField and
   * emailField.
   */
  private static final ImmutableList<String> USER_ID_SUGGESTIONS = ImmutableList.of("uidNumber (Unix, Linux)");
  private static final ImmutableList<String> EMAIL_ATTR_SUGGESTIONS = ImmutableList.of("mail", "email");

  /**
   * These text boxes come from the inherited createField; bindPasswordField is created with the
   * password flag set to true.
   */
  private TextBox baseDnField;
  private TextBox bindUserDnField;
  private TextBox bindPasswordField;
  private TextBox groupFilterField;

  private SuggestBoxXssuiStyle userRdnField;
  private SuggestBoxXssuiStyle userIdentifierField;
  private SuggestBoxXssuiStyle emailField;

  /**
   * Starts in the off state; value changes from its switch widget notify observers right away
   * rather than through the timer.
   */
  private SwitchEntry supportReferralsSwitch;

  private LdapGroupSearchWidget groupSearchWidget;

  private LdapConnectionWidget connectionWidget;

  /**
   * The groupEnabled flag is only passed to LdapGroupSearchWidget, and canUserConfigureEmail only
   * chooses which help text the email attribute shows.
   */
  public LdapFormWidget(boolean groupEnabled, boolean canUserConfigureEmail) {
    ConfigTable authenticationTable =
        new ConfigTable(MESSAGES.authenticationTableTitle(), MESSAGES.authenticationTableNotice(), true);
    // Each section table gets the same top padding, using the column-gap margin value, so the four
    // sections are spaced evenly.
    authenticationTable.getElement().getStyle().setPaddingTop(
        APPStyle.getCss().marginBetweenConfigEntryColumns(),
        Style.Unit.PX);
    // The sections are placed in the order of the addRowEntry calls: authentication, connection,
    // parameters, then group search.
    addRowEntry(authenticationTable);
    {
      bindUserDnField = createField(false);
      authenticationTable.addRow(new ConfigEntry(
          MESSAGES.bindUserDn(),
          bindUserDnField,
          APPStyle.getCss().marginItemAndTopLabel()));
      bindPasswordField = createField(true);
      authenticationTable.addRow(new ConfigEntry(
          MESSAGES.bindPassword(),
          bindPasswordField,
          APPStyle.getCss().marginItemAndTopLabel()));
    }

    ConfigTable connectionTable =
        new ConfigTable(MESSAGES.connectionTableTitle(), MESSAGES.connectionTableNotice(), true);
    connectionTable.getElement().getStyle().setPaddingTop(
        APPStyle.getCss().marginBetweenConfigEntryColumns(),
        Style.Unit.PX);
    addRowEntry(connectionTable);
    {
      connectionWidget = new LdapConnectionWidget();
      // Changes inside the connection widget are forwarded immediately with a null payload, so
      // this form's listeners do not need to register on the sub-widget.
      connectionWidget.addChangeEntriesObserver(new Observer<Void>() {
        @Override
        public void update(Void object) {
          typedInFieldObservable.notifyObservers(null);
        }
      });
      connectionTable.addRow(connectionWidget);
    }

    ConfigTable frameTable =
        new ConfigTable(MESSAGES.parametersTableTitle(), MESSAGES.parametersTableNotice(), true);
    frameTable.getElement().getStyle().setPaddingTop(
        APPStyle.getCss().marginBetweenConfigEntryColumns(),
        Style.Unit.PX);
    addRowEntry(frameTable);
    {
      baseDnField = createField(false);
      // The field is combined with question help built from the same label and a help text, and
      // the combined row becomes the ConfigEntry's content.
      frameTable.addRow(new ConfigEntry(
          MESSAGES.baseDn(),
          FlexTableExtended.createRowWithQuestion(
              baseDnField,
              MESSAGES.baseDn(),
              MESSAGES.baseDnHelp()),
          APPStyle.getCss().marginItemAndTopLabel()));
      // Each identity attribute is wrapped in its own single-cell nested table. The local variable
      // named table is reassigned for the next attribute and for the referrals row.
      FlexTableExtended table = new FlexTableExtended(0);
      // The suggest box is not made by createField. Instead it receives the inherited timer and
      // the value 500 through SuggestBoxXssuiStyle's factory, which handles its key-up behaviour.
      userRdnField =
          SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(
              USER_RDN_SUGGESTIONS,
              timer,
              500
          );
      frameTable.addRow(table);
      table.setWidget(0, 0, new ConfigEntry(
          MESSAGES.userRdnAttribute(),
          FlexTableExtended.createRowWithQuestion(
              userRdnField,
              MESSAGES.userRdnAttribute(),
              MESSAGES.userRdnAttributeHelp()),
          APPStyle.getCss().marginItemAndTopLabel()));

      table = new FlexTableExtended(0);
      userIdentifierField =
          SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(
              USER_ID_SUGGESTIONS,
              timer,
              500
          );
      frameTable.addRow(table);
      table.setWidget(0, 0, new ConfigEntry(
          MESSAGES.userIdentifierAttribute(),
          FlexTableExtended.createRowWithQuestion(
              userIdentifierField,
              MESSAGES.userIdentifierAttribute(),
              MESSAGES.userIdentifierAttributeHelp()),
          APPStyle.getCss().marginItemAndTopLabel()));

      emailField =
          SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(
              EMAIL_ATTR_SUGGESTIONS,
              timer,
              500
          );
      // Unlike the two attributes above, the email entry is added directly without a nested table.
      // When canUserConfigureEmail is true, it shows the longer help explaining that the email is
      // used for notifications.
      frameTable.addRow(new ConfigEntry(
          MESSAGES.emailAttribute(),
          FlexTableExtended.createRowWithQuestion(
              emailField,
              MESSAGES.emailAttribute(),
              canUserConfigureEmail ? MESSAGES.emailAttributeUserConfigHelp() : MESSAGES.emailAttributeHelp()),
          APPStyle.getCss().marginItemAndTopLabel()));


      table = new FlexTableExtended(0);
      frameTable.addRow(table);
      supportReferralsSwitch = new SwitchEntry(MESSAGES.supportReferrals());
      // The default state is set before the value-change observer is attached, so setting it to
      // off cannot notify observers during construction.
      supportReferralsSwitch.setSwitchOn(false);
      supportReferralsSwitch.getSwitchWidget().addValueChangeHandler(new Observer<Boolean>() {
        @Override
        public void update(Boolean object) {
          typedInFieldObservable.notifyObservers(null);
        }
      });

      table.setWidget(0, 0, supportReferralsSwitch);
      // Column 1 of the same row places the help icon beside the switch.
      table.setWidget(0, 1, new QuestionIcon(MESSAGES.supportReferrals(), MESSAGES.supportReferralsHelp()));
    }

    ConfigTable groupTable =
        new ConfigTable(MESSAGES.groupSearchTableTitle(), MESSAGES.groupSearchTableNotice(), true);
    groupTable.getElement().getStyle().setPaddingTop(
        APPStyle.getCss().marginBetweenConfigEntryColumns(),
        Style.Unit.PX);
    addRowEntry(groupTable);
    {
      // Changes reported by the group search widget are forwarded in the same way as the
      // connection widget's.
      groupSearchWidget = new LdapGroupSearchWidget(groupEnabled);
      groupSearchWidget.addChangeEntriesObserver(new Observer<Void>() {
        @Override
        public void update(Void object) {
          typedInFieldObservable.notifyObservers(null);
        }
      });
      groupTable.addRow(groupSearchWidget);

      FlexTableExtended table = new FlexTableExtended(0);
      groupFilterField = createField(false);
      // Sets the HTML placeholder property, which shows example keywords while the field is empty.
      groupFilterField.getElement().setPropertyString("placeholder", MESSAGES.groupFilterFieldPlaceholder());
      groupFilterField.addStyleName(APPStyle.getCss().inputField());
      table.setWidget(0, 0, groupFilterField);
      table.setWidget(0, 1, new QuestionIcon(MESSAGES.groupResultRefinement(), MESSAGES.groupFilterFieldQuestion()));
      Label groupFilterFieldComment = new Label(MESSAGES.groupFilterFieldComment());
      groupFilterFieldComment.addStyleName(APPStyle.getCss().label12_16_R_g());
      table.setWidget(1, 0, groupFilterFieldComment);
    }
  }

  /**
   * Uses the same addRowEntry call as the four sections, so a caller's widget is added to the form
   * after them.
   */
  public void appendCustomField(Widget widget) {
    addRowEntry(widget);
  }

  public TextBox getBaseDnField() {
    return baseDnField;
  }

  public TextBox getBindUserDnField() {
    return bindUserDnField;
  }

  public TextBox getBindPasswordField() {
    return bindPasswordField;
  }

  public SuggestBoxXssuiStyle getUserRdnField() {
    return userRdnField;
  }

  public SuggestBoxXssuiStyle getUserIdentifierField() {
    return userIdentifierField;
  }

  public SuggestBoxXssuiStyle getEmailField() {
    return emailField;
  }

  /**
   * Callers read and set the referrals flag through this entry; value changes reported by its
   * switch widget also notify this form's observers.
   */
  public SwitchEntry getSupportReferralsSwitch() {
    return supportReferralsSwitch;
  }

  /**
   * Gives access to the connection sub-widget, whose own change events already reach this form's
   * observers.
   */
  public LdapConnectionWidget getConnectionWidget() {
    return connectionWidget;
  }

  public TextBox getGroupFilterField() {
    return groupFilterField;
  }

  public LdapGroupSearchWidget getGroupSearchWidget() {
    return groupSearchWidget;
  }
}
