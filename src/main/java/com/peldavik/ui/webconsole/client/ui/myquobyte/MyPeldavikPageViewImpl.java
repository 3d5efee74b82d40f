/*
 * Renders a personal account page for the logged-in user with four boxes: volume usage with an
 * analyze-files action, user quota, access keys, and account details with group and tenant
 * membership. The constructor builds every box once and keeps references to their inner panels and
 * tables, which the setter methods later clear and refill from data handed in by the caller. User
 * actions inside the boxes are not acted on here; they are republished through private observables
 * that callers subscribe to through the public add methods. Visibility of the access key box and
 * the analyze button also follows privilege events from the event bus.
 */
package com.peldavik.ui.webconsole.client.ui.myquobyte;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.UserUtils;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.events.UserPrivilegesSetEvent;
import com.peldavik.ui.webconsole.client.state.StateKey;
import com.peldavik.ui.webconsole.client.ui.config.users.AccessKeyListWidget;
import com.peldavik.ui.webconsole.client.ui.config.users.dialog.AccessKeyActionDialogBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.volumes.dialog.QueryDialog;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.client.utils.SortingRequest;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.accounting.EntityUsage;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyActionRequest;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;
import com.peldavik.ui.webconsole.shared.configs.S3ProxyConfig;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;
import com.peldavik.ui.webconsole.shared.configs.UserSource;
import com.peldavik.ui.webconsole.shared.queries.AnalyzeFilesRequest;
import com.peldavik.ui.webconsole.shared.queries.GetQueryProgress;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * The widget root is the outer container passed to initWidget in the constructor; all later
 * content changes happen inside panels created there.
 */
public class MyPeldavikPageViewImpl extends Composite implements MyPeldavikPageView {

  /**
   * Localized texts resolved by GWT.create; arguments in braces are filled in by position, and the
   * HTML inside some defaults is rendered as markup because callers pass the result to HTML
   * widgets or appendHtmlConstant.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("You logged in as \"{0}\". Your user is not associated with any privileges.")
    @Description("message")
    String welcomeMessage(String userName);

    @DefaultMessage("Create access key")
    @Description("message")
    String createAccessKey();

    @DefaultMessage("You are about to delete access key \"{0}\". Are you sure?")
    @Description("Warning message")
    String confirmDelete(String keyId);

    @DefaultMessage("My Groups")
    @Description("Title")
    String myGroupsTitle();

    @DefaultMessage("My Tenant Membership")
    @Description("Title")
    String myTenantMembershipTitle();

    @DefaultMessage("My Access Keys")
    @Description("Title")
    String accessKeyTitle();

    @DefaultMessage("My Usage")
    @Description("Title")
    String usageTitle();

    @DefaultMessage("My User Quota")
    @Description("Title")
    String quotaTitle();

    @DefaultMessage("About My User")
    @Description("Title")
    String myAccount();

    /**
     * The second argument selects one alternate text by key, so callers pass one of
     * NO_TENANT_NO_GROUP, NO_TENANT or NO_GROUP; the doubled single quotes in the patterns print
     * one literal quote around the user name.
     */
    @DefaultMessage("")
    @Description("Warning message")
    @AlternateMessage({"NO_TENANT_NO_GROUP", "In order to create file system and S3 access keys, "
        + "your user ''{0}'' must be a member of at least one tenant and have a primary group.",
        "NO_TENANT", "In order to create file system and S3 access keys, "
            + "your user ''{0}'' must be a member of at least one tenant.",
        "NO_GROUP", "In order to create file system and S3 access keys, "
            + "your user ''{0}'' must have a primary group."})
    String accessKeyWarning(String userName, @Messages.Select String number);

    @DefaultMessage("Logical")
    @Description("Title")
    String logical();

    @DefaultMessage("Physical")
    @Description("Title")
    String physical();

    @DefaultMessage("Files")
    @Description("Title")
    String files();

    @DefaultMessage("Currently not a member of any group")
    @Description("Label")
    String noGroups();

    @DefaultMessage("Currently not a member of any tenant")
    @Description("Label")
    String noMembership();

    /**
     * The endpoints argument is inserted as HTML, so setAccessKeys passes either anchor markup for
     * each endpoint or a plain notice.
     */
    @DefaultMessage("You can use access keys to access your data via:"
        + "<br>&#8226 a S3 client with endpoints {0}"
        + "<br>&#8226 file system access through an untrusted mount.peldavik client (use <code>qinfo set-access-key</code>)"
        + "<br>&#8226 file system access through Kubernetes CSI by providing access keys in a Kubernetes secret"
        + "<br>&#8226 API, Webconsole (as username/password)"
        + "<br>&#8226 <code>qmgmt</code> (as username/password or with PELDAVIK_ACCESS_KEY=id:secret)")
    @Description("Title")
    String mountInfo(String endpoints);

    @DefaultMessage("Your membership in these groups is used for file system access control. If you create new files and directories, they are owned by your user and primary group.")
    @Description("Title")
    String hintGroupsTable();

    @DefaultMessage("You may create access keys that associate your user with these tenants.")
    @Description("Title")
    String hintTenantsTable();

    @DefaultMessage("(S3 endpoints are not yet configured)")
    @Description("Title")
    String s3NotConfigured();

    /**
     * Receives an already escaped group name because the result is appended as an HTML constant.
     */
    @DefaultMessage("The group \"{0}\" is configured as primary, but is not listed in a groups.")
    @Description("Label")
    String primaryGroup(String primaryGroup);

    /**
     * Both arguments are escaped by setUserAccountInfo before the result is used as HTML.
     */
    @DefaultMessage("Currently logged in via directory <b>{0}</b> as user <b>{1}</b>.")
    @Description("Label")
    String currentlyLoggedIn(String lastLoginDirectoryId, String userId);

    @DefaultMessage("User properties (roles, tenants, groups and email) have been updated at {0}.")
    @Description("Label")
    String userPropertiesUpdated(String lastUpdateDate);

    @DefaultMessage("User directories accessible to <b>{0}</b>: {1}")
    @Description("Label")
    String linkedDirectories(String userId, String directoryName);

    @DefaultMessage("Analyze My Files")
    @Description("Button")
    String analyzeMyFiles();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Style bundle whose class names are injected into the page once by the static block below.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  /**
   * Prefix for element ids of S3 endpoint anchors, giving ids such as s3Endpoint-0 or
   * s3Endpoint-0-browse; they must be unique in the page because they are found again with
   * getElementById.
   */
  private static final String S3_ENDPOINT_PREFIX = "s3Endpoint";

  /**
   * Relays the accounting table's menu open and closed state, so a subscriber can pause list
   * refreshes while a menu is open.
   */
  protected final Observable<Boolean> holdRefreshListObservable =
      Observable.createObservable();
  /**
   * Carries sort requests from both the accounting and the quota table; each request is tagged
   * with its StateKey so one subscriber can tell them apart.
   */
  private final Observable<SortingRequest> sortByObservable =
      Observable.createObservable();
  /**
   * Fired when the user clicks the link to the S3 configuration page that is shown while no S3
   * hostnames are configured.
   */
  private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();
  /**
   * Collects create requests from the create dialog and delete requests from the access key list.
   */
  private final Observable<AccessKeyActionRequest> accessKeyActionRequestObservable =
      Observable.createObservable();
  /**
   * Receives analyze requests both from the accounting table itself and from the analyze button.
   */
  private final Observable<AnalyzeFilesRequest>
      analyzeFilesRequestObservable = Observable.createObservable();
  /**
   * Relay polling and cancel requests of the current query progress dialog, each carrying a query
   * id.
   */
  private final Observable<String> requestQueryProgressObservable = Observable.createObservable();
  private final Observable<String> requestCancelQueryObservable = Observable.createObservable();

  /**
   * Injected once and handed to child tables and dialogs; the tenant resolver also turns tenant
   * ids into names for the membership list.
   */
  private VolumeResolver volumeResolver;
  private TenantResolver tenantResolver;
  private UserPrivileges userPrivileges;

  private FlowPanel container;
  private FlowPanel contentPanel;
  /**
   * Last dialog opened by the create button, kept only so setAccessKeyCreated can pass the new key
   * to it; stays null until the button is first clicked.
   */
  private AccessKeyActionDialogBox accessKeyDialog;
  private FlowPanel groupsPanel;
  private FlowPanel tenantMembershipPanel;
  private FlowPanel accessKeyPanel;
  private AccountingTable accountingTable;
  private Button analyzeFilesButton;
  private QuotaTable quotaTable;
  private FlowPanel userAccountInfoPanel;

  /**
   * Reused while progress updates arrive for the same query id and replaced by a new dialog for
   * another id.
   */
  private QueryDialog queryProgressDialog;

  public interface Resources extends ClientBundle {

    @Source("css/MyPeldavikPageViewImpl.css")
    Css css();

    interface Css extends CssResource {

      String quotaTable();

      String accountingTable();

      String accessKeyListWidget();

      String tableHint();
    }
  }

  static {
    // Injects the stylesheet once when the class loads, before any widget uses its class names.
    CSS.ensureInjected();
  }

  @Inject
  public MyPeldavikPageViewImpl(final EventBus eventBus, UserPrivileges userPrivileges,
      VolumeResolver volumeResolver, TenantResolver tenantResolver) {

    this.userPrivileges = userPrivileges;
    this.volumeResolver = volumeResolver;
    this.tenantResolver = tenantResolver;

    container = new FlowPanel();
    container.setStyleName(APPStyle.getCss().container());
    container.getElement().getStyle().setPaddingBottom(
        APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);

    contentPanel = new FlowPanel();
    contentPanel.setStyleName(APPStyle.getCss().configurationContainer());
    container.add(contentPanel);

    // Sections are added in display order: usage, quota, access keys, account details. The create
    // methods also assign the fields that the setters fill later, so they must run before any
    // setter is called.
    Widget usageTableWidget = createVolumeUsageTable();
    contentPanel.add(usageTableWidget);

    Widget quotaTableWidget = createQuotaUsageTable();
    contentPanel.add(quotaTableWidget);

    final Widget accessKeysTableWidget = createAccessKeyTable();
    contentPanel.add(accessKeysTableWidget);

    Widget userAccountInfo = createUserAccountInfo();
    contentPanel.add(userAccountInfo);

    initWidget(container);

    // Shows the access key box to users with either the user configuration or the create access
    // keys feature, and shows the analyze button only with full access to the usage feature. The
    // button already exists here because createVolumeUsageTable ran above; setAccounting sets its
    // visibility again from the table's checkbox state, so whichever runs last decides.
    eventBus.addHandler(UserPrivilegesSetEvent.TYPE, new UserPrivilegesSetEvent.Handler() {

      @Override
      public void onSet(UserPrivilegesSetEvent event) {
        accessKeysTableWidget
            .setVisible(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG) ||
            userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CREATE_ACCESS_KEYS));

        analyzeFilesButton.setVisible(userPrivileges
            .hasAccessToFeature(UserPrivileges.UiFeature.MY_USAGE, UserPrivileges.AccessType.FULL));
      }
    });
  }


  /**
   * Builds only the frame of the access key box; the inner panel is rebuilt on every setAccessKeys
   * call.
   */
  private Widget createAccessKeyTable() {

    final FlowPanel accessKeysContainer = new FlowPanel();
    accessKeysContainer.addStyleName(APPStyle.getCss().configBox());

    final FlexTableExtended accessKeysTable = new FlexTableExtended(0);
    accessKeysContainer.add(accessKeysTable);

    Label sectionLabel = new Label(MESSAGES.accessKeyTitle());
    sectionLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    accessKeysTable.setWidget(0, 0, sectionLabel);

    accessKeyPanel = new FlowPanel();
    accessKeysTable.setWidget(1, 0, accessKeyPanel);

    return accessKeysContainer;
  }

  /**
   * Builds the usage box with the header in row 0, the accounting table in row 1 and the analyze
   * button in row 2; the table's sort, analyze, menu and selection events are forwarded to this
   * view's observables.
   */
  private Widget createVolumeUsageTable() {

    final FlowPanel container = new FlowPanel();
    container.addStyleName(APPStyle.getCss().configBox());

    final FlexTableExtended ruleTable = new FlexTableExtended(0);
    container.add(ruleTable);

    Label sectionLabel = new Label(MESSAGES.usageTitle());
    sectionLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    ruleTable.setWidget(0, 0, sectionLabel);

    accountingTable = new AccountingTable(volumeResolver, tenantResolver, userPrivileges);
    accountingTable.addStyleName(CSS.accountingTable());
    accountingTable.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria value) {
        // Tagging with the accounting key lets the subscriber store this order apart from the
        // quota table's order.
        sortByObservable.notifyObservers(new SortingRequest(StateKey.SORT_ACCOUNTING, value));
      }
    });
    accountingTable.addAnalyzeFileRequest(new Observer<AnalyzeFilesRequest>() {
      @Override
      public void update(@Nullable AnalyzeFilesRequest value) {
        analyzeFilesRequestObservable.notifyObservers(value);
      }
    });

    accountingTable.addMenuOpenObserver(new Observer<Boolean>() {
      @Override
      public void update(@Nullable Boolean value) {
        holdRefreshListObservable.notifyObservers(value);
      }
    });

    accountingTable.addSelectionObserver(new Observer<Void>() {
      @Override
      public void update(@Nullable Void value) {
        // Enables the button only when the table can build an analyze request for the current
        // selection, so an empty selection leaves it disabled. This runs only after construction,
        // when analyzeFilesButton has been assigned.
        analyzeFilesButton.setEnabled(accountingTable.getAnalyzeRequestForSelection() != null);
      }
    });

    ruleTable.setWidget(1, 0, accountingTable);

    analyzeFilesButton = new Button(MESSAGES.analyzeMyFiles());
    analyzeFilesButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    analyzeFilesButton.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    analyzeFilesButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Publishes the request built from the current selection; the button is enabled only while
        // that request is non-null.
        analyzeFilesRequestObservable.notifyObservers(
            accountingTable.getAnalyzeRequestForSelection());
      }
    });
    // Starts disabled because nothing can be selected before data arrives.
    analyzeFilesButton.setEnabled(false);
    ruleTable.setWidget(2, 0, analyzeFilesButton);

    return container;
  }


  /**
   * Builds the quota box; its sort events carry the quota sort key so they are kept apart from the
   * accounting sort.
   */
  private Widget createQuotaUsageTable() {

    final FlowPanel container = new FlowPanel();
    container.addStyleName(APPStyle.getCss().configBox());

    final FlexTableExtended ruleTable = new FlexTableExtended(0);
    container.add(ruleTable);

    Label sectionLabel = new Label(MESSAGES.quotaTitle());
    sectionLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    ruleTable.setWidget(0, 0, sectionLabel);

    quotaTable = new QuotaTable(tenantResolver);
    quotaTable.addStyleName(CSS.quotaTable());
    quotaTable.addSortByObserver(new Observer<SortingCriteria>() {
      @Override
      public void update(SortingCriteria value) {
        sortByObservable.notifyObservers(new SortingRequest(StateKey.SORT_QUOTA, value));
      }
    });
    ruleTable.setWidget(1, 0, quotaTable);

    return container;
  }

  /**
   * Builds the account box as three stacked parts: general info, group list with hint, tenant list
   * with hint. Only the inner panels are kept in fields, to be refilled by setUserAccountInfo,
   * setGroups and setTenantMembership.
   */
  private Widget createUserAccountInfo() {

    final FlowPanel container = new FlowPanel();
    container.addStyleName(APPStyle.getCss().configBox());

    final FlexTableExtended userInfoTable = new FlexTableExtended(0);
    container.add(userInfoTable);

    Label sectionLabel = new Label(MESSAGES.myAccount());
    sectionLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
    userInfoTable.setWidget(0, 0, sectionLabel);

    userAccountInfoPanel = new FlowPanel();
    userInfoTable.setWidget(1, 0, userAccountInfoPanel);

    final FlexTableExtended groupTable = new FlexTableExtended(0);
    groupTable.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    container.add(groupTable);

    Label groupLabel = new Label(MESSAGES.myGroupsTitle());
    groupLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
    groupTable.setWidget(0, 0, groupLabel);

    groupsPanel = new FlowPanel();
    groupTable.setWidget(1, 0, groupsPanel);

    Label groupHint = new Label(MESSAGES.hintGroupsTable());
    groupHint.addStyleName(APPStyle.getCss().label12_18_M_g());
    groupHint.addStyleName(CSS.tableHint());
    container.add(groupHint);

    final FlexTableExtended tenantMembershipTable = new FlexTableExtended(0);
    tenantMembershipTable.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    container.add(tenantMembershipTable);

    Label tenantMembershipLabel = new Label(MESSAGES.myTenantMembershipTitle());
    tenantMembershipLabel.addStyleName(APPStyle.getCss().tableBoxHeader());
    tenantMembershipTable.setWidget(0, 0, tenantMembershipLabel);

    tenantMembershipPanel = new FlowPanel();
    tenantMembershipTable.setWidget(1, 0, tenantMembershipPanel);

    Label tenantHint = new Label(MESSAGES.hintTenantsTable());
    tenantHint.addStyleName(APPStyle.getCss().label12_18_M_g());
    tenantHint.addStyleName(CSS.tableHint());
    container.add(tenantHint);

    return container;
  }

  @Override
  public HandlerRegistration addHoldRefreshListObserver(Observer<Boolean> observer) {
    // Each add method only registers with the matching observable and returns the registration
    // that observable creates.
    return holdRefreshListObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRequestAccessKeyActionObserver(Observer<AccessKeyActionRequest> observer) {
    return accessKeyActionRequestObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addAnalyzeFileRequest(Observer<AnalyzeFilesRequest> observer) {
    return analyzeFilesRequestObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addRequestQueryProgress(Observer<String> queryId) {
    return requestQueryProgressObservable.registerObserver(queryId);
  }

  @Override
  public HandlerRegistration addCancelQuery(Observer<String> queryId) {
    return requestCancelQueryObservable.registerObserver(queryId);
  }

  @Override
  public HandlerRegistration addSortByObserver(Observer<SortingRequest> observer) {
    return sortByObservable.registerObserver(observer);
  }

  @Override
  public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
    return goToTargetObservable.registerObserver(observer);
  }

  @Override
  public void reset() {
    // Removes all four sections from the content panel, whereas clearAll empties the outer
    // container that holds the content panel itself.
    contentPanel.clear();
  }

  @Override
  public void resetScroll() {
    // Scrolls the browser window back to its top left corner.
    Window.scrollTo(0, 0);
  }

  @Override
  public void resetSelection() {
    accountingTable.resetSelection();
  }

  @Override
  public void clearAll() {
    container.clear();
  }

  @Override
  public void setUser(UserConfiguration user, S3ProxyConfig s3ProxyConfig,
      List<UserDirectoryInfo> userDirectoryInfos) {

    // With no user, groups and account info fall back to their placeholder texts and the access
    // key box shows the warning for both no tenant and no group; the tenant list keeps whatever it
    // showed before.
    if (user == null) {
      setGroups(null, null);
      setAccessKeys(null, null, false, null, s3ProxyConfig);
      setUserAccountInfo(null, null);
      return;
    } else {

      setGroups(user.getPrimaryGroup(),
          user.getGroups());
      setTenantMembership(user.getMemberOfTenantIds());
      // A primary group counts as present only when its name is non-null and non-empty; this flag
      // drives both the warning text and the create dialog.
      setAccessKeys(user.getAdminOfTenantIds(),
          user.getMemberOfTenantIds(),
          !Strings.isNullOrEmpty(user.getPrimaryGroup()),
          user.getAccessKeyCredentialsList(),
          s3ProxyConfig);
      setUserAccountInfo(user, userDirectoryInfos);
    }

  }

  @Override
  public void setAccessKeyCreated(AccessKeyCredentials accessKey) {
    // Does nothing when the create dialog was never opened.
    if (accessKeyDialog != null) {
      accessKeyDialog.setAccessKeyCreated(accessKey);
    }
  }

  @Override
  public void setQuotUsage(List<Quota> quotas, SortingCriteria sorting) {
    quotaTable.setQuota(quotas, sorting);
  }

  @Override
  public void setAccounting(List<EntityUsage> accounting, SortingCriteria sorting) {
    // The button state is recomputed because the previous selection may not fit the new data, and
    // the button is shown only when the table has checkboxes.
    accountingTable.setData(accounting, sorting);

    analyzeFilesButton.setEnabled(accountingTable.getAnalyzeRequestForSelection() != null);
    analyzeFilesButton.setVisible(accountingTable.hasCheckbox());

  }

  @Override
  public void setQueryProgress(@Nullable QueryDialog.QueryType queryType, String queryId,
      @Nullable GetQueryProgress data) {
    // Opens a new dialog on the first call or when the query id changes; later calls with the same
    // id only push fresh data into the existing dialog. Example: calls with ids a, a, b create a
    // dialog for a, update it on the second call, then create a second dialog for b.
    if (queryProgressDialog == null
        || !queryProgressDialog.getQueryId().equals(queryId)) {
      queryProgressDialog = new QueryDialog(queryType, queryId);
      // Observers are attached only when a dialog is created, so each dialog relays its polling
      // and cancel requests through one observer each.
      queryProgressDialog.addRequestQueryProgress(new Observer<String>() {
        @Override
        public void update(@Nullable String value) {
          requestQueryProgressObservable.notifyObservers(value);
        }
      });
      queryProgressDialog.addCancelQuery(new Observer<String>() {
        @Override
        public void update(@Nullable String value) {
          requestCancelQueryObservable.notifyObservers(value);
        }
      });
    }
    queryProgressDialog.setData(data);
  }


  /**
   * Shows the formatted group list, or the no-groups text when there is neither a primary group
   * nor any group. If a primary group is set but missing from a non-null groups list, a warning
   * row with an icon is added below; a null list produces no warning.
   */
  private void setGroups(@Nullable String primaryGroup, @Nullable List<String> groups) {

    groupsPanel.clear();

    HTML emptyLabel = new HTML(MESSAGES.noGroups());
    emptyLabel.addStyleName(APPStyle.getCss().label14_18_R());
    emptyLabel.getElement().getStyle().setWidth(817, Style.Unit.PX);
    groupsPanel.add(emptyLabel);

    if (!Strings.isNullOrEmpty(primaryGroup) || groups != null && !groups.isEmpty()) {
      emptyLabel.setHTML(UserUtils.formatUserGroups(primaryGroup, groups));
    }

    if (!Strings.isNullOrEmpty(primaryGroup)) {
      // Check if the primary group is part of the group membership
      if (groups != null && !groups.contains(primaryGroup)) {
        // The group name is escaped before it enters the message because the whole cell is
        // appended as an HTML constant.
        HTML warningLabel = new HTML(new SafeHtmlBuilder()
            .appendHtmlConstant("<table><tr><td valign='top'>")
            .append(SharedIcons.WARNING_SQUARE_ICON)
            .appendHtmlConstant("</td>")
            .appendHtmlConstant("<td valign='top'>" + MESSAGES.primaryGroup(escapeHtml(primaryGroup))
                + "</td></tr></table>")
            .toSafeHtml());
        warningLabel.addStyleName(APPStyle.getCss().label14_16_R());
        warningLabel.getElement().getStyle()
            .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
        groupsPanel.add(warningLabel);
      }
    }
  }

  /**
   * Lists tenant names joined by commas, falling back to the raw id when the resolver knows no
   * name. Example: ids t1 and t2 with only t1 resolving to Sales give "Sales, t2"; null or empty
   * input leaves the no-membership text.
   */
  private void setTenantMembership(List<String> tenantIds) {

    tenantMembershipPanel.clear();

    HTML emptyLabel = new HTML(MESSAGES.noMembership());
    emptyLabel.addStyleName(APPStyle.getCss().label14_18_R());
    emptyLabel.getElement().getStyle().setWidth(817, Style.Unit.PX);
    tenantMembershipPanel.add(emptyLabel);

    if (tenantIds == null || tenantIds.isEmpty()) {
      return;
    }

    List<String> tenantNames = Lists.newArrayList();
    for (String tenantId : tenantIds) {
      String tenantName = tenantResolver.getTenantName(tenantId);
      tenantNames.add(tenantName == null ? tenantId : tenantName);
    }

    // setText inserts the names as plain text, so they need no escaping here.
    emptyLabel.setText(Joiner.on(", ").skipNulls().join(tenantNames));
  }

  /**
   * Null passes through so callers can escape optional values; other text has its HTML special
   * characters replaced by entities before being inserted into markup.
   */
  private static String escapeHtml(@Nullable String text) {
    return text == null ? null : SafeHtmlUtils.htmlEscape(text);
  }

  /**
   * Rebuilds the access key box from scratch; each widget goes into the next free row of a fresh
   * table, giving row 0 the key list, row 1 the create button, row 2 the tenant or group warning
   * and row 3 the endpoint hint. The tenant list and group flag are captured by the create
   * button's handler, so a dialog reflects the values of the last call.
   */
  private void setAccessKeys(final List<String> adminTenantId,
      final List<String> memberOfTenants,
      final boolean hasPrimaryGroup,
      List<AccessKeyCredentials> accessKeyCredentials,
      @Nullable S3ProxyConfig s3ProxyConfig) {

    accessKeyPanel.clear();

    FlexTableExtended accessKeyTable = new FlexTableExtended(0);
    accessKeyPanel.add(accessKeyTable);

    final AccessKeyListWidget
        accessKeyListWidget = new AccessKeyListWidget(false, tenantResolver);
    accessKeyListWidget.addStyleName(CSS.accessKeyListWidget());
    accessKeyListWidget.addDeleteAccessKeyObserver(new Observer<String>() {
      @Override
      public void update(String accessKeyId) {
        // Window.confirm blocks until the user answers; only on OK is a delete request for the
        // logged-in user and this key id published.
        if (Window.confirm(MESSAGES.confirmDelete(accessKeyId))) {
          accessKeyActionRequestObservable.notifyObservers(AccessKeyActionRequest
              .constructDeleteAccessKeyRequest(userPrivileges.getLoggedInUser(), accessKeyId));
        }
      }
    });
    accessKeyTable.setWidget(accessKeyTable.getRowCount(), 0, accessKeyListWidget);

    Button createButton = new Button(MESSAGES.createAccessKey());
    createButton.addStyleName(APPStyle.getCss().primaryButtonSmall());
    createButton.getElement().getStyle()
        .setMarginTop(APPStyle.getCss().marginItemAndTopLabel(), Style.Unit.PX);
    createButton.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    createButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Each click builds a new dialog and replaces any earlier one in the field, so
        // setAccessKeyCreated reaches only the latest dialog.
        accessKeyDialog =
            new AccessKeyActionDialogBox(userPrivileges.getLoggedInUser(), memberOfTenants,
                hasPrimaryGroup, userPrivileges, tenantResolver);
        accessKeyDialog.addAccessKeyActionRequest(new Observer<AccessKeyActionRequest>() {
          @Override
          public void update(AccessKeyActionRequest value) {
            accessKeyActionRequestObservable.notifyObservers(value);
          }
        });
      }
    });
    accessKeyTable.setWidget(accessKeyTable.getRowCount(), 0, createButton);

    // The list widget receives the tenant list from the privileges object, not from the
    // memberOfTenants argument.
    accessKeyListWidget.setData(accessKeyCredentials, userPrivileges.getMemberOfTenants());

    int rowNumber = accessKeyTable.getRowCount();
    final HTML userHasNoTenantOrGroupLabel = new HTML();
    userHasNoTenantOrGroupLabel.addStyleName(APPStyle.getCss().label14_16_R());
    userHasNoTenantOrGroupLabel.getElement().getStyle()
        .setHeight(APPStyle.getCss().marginBetweenConfigEntryColumns(), Style.Unit.PX);
    userHasNoTenantOrGroupLabel.getElement().getStyle()
        .setMarginBottom(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    userHasNoTenantOrGroupLabel.setVisible(false);
    accessKeyTable.setWidget(rowNumber, 0, userHasNoTenantOrGroupLabel);

    // Check if the user has tenants or group
    boolean hasTenants = memberOfTenants != null && !memberOfTenants.isEmpty();

    // The builder holds the shared icon cell; only one branch below appends the message cell and
    // closes the table. Example: a user with tenants but no primary group gets the NO_GROUP text.
    SafeHtmlBuilder text = new SafeHtmlBuilder()
        .appendHtmlConstant("<table><tr><td valign='top'>")
        .append(SharedIcons.INFO_SQUARE_ICON)
        .appendHtmlConstant("</td>");

    if (!hasTenants && !hasPrimaryGroup) {
      userHasNoTenantOrGroupLabel.setHTML(text.appendHtmlConstant(
          "<td valign='top'>" + MESSAGES
              .accessKeyWarning(escapeHtml(userPrivileges.getLoggedInUser()), "NO_TENANT_NO_GROUP")
              + "</td></tr></table>").toSafeHtml());
      userHasNoTenantOrGroupLabel.setVisible(true);
    } else if (!hasTenants) {
      userHasNoTenantOrGroupLabel.setHTML(text.appendHtmlConstant(
          "<td valign='top'>" + MESSAGES
              .accessKeyWarning(escapeHtml(userPrivileges.getLoggedInUser()), "NO_TENANT")
              + "</td></tr></table>").toSafeHtml());
      userHasNoTenantOrGroupLabel.setVisible(true);
    } else if (!hasPrimaryGroup) {
      userHasNoTenantOrGroupLabel.setHTML(text.appendHtmlConstant(
          "<td valign='top'>" + MESSAGES
              .accessKeyWarning(escapeHtml(userPrivileges.getLoggedInUser()), "NO_GROUP")
              + "</td></tr></table>").toSafeHtml());
      userHasNoTenantOrGroupLabel.setVisible(true);
    } else {
      userHasNoTenantOrGroupLabel.setVisible(false);
    }

    // The mount info row is always added; its text depends on whether S3 hostnames are configured.
    final HTML mountInfoLabel = new HTML();
    mountInfoLabel.addStyleName(CSS.tableHint());
    mountInfoLabel.addStyleName(APPStyle.getCss().label12_18_M_g());
    accessKeyTable.setWidget(accessKeyTable.getRowCount(), 0, mountInfoLabel);

    // Without any hostname, users with the S3 feature see a hint containing a link to the S3
    // configuration page, and others only see the not configured notice.
    if (s3ProxyConfig == null || s3ProxyConfig.getHostnames() == null || s3ProxyConfig.getHostnames().isEmpty()) {
      if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.S3)) {
        final String configLinkId = "MY_PELDAVIK-link_to_s3_config";
        mountInfoLabel.setHTML(MESSAGES.mountInfo(MESSAGES.s3NotConfigured()));

        String hintHtml = "(configure endpoints via"
            + "&nbsp<a id='"
            + configLinkId
            + "' style='cursor:pointer; color:" + APPStyle.getCss().primaryActionColor()
            + ";'>S3 configuration page</a>"
            + ")";

        // The HTML must be in place before the lookup below, because the anchor exists only once
        // this markup is rendered.
        mountInfoLabel.setHTML(MESSAGES.mountInfo(hintHtml));
        // Outside super dev mode the anchor is found by id in the document, which succeeds only
        // while this view is attached; if it is not found, the method returns without wiring a
        // click handler.
        if (!Tools.isSuperDevMode()) {
          Element configLinkElement = Document.get().getElementById(configLinkId);
          if (configLinkElement == null) {
            return;
          }
          Label configLink = Label.wrap(configLinkElement);
          configLink.getElement().getStyle().setCursor(Style.Cursor.POINTER);
          configLink.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
              // Prevents the anchor's default action and asks subscribers to navigate to the S3
              // target instead.
              event.preventDefault();
              goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(
                  GoToTargetObserver.TargetType.S3, ""));
            }
          });
        }
      } else {
        mountInfoLabel.setHTML(MESSAGES.mountInfo(MESSAGES.s3NotConfigured()));
      }

    } else {
      // endpointLinks collects the anchor markup in display order, while links maps each anchor id
      // to the URL it should open.
      List<String> endpointLinks = Lists.newArrayList();
      Map<String, String> links = Maps.newHashMap();

      // idx is used to build element ids. It is advanced after the HTTP link too, so every
      // endpoint link gets its own id.
      int idx = 0;
      for (String endpointHostname : s3ProxyConfig.getHostnames()) {
        // HTTP is listed unless redirect to HTTPS is explicitly true, since a null flag is treated
        // as false; HTTPS is listed whenever its port is non-zero.
        if (s3ProxyConfig.isRedirectToHttps() == null || !s3ProxyConfig.isRedirectToHttps()) {
          // HTTP is enabled. Show HTTP endpoint.
          String httpEndPoint = S3ProxyConfig
              .combineToUrl(endpointHostname, s3ProxyConfig.getHttpPortAsPrimitive(), false);
          // Example: two hostnames with both protocols give ids s3Endpoint-0 and -1 for the first
          // host and -2 and -3 for the second; with HTTPS only they are -0 and -1.
          populateEndpointLinks(idx++, s3ProxyConfig, httpEndPoint, endpointLinks, links);
        }

        if (s3ProxyConfig.getHttpsPortAsPrimitive() != 0) {
          // HTTPS is enabled. Show HTTPS endpoint.
          String httpsEndpoint = S3ProxyConfig
              .combineToUrl(endpointHostname, s3ProxyConfig.getHttpsPortAsPrimitive(), true);
          populateEndpointLinks(idx, s3ProxyConfig, httpsEndpoint, endpointLinks, links);
        }
        ++idx;
      }

      // The anchors must be in the label before setHtmlLink runs, because each link is looked up
      // by its id.
      mountInfoLabel.setHTML(MESSAGES.mountInfo("via " + Joiner.on(", ").join(endpointLinks)));

      // The map's iteration order does not matter because every entry is wired independently.
      for (Map.Entry<String, String> entry : links.entrySet()) {
        setHtmlLink(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Builds one anchor for url and records its id in links; with a browser bucket name, a second
   * browse anchor points to url plus a slash and the bucket. Example: index 0, URL U and bucket b
   * give s3Endpoint-0 for U and s3Endpoint-0-browse for U/b.
   */
  private void populateEndpointLinks(int endpointHostnameIndex, S3ProxyConfig s3ProxyConfig,
      String url, List<String> endpointLinks, Map<String, String> links) {
    String endpointLink;
    if (!Strings.isNullOrEmpty(s3ProxyConfig.getBrowserBucketName())) {
      // Endpoint link will contain additional 'browse' hyperlink
      String endpointLinkId = S3_ENDPOINT_PREFIX + "-" + endpointHostnameIndex;
      String endpointBrowseLinkId = S3_ENDPOINT_PREFIX + "-" + endpointHostnameIndex + "-browse";
      links.put(endpointLinkId, url);
      links.put(endpointBrowseLinkId, url + "/" + s3ProxyConfig.getBrowserBucketName());
      // The URL is escaped because this markup is later passed into mountInfo as HTML.
      String endpointWithoutBrowseLink = "<a id='" + endpointLinkId + "'>" + escapeHtml(url) + "</a>";
      endpointLink =
          endpointWithoutBrowseLink + "&nbsp(" + "<a id='" + endpointBrowseLinkId + "'>browse</a>)";
    } else {
      // Only show endpoint link
      String endpointLinkId = S3_ENDPOINT_PREFIX + "-" + endpointHostnameIndex;
      endpointLink = "<a id='" + endpointLinkId + "'>" + escapeHtml(url) + "</a>";
      links.put(endpointLinkId, url);
    }
    endpointLinks.add(endpointLink);
  }

  /**
   * Turns an existing anchor into a clickable Label that opens link in a new browser window.
   * Nothing happens in super dev mode or when no element with this id is in the document;
   * Label.wrap needs an attached element, and getElementById only finds attached ones.
   */
  private void setHtmlLink(String elementId, String link) {
    if (!Tools.isSuperDevMode()) {
      Element configLinkElement = Document.get().getElementById(elementId);
      if (configLinkElement == null) {
        return;
      }
      Label configLink = Label.wrap(configLinkElement);
      configLink.getElement().getStyle().setCursor(Style.Cursor.POINTER);
      configLink.addClickHandler(new ClickHandler() {
        @Override
        public void onClick(ClickEvent event) {
          event.preventDefault();
          Window.open(link, "_blank", null);
        }
      });
    }
  }

  /**
   * Shows "No data available" until a user is given; otherwise builds a sentence about the last
   * login directory, the last update time of that directory's user source, and the linked
   * directories. The built HTML replaces the placeholder only when the user has at least one user
   * source, so without sources the placeholder stays.
   */
  private void setUserAccountInfo(@Nullable UserConfiguration userConfig,
      List<UserDirectoryInfo> userDirectory) {

    userAccountInfoPanel.clear();
    HTML userllInfoLabel = new HTML("No data available");
    userllInfoLabel.addStyleName(APPStyle.getCss().label14_18_R());
    userAccountInfoPanel.add(userllInfoLabel);
    if (userConfig == null) {
      return;
    }

    // Indexes directories by id so the login directory and each user source can be shown by name;
    // a duplicate id keeps the later entry.
    Map<String, UserDirectoryInfo> userDirectoryIndex = new HashMap<>();
    if (userDirectory != null) {

      for (UserDirectoryInfo ud : userDirectory) {
        userDirectoryIndex.put(ud.getId(), ud);
      }

    }

    SafeHtmlBuilder infoUpdateHtml = new SafeHtmlBuilder();

    String lastLoginDirectory = userConfig.getLastLoginDirectoryId();
    // The directory id is replaced by its name when one is known; otherwise the raw id is shown.
    if (lastLoginDirectory != null && !lastLoginDirectory.isEmpty()) {
      UserDirectoryInfo ud = userDirectoryIndex.get(lastLoginDirectory);
      if (ud != null && ud.getName() != null) {
        lastLoginDirectory = ud.getName();
      }
      infoUpdateHtml
          .appendHtmlConstant(MESSAGES.currentlyLoggedIn(escapeHtml(lastLoginDirectory),
              escapeHtml(userConfig.getId())));
    }

    if (userConfig.getUserSources() != null && !userConfig.getUserSources().isEmpty()) {

      List<String> linkedDirectories = new ArrayList<>();

      for (UserSource userSource : userConfig.getUserSources()) {
        if (userSource.getDirectoryId() != null
            && userSource.getDirectoryId().equals(userConfig.getLastLoginDirectoryId())) {
          // we don't want to display multiple "User properties were updated at..."

          if (userSource.getLastUpdateTimestampMillisAsPrimitive() > 0) {
            // A non-breaking space separates the update note from the login sentence; a zero or
            // negative timestamp adds no note.
            infoUpdateHtml.appendHtmlConstant("&nbsp");
            infoUpdateHtml
                .appendHtmlConstant(MESSAGES.userPropertiesUpdated(DateTimeFormat
                    .getFormat(DateTimeFormat.PredefinedFormat.DATE_TIME_MEDIUM)
                    .format(new Date(userSource.getLastUpdateTimestampMillisAsPrimitive()))));
          }
        }

        // This lookup uses getDirectoryIdOrMaybeLegacyId, while the timestamp check above compares
        // getDirectoryId; sources whose directory is unknown or unnamed are left out of the list.
        UserDirectoryInfo
            ud = userDirectoryIndex.get(userSource.getDirectoryIdOrMaybeLegacyId());
        if (ud != null && ud.getName() != null && !ud.getName().isEmpty()) {
          linkedDirectories.add("\"" + escapeHtml(ud.getName()) + "\"");
        }
      }

      // Linked directories appear only when at least two named directories were found. Example:
      // names A and B append a line break and then "A", "B".
      if (linkedDirectories.size() > 1) {
        infoUpdateHtml.appendHtmlConstant("<br>");
        infoUpdateHtml
            .appendHtmlConstant(MESSAGES.linkedDirectories(escapeHtml(userConfig.getId()),
                Joiner.on(", ").join(linkedDirectories)));
      }

      userllInfoLabel.setHTML(infoUpdateHtml.toSafeHtml());
    }
  }
}
