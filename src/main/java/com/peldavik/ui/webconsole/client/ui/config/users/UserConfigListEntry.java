/*
 * Renders one user account as a collapsible row in the user configuration list. It has a summary
 * row, an options box with expand, select and menu controls, and a details panel. createEntryRow,
 * createOptionsBox and createDetailsWidget build the widgets and keep them in fields. setData
 * fills the summary from a UserConfiguration, and setDetails fills the details panel, only while
 * the entry is expanded. Both dereference those widget fields, so the create methods must run
 * first. Clicks, selection changes, access key deletes and menu choices are not handled here: they
 * are published through Observable fields to observers registered by the owner.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.logical.shared.CloseEvent;
import com.google.gwt.event.logical.shared.CloseHandler;
import com.google.gwt.event.logical.shared.OpenEvent;
import com.google.gwt.event.logical.shared.OpenHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HasAlignment;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserUtils;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.UserDirectoryResolver;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionEnabler;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionKeys;
import com.peldavik.ui.webconsole.client.ui.config.users.menu.UserConfigActionProcessor;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.details.DetailsCell;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.DetailsContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.ListEntryContainer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.OptionsBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.BurgerContextMenu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.Menu;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuEntry;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.IdAndBoolean;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserSource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

/**
 * List entry for a single user. userPrivileges, isExpanded and isSelected are inherited from
 * ListEntryContainer and decide which controls exist and how the options box starts.
 */
public class UserConfigListEntry extends ListEntryContainer {

    /**
     * GWT client bundle that supplies the stylesheet for this entry. The CssResource interface
     * exposes its class names.
     */
    public interface Resources extends ClientBundle {

        @Source("css/UserConfigListEntry.css")
        Css css();

        interface Css extends CssResource {
            String optionsBox();

            String accessKeyListWidget();

            String accountsGrid();

            String userMetadataSourceLabel();
        }

    }

    /**
     * GWT i18n messages. Each {n} is replaced by the n-th argument, and a doubled apostrophe
     * prints one apostrophe.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("never logged in")
        @LocalizableResource.Description(value = "Label message")
        String neverLoggedIn();

        @DefaultMessage("You are about to delete access key \"{0}\". Are you sure?")
        @LocalizableResource.Description(value = "Warning message")
        String confirmDelete(String accessKeyUuid);

        @DefaultMessage("Primary group name")
        @LocalizableResource.Description(value = "Warning message")
        String primaryGroup();

        @DefaultMessage("Member of groups")
        @LocalizableResource.Description(value = "Detail title")
        String userGroups();

        @DefaultMessage("Member of tenants")
        @LocalizableResource.Description(value = "Detail title")
        String memberOfTenantIdField();

        @DefaultMessage("Email")
        @LocalizableResource.Description(value = "Detail title")
        String email();

        @DefaultMessage("Admin of tenants")
        @LocalizableResource.Description(value = "Detail title")
        String adminOfTenantIdField();

        @DefaultMessage("User metadata source")
        @LocalizableResource.Description(value = "Detail title")
        String userMetadataSource();

        @DefaultMessage("Built-in user database")
        @LocalizableResource.Description(value = "Detail message")
        String builtIn();

        @DefaultMessage("Last login")
        @LocalizableResource.Description(value = "Detail title")
        String lastLogin();

        @DefaultMessage("{0} ago")
        @LocalizableResource.Description(value = "Detail title")
        String lastLoginShort(String timeDifference);

        @DefaultMessage("please add tenants")
        @LocalizableResource.Description(value = "Detail title")
        String addTenant();

        @DefaultMessage("currently logged in")
        @LocalizableResource.Description(value = "Detail title")
        String currentlyLoggedIn();

        @DefaultMessage("{0} on external directory \"{1}\"")
        @AlternateMessage({"DB", "{0} on built-in DB",
            "", "{0}"})
        String lastLoginInfo(String loginTime, @Select String whereFrom);

        @DefaultMessage("User''s metadata source could not be determined")
        @LocalizableResource.Description(value = "Detail message")
        String sourceUndetermined();

        @DefaultMessage("\u2605 User''s metadata were fetched from unresolvable directory (ID: {0})")
        @LocalizableResource.Description(value = "Detail message")
        String unresolvableUserSource(String directoryId);

        @DefaultMessage("\u2605 User''s metadata were fetched from {0} directory \"{1}\" when logging in")
        @LocalizableResource.Description(value = "Detail message")
        String externalSource(String externalDirectoryType, String directoryName);

        @DefaultMessage("\u2605 User''s metadata were fetched from {0} directory \"{1}\" when logging in. "
            + "User role and tenants are determined by the group to role mapping in directory configuration.")
        @LocalizableResource.Description(value = "Detail message")
        String externalSourceAndMapping(String externalDirectoryType, String directoryName);

        @DefaultMessage("\u2605 Source for user''s metadata is the built-in user database")
        @LocalizableResource.Description(value = "Detail message")
        String builtInSource();

        @DefaultMessage("Linked user authentication directories and latest (\u2605) user metadata source")
        @LocalizableResource.Description(value = "Detail message")
        String linkedUserDirectories();

        /**
         * The argument is one comma-joined string of conflicting directories, built in setDetails.
         */
        @DefaultMessage("Conflicting user directory configurations found, "
            + "where the user metadata set for the built-in database source will be overwritten "
            + "by the user metadata fetched from the external source at login time: {0}. "
            + "To resolve conflict, fix configurations in the \"User Directory Configuration\" tab "
            + "to use either the built-in database or external directory as a user metadata source.")
        @LocalizableResource.Description(value = "Detail message")
        String conflictWarning(String conflictingDirectories);
    }

    /**
     * GWT.create generates the message implementation at compile time. It is shared by every
     * entry.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    /**
     * Class names resolved once. The static block below injects the stylesheet when the class
     * loads, so the names are styled before any entry is built.
     */
    private static final Resources.Css CSS = RES.css();

    static {
        CSS.ensureInjected();
    }

    /**
     * One minute, i.e. 60,000 ms. A last-login timestamp younger than this is shown as "currently
     * logged in" instead of an elapsed time.
     */
    private static final int LOGGED_NOW_THRESHOLD_MS = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * Width of the left details column. The metadata source label is shifted right by
     * MARGIN_LEFT_PX and shrunk by the same amount, 535 - 16 = 519 px, so its right edge still
     * lines up with the column.
     */
    private static final int FIRST_COLUMN_WIDTH_PX = 535;
    private static final int MARGIN_LEFT_PX = 16;

    /**
     * Outgoing events: expand toggles (no payload), selection changes (user id and flag), access
     * key actions, navigation targets, menu choices, and menu open (true) or close (false).
     */
    private final Observable<Void> expandObservable = Observable.createObservable();
    private final Observable<IdAndBoolean> userSelectedObservable = Observable.createObservable();
    private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable = Observable
        .createObservable();
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
    private final Observable<MenuKey> menuActionObservable = Observable.createObservable();
    private final Observable<Boolean> menuOpenObservable = Observable.createObservable();

    /**
     * The widget fields below are null until the matching create method has built them.
     */
    private OptionsBox userConfigOptionsBox;
    private Label userIdLabel;
    private Label roleLabel;
    private HTML warningIcon;
    private HTML keyImage;
    private Label directoryTypeLabel;
    private Label adminOfTenantLabel;
    private HTML memberOfTenantLabel;
    private Label emailLabel;
    private TenantResolver tenantResolver;
    private UserDirectoryResolver directoryResolver;
    private Label lastLoginLabel;

    private AccessKeyListWidget accessKeyListWidget;

    /**
     * Config most recently given to setData, possibly null. The selection observer, the access key
     * delete observer and the context menu read it when they fire.
     */
    private UserConfiguration userConfig;
    private HTML userGroupsLabel;
    private FlowPanel memberOfTenantIdField;

    private FlowPanel adminOfTenantIdField;

    private HTML userMetadataSourceLabel;

    private Label detailedLoginLabel;

    private Label primaryGroupLabel;

    private LinkedUserAccountsTable linkedUserAccountsTable;

    /**
     * Only stores the collaborators. No widgets exist yet, so setData cannot be called before the
     * create methods.
     */
    public UserConfigListEntry(UserPrivileges userPrivileges, TenantResolver tenantResolver,
                               UserDirectoryResolver directoryResolver) {
        super(userPrivileges);
        this.tenantResolver = tenantResolver;
        this.directoryResolver = directoryResolver;
    }

    /**
     * Each add method returns the registration, which the caller uses to detach its observer.
     */
    public HandlerRegistration addUserSelected(Observer<IdAndBoolean> userIDObserver) {
        return userSelectedObservable.registerObserver(userIDObserver);
    }

    public HandlerRegistration addExpandObserver(Observer<Void> expandObserver) {
        return expandObservable.registerObserver(expandObserver);
    }

    public HandlerRegistration addRequestAccessKeyActionObserver(
        Observer<AccessKeyActionRequest> requestAccessKeyActionObserver) {
        return accessKeyActionRequestObservable.registerObserver(requestAccessKeyActionObserver);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> target) {
        return goToTargetObservable.registerObserver(target);
    }

    public HandlerRegistration addMenuActionObserver(Observer<MenuKey> observer) {
        return menuActionObservable.registerObserver(observer);
    }

    public HandlerRegistration addMenuOpenObserver(Observer<Boolean> observer) {
        return menuOpenObservable.registerObserver(observer);
    }

    /**
     * Fills the summary row. A null config is stored and the method returns at once, so the labels
     * keep whatever text they showed before.
     */
    public void setData(UserConfiguration userConfig) {
        this.userConfig = userConfig;

        if (userConfig == null) {
            return;
        }

        userIdLabel.setText(userConfig.getId());
        directoryTypeLabel.setText(UserConfigUtils.convertToHumanReadable(userConfig.getAccountType()));

        // Tenant ids are turned into names. Null ids and ids the resolver cannot name are dropped.
        // For example, [a, null, b] with only a known gives just a's name.
        List<String> adminOfTenants = new ArrayList<>();
        if (userConfig.getAdminOfTenantIds() != null) {
            for (String tenantId : userConfig.getAdminOfTenantIds()) {
                if (tenantId == null) {
                    continue;
                }

                String tenantName = tenantResolver.getTenantName(tenantId);
                if (tenantName != null) {
                    adminOfTenants.add(tenantName);
                }
            }
        }
        // A dash placeholder stands in when no admin tenant name could be resolved.
        adminOfTenantLabel.setText(adminOfTenants.isEmpty() ? "\u2014" : Joiner.on(", ").join(adminOfTenants));

        List<String> memberOfTenants = new ArrayList<>();
        if (userConfig.getMemberOfTenantIds() != null) {
            for (String tenantId : userConfig.getMemberOfTenantIds()) {
                if (tenantId == null) {
                    continue;
                }

                String tenantName = tenantResolver.getTenantName(tenantId);
                if (tenantName != null) {
                    memberOfTenants.add(tenantName);
                }
            }
        }
        // Names are escaped because the label takes HTML. An unprivileged user with no resolvable
        // tenant gets an info icon and the "please add tenants" hint instead of the dash.
        if (!memberOfTenants.isEmpty()) {
            memberOfTenantLabel.setHTML(new SafeHtmlBuilder()
                .appendEscaped(Joiner.on(", ").join(memberOfTenants)).toSafeHtml());
        } else if (userConfig.getUserType() == UserConfiguration.UserType.UNPRIVILEGED_USER) {
            memberOfTenantLabel.setHTML(new SafeHtmlBuilder().append(SharedIcons.INFO_SQUARE_ICON).appendHtmlConstant("&nbsp&nbsp")
                .appendEscaped(MESSAGES.addTenant()).toSafeHtml());
        } else {
            memberOfTenantLabel.setHTML("\u2014");
        }

        // The role enum's constant name is used both as text and as tooltip, so a cut-off label
        // still shows the full role on hover.
        String role = userConfig.getRole() == null ? "\u2014" : userConfig.getRole().name();
        roleLabel.setText(role);
        roleLabel.setTitle(role);

        // Only positive timestamps count as a login. For example, 30 s ago gives "currently logged
        // in" and 5 minutes ago gives "{difference} ago" through Tools. A value of zero or less
        // gives "never logged in".
        if (userConfig.getLastLoginTimestampMs() > 0) {
            lastLoginLabel.setText((System.currentTimeMillis() - userConfig.getLastLoginTimestampMs()) < LOGGED_NOW_THRESHOLD_MS ?
                MESSAGES.currentlyLoggedIn() :
                MESSAGES.lastLoginShort(Tools.getDateDifferenceToCurrentTime(new Date(userConfig.getLastLoginTimestampMs()))));
        } else {
            lastLoginLabel.setText(MESSAGES.neverLoggedIn());
        }

        // The box may not exist yet. When it does, its enabled state and values are re-synced from
        // privileges and the inherited isSelected and isExpanded flags.
        if (userConfigOptionsBox != null) {
            userConfigOptionsBox.enableSelectionBox(hasSelectionAccess());
            userConfigOptionsBox.setSelectionBoxValue(CheckboxState.parse(isSelected));

            userConfigOptionsBox.enableExpandButton(hasExpandAccess());
            userConfigOptionsBox.setExpandButtonValue(isExpanded);
        }

        // The warning icon appears when any of the user's sources conflicts with a built-in
        // database metadata setup, or when the key check below finds a conflict.
        boolean extractVerifySourceNeeded = false;
        extractVerifySourceNeeded |= !directoryResolver.extractDirectoriesConflictingWithLocalDbMetadataSetup(
            userConfig.getUserSources()).isEmpty();

        if (userConfig.getAccessKeyCredentialsList() != null) {
            for (AccessKeyCredentials key : userConfig.getAccessKeyCredentialsList()) {
                // Expired keys cannot cause a warning, so they are skipped before the tenant and
                // type tests.
                if (key.getKeyStatus() == AccessKeyCredentials.Status.EXPIRED) {
                    // Ignore expired keys
                    continue;
                }

                // True when the user has no member tenant list, or when the list lacks the key's
                // tenant.
                boolean tenantConflict = (userConfig.getMemberOfTenantIds() != null
                    && userConfig.getMemberOfTenantIds().contains(key.getTenantId()))
                    ? false : true;
                // Only general and data access keys take part in the tenant test. Other key types
                // never raise the warning.
                boolean typeConflict =
                    key.getType() == AccessKeyCredentials.AccessKeyType.GENERAL_ACCESS_KEY
                        || key.getType() == AccessKeyCredentials.AccessKeyType.DATA_ACCESS_KEY;

                // One conflicting key is enough, so the loop stops at the first.
                if (tenantConflict && typeConflict) {
                    extractVerifySourceNeeded |= true;
                    break;
                }
            }
        }

        // The key icon counts every key in the list, expired ones included. It only needs the list
        // to be non-null and non-empty.
        keyImage.setVisible(userConfig.getAccessKeyCredentialsList() != null
            && !userConfig.getAccessKeyCredentialsList().isEmpty());
        warningIcon.setVisible(extractVerifySourceNeeded);

        // The reveal style is removed first, and the deferred command adds it back. It runs after
        // the current event finishes, once the browser has laid out the new text. It sets the
        // style only where Tools.isEllipsisActive reports true for that element.
        userIdLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        adminOfTenantLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);
        memberOfTenantLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(), false);

        Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
            @Override
            public void execute() {
                userIdLabel.setStyleName(APPStyle.getCss().rowElementLabelReveal(),
                    Tools.isEllipsisActive(userIdLabel.getElement()));
                adminOfTenantLabel
                    .setStyleName(APPStyle.getCss().rowElementLabelReveal(),
                        Tools.isEllipsisActive(adminOfTenantLabel.getElement()));
                memberOfTenantLabel
                    .setStyleName(APPStyle.getCss().rowElementLabelReveal(),
                        Tools.isEllipsisActive(memberOfTenantLabel.getElement()));
            }
        });
    }

    /**
     * Fills the details panel, and does nothing while collapsed. A null config still clears the
     * access key list by passing nulls, then returns with the other fields untouched. The member
     * tenant ids are copied into a HashSet for the key widget.
     */
    public void setDetails(UserConfiguration fullUserConfig) {
        if (!isExpanded) {
            return;
        }

        accessKeyListWidget.setData(
            fullUserConfig == null ? null : fullUserConfig.getAccessKeyCredentialsList(),
            (fullUserConfig == null || fullUserConfig.getMemberOfTenantIds() == null)
                ? null : new HashSet<>(fullUserConfig.getMemberOfTenantIds()));

        if (fullUserConfig == null) {
            return;
        }

        emailLabel.setText(
            Strings.isNullOrEmpty(fullUserConfig.getEmail()) ? "\u2014" : fullUserConfig.getEmail());

        // The directory of the last login is taken from the config when present. Otherwise it is
        // derived from the user sources and may end up null.
        final String lastLoginDirectoryId;
        if (!Strings.isNullOrEmpty(fullUserConfig.getLastLoginDirectoryId())) {
            lastLoginDirectoryId = fullUserConfig.getLastLoginDirectoryId();
        } else {
            // Fall back to deriving the directory from the user sources
            lastLoginDirectoryId = determineMetadataSourceIdForLegacy(fullUserConfig.getUserSources());
        }

        // For display, the directory's name is preferred when the resolver knows it and it is
        // non-empty. Otherwise the raw id is shown, which can be null.
        String lastLoginDirectoryNameOrId = lastLoginDirectoryId;
        if (!Strings.isNullOrEmpty(lastLoginDirectoryId)) {
            UserDirectory metadataSourceDirectory = directoryResolver.getMetadataSource(lastLoginDirectoryId);
            if (metadataSourceDirectory != null && !Strings.isNullOrEmpty(metadataSourceDirectory.getDirectoryName())) {
                lastLoginDirectoryNameOrId = metadataSourceDirectory.getDirectoryName();
            }
        }

        // Same one-minute threshold as the summary row. Older logins show a medium date-time plus
        // where the login came from.
        if (fullUserConfig.getLastLoginTimestampMs() > 0) {
            detailedLoginLabel.setText((System.currentTimeMillis() - fullUserConfig.getLastLoginTimestampMs()) < LOGGED_NOW_THRESHOLD_MS ?
                MESSAGES.currentlyLoggedIn() :
                MESSAGES.lastLoginInfo(
                    DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)
                        .format(new Date(fullUserConfig.getLastLoginTimestampMs())),
                    lastLoginDirectoryNameOrId));
        } else {
            detailedLoginLabel.setText(MESSAGES.neverLoggedIn());
        }

        // The source text is escaped into the builder. Conflicting directories go into a Set, so
        // repeats collapse. Each is labelled "name (id)", or just the id when it has no name; for
        // example id d1 named Corp gives "Corp (d1)". HashSet order is unspecified, so the joined
        // list may come out in any order.
        SafeHtmlBuilder metadataConflictMessage = new SafeHtmlBuilder();
        metadataConflictMessage.appendEscaped(determineUserMetadataSourceMessage(lastLoginDirectoryId));
        Set<String> conflictingDirectories = new HashSet<>();
        for (String conflictingDirId : directoryResolver
            .extractDirectoriesConflictingWithLocalDbMetadataSetup(fullUserConfig.getUserSources())) {
            String name = directoryResolver.getName(conflictingDirId);
            conflictingDirectories.add(Strings.isNullOrEmpty(name) ? conflictingDirId : (name + " (" + conflictingDirId + ")"));
        }
        // The warning icon and conflict text are appended on a new line below the source text only
        // when a conflict exists.
        if (!conflictingDirectories.isEmpty()) {
            metadataConflictMessage.appendHtmlConstant("<br>");
            metadataConflictMessage.append(SharedIcons.WARNING_SQUARE_ICON);
            metadataConflictMessage.appendHtmlConstant("&nbsp");
            metadataConflictMessage.appendEscaped(MESSAGES.conflictWarning(
                Joiner.on(", ").join(conflictingDirectories)));
        }
        userMetadataSourceLabel.setHTML(metadataConflictMessage.toSafeHtml());

        // The linked accounts table gets the same last-login directory id used above, along with
        // all user sources.
        linkedUserAccountsTable.setData(lastLoginDirectoryId, fullUserConfig.getUserSources());

        // Empty or missing primary group shows the dash placeholder.
        primaryGroupLabel
            .setText(
                Strings.isNullOrEmpty(fullUserConfig.getPrimaryGroup()) ? "\u2014" : fullUserConfig
                    .getPrimaryGroup());

        // UserUtils builds the HTML for the group list from the primary group and the full group
        // list.
        userGroupsLabel
            .setHTML(UserUtils.formatUserGroups(
                fullUserConfig.getPrimaryGroup(),
                fullUserConfig.getGroups()));

        // The panel is cleared first so repeated setDetails calls do not pile up anchors. Each
        // tenant becomes a clickable anchor, with its id as text when no name resolves. Every
        // anchor but the last ends with ", ": [t1, t2] gives "Alpha, " then "Beta".
        memberOfTenantIdField.clear();
        if (fullUserConfig != null && fullUserConfig.getMemberOfTenantIds() != null &&
            !fullUserConfig.getMemberOfTenantIds().isEmpty()) {
            int naturalNo = 0;
            for (final String tenantId : fullUserConfig.getMemberOfTenantIds()) {
                naturalNo++;
                String currentTenantName = tenantResolver.getTenantName(tenantId);
                if (Strings.isNullOrEmpty(currentTenantName)) {
                    currentTenantName = tenantId;
                }
                Anchor tenantAnchor = new Anchor(currentTenantName + ", ");
                tenantAnchor.addStyleName(APPStyle.getCss().label12_16_M());
                tenantAnchor.addStyleName(APPStyle.getCss().clickableLabel());
                if (naturalNo == fullUserConfig.getMemberOfTenantIds().size()) {
                    tenantAnchor.setText(currentTenantName);
                }
                memberOfTenantIdField.add(tenantAnchor);
                // tenantId is final so the handler captures the id of its own anchor. A click asks
                // observers to navigate to that tenant.
                tenantAnchor.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                            GoToTargetObserver.TargetType.TENANT, tenantId));
                    }
                });
            }
        } else {
            // No member tenants: a dash label in the same font replaces the anchors.
            Label emptyLabel = new Label("\u2014");
            emptyLabel.addStyleName(APPStyle.getCss().label12_16_M());
            memberOfTenantIdField.add(emptyLabel);
        }

        // Same anchor building as the member field, but from the admin tenant ids.
        adminOfTenantIdField.clear();
        if (fullUserConfig != null && fullUserConfig.getAdminOfTenantIds() != null &&
            !fullUserConfig.getAdminOfTenantIds().isEmpty()) {
            int naturalNo = 0;
            for (final String tenantId : fullUserConfig.getAdminOfTenantIds()) {
                naturalNo++;
                String currentTenantName = tenantResolver.getTenantName(tenantId);
                if (Strings.isNullOrEmpty(currentTenantName)) {
                    currentTenantName = tenantId;
                }
                Anchor tenantAnchor = new Anchor(currentTenantName + ", ");
                tenantAnchor.addStyleName(APPStyle.getCss().label12_16_M());
                tenantAnchor.addStyleName(APPStyle.getCss().clickableLabel());
                if (naturalNo == fullUserConfig.getAdminOfTenantIds().size()) {
                    tenantAnchor.setText(currentTenantName);
                }
                adminOfTenantIdField.add(tenantAnchor);
                tenantAnchor.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent clickEvent) {
                        goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                            GoToTargetObserver.TargetType.TENANT, tenantId));
                    }
                });
            }
        } else {
            Label emptyLabel = new Label("\u2014");
            emptyLabel.addStyleName(APPStyle.getCss().label12_16_M());
            adminOfTenantIdField.add(emptyLabel);
        }
    }

    /**
     * Keeps the expand button in step when expansion is changed from outside. The options box must
     * already exist here.
     */
    @Override
    public void setExpanded(boolean expand) {
        super.setExpanded(expand);
        userConfigOptionsBox.setExpandButtonValue(expand);
    }

    /**
     * Mirrors programmatic selection into the checkbox.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        userConfigOptionsBox.setSelectionBoxValue(CheckboxState.parse(selected));
    }

    /**
     * Builds the options box. Each control is wired only when the privilege allows it, so a
     * read-only user gets no selection or menu handlers.
     */
    @Override
    protected Widget createOptionsBox() {
        userConfigOptionsBox = new OptionsBox();
        userConfigOptionsBox.addStyleName(CSS.optionsBox());

        if (hasExpandAccess()) {
            // The reported value is ignored: the entry flips its own isExpanded state, then tells
            // expand observers.
            userConfigOptionsBox.addExpandButtonValueObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean expand) {
                    setExpanded(!isExpanded);
                    expandObservable.notifyObservers(null);
                }
            });
        }
        if (hasSelectionAccess()) {
            // Uses the checkbox value and reports it together with userConfig's id. setData must
            // therefore have supplied a non-null config before the box is clicked.
            userConfigOptionsBox.addSelectBoxObserver(new Observer<Boolean>() {
                @Override
                public void update(Boolean selected) {
                    setSelected(selected);
                    userSelectedObservable
                        .notifyObservers(new IdAndBoolean(userConfig.getId(), selected));
                }
            });
        }
        if (hasMenuAccess()) {
            BurgerContextMenu menu = createContextMenu();
            menu.addStyleName(APPStyle.getCss().rowContextMenu());
            // Menu choices, opening and closing are passed on to the owner unchanged.
            menu.addValueChangeHandler(new ValueChangeHandler<MenuKey>() {
                @Override
                public void onValueChange(ValueChangeEvent<MenuKey> event) {
                    menuActionObservable.notifyObservers(event.getValue());
                }
            });
            menu.addOpenHandler(new OpenHandler<Menu>() {
                @Override
                public void onOpen(OpenEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(true);
                }
            });
            menu.addCloseHandler(new CloseHandler<Menu>() {
                @Override
                public void onClose(CloseEvent<Menu> event) {
                    menuOpenObservable.notifyObservers(false);
                }
            });
            userConfigOptionsBox.setActionWidget(menu);
        }

        return userConfigOptionsBox;
    }

    /**
     * Builds the summary row in column order: id, warning icon, key icon, directory type, role,
     * admin tenants, member tenants, last login.
     */
    @Override
    protected Widget createEntryRow() {

        EntryRow.Builder builder = new EntryRow.Builder();
        // A click anywhere on the row is turned into a click on the expand button, so it goes
        // through the same expand path.
        addPanelClickedObserver(new Observer<Void>() {
            @Override
            public void update(Void observable) {
                userConfigOptionsBox.fireClickExpandButton();
            }
        });

        userIdLabel = new Label();
        builder.addLabel(userIdLabel, 214, 0, 0);

        // Both icons start hidden. setData decides their visibility.
        warningIcon = new HTML(SharedIcons.WARNING_SQUARE_ICON);
        warningIcon.setVisible(false);
        builder.addLabel(warningIcon, 20, 16, 0);

        keyImage = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.KEYS_SKELETON).build().toSafeHtml());
        keyImage.setVisible(false);
        builder.addLabel(keyImage, 20, 8, 0);

        SimplePanel panel = new SimplePanel();
        directoryTypeLabel = new Label();
        directoryTypeLabel.addStyleName(APPStyle.getCss().labelAsIcon());
        panel.add(directoryTypeLabel);
        builder.addWidget(panel, 83, 0, 16);

        roleLabel = new Label();
        builder.addLabel(roleLabel, 223, 16, 16);

        adminOfTenantLabel = new Label();
        builder.addLabel(adminOfTenantLabel, 243, 16, 16);

        memberOfTenantLabel = new HTML();
        builder.addLabel(memberOfTenantLabel, 243, 16, 16);

        lastLoginLabel = new Label();

        builder.addLabel(lastLoginLabel, null, 16, 16);

        return builder.build();
    }

    /**
     * Layout: the outer table holds the access key table in its first row and a two-column details
     * table below it. Each getRowCount call appends the next widget as a new row.
     */
    @Override
    protected Widget createDetailsWidget() {
        DetailsContainer allDetails = new DetailsContainer();
        FlexTableExtended table = new FlexTableExtended(0);
        allDetails.add(table);

        int naturalRowOption = 0;
        naturalRowOption = table.getRowCount();
        FlexTableExtended accessKeyTable = new FlexTableExtended(0);
        table.setWidget(naturalRowOption, 0, accessKeyTable);

        int naturalRowKey = 0;
        naturalRowKey = accessKeyTable.getRowCount();
        // Users without FULL USER_CONFIG access get a key list built with anonymization turned on.
        boolean anonymizeCredentials =
            !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG,
                UserPrivileges.AccessType.FULL);
        accessKeyListWidget =
            new AccessKeyListWidget(anonymizeCredentials, tenantResolver);
        accessKeyListWidget.addStyleName(CSS.accessKeyListWidget());
        accessKeyTable.setWidget(naturalRowKey, 0, accessKeyListWidget);
        accessKeyTable.getCellFormatter()
            .setVerticalAlignment(naturalRowKey, 0, HasAlignment.ALIGN_TOP);
        // Delete requests are dropped while no config is set. Otherwise the browser confirm dialog
        // must return true before a delete request with the user id and key uuid is published.
        accessKeyListWidget.addDeleteAccessKeyObserver(new Observer<String>() {
            @Override
            public void update(String accessKeyUuid) {
                if (userConfig == null) {
                    return;
                }
                if (Window.confirm(MESSAGES.confirmDelete(accessKeyUuid))) {
                    accessKeyActionRequestObservable.notifyObservers(
                        AccessKeyActionRequest.constructDeleteAccessKeyRequest(userConfig.getId(),
                            accessKeyUuid));
                }
            }
        });
        FlexTableExtended detailsTable = new FlexTableExtended(0);
        table.setWidget(table.getRowCount(), 0, detailsTable);

        // The left column holds groups, tenants, email and metadata source. The right column holds
        // last login and linked accounts.
        FlexTableExtended detailsLeftColumn = new FlexTableExtended(0);
        FlexTableExtended detailsRightColumn = new FlexTableExtended(0);

        detailsTable.setWidget(0, 0, detailsLeftColumn);
        detailsTable.getCellFormatter().setVerticalAlignment(0, 0, HasAlignment.ALIGN_TOP);
        detailsTable.setWidget(0, 1, detailsRightColumn);
        detailsTable.getCellFormatter().setVerticalAlignment(0, 1, HasAlignment.ALIGN_TOP);

        int detailsRowPos = 0;
        detailsRowPos = detailsLeftColumn.getRowCount();
        primaryGroupLabel = new Label();
        detailsLeftColumn.setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
            MESSAGES.primaryGroup(), primaryGroupLabel,
            FIRST_COLUMN_WIDTH_PX, 50, 20));
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsLeftColumn.getRowCount();
        userGroupsLabel = new HTML();
        detailsLeftColumn.setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
            MESSAGES.userGroups(), userGroupsLabel,
            FIRST_COLUMN_WIDTH_PX, 50, 20));
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsLeftColumn.getRowCount();
        memberOfTenantIdField = new FlowPanel();
        detailsLeftColumn.setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
            MESSAGES.memberOfTenantIdField(), memberOfTenantIdField,
            FIRST_COLUMN_WIDTH_PX, 50, 20));
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsLeftColumn.getRowCount();
        adminOfTenantIdField = new FlowPanel();
        detailsLeftColumn.setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
            MESSAGES.adminOfTenantIdField(), adminOfTenantIdField,
            FIRST_COLUMN_WIDTH_PX, 50, 20));
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsLeftColumn.getRowCount();
        emailLabel = new Label();
        detailsLeftColumn.setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
            MESSAGES.email(), emailLabel, FIRST_COLUMN_WIDTH_PX));
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsLeftColumn.getRowCount();
        userMetadataSourceLabel = new HTML();
        userMetadataSourceLabel.addStyleName(CSS.userMetadataSourceLabel());
        userMetadataSourceLabel.addStyleName(APPStyle.getCss().label12_16_M());
        // Shift right by 16 px and shrink to 519 px so the label fits the 535 px column.
        userMetadataSourceLabel.getElement().getStyle().setMarginLeft(MARGIN_LEFT_PX, Style.Unit.PX);
        userMetadataSourceLabel.getElement().getStyle().setWidth(FIRST_COLUMN_WIDTH_PX - MARGIN_LEFT_PX, Style.Unit.PX);

        detailsLeftColumn.setWidget(detailsRowPos, 0, userMetadataSourceLabel);
        detailsLeftColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsRightColumn.getRowCount();
        detailedLoginLabel = new Label();
        detailsRightColumn
            .setWidget(detailsRowPos, 0, new DetailsCell(DetailsCell.CellStyle.PLAIN,
                MESSAGES.lastLogin(), detailedLoginLabel,
                450, 50, 20));
        detailsRightColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        detailsRowPos = detailsRightColumn.getRowCount();
        FlexTableExtended accountsTable = new FlexTableExtended(0);
        accountsTable.addStyleName(CSS.accountsGrid());
        Label linkedAccountsLabel = new Label(MESSAGES.linkedUserDirectories());
        linkedAccountsLabel.addStyleName(APPStyle.getCss().label12_16_R_g());
        linkedAccountsLabel.getElement().getStyle().setPaddingBottom(6, Style.Unit.PX);

        accountsTable.setWidget(0, 0, linkedAccountsLabel);

        linkedUserAccountsTable = new LinkedUserAccountsTable(directoryResolver);
        // 535 - 16 - 1 = 518 px wide, inside the accounts grid.
        linkedUserAccountsTable.getElement().getStyle().setWidth(FIRST_COLUMN_WIDTH_PX
            - MARGIN_LEFT_PX - 1, Style.Unit.PX);
        accountsTable.setWidget(1, 0, linkedUserAccountsTable);
        detailsRightColumn.setWidget(detailsRowPos, 0, accountsTable);
        detailsRightColumn.getCellFormatter()
            .setVerticalAlignment(detailsRowPos, 0, HasAlignment.ALIGN_TOP);

        return allDetails;
    }

    /**
     * The menu entries are built from userConfig as it is when generateMenuEntries runs, so they
     * match the current row. The enabler's flags decide which entries are enabled.
     */
    private BurgerContextMenu createContextMenu() {
        return new BurgerContextMenu(false) {
            @Override
            protected List<MenuEntry> generateMenuEntries() {
                UserConfigActionEnabler enabler = UserConfigActionEnabler
                    .getEnabler(userConfig.getId(), userConfig, directoryResolver);
                List<MenuEntry> menuEntries = Lists.newArrayList();

                // Setting a password needs exactly one selected user.
                menuEntries.add(new MenuEntry(
                    UserConfigActionKeys.OperationTypeUserConfig.SET_BUILT_IN_USER_PASSWORD,
                    UserConfigActionProcessor.MESSAGES
                        .setPassword() + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSingleSelection()));

                // Edit also needs that single selection to take its metadata from the built-in
                // database.
                menuEntries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.EDIT,
                    UserConfigActionProcessor.MESSAGES
                        .edit() + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSingleSelection() && enabler.hasSingleBuiltInUserMetadataSelection()));

                // Delete is enabled for any non-empty selection.
                menuEntries.add(new MenuEntry(UserConfigActionKeys.OperationTypeUserConfig.DELETE,
                    UserConfigActionProcessor.MESSAGES
                        .delete() + SharedMessages.MESSAGES.elipsis(),
                    enabler.hasSelection()));

                // The create-access-key entry is left out completely, not just disabled, without
                // the CREATE_ACCESS_KEYS privilege.
                if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CREATE_ACCESS_KEYS)) {
                    menuEntries.add(new MenuEntry(
                        UserConfigActionKeys.OperationTypeUserConfig.CREATE_ACCESS_KEY,
                        UserConfigActionProcessor.MESSAGES
                            .createNewAccessKey() + SharedMessages.MESSAGES.elipsis(),
                        enabler.hasSingleSelection()));
                }

                return menuEntries;
            }
        };
    }

    /**
     * Expanding works for FULL or READONLY access. Selection and the menu below both need FULL.
     */
    private boolean hasExpandAccess() {
        return userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.USER_CONFIG,
            UserPrivileges.AccessType.FULL,
            UserPrivileges.AccessType.READONLY);
    }

    private boolean hasSelectionAccess() {
        return userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.USER_CONFIG,
            UserPrivileges.AccessType.FULL);
    }

    private boolean hasMenuAccess() {
        return userPrivileges.hasAccessToFeature(
            UserPrivileges.UiFeature.USER_CONFIG,
            UserPrivileges.AccessType.FULL);
    }

    /**
     * Derives a last-login directory for configs that do not record one. No sources give
     * "INTERNAL_DATABASE", and a single source maps by its type. More than one source gives null,
     * which later shows the "undetermined" text.
     */
    @Nullable
    private static String determineMetadataSourceIdForLegacy(List<UserSource> userSources) {
        if (userSources == null || userSources.isEmpty()) {
            return "INTERNAL_DATABASE";
        } else if (userSources.size() == 1) {
            switch (userSources.get(0).getDirectoryType()) {
                case INTERNAL_DATABASE:
                    return "INTERNAL_DATABASE";
                case LDAP:
                case OIDC:
                    // LDAP and OIDC sources are identified by their own directory id. The other
                    // two types use a fixed marker string.
                    return userSources.get(0).getDirectoryId();
                case KEYSTONE:
                    return "KEYSTONE";
                default:
                    // A directory type not listed throws, which aborts setDetails.
                    throw new IllegalStateException(
                        "Unknown directory type: " + userSources.get(0).getDirectoryType());
            }
        } else {
            // Cannot compute origin when multiple sources were found
            return null;
        }
    }

    /**
     * Null or empty ids give the "undetermined" text, and ids the resolver does not know give the
     * "unresolvable" text with the id. Otherwise the text depends on the source kind: the
     * PELDAVIK_SETUP variants add the group-to-role mapping note. A directory with no name is shown
     * by its id.
     */
    private String determineUserMetadataSourceMessage(String metadataSourceId) {
        // Guards against the null returned for users with several sources.
        if (Strings.isNullOrEmpty(metadataSourceId)) {
            return MESSAGES.sourceUndetermined();
        }

        UserDirectory metadataSource = directoryResolver.getMetadataSource(metadataSourceId);
        if (metadataSource == null) {
            return MESSAGES.unresolvableUserSource(metadataSourceId);
        }

        // LDAP and OIDC each have a plain variant and a mapping variant. Only the message and the
        // "LDAP" or "OIDC" label differ between them.
        switch (metadataSource.getSource()) {
            case LDAP_EXTERNAL_SETUP:
                return MESSAGES
                    .externalSource(
                        "LDAP",
                        Strings.isNullOrEmpty(metadataSource.getDirectoryName()) ?
                            metadataSource.getDirectoryId() : metadataSource.getDirectoryName());
            case LDAP_PELDAVIK_SETUP:
                return MESSAGES
                    .externalSourceAndMapping(
                        "LDAP",
                        Strings.isNullOrEmpty(metadataSource.getDirectoryName()) ?
                            metadataSource.getDirectoryId() : metadataSource.getDirectoryName());
            case OIDC_EXTERNAL_SETUP:
                return MESSAGES
                    .externalSource(
                        "OIDC",
                        Strings.isNullOrEmpty(metadataSource.getDirectoryName()) ?
                            metadataSource.getDirectoryId() : metadataSource.getDirectoryName());
            case OIDC_PELDAVIK_SETUP:
                return MESSAGES
                    .externalSourceAndMapping(
                        "OIDC",
                        Strings.isNullOrEmpty(metadataSource.getDirectoryName()) ?
                            metadataSource.getDirectoryId() : metadataSource.getDirectoryName());
            // Both KEYSTONE and LOCAL_DATABASE get the built-in database text.
            case KEYSTONE:
            case LOCAL_DATABASE:
                return MESSAGES.builtInSource();
            // Any new source value must get a case here. Otherwise this throws while the details
            // are being filled.
            default:
                throw new IllegalStateException(
                    "Unsupported user metadata source: " + metadataSource.getSource());
        }
    }
}
