/*
 * Builds a settings panel of seven suggest-box fields that edit the LDAP object-class and
 * attribute names used for S3 access keys, as held in an LdapAttributesMapping. The constructor
 * lays the fields out in three rows of one ConfigTable, and hands each field, its label and its
 * help text to FlexTableExtended.createRowWithQuestion. A caller fills the fields with setData and
 * locks or unlocks them together with setEnabled. It then asks hasChanges whether the texts differ
 * from the loaded mapping, or from the shared default mapping when none was loaded, and reads the
 * edited names back through the seven getters. The only state is the field widgets and the mapping
 * from the most recent setData call.
 */
package com.peldavik.ui.webconsole.client.ui.config.s3;

import com.google.common.collect.ImmutableList;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.configs.LdapAttributesMapping;

/**
 * Composite wrapper, so only mainPanel, passed to initWidget at the end of the constructor, is
 * exposed as this widget's DOM; callers talk to it only through the public methods below.
 */
public class S3LdapAccessKeySettingsWidget extends Composite {
  /**
   * Localizable strings for the panel, one label method and one help method per field plus the
   * table title and notice; the label and help of a field are passed together when its row is
   * built.
   */
  public interface WidgetMessages extends Messages {
    /**
     * The Description values only tell translators where a string is shown ("Title", "Notice",
     * "Item label", "Item help text"); they do not change the runtime text.
     */
    @DefaultMessage("LDAP access key settings")
    @Description("Title")
    String accessKeyParamsTableTitle();

    /**
     * The messages are HTML, since they contain <i>, <br> and &nbsp. Translations must keep the
     * markup valid for it to render.
     */
    @DefaultMessage("Defines access key relevant settings in LDAP directory. Access key attributes are expected to be configured in the LDAP directory schema either as part of a posix <i>user object class</i> or within a separate <i>access key object class</i>. The usage of an <i>access key object class</i> allows definition of multiple access credentials for the same user. An LDAP entry will only be recognized if it has at least <i>access key ID</i>, <i>secret key</i> and <i>user</i> values set. Entries will also be ignored if they are expired.<br>"
        + "See the help messages associated with the input fields for more information.")
    @Description("Notice")
    String accessKeyParamsTableNotice();

    @DefaultMessage("User object class")
    @Description("Item label")
    String userObjectClass();

    /**
     * The help texts name the fallback lookup and the s3.cfg key that this UI setting overrides,
     * so any change to those keys must be mirrored here by hand.
     */
    @DefaultMessage("Specifies <i>user object class</i> in LDAP to retrieve the S3 user parameters. The class is expected to include attributes defining <i>user</i> (like uid in a posix account class), " +
        "<i>default group ID</i> (e.g. gidNumber), <i>mail</i>, <i>Peldavik tenant ID</i>. " +
        "In case, no dedicated <i>access key object class</i> is configured in LDAP, then the user object class should include also the access key related attributes: " +
        "<i>access key ID</i>, <i>access key secret</i>, <i>access key expiration</i>. " +
        "<br>If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>posixAccount</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.posixUserObjectClass</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String userObjectClassHelp();

    @DefaultMessage("Access key object class")
    @Description("Item label")
    String accessKeyObjectClass();

    @DefaultMessage("Specifies <i>access key object class</i> in LDAP to retrieve the access key parameters:" +
        "<br>&nbsp&nbsp<i>access key ID</i>,<br>&nbsp&nbsp<i>access key secret</i>,<br>&nbsp&nbsp<i>access key expiration</i>," +
        "<br>&nbsp&nbsp<i>group member</i> (e.g. memberUid as for posix user),<br>&nbsp&nbsp<i>Peldavik tenant ID (where the user is member of)</i>." +
        "<br><br>If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>accesscredentials</b> class name." +
        " In case there is no <i>access key object class</i> defined in the LDAP directory, use here the name of the <i>user object class</i>, defined in a \"<i>LDAP user search</i>\" section" +
        " or in a s3.cfg file. In that case the listed parameters will be gained from the <i>user object class</i>, if it contains the related access key attributes." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.accessKeyObjectClass</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeyObjectClassHelp();

    @DefaultMessage("Access key ID attribute")
    @Description("Item label")
    String accessKeyIdAttribute();

    @DefaultMessage("Identifies the LDAP attribute that defines the access key ID. " +
        "If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>peldavikS3AccessKeyId</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.accessKeyIdAttribute</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeyIdAttributeHelp();

    @DefaultMessage("Access key secret attribute")
    @Description("Item label")
    String accessKeySecretAttribute();

    @DefaultMessage("Identifies the LDAP attribute that defines the access key secret." +
        " If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>peldavikS3Secret</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.secretAttribute</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeySecretAttributeHelp();

    @DefaultMessage("Access key expiration attribute")
    @Description("Item label")
    String accessKeyExpirationAttribute();

    @DefaultMessage("Identifies the LDAP attribute that defines the access key expiration." +
        " If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>peldavikS3AccessKeyExpiration</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.accessKeyExpirationAttribute</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeyExpirationAttributeHelp();

    @DefaultMessage("Access key group member attribute")
    @Description("Item label")
    String accessKeyGroupMemberAttribute();

    @DefaultMessage("Identifies the LDAP attribute in the <i>access key object class</i>, that defines members of groups in the directory service associated with the access key." +
        " This setting is relevant only, if access key parameters are set within <i>access key object class</i>." +
        " In case of <i>user object class</i> the group member attribute is defined as part of \"<i>LDAP group search</i>\" setting." +
        " If the value is not defined here or in s3.cfg file, Peldavik will look up for <b>memberUid</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.peldavik.s3.ldap.posixGroupMemberAttribute</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeyGroupMemberAttributeHelp();

    @DefaultMessage("Access key tenant attribute")
    @Description("Item label")
    String accessKeyTenantAttribute();

    @DefaultMessage("Identifies the LDAP attribute, that defines the tenant associated with the access key. If the value is not defined here or in s3.cfg file, Peldavik will look up for " +
        "<b>peldavikMemberOfTenantId</b> attribute name." +
        "<br><br>Setting here takes precedence over <i>constants.ldap.memberOfTenantIdAttribute</i> setting in /etc/peldavik/s3.cfg")
    @Description("Item help text")
    String accessKeyTenantAttributeHelp();
  }

  /**
   * GWT.create resolves the Messages interface to a generated implementation, so the strings are
   * fixed per locale and shared by every instance of the widget.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Reference mapping for hasChanges when setData has not yet supplied a mapping, or was last
   * called with null.
   */
  private static final LdapAttributesMapping DEFAULT_CONFIG = LdapAttributesMapping.getDefault();

  /**
   * Each suggestion list is handed to SuggestBoxXssuiStyle.createWithDefaults for one field only;
   * these lists are not compared against anywhere in this class.
   */
  private static final ImmutableList<String> USER_OBJECT_CLASS_SUGGESTIONS =
      ImmutableList.of("posixAccount");
  private static final ImmutableList<String> ACCESS_KEY_OBJECT_CLASS_SUGGESTIONS =
      ImmutableList.of("accessCredentials");
  private static final ImmutableList<String> KEY_ID_ATTRIBUTE_SUGGESTIONS =
      ImmutableList.of("quobyteS3AccessKeyId");
  private static final ImmutableList<String> KEY_SECRET_ATTRIBUTE_SUGGESTIONS =
      ImmutableList.of("quobyteS3Secret");
  private static final ImmutableList<String> KEY_EXPIRATION_ATTRIBUTE_SUGGESTIONS =
      ImmutableList.of("quobyteS3AccessKeyExpiration");
  /**
   * The only field with more than one suggestion: three alternative LDAP member attribute names to
   * choose from.
   */
  private static final ImmutableList<String> GROUP_MEMBER_SUGGESTIONS =
      ImmutableList.of("memberUid", "member", "uniqueMember");
  private static final ImmutableList<String> TENANT_ATTRIBUTE_SUGGESTIONS =
      ImmutableList.of("peldavikMemberOfTenantId");

  /**
   * Seven input fields, each created once in the constructor and never replaced, so setData,
   * setEnabled, hasChanges and the getters all act on the same widgets.
   */
  private SuggestBoxXssuiStyle userObjectClassField;
  private SuggestBoxXssuiStyle accessKeyObjectClassField;
  private SuggestBoxXssuiStyle accessKeyIdAttributeField;
  private SuggestBoxXssuiStyle accessKeySecretAttributeField;
  private SuggestBoxXssuiStyle accessKeyExpirationAttributeField;
  private SuggestBoxXssuiStyle accessKeyGroupMemberAttributeField;
  private SuggestBoxXssuiStyle accessKeyTenantAttributeField;

  /**
   * Last value passed to setData, including null; hasChanges uses it to pick its comparison
   * baseline, and it is null until setData is first called.
   */
  private LdapAttributesMapping ldapAttributesMapping;

  /**
   * Builds all widgets eagerly, so every field exists before setData or setEnabled can be called
   * on it.
   */
  public S3LdapAccessKeySettingsWidget() {
    FlowPanel mainPanel = new FlowPanel();

    // The title and the HTML notice go into the table header; the flag is passed through to
    // ConfigTable as given.
    final ConfigTable paramsTable = new ConfigTable(MESSAGES.accessKeyParamsTableTitle(),
        MESSAGES.accessKeyParamsTableNotice(), true);
    // Top padding separates this table from whatever precedes it inside the caller's layout.
    paramsTable.getElement().getStyle()
        .setPaddingTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
    mainPanel.add(paramsTable);

    // First row: the user object class sits alone in column 0.
    FlexTableExtended userObjectClassEntry = new FlexTableExtended(0);
    userObjectClassField =
        SuggestBoxXssuiStyle.createWithDefaults(USER_OBJECT_CLASS_SUGGESTIONS);
    // The order of the addRow calls fixes the vertical order of the rows: user object class first,
    // then the access key object class row, then the key parameter row.
    paramsTable.addRow(userObjectClassEntry);
    userObjectClassEntry.setWidget(0, /* column */ 0,
        new ConfigEntry(MESSAGES.userObjectClass(),
            FlexTableExtended.createRowWithQuestion(userObjectClassField,
                MESSAGES.userObjectClass(), MESSAGES.userObjectClassHelp()), 0.0));

    // Second row: the access key object class in column 0, followed by group member in column 1
    // and tenant in column 2 on the same row.
    FlexTableExtended accessKeyObjectClassEntry = new FlexTableExtended(0);
    accessKeyObjectClassField =
        SuggestBoxXssuiStyle.createWithDefaults(ACCESS_KEY_OBJECT_CLASS_SUGGESTIONS);
    paramsTable.addRow(accessKeyObjectClassEntry);
    accessKeyObjectClassEntry.setWidget(0, /* column */ 0,
        new ConfigEntry(MESSAGES.accessKeyObjectClass(),
            FlexTableExtended.createRowWithQuestion(accessKeyObjectClassField,
                MESSAGES.accessKeyObjectClass(), MESSAGES.accessKeyObjectClassHelp()), 0.0));

    // Group member and tenant share the access key object class row because their help texts tie
    // both to that class.
    accessKeyGroupMemberAttributeField =
        SuggestBoxXssuiStyle.createWithDefaults(GROUP_MEMBER_SUGGESTIONS);
    accessKeyObjectClassEntry.setWidget(0, /* column */ 1,
        new ConfigEntry(MESSAGES.accessKeyGroupMemberAttribute(),
            FlexTableExtended.createRowWithQuestion(accessKeyGroupMemberAttributeField,
                MESSAGES.accessKeyGroupMemberAttribute(),
                MESSAGES.accessKeyGroupMemberAttributeHelp()), 0.0));
    // Only columns 1 and 2 receive left padding, which spaces entries within a row; column 0 keeps
    // the table's own left edge. The same pattern repeats for the third row.
    accessKeyObjectClassEntry.getCellFormatter().getElement(/* row */ 0, /* column */ 1).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    accessKeyTenantAttributeField =
        SuggestBoxXssuiStyle.createWithDefaults(TENANT_ATTRIBUTE_SUGGESTIONS);
    accessKeyObjectClassEntry.setWidget(0, /* column */ 2,
        new ConfigEntry(MESSAGES.accessKeyTenantAttribute(),
            FlexTableExtended.createRowWithQuestion(accessKeyTenantAttributeField,
                MESSAGES.accessKeyTenantAttribute(),
                MESSAGES.accessKeyTenantAttributeHelp()), 0.0));
    accessKeyObjectClassEntry.getCellFormatter().getElement(/* row */ 0, /* column */ 2).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    // Third row: access key ID, secret and expiration attribute names in columns 0, 1 and 2.
    FlexTableExtended keyParamsEntry = new FlexTableExtended(0);
    paramsTable.addRow(keyParamsEntry);
    accessKeyIdAttributeField =
        SuggestBoxXssuiStyle.createWithDefaults(KEY_ID_ATTRIBUTE_SUGGESTIONS);
    keyParamsEntry.setWidget(0, 0 /* column */,
        new ConfigEntry(MESSAGES.accessKeyIdAttribute(),
            FlexTableExtended.createRowWithQuestion(accessKeyIdAttributeField,
                MESSAGES.accessKeyIdAttribute(), MESSAGES.accessKeyIdAttributeHelp()), 0.0));

    accessKeySecretAttributeField =
        SuggestBoxXssuiStyle.createWithDefaults(KEY_SECRET_ATTRIBUTE_SUGGESTIONS);
    keyParamsEntry.setWidget(0, 1 /* column */,
        new ConfigEntry(MESSAGES.accessKeySecretAttribute(),
            FlexTableExtended.createRowWithQuestion(accessKeySecretAttributeField,
                MESSAGES.accessKeySecretAttribute(),
                MESSAGES.accessKeySecretAttributeHelp()), 0.0));
    keyParamsEntry.getCellFormatter().getElement(/* row */ 0, /* column */ 1).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    accessKeyExpirationAttributeField =
        SuggestBoxXssuiStyle.createWithDefaults(KEY_EXPIRATION_ATTRIBUTE_SUGGESTIONS);
    keyParamsEntry.setWidget(0, 2 /* column */,
        new ConfigEntry(MESSAGES.accessKeyExpirationAttribute(),
            FlexTableExtended.createRowWithQuestion(accessKeyExpirationAttributeField,
                MESSAGES.accessKeyExpirationAttribute(),
                MESSAGES.accessKeyExpirationAttributeHelp()), 0.0));
    keyParamsEntry.getCellFormatter().getElement(/* row */ 0, /* column */ 2).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    // initWidget must run exactly once, after the panel is fully built; the Composite is not
    // usable before this call.
    initWidget(mainPanel);
  }

  /**
   * Stores the mapping before the null check, so a later hasChanges sees exactly what was passed,
   * even null.
   */
  public void setData(LdapAttributesMapping ldapAttributesMapping) {
    this.ldapAttributesMapping = ldapAttributesMapping;
    // With null, the fields keep whatever text they already hold, whether constructor defaults or
    // an earlier mapping, and only the baseline used by hasChanges switches to DEFAULT_CONFIG.
    if(ldapAttributesMapping == null) {
      return;
    }
    // The fields are filled from the plain getters, while hasChanges later compares them against
    // the OrDefault getters of the same mapping.
    userObjectClassField.setText(ldapAttributesMapping.getUserObjectClass());
    accessKeyObjectClassField.setText(ldapAttributesMapping.getAccessKeyObjectClass());
    accessKeyIdAttributeField.setText(ldapAttributesMapping.getAccessKeyIdAttribute());
    accessKeySecretAttributeField.setText(ldapAttributesMapping.getAccessKeySecretAttribute());
    accessKeyExpirationAttributeField.setText(ldapAttributesMapping.getAccessKeyExpirationAttribute());
    // The group member field maps to the mapping's member-uid property; its getter here is named
    // differently from the field's own getter.
    accessKeyGroupMemberAttributeField.setText(ldapAttributesMapping.getAccessKeyMemberUidAttribute());
    accessKeyTenantAttributeField.setText(ldapAttributesMapping.getAccessKeyTenantAttribute());
  }

  /**
   * Applies the same state to all seven fields; there is no per-field enabling.
   */
  public void setEnabled(boolean enabled) {
    userObjectClassField.setEnabled(enabled);
    accessKeyObjectClassField.setEnabled(enabled);
    accessKeyIdAttributeField.setEnabled(enabled);
    accessKeySecretAttributeField.setEnabled(enabled);
    accessKeyExpirationAttributeField.setEnabled(enabled);
    accessKeyGroupMemberAttributeField.setEnabled(enabled);
    accessKeyTenantAttributeField.setEnabled(enabled);
  }

  /**
   * True when any of the seven field texts differs from the baseline. The baseline is
   * DEFAULT_CONFIG's plain values if no mapping is stored, otherwise the stored mapping's
   * OrDefault values. Call it after setData, or the comparison runs against the default config.
   */
  public boolean hasChanges() {
    // Short-circuits on the first differing field, so later comparisons are skipped; the result is
    // the same as testing all seven.
    if(ldapAttributesMapping == null) {
      return
          !userObjectClassField.getText().equals(DEFAULT_CONFIG.getUserObjectClass())
              || !accessKeyObjectClassField.getText().equals(DEFAULT_CONFIG.getAccessKeyObjectClass())
              || !accessKeyIdAttributeField.getText().equals(DEFAULT_CONFIG.getAccessKeyIdAttribute())
              || !accessKeySecretAttributeField.getText().equals(DEFAULT_CONFIG.getAccessKeySecretAttribute())
              || !accessKeyExpirationAttributeField.getText().equals(DEFAULT_CONFIG.getAccessKeyExpirationAttribute())
              || !accessKeyGroupMemberAttributeField.getText().equals(DEFAULT_CONFIG.getAccessKeyMemberUidAttribute())
              || !accessKeyTenantAttributeField.getText().equals(DEFAULT_CONFIG.getAccessKeyTenantAttribute());
    }
    // OR-accumulates all seven comparisons instead of returning early. For example, if only the
    // tenant field text differs from getAccessKeyTenantAttributeOrDefault(), the first six steps
    // leave false and the last turns it true.
    boolean hasChanges = false;
    // The call is on the mapping's value, so the field text may be any string; a differing case or
    // a trailing space already counts as a change.
    hasChanges |= !ldapAttributesMapping.getUserObjectClassOrDefault().equals(userObjectClassField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeyObjectClassOrDefault().equals(accessKeyObjectClassField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeyIdAttributeOrDefault().equals(accessKeyIdAttributeField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeySecretAttributeOrDefault().equals(accessKeySecretAttributeField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeyExpirationAttributeOrDefault().equals(accessKeyExpirationAttributeField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeyMemberUidAttributeOrDefault().equals(accessKeyGroupMemberAttributeField.getText());
    hasChanges |= !ldapAttributesMapping.getAccessKeyTenantAttributeOrDefault().equals(accessKeyTenantAttributeField.getText());
    // No normalisation is done, so text that a user clears and retypes identically reports no
    // change.
    return hasChanges;
  }

  /**
   * Getters return the live field text, edited or not, with no trimming or validation; the caller
   * decides what an empty string means.
   */
  public String getUserObjectClass() {
    return userObjectClassField.getText();
  }

  public String getAccessKeyObjectClass() {
    return accessKeyObjectClassField.getText();
  }

  public String getAccessKeyIdAttribute() {
    return accessKeyIdAttributeField.getText();
  }

  public String getAccessKeySecretAttribute() {
    return accessKeySecretAttributeField.getText();
  }

  public String getAccessKeyExpirationAttribute() {
    return accessKeyExpirationAttributeField.getText();
  }

  /**
   * Returns the value that setData loaded from getAccessKeyMemberUidAttribute(), or the user's
   * edit of it.
   */
  public String getAccessKeyGroupMemberAttribute() {
    return accessKeyGroupMemberAttributeField.getText();
  }

  public String getAccessKeyTenantAttribute() {
    return accessKeyTenantAttributeField.getText();
  }
}
