/*
 * Builds an LDAP group-lookup settings form with two modes: groups read from a user attribute, or
 * groups found by searching group objects. Each mode has its own panel and its own set of input
 * fields, and a radio box switches between them. setData loads a stored LdapGroupSearch, and that
 * object becomes the baseline for hasChanges. getGroupSearch rebuilds the settings from the
 * selected panel only. Typing in any field restarts one shared 500 ms timer, and the radio box's
 * change observer also notifies the same observable, so listeners get one debounced event for
 * edits and an immediate one for mode switches.
 */
package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.QuestionIcon;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.RadioButtonBox;
import com.peldavik.ui.webconsole.client.ui.widgets.suggestbox.SuggestBoxXssuiStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.configs.LdapGroupSearch;

import java.util.List;

/**
 * Holds two parallel field sets, one per mode. Those with the primary prefix sit on the
 * user-object panel; the unprefixed ones sit on the group-object panel. All fields are created in
 * the constructor, so the public methods can only be called after construction.
 */
public class LdapGroupSearchWidget extends Composite {

  /**
   * GWT generates the implementation of this interface through GWT.create. Each DefaultMessage is
   * the text used when no localized translation is supplied.
   */
  public interface WidgetMessages extends Messages {

    @Messages.DefaultMessage("Search user object for user-group relation")
    @LocalizableResource.Description("Title")
    String userObjectSearch();

    @Messages.DefaultMessage("Search group object for user-group relation")
    @LocalizableResource.Description("Title")
    String groupObjectSearch();

    @Messages.DefaultMessage("User member attribute")
    @LocalizableResource.Description("Title")
    String userMemberAttribute();

    @Messages.DefaultMessage("Identifies the user object attribute that defines the group (DN), where the user "
            + "is a member (e.g. memberOf).")
    @LocalizableResource.Description("Help text")
    String userMemberAttributeHelp();

    @Messages.DefaultMessage("Group object class")
    @LocalizableResource.Description("Title")
    String groupObjectClass();

    @Messages.DefaultMessage("Specifies the LDAP object class value that defines groups in the directory service "
            + "(e.g. posixGroup)")
    @LocalizableResource.Description("Help text")
    String groupObjectClassHelp();

    @Messages.DefaultMessage("Group member attribute")
    @LocalizableResource.Description("Title")
    String groupMemberAttribute();

    @Messages.DefaultMessage("Identifies the LDAP attribute that defines the users, which are "
            + "member of the group (e.g. member).")
    @LocalizableResource.Description("Help text")
    String groupMemberAttributeHelp();

    @Messages.DefaultMessage("Group ID attribute")
    @LocalizableResource.Description("Title")
    String groupIdAttribute();

    @Messages.DefaultMessage("Identifies the LDAP attribute that defines the group ID (e.g. gidNumber).")
    @LocalizableResource.Description("Help text")
    String groupIdAttributeHelp();

    @Messages.DefaultMessage("Filters to refine the group list result")
    @LocalizableResource.Description("Item label")
    String groupResultRefinement();

    @Messages.DefaultMessage("e.g. OU=Groups, MyDepartment")
    @LocalizableResource.Description("Placeholder")
    String groupFilterFieldPlaceholder();

    /**
     * GWT Messages use MessageFormat quoting, so the doubled apostrophe in user''s renders as one
     * apostrophe; a single one would start a quoted section.
     */
    @Messages.DefaultMessage("These filters work for cases, where the result of the group retrieval is a list of DNs."
            + "<br><br>Example:"
            + "<br>if the user''s group membership is the following list"
            + "<br><i>cn=admin,OU=groups,OU=MyDepartment,DC=Company,DC=com"
            + "<br>cn=user,OU=groups,OU=OtherDepartment,DC=Company,DC=com"
            + "<br></i>"
            + "then using keyword <i>OU=MyDepartment</i>, will return only the group <i>admin</i>")
    @LocalizableResource.Description("Placeholder")
    String groupFilterFieldQuestion();

    @Messages.DefaultMessage("comma-separated list of keywords (case sensitive)")
    @LocalizableResource.Description("Comment")
    String groupFilterFieldComment();

    @Messages.DefaultMessage("Group search base DN")
    @LocalizableResource.Description("Item label")
    String groupSearchBaseDn();

    @Messages.DefaultMessage("Defines the LDAP subtree in which groups are stored. If not set, the entry in <b>Search base DN</b> field"
            + " will be used for the group search.")
    @LocalizableResource.Description("Help text")
    String groupSearchBaseDnQuestion();
  }

  /**
   * Shared by every instance and used for all labels, help popups and placeholders below.
   */
  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * These four lists are the default suggestions handed to the suggest boxes. The group lists are
   * passed to both panels, so the two modes offer the same choices.
   */
  private static final ImmutableList<String> USER_MEMBER_SUGGESTIONS = ImmutableList.of("memberOf", "isMemberOf", "groupMembership");
  private static final ImmutableList<String> GROUP_OBJECT_CLASS_SUGGESTIONS = ImmutableList.of("group", "posixGroup",
          "groupOfNames", "groupOfUniqueNames");
  private static final ImmutableList<String> GROUP_MEMBER_SUGGESTIONS = ImmutableList.of("member", "memberUid", "uniqueMember");
  private static final ImmutableList<String> GROUP_ID_SUGGESTIONS = ImmutableList.of("gidNumber", "primaryGroupId");

  /**
   * Radio keys that link each radio button to its panel. The same strings are passed to
   * addRadioButton, setItemSelected and getSelectedKey, so they must match in all three places.
   */
  private static final String USER_OBJECT_TABLE_KEY = "userObject";
  private static final String GROUP_OBJECT_TABLE_KEY = "groupObject";

  /**
   * Carries no payload and is always notified with null. Listeners only learn that something
   * changed and must read the current state themselves.
   */
  private final Observable<Void> changeEntriesObservable = Observable.createObservable();
  /**
   * A single timer shared by every text input on both panels. Each key-up cancels it and schedules
   * it again, so with quick typing it fires only once, 500 ms after the last key-up. This holds
   * across fields too: typing in one field and then another within 500 ms still yields one
   * notification.
   */
  private Timer timerLdapField = new Timer() {
    @Override
    public void run() {
      changeEntriesObservable.notifyObservers(null);

    }
  };

  //widgets
  private RadioButtonBox groupsearchBox = new RadioButtonBox(Tools.uuid());
  /**
   * Baseline for hasChanges, set only by setData. It stays null until then, and hasChanges has a
   * separate branch for that case.
   */
  private LdapGroupSearch groupSearch;
  private SuggestBoxXssuiStyle memberOfAttrField;
  private SuggestBoxXssuiStyle primaryGroupObjectClassField;
  private SuggestBoxXssuiStyle primaryGroupMemberAttrField;
  private SuggestBoxXssuiStyle primaryGroupIdAttrField;
  private TextBox primaryGroupSearchBaseDnField;
  private TextBox groupSearchBaseDnField;
  private TextBox groupFilterField;
  private SuggestBoxXssuiStyle groupObjectClassField;
  private SuggestBoxXssuiStyle groupMemberAttrField;
  private SuggestBoxXssuiStyle groupIdAttrField;

  /**
   * Both panels are built before any radio button is added, because createUserObjectTable and
   * createGroupRow assign the field members that setData, setEnabled and getGroupSearch use later.
   * The argument only picks which panel is shown first; the data loaded by setData can switch it.
   */
  public LdapGroupSearchWidget(boolean userObjectSelected) {
    final FlexTableExtended userObjectTable = createUserObjectTable();
    final Widget groupObjectTable = createGroupObjectTable();
    this.groupsearchBox.addRadioButton(MESSAGES.userObjectSearch(), USER_OBJECT_TABLE_KEY, userObjectTable, true);
    this.groupsearchBox.addRadioButton(MESSAGES.groupObjectSearch(), GROUP_OBJECT_TABLE_KEY, groupObjectTable, true);
    // Mode switches notify listeners directly, without going through the debounce timer.
    this.groupsearchBox.addChangeObserver(new Observer<String>() {
      @Override
      public void update(String value) {
        changeEntriesObservable.notifyObservers(null);
      }
    });
    initWidget(this.groupsearchBox);
    this.groupsearchBox.setItemSelected(userObjectSelected ? USER_OBJECT_TABLE_KEY : GROUP_OBJECT_TABLE_KEY, true);
  }

  /**
   * Returns the registration so the caller can detach its observer. Key-ups in the group filter
   * field also go through the shared timer, so they fire this event too.
   */
  public HandlerRegistration addChangeEntriesObserver(Observer<Void> observerRegistration) {
    //Following event is fired by:
    //- selection change
    //- typing in: group member attribute, user member attribute, group object class, group ID attribute, search base
    return this.changeEntriesObservable.registerObserver(observerRegistration);
  }

  /**
   * The filter text is applied before the null check, so a null groupSearch still sets the filter
   * field. In that case the other fields keep whatever text they already had. Otherwise only the
   * fields of the mode named by getRetrieveFromUser are filled. The other panel's fields are left
   * untouched and can hold stale text from an earlier call, but getGroupSearch ignores them.
   */
  public void setData(LdapGroupSearch groupSearch, String groupRdnFilter) {
    this.groupSearch = groupSearch;
    this.groupFilterField.setText(groupRdnFilter);
    if (groupSearch == null) {
      return;
    }
    if (groupSearch.getRetrieveFromUser()) {
      this.groupsearchBox.setItemSelected(USER_OBJECT_TABLE_KEY, true);
      this.memberOfAttrField.setText(groupSearch.getUserMemberAttribute());
      this.primaryGroupObjectClassField.setText(groupSearch.getGroupObjectClass());
      this.primaryGroupMemberAttrField.setText(groupSearch.getGroupMemberAttribute());
      this.primaryGroupIdAttrField.setText(groupSearch.getGroupIdAttribute());
      this.primaryGroupSearchBaseDnField.setText(groupSearch.getGroupSearchBaseDn());
    } else {
      this.groupsearchBox.setItemSelected(GROUP_OBJECT_TABLE_KEY, true);
      this.groupObjectClassField.setText(groupSearch.getGroupObjectClass());
      this.groupMemberAttrField.setText(groupSearch.getGroupMemberAttribute());
      this.groupIdAttrField.setText(groupSearch.getGroupIdAttribute());
      this.groupSearchBaseDnField.setText(groupSearch.getGroupSearchBaseDn());
    }
  }

  /**
   * Applies to both panels, including the one not currently shown, so switching modes while
   * disabled never exposes an editable field.
   */
  public void setEnabled(boolean value) {
    this.groupsearchBox.setEnabled(value);
    this.groupFilterField.setEnabled(value);
    this.memberOfAttrField.setEnabled(value);
    this.primaryGroupObjectClassField.setEnabled(value);
    this.primaryGroupMemberAttrField.setEnabled(value);
    this.primaryGroupIdAttrField.setEnabled(value);
    this.groupObjectClassField.setEnabled(value);
    this.groupMemberAttrField.setEnabled(value);
    this.groupIdAttrField.setEnabled(value);
    this.primaryGroupSearchBaseDnField.setEnabled(value);
    this.groupSearchBaseDnField.setEnabled(value);
  }

  /**
   * Reads only the selected panel's fields. Any field left empty is not passed to the builder, so
   * its value in the built object is whatever the builder leaves by default. The primary fields
   * feed the user-object branch and the unprefixed fields feed the group-object branch.
   */
  public LdapGroupSearch getGroupSearch() {
    final LdapGroupSearch.Builder builder = new LdapGroupSearch.Builder();
    if (this.groupsearchBox.getSelectedKey().equals(USER_OBJECT_TABLE_KEY)) {
      builder.retrieveFromUser(true);
      if (!Strings.isNullOrEmpty(this.memberOfAttrField.getText())) {
        builder.userMemberAttribute(this.memberOfAttrField.getText());
      }
      if (!Strings.isNullOrEmpty(this.primaryGroupObjectClassField.getText())) {
        builder.groupObjectClass(this.primaryGroupObjectClassField.getText());
      }
      if (!Strings.isNullOrEmpty(this.primaryGroupMemberAttrField.getText())) {
        builder.groupMemberAttribute(this.primaryGroupMemberAttrField.getText());
      }
      if (!Strings.isNullOrEmpty(this.primaryGroupIdAttrField.getText())) {
        builder.groupIdAttribute(this.primaryGroupIdAttrField.getText());
      }
      if (!Strings.isNullOrEmpty(this.primaryGroupSearchBaseDnField.getText())) {
        builder.groupSearchBaseDn(this.primaryGroupSearchBaseDnField.getText());
      }
    } else {
      builder.retrieveFromUser(false);
      if (!Strings.isNullOrEmpty(this.groupObjectClassField.getText())) {
        builder.groupObjectClass(this.groupObjectClassField.getText());
      }
      if (!Strings.isNullOrEmpty(this.groupMemberAttrField.getText())) {
        builder.groupMemberAttribute(this.groupMemberAttrField.getText());
      }
      if (!Strings.isNullOrEmpty(this.groupIdAttrField.getText())) {
        builder.groupIdAttribute(this.groupIdAttrField.getText());
      }
      if (!Strings.isNullOrEmpty(this.groupSearchBaseDnField.getText())) {
        builder.groupSearchBaseDn(this.groupSearchBaseDnField.getText());
      }
    }
    return builder.build();
  }

  /**
   * Removes every run of whitespace first, then splits on commas and drops empty pieces. Example:
   * " OU=Groups, MyDepartment ,," becomes "OU=Groups,MyDepartment,," and then ["OU=Groups",
   * "MyDepartment"]. Whitespace inside a keyword is removed as well, so "My Department" becomes
   * "MyDepartment". An empty field yields an empty list, and the result is a new mutable list.
   */
  public List<String> extractGroupRdns() {
    return Lists.newArrayList(Splitter.on(",")
            .omitEmptyStrings()
            .split(this.groupFilterField.getText()
                    .replaceAll("\\s+", "")));
  }

  /**
   * Compares the form's current state, rebuilt through getGroupSearch, with the baseline from
   * setData. The group filter text plays no part in this comparison.
   */
  public boolean hasChanges() {
    final LdapGroupSearch groupSearch = getGroupSearch();
 String userMemberAttribute = groupSearch.getUserMemberAttribute();
    final String groupMemberAttribute = groupSearch.getGroupMemberAttribute();
    final String groupObjectClass = groupSearch.getGroupObjectClass();
    final String groupIdAttribute = groupSearch.getGroupIdAttribute();
    final String groupSearchBaseDn = groupSearch.getGroupSearchBaseDn();
    // For each attribute, a non-null current value counts as changed whenever it differs from the
    // stored value, including when the stored value is null. A null current value counts as
    // changed only when the stored value is non-empty. So a stored empty string and a cleared
    // field compare as equal, while a stored null and a typed value do not.
    if (this.groupSearch != null) {
      // getRetrieveFromUser is compared with equals here and negated with ! in the else branch, so
      // it returns a Boolean object that gets unboxed. A mode switch alone is enough to report a
      // change.
      return !groupSearch.getRetrieveFromUser()
              .equals(this.groupSearch.getRetrieveFromUser()) ||
              userMemberAttribute != null && !userMemberAttribute.equals(this.groupSearch.getUserMemberAttribute())
                      || userMemberAttribute == null && !Strings.isNullOrEmpty(this.groupSearch.getUserMemberAttribute())
                      || groupMemberAttribute != null && !groupMemberAttribute.equals(this.groupSearch.getGroupMemberAttribute())
                      || groupMemberAttribute == null && !Strings.isNullOrEmpty(this.groupSearch.getGroupMemberAttribute())
                      || groupObjectClass != null && !groupObjectClass.equals(this.groupSearch.getGroupObjectClass())
                      || groupObjectClass == null && !Strings.isNullOrEmpty(this.groupSearch.getGroupObjectClass())
                      || groupIdAttribute != null && !groupIdAttribute.equals(this.groupSearch.getGroupIdAttribute())
                      || groupIdAttribute == null && !Strings.isNullOrEmpty(this.groupSearch.getGroupIdAttribute())
                      || groupSearchBaseDn != null && !groupSearchBaseDn.equals(this.groupSearch.getGroupSearchBaseDn())
                      || groupSearchBaseDn == null && !Strings.isNullOrEmpty(this.groupSearch.getGroupSearchBaseDn());
    } else {
      // With no baseline, the defaults are user-object mode and all attributes empty. Selecting
      // group-object mode, or typing anything into the selected panel, counts as a change.
      // Example: user mode with only "memberOf" typed returns true, while user mode with every
      // field blank returns false.
      return !groupSearch.getRetrieveFromUser() || !Strings.isNullOrEmpty(userMemberAttribute)
              || !Strings.isNullOrEmpty(groupMemberAttribute) || !Strings.isNullOrEmpty(groupObjectClass)
              || !Strings.isNullOrEmpty(groupIdAttribute) || !Strings.isNullOrEmpty(groupSearchBaseDn);
    }
  }

  /**
   * Builds the user-object panel as four rows: user member attribute, the group attribute row, the
   * group search base, and the result filter. Each row index after the first comes from
   * getRowCount, so the widget is always appended after the last filled row.
   */
  private FlexTableExtended createUserObjectTable() {
    final FlexTableExtended userObjectTable = new FlexTableExtended(0);
    int row = 0;
    // The suggest box receives the shared timer and the same 500 ms delay that the text boxes use
    // in their own key-up handlers.
    memberOfAttrField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(USER_MEMBER_SUGGESTIONS, timerLdapField, 500);
    userObjectTable.setWidget(row, 0, new ConfigEntry(MESSAGES.userMemberAttribute(),
            FlexTableExtended.createRowWithQuestion(memberOfAttrField,
            MESSAGES.userMemberAttribute(),
            MESSAGES.userMemberAttributeHelp()), 0));
    // Row 0 is padded here. The search base row below gets the same padding through its own row
    // index, and the group row is spaced by margins instead.
    userObjectTable.getCellFormatter().getElement(0, 0).getStyle().setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    
    row = userObjectTable.getRowCount();
    final FlexTableExtended groupRow = createGroupRow(true);
    groupRow.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    userObjectTable.setWidget(row, 0, groupRow);
    
    row = userObjectTable.getRowCount();
    userObjectTable.setWidget(row, 0, createGroupSearchBaseEntry(true));
    userObjectTable.getCellFormatter().getElement(row, 0).getStyle().setPaddingBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);

    row = userObjectTable.getRowCount();
    // Nested table: row 0 holds the filter box and its help icon, and row 1 holds the hint label
    // under the box.
    FlexTableExtended refinementTable = new FlexTableExtended(0);
    userObjectTable.setWidget(row, 0, new ConfigEntry(MESSAGES.groupResultRefinement(), refinementTable, 0));
    // The filter field exists only on the user-object panel. Still, setData writes it and
    // setEnabled toggles it in both modes, and extractGroupRdns reads it regardless of the
    // selected mode.
    groupFilterField = new TextBox();
    groupFilterField.addStyleName(APPStyle.getCss().inputField());
    // Same debounce as the other inputs: cancel, then reschedule for 500 ms.
    groupFilterField.addKeyUpHandler(new KeyUpHandler() {

      @Override
      public void onKeyUp(KeyUpEvent event) {
        timerLdapField.cancel();
        timerLdapField.schedule(500);
      }
    });
    groupFilterField.getElement().setPropertyString("placeholder", MESSAGES.groupFilterFieldPlaceholder());
    groupFilterField.addStyleName(APPStyle.getCss().inputField());
    // 696 px matches the width set on the search base boxes, so the long text inputs line up.
    groupFilterField.getElement().getStyle().setWidth(696, Unit.PX);
    refinementTable.setWidget(0, 0, groupFilterField);
    refinementTable.setWidget(0, 1, new QuestionIcon(
            MESSAGES.groupResultRefinement(),
            MESSAGES.groupFilterFieldQuestion()));
    Label label = new Label(MESSAGES.groupFilterFieldComment());
    label.addStyleName(APPStyle.getCss().label10_16_R_g());
    refinementTable.setWidget(1, 0, label);
    return userObjectTable;
  }

  /**
   * Builds one row of three suggest boxes: object class, member attribute and ID attribute. The
   * flag picks which field set the new boxes are stored in. Calling this twice with the same flag
   * would replace the stored references, leaving the first row's boxes unread. Columns 1 and 2 get
   * left padding, and column 0 gets none, so the row starts flush with the entries above it.
   */
  private FlexTableExtended createGroupRow(boolean primary) {
    final FlexTableExtended groupRow = new FlexTableExtended(0);
    groupRow.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    
    if (primary) {
      this.primaryGroupObjectClassField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_OBJECT_CLASS_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 0, new ConfigEntry(MESSAGES.groupObjectClass(),
              FlexTableExtended.createRowWithQuestion(this.primaryGroupObjectClassField,
              MESSAGES.groupObjectClass(),
              MESSAGES.groupObjectClassHelp()), 0));
      this.primaryGroupMemberAttrField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_MEMBER_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 1, new ConfigEntry(MESSAGES.groupMemberAttribute(),
              FlexTableExtended.createRowWithQuestion(this.primaryGroupMemberAttrField,
              MESSAGES.groupMemberAttribute(),
              MESSAGES.groupMemberAttributeHelp()), 0));
      groupRow.getCellFormatter().getElement(0, 1).getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      this.primaryGroupIdAttrField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_ID_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 2, new ConfigEntry(MESSAGES.groupIdAttribute(),
              FlexTableExtended.createRowWithQuestion(this.primaryGroupIdAttrField,
              MESSAGES.groupIdAttribute(),
              MESSAGES.groupIdAttributeHelp()), 0));
      groupRow.getCellFormatter().getElement(0, 2).getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    } else {
      this.groupObjectClassField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_OBJECT_CLASS_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 0, new ConfigEntry(MESSAGES.groupObjectClass(),
              FlexTableExtended.createRowWithQuestion(this.groupObjectClassField,
              MESSAGES.groupObjectClass(),
              MESSAGES.groupObjectClassHelp()), 0));
      this.groupMemberAttrField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_MEMBER_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 1, new ConfigEntry(MESSAGES.groupMemberAttribute(),
              FlexTableExtended.createRowWithQuestion(this.groupMemberAttrField,
              MESSAGES.groupMemberAttribute(),
              MESSAGES.groupMemberAttributeHelp()), 0));
      groupRow.getCellFormatter().getElement(0, 1).getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
      this.groupIdAttrField = SuggestBoxXssuiStyle.createWithKeyUpTimerAndDefaults(GROUP_ID_SUGGESTIONS, timerLdapField, 500);
      groupRow.setWidget(0, 2, new ConfigEntry(MESSAGES.groupIdAttribute(),
              FlexTableExtended.createRowWithQuestion(this.groupIdAttrField,
              MESSAGES.groupIdAttribute(),
              MESSAGES.groupIdAttributeHelp()), 0));
      groupRow.getCellFormatter().getElement(0, 2).getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);
    }
    return groupRow;
  }

  /**
   * Builds the group-object panel: the unprefixed group row in row 0 and the unprefixed search
   * base box in row 1. This panel has no user member attribute and no filter field.
   */
  private Widget createGroupObjectTable() {
    FlexTableExtended groupObjectTable = new FlexTableExtended(0);
    final FlexTableExtended groupRow = createGroupRow(false);
    groupRow.getElement().getStyle().setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Unit.PX);    
    groupObjectTable.setWidget(0, 0, groupRow);

    groupObjectTable.setWidget(1, 0, createGroupSearchBaseEntry(false));
    return groupObjectTable;
  }

  /**
   * Creates the search base input and its help icon, wraps them in a labeled entry, and stores the
   * box as the search base field for the mode given by the flag. The caller receives only the
   * entry, so this stored field is the only way to reach the box later. Each flag value must be
   * used exactly once, once per panel.
   */
  private ConfigEntry createGroupSearchBaseEntry(boolean primary) {
    final FlexTableExtended baseEntryTable = new FlexTableExtended(0);
    final ConfigEntry entry = new ConfigEntry(MESSAGES.groupSearchBaseDn(), baseEntryTable, 0);
    final TextBox box = new TextBox();
    box.addStyleName(APPStyle.getCss().inputField());
    // Key-ups restart the shared timer, so search base edits raise the same debounced change
    // event.
    box.addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        timerLdapField.cancel();
        timerLdapField.schedule(500);
      }
    });
    box.getElement().getStyle().setWidth(696, Unit.PX);
    baseEntryTable.setWidget(0, 0, box);
    baseEntryTable.setWidget(0, 1, new QuestionIcon(
            MESSAGES.groupSearchBaseDn(),
            MESSAGES.groupSearchBaseDnQuestion()));

    if (primary) {
      this.primaryGroupSearchBaseDnField = box;
    } else {
      this.groupSearchBaseDnField = box;
    }
    return entry;
  }
}
