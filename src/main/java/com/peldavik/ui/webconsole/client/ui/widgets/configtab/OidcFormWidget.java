/*
 * Builds the OIDC configuration form as three titled sections stacked through addRowEntry:
 * provider endpoints, client credentials and scopes, and claim-name mapping. Each input widget is
 * created in the constructor and kept in a field. The public getters hand those same widgets to
 * callers, who fill and read their values, so the form keeps no separate copy of the settings.
 * getClientScopes is the one accessor that parses input, turning the comma-separated scopes text
 * into a set. Every label, help text and notice comes from the localized WidgetMessages bundle.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Extends ConfigFormWidget and uses three of its members: addRowEntry, createField and timer.
 * appendCustomField lets callers add further rows after the three sections built here.
 */
public class OidcFormWidget extends ConfigFormWidget {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("Provider")
    @Description("Title")
    String providerTableTitle();

    @DefaultMessage("Defines the endpoints for the OpenID provider.")
    @Description("Notice")
    String providerTableNotice();

    @DefaultMessage("Issuer identifier")
    @Description("Label for form field")
    String issuerId();

    @DefaultMessage(
        "The issuer identifier of the OpenID provider. It is required to verify the response"
            + " from the provider.")
    @Description("Help")
    String issuerIdHelp();

    @DefaultMessage("Authorization endpoint")
    @Description("Label for form field")
    String authorizationEndpoint();

    @DefaultMessage(
        "The endpoint of the OpenID provider, which performs an authentication of the user.")
    @Description("Help")
    String authorizationEndpointHelp();

    @DefaultMessage("Token endpoint")
    @Description("Label for form field")
    String tokenEndpoint();

    @DefaultMessage(
        "The endpoint of the OpenID provider, which is used to obtain an access token and an ID"
            + " token.")
    @Description("Help")
    String tokenEndpointHelp();

    @DefaultMessage("UserInfo endpoint")
    @Description("Label for form field")
    String userinfoEndpoint();

    @DefaultMessage(
        "The UserInfo endpoint of the OpenID provider is a protected resource, which is used to"
            + " obtain the claims about the authenticated user.")
    @Description("Help")
    String userinfoEndpointHelp();

    @DefaultMessage("Client")
    @Description("Title")
    String clientTableTitle();

    @DefaultMessage(
        "Defines the OpenID client credentials and paramaters to connect to OpenID provider and"
            + " identify the user.")
    @Description("Notice")
    String clientTableNotice();

    @DefaultMessage("Client ID")
    @Description("Label for form field")
    String clientId();

    @DefaultMessage(
        "The client identifier registered with the OpenID provider. It is required for the client"
            + " authorization.")
    @Description("Help")
    String clientIdHelp();

    @DefaultMessage("Client secret")
    @Description("Label for form field")
    String clientSecret();

    @DefaultMessage(
        "The client secret registered with the OpenID provider. It is required for the client"
            + " authorization.")
    @Description("Help")
    String clientSecretHelp();

    @DefaultMessage("Scopes to request")
    @Description("Label for form field")
    String clientScopes();

    /**
     * The text is parsed as a MessageFormat pattern, so the apostrophe in user's is written as two
     * single quotes. A lone quote would instead open a quoted section.
     */
    @DefaultMessage(
        "Specifies the list of scopes used by OIDC client during authentication to authorize"
            + " access to a user''s details. Each scope request returns a set of user"
            + " attributes called claims. The scope choice depends on which user claims are"
            + " required (see \"Source for user metadata\" section).<br>")
    @Description("Help")
    String clientScopesHelp();

    /**
     * Shown beside the scopes field as a comment through createRowWithQuestionAndComment, in
     * addition to the help text.
     */
    @DefaultMessage("comma-separated list of scopes (case sensitive)")
    @Description("Comment")
    String clientScopesComment();

    @DefaultMessage("Claim mapping")
    @Description("Title")
    String claimMappingTableTitle();

    /**
     * The rule that the Username claim must be defined is only displayed here; this class does not
     * check it.
     */
    @DefaultMessage(
        "Defines the claim names corresponding to user properties. Claim names are"
            + " case-sensitive. The \"Username\" claim must be defined.")
    @Description("Notice")
    String claimMappingTableNotice();

    @DefaultMessage("Username claim")
    @Description("Label for form field")
    String usernameClaim();

    @DefaultMessage(
        "Identifies the claim name that defines the username. The value returned by the OIDC "
        + "provider for this claim may have a POSIX username or an email format. In case it has "
        + "an email format, only the email prefix will be considered as a username.<br>"
        + "This claim is required.")
    @Description("Help")
    String usernameClaimHelp();

    @DefaultMessage("User unique ID claim")
    @Description("Label for form field")
    String uniqueUserIdClaim();

    @DefaultMessage(
        "Identifies the claim name that defines the unique user identifier in the user directory."
            + " Default is \"sub\".")
    @Description("Help")
    String uniqueUserIdClaimHelp();

    @DefaultMessage("Email claim")
    @Description("Label for form field")
    String emailClaim();

    @DefaultMessage("Identifies the claim name that defines the email address of the user.")
    @Description("Help")
    String emailClaimHelp();

    @DefaultMessage("User role claim")
    @Description("Label for form field")
    String roleClaim();

    @DefaultMessage("Identifies the claim name that defines the Peldavik role of the user.")
    @Description("Help")
    String roleClaimHelp();

    @DefaultMessage("Primary group claim")
    @Description("Label for form field")
    String primaryClaim();

    @DefaultMessage(
        "Identifies the claim name that defines the primary group of the user on the file system.")
    @Description("Help")
    String primaryClaimHelp();

    @DefaultMessage("Member of groups claim")
    @Description("Label for form field")
    String memeberOfGroupClaim();

    @DefaultMessage("Identifies the claim name that defines the list of a groups where the user is" +
        " a member of.")
    String memeberOfGroupClaimHelp();

    @DefaultMessage("Admin of tenants claim")
    @Description("Label for form field")
    String adminOfTenantsClaim();

    @DefaultMessage("Identifies the claim name that defines the list of a tenant-IDs where the user" +
        " is an admin of.")
    String adminOfTenantsClaimHelp();

    @DefaultMessage("Member of tenants claim")
    @Description("Label for form field")
    String memberOfTenantsClaim();

    @DefaultMessage("Identifies the claim name that defines the list of a tenant-IDs where the user"
        + " is a member of.")
    String memberOfTenantsHelp();
  }

  /**
   * Created once through deferred binding and shared by every instance of the form.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Fixed-size lists from Arrays.asList supply suggestions to the username, user ID and email
   * claim boxes. The remaining claim boxes are built with empty lists and so offer no suggestions.
   */
  private final static List<String> USERNAME_CLAIM_SUGGESTIONS = Arrays.asList("username", "email");

  private final static List<String> USER_ID_CLAIM_SUGGESTIONS = Arrays.asList("sub");

  private final static List<String> EMAIL_CLAIM_SUGGESTIONS = Arrays.asList("email");

  /**
   * Each widget field below is assigned only in the constructor, so references handed out by the
   * getters stay the ones shown on screen.
   */
  private TextBox issuerIdField;

  private TextBox authorizationEndpointField;

  private TextBox tokenEndpointField;

  private TextBox userinfoEndpointField;

  private TextBox clientIdField;

  private TextBox clientSecretField;

  private TextBox clientScopesField;

  private SuggestBoxXssuiStyle usernameClaimField;

  private SuggestBoxXssuiStyle uniqueUserIdClaimField;

  private SuggestBoxXssuiStyle emailClaimField;

  private SuggestBoxXssuiStyle roleClaimField;

  private SuggestBoxXssuiStyle primaryGroupClaimField;

  private SuggestBoxXssuiStyle memberOfGroupClaimField;

  private SuggestBoxXssuiStyle adminOfTenantsClaimField;

  private SuggestBoxXssuiStyle memberOfTenantsClaimField;

  public OidcFormWidget() {
    // All three sections follow the same steps. Create a ConfigTable with title, notice and true,
    // give it the same top padding and add it to the form, then add one ConfigEntry per field.
    final ConfigTable providerTable =
        new ConfigTable(MESSAGES.providerTableTitle(), MESSAGES.providerTableNotice(), true);
    providerTable
        .getElement()
        .getStyle()
        .setPaddingTop(
            APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    // The order of the addRowEntry calls sets the on-screen order of the sections: provider, then
    // client, then claim mapping.
    addRowEntry(providerTable);
    issuerIdField = createField(false);
    // createRowWithQuestion receives the field, its label and its help text. The resulting row is
    // wrapped in a ConfigEntry under the same label, with the shared top-label margin used by
    // every entry in this form.
    providerTable.addRow(
        new ConfigEntry(
            MESSAGES.issuerId(),
            FlexTableExtended.createRowWithQuestion(
                this.issuerIdField, MESSAGES.issuerId(), MESSAGES.issuerIdHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    authorizationEndpointField = createField(false);
    providerTable.addRow(
        new ConfigEntry(
            MESSAGES.authorizationEndpoint(),
            FlexTableExtended.createRowWithQuestion(
                this.authorizationEndpointField,
                MESSAGES.authorizationEndpoint(),
                MESSAGES.authorizationEndpointHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    tokenEndpointField = createField(false);
    providerTable.addRow(
        new ConfigEntry(
            MESSAGES.tokenEndpoint(),
            FlexTableExtended.createRowWithQuestion(
                this.tokenEndpointField, MESSAGES.tokenEndpoint(), MESSAGES.tokenEndpointHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    userinfoEndpointField = createField(false);
    providerTable.addRow(
        new ConfigEntry(
            MESSAGES.userinfoEndpoint(),
            FlexTableExtended.createRowWithQuestion(
                this.userinfoEndpointField,
                MESSAGES.userinfoEndpoint(),
                MESSAGES.userinfoEndpointHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));

    ConfigTable clientTable =
        new ConfigTable(MESSAGES.clientTableTitle(), MESSAGES.clientTableNotice(), true);
    clientTable
        .getElement()
        .getStyle()
        .setPaddingTop(
            APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    addRowEntry(clientTable);
    clientIdField = createField(false);
    clientTable.addRow(
        new ConfigEntry(
            MESSAGES.clientId(),
            FlexTableExtended.createRowWithQuestion(
                this.clientIdField, MESSAGES.clientId(), MESSAGES.clientIdHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    // The client secret is the only field created with createField(true); every other text field
    // passes false.
    clientSecretField = createField(true);
    clientTable.addRow(
        new ConfigEntry(
            MESSAGES.clientSecret(),
            FlexTableExtended.createRowWithQuestion(
                this.clientSecretField, MESSAGES.clientSecret(), MESSAGES.clientSecretHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    // The scopes box is placed in its own single-cell table, which is what gets passed to
    // createRowWithQuestionAndComment together with the comment about comma separation.
    FlexTableExtended clientScopesTable = new FlexTableExtended(0);
    clientScopesField = createField(false);
    // Set directly on the DOM element as a placeholder, which is not the input's value. getText,
    // and so getClientScopes, see empty text until the user types.
    clientScopesField.getElement().setPropertyString("placeholder", "e.g. profile, email");
    clientScopesTable.setWidget(0, 0, clientScopesField);
    clientTable.addRow(
        new ConfigEntry(
            MESSAGES.clientScopes(),
            FlexTableExtended.createRowWithQuestionAndComment(
                clientScopesTable,
                MESSAGES.clientScopes(),
                MESSAGES.clientScopesHelp(),
                MESSAGES.clientScopesComment()),
            APPStyle.getCss().marginItemAndTopLabel()));

    ConfigTable claimTable =
        new ConfigTable(MESSAGES.claimMappingTableTitle(), MESSAGES.claimMappingTableNotice(), true);
    claimTable
        .getElement()
        .getStyle()
        .setPaddingTop(
            APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    addRowEntry(claimTable);
    // The claim section lays its boxes out across nested single-row tables. Rows one and two hold
    // three entries each, and row three holds two.
    FlexTableExtended row1table = new FlexTableExtended(0);
    claimTable.addRow(row1table);
    // Every claim box is built the same way, from its suggestion list, the inherited timer and the
    // argument 500; only the suggestion lists differ between boxes.
    usernameClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(
            USERNAME_CLAIM_SUGGESTIONS, timer, 500);
    row1table.setWidget(
        0,
        0,
        new ConfigEntry(
            MESSAGES.usernameClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.usernameClaimField, MESSAGES.usernameClaim(), MESSAGES.usernameClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    uniqueUserIdClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(
            USER_ID_CLAIM_SUGGESTIONS, timer, 500);
    row1table.setWidget(
        0,
        1,
        new ConfigEntry(
            MESSAGES.uniqueUserIdClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.uniqueUserIdClaimField,
                MESSAGES.uniqueUserIdClaim(),
                MESSAGES.uniqueUserIdClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    // Each cell after column 0 in a claim row gets left padding to space it from its neighbour;
    // column 0 gets none because nothing sits to its left.
    row1table
        .getCellFormatter()
        .getElement(0, 1)
        .getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    emailClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(EMAIL_CLAIM_SUGGESTIONS, timer, 500);
    row1table.setWidget(
        0,
        2,
        new ConfigEntry(
            MESSAGES.emailClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.emailClaimField, MESSAGES.emailClaim(), MESSAGES.emailClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    row1table
        .getCellFormatter()
        .getElement(0, 2)
        .getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    FlexTableExtended row2table = new FlexTableExtended(0);
    claimTable.addRow(row2table);
    // An empty list means the role, group and tenant claim boxes offer no suggestions, so their
    // values come only from what the user types or what a caller sets.
    roleClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(new ArrayList<String>(), timer, 500);
    row2table.setWidget(
        0,
        0,
        new ConfigEntry(
            MESSAGES.roleClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.roleClaimField, MESSAGES.roleClaim(), MESSAGES.roleClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    primaryGroupClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(new ArrayList<String>(), timer, 500);
    row2table.setWidget(
        0,
        1,
        new ConfigEntry(
            MESSAGES.primaryClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.primaryGroupClaimField, MESSAGES.primaryClaim(), MESSAGES.primaryClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    row2table
        .getCellFormatter()
        .getElement(0, 1)
        .getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    memberOfGroupClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(new ArrayList<String>(), timer, 500);
    row2table.setWidget(
        0,
        2,
        new ConfigEntry(
            MESSAGES.memeberOfGroupClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.memberOfGroupClaimField,
                MESSAGES.memeberOfGroupClaim(),
                MESSAGES.memeberOfGroupClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    row2table
        .getCellFormatter()
        .getElement(0, 2)
        .getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    // The third row has only two cells, so only column 1 receives left padding.
    FlexTableExtended row3table = new FlexTableExtended(0);
    claimTable.addRow(row3table);
    adminOfTenantsClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(new ArrayList<String>(), timer, 500);
    row3table.setWidget(
        0,
        0,
        new ConfigEntry(
            MESSAGES.adminOfTenantsClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.adminOfTenantsClaimField,
                MESSAGES.adminOfTenantsClaim(),
                MESSAGES.adminOfTenantsClaimHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    memberOfTenantsClaimField =
        SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(new ArrayList<String>(), timer, 500);
    row3table.setWidget(
        0,
        1,
        new ConfigEntry(
            MESSAGES.memberOfTenantsClaim(),
            FlexTableExtended.createRowWithQuestion(
                this.memberOfTenantsClaimField,
                MESSAGES.memberOfTenantsClaim(),
                MESSAGES.memberOfTenantsHelp()),
            APPStyle.getCss().marginItemAndTopLabel()));
    row3table
        .getCellFormatter()
        .getElement(0, 1)
        .getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
  }

  /**
   * Passes a caller-supplied widget to addRowEntry, the same call that placed the three sections.
   * By the time a caller can use this method, those sections have already been added.
   */
  public void appendCustomField(Widget widget) {
    addRowEntry(widget);
  }

  /**
   * The getters return the live widgets rather than values, so a caller can both load saved
   * settings into them and read the user's edits back.
   */
  public TextBox getIssuerIdField() {
    return issuerIdField;
  }

  public TextBox getAuthorizationEndpointField() {
    return authorizationEndpointField;
  }

  public TextBox getTokenEndpointField() {
    return tokenEndpointField;
  }

  public TextBox getUserinfoEndpointField() {
    return userinfoEndpointField;
  }

  public TextBox getClientIdField() {
    return clientIdField;
  }

  public TextBox getClientSecretField() {
    return clientSecretField;
  }

  /**
   * Returns the raw text box; getClientScopes gives the parsed scope set.
   */
  public TextBox getClientScopesField() {
    return clientScopesField;
  }

  /**
   * Parses the scopes text into a set. For "openid, profile,,email, profile", the splitter drops
   * the empty piece between the two commas, and trimming yields openid, profile, email and
   * profile. The HashSet then collapses the repeated profile, leaving three entries in no fixed
   * order.
   */
  public Set<String> getClientScopes() {
    Set<String> clientScopes = new HashSet<>();
    // Null or empty text returns the empty set immediately, so callers always get a set and never
    // null.
    if (Strings.isNullOrEmpty(clientScopesField.getText())) {
      return clientScopes;
    }
    // omitEmptyStrings runs before trim, so only pieces that are already empty are dropped. In "a,
    // ,b" the middle piece is a space, survives the split, and is added as an empty string after
    // trimming.
    for (String scope : Splitter.on(",").omitEmptyStrings().split(clientScopesField.getText())) {
      clientScopes.add(scope.trim());
    }
    return clientScopes;
  }

  public SuggestBoxXssuiStyle getUsernameClaimField() {
    return usernameClaimField;
  }

  public SuggestBoxXssuiStyle getUniqueUserIdClaimField() {
    return uniqueUserIdClaimField;
  }

  public SuggestBoxXssuiStyle getEmailClaimField() {
    return emailClaimField;
  }

  public SuggestBoxXssuiStyle getRoleClaimField() {
    return roleClaimField;
  }

  public SuggestBoxXssuiStyle getPrimaryGroupClaimField() {
    return primaryGroupClaimField;
  }

  public SuggestBoxXssuiStyle getMemberOfGroupClaimField() {
    return memberOfGroupClaimField;
  }

  public SuggestBoxXssuiStyle getAdminOfTenantsClaimField() {
    return adminOfTenantsClaimField;
  }

  public SuggestBoxXssuiStyle getMemberOfTenantsClaimField() {
    return memberOfTenantsClaimField;
  }
}
