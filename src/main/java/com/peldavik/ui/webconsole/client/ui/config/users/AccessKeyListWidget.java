/*
 * A GWT table listing access keys, one row each, with the key id, type, tenant and status, plus a
 * delete control unless the widget is read-only. setData clears the table, builds every row
 * through createRow against the set of tenant ids the user belongs to, and then refreshes the
 * table's visibility. Clicking delete only publishes the key id to observers registered through
 * addDeleteAccessKeyObserver; the row stays until setData is called again. The read-only flag is
 * read while rows are built, so setReadOnly takes effect on the next setData.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.label.DeleteLabel;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.shared.configs.AccessKeyCredentials;

import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Table to list all access keys.
 */
public class AccessKeyListWidget extends Table {

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  
  static {
    CSS.ensureInjected();
  }

  private final Observable<String> deleteAccessKeyObservable =
      Observable.createObservable();
  private TenantResolver tenantResolver;
  private boolean readOnly;

  public AccessKeyListWidget(boolean readOnly, TenantResolver tenantResolver) {
    super(null);
    this.readOnly = readOnly;
    this.tenantResolver = tenantResolver;
  }

  /**
   * A null or empty key list leaves the table reset and empty; the visibility refresh runs either
   * way.
   */
  public void setData(@Nullable List<AccessKeyCredentials> accessKeys,
      @Nullable Set<String> tenantIds) {
    super.reset();
    if (accessKeys != null && !accessKeys.isEmpty()) {
      for (AccessKeyCredentials key : accessKeys) {
        super.addRow(createRow(key, tenantIds));
      }
    }
    super.updateTableElementVisibility();
  }

  public HandlerRegistration addDeleteAccessKeyObserver(Observer<String> observer) {
    return deleteAccessKeyObservable.registerObserver(observer);
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * The header order (id, type, tenant, status) must match the order in which createRow adds
   * cells; the delete column has no header.
   */
  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    List<TableHeaderCellWidget> headerLabels = Lists.newArrayList();

    TableHeaderCellWidget keyIdLabel = createHeaderCell(MESSAGES.accessKeyId(), null);
    keyIdLabel.addHeaderLabelStyle(CSS.accessKeyIdEntry());
    headerLabels.add(keyIdLabel);
    
    TableHeaderCellWidget accessKeyTypeLabel = createHeaderCell(MESSAGES.accessType(), null);
    accessKeyTypeLabel.addHeaderLabelStyle(CSS.typeEntry());
    headerLabels.add(accessKeyTypeLabel);

    TableHeaderCellWidget tenantLabel =
        createHeaderCell(MESSAGES.tenantHeaderLabel(), null);
    tenantLabel.addHeaderLabelStyle(CSS.tenantEntry());
    headerLabels.add(tenantLabel);

    TableHeaderCellWidget statusLabel =
        createHeaderCell(MESSAGES.statusHeaderLabel(), null);
    statusLabel.addHeaderLabelStyle(CSS.statusEntry());
    headerLabels.add(statusLabel);

    return headerLabels;
  }

  @Override
  protected void defineEmptyTableLabel(HTML noContentWidget) {
    noContentWidget.setHTML(MESSAGES.noAccessKeys());
  }

  @Override
  protected Widget createTotalRow() {
    // No totals row is shown for this table.
    return null;
  }

  private Widget createRow(final AccessKeyCredentials accessKeyCredentials,
      @Nullable Set<String> tenantIds) {
    final EntryRow.Builder entryRow = new EntryRow.Builder();
    entryRow.addTableLabel(new Label(accessKeyCredentials.getAccessKeyId()),
        267, 8,
        8);
    entryRow.addTableLabel(
        new Label(convertAccessKeyTypeToMenuText(accessKeyCredentials.getType())),
        160, 8,
        8);
    String tenantId = accessKeyCredentials.getTenantId();
    // The resolved tenant name is shown when there is one; otherwise the raw tenant id is
    // displayed as is.
    String tenantName = tenantResolver.getTenantName(tenantId);
    entryRow.addTableLabel(
        new Label(Strings.isNullOrEmpty(tenantName) ? tenantId : tenantName),
        218,
        8, 8);
    // A null set of tenant ids counts as the user belonging to no tenant.
    boolean notMemberOfTenant = tenantIds == null
        || !tenantIds.contains(accessKeyCredentials.getTenantId());
    AccessKeyCredentials.Status status = accessKeyCredentials.getKeyStatus();
    HTML note = new HTML();
    // Expired keys always show "expired". For live keys, a missing membership takes precedence
    // over the expiry date: a TIME_LIMITED data key whose tenant is absent from tenantIds shows
    // the warning, not "expires on".
    switch (status) {
      case EXPIRED:
        note.setHTML(MESSAGES.expired());
        break;
      case TIME_LIMITED:
      case TIME_UNLIMITED:
        if (notMemberOfTenant && needsTenantEntry(accessKeyCredentials.getType())) {
          note.setHTML(new SafeHtmlBuilder()
              .append(SharedIcons.WARNING_SQUARE_ICON)
              .appendHtmlConstant("&nbsp" + MESSAGES.notMember()).toSafeHtml());
        } else if (status == AccessKeyCredentials.Status.TIME_LIMITED) {
          // The millisecond timestamp is formatted in the locale's short date form.
          note.setHTML(MESSAGES.expiresOn(DateTimeFormat
              .getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT)
              .format(new Date(accessKeyCredentials.getValidUntilTimestampMs()))));
        } else if (status == AccessKeyCredentials.Status.TIME_UNLIMITED) {
          note.setHTML(MESSAGES.active());
        }
        break;
      default:
        // Any status value not handled above fails loudly instead of leaving the cell blank.
        throw new IllegalStateException("Unknown access key status: " + status);
    }
    entryRow.addTableLabel(note, 320,
        8, 0);

    // Read-only rows get no delete control, so nothing can publish a delete for them.
    if (!readOnly) {
      DeleteLabel deleteLabel = new DeleteLabel();
      entryRow.addWidget(deleteLabel, 14, 0, 0);
      deleteLabel.addClickHandler(new ClickHandler() {

        @Override
        public void onClick(ClickEvent event) {
          deleteAccessKeyObservable.notifyObservers(
              accessKeyCredentials.getAccessKeyId());
        }
      });
    }
    return entryRow.build();
  }

  /**
   * Converts the key type into its display text; any type without a case throws.
   */
  private static String convertAccessKeyTypeToMenuText(
      AccessKeyCredentials.AccessKeyType type) {
    switch(type) {
      case GENERAL_ACCESS_KEY:
        return MESSAGES.allUses();
      case DATA_ACCESS_KEY:
        return MESSAGES.restrictToData();
      case MANAGEMENT_ACCESS_KEY:
        return MESSAGES.restrictToManagement();
      default:
        throw new IllegalStateException("Unknown access key type: " + type);
    }
  }

  /**
   * Only general and data keys need tenant membership, so management keys never get the not-member
   * warning.
   */
  private static boolean needsTenantEntry(AccessKeyCredentials.AccessKeyType type) {
    return type == AccessKeyCredentials.AccessKeyType.GENERAL_ACCESS_KEY
        || type == AccessKeyCredentials.AccessKeyType.DATA_ACCESS_KEY;
  }

  public interface WidgetMessages extends Messages {

    @DefaultMessage("No access keys")
    @Description("Message shown when no access keys are available.")
    String noAccessKeys();

    @DefaultMessage("Access Key ID")
    @Description("Header label")
    String accessKeyId();

    @DefaultMessage("Access Key Type")
    @Description("Header label")
    String accessType();

    @DefaultMessage("Tenant")
    @Description("Header label")
    String tenantHeaderLabel();

    @DefaultMessage("Status")
    @Description("Header label")
    String statusHeaderLabel();
    
    @DefaultMessage("active")
    @Description("key status")
    String active();
    
    @DefaultMessage("expired")
    @Description("key status")
    String expired();
    
    /**
     * {0} receives the formatted expiry date.
     */
    @DefaultMessage("expires on {0}")
    @Description("key status")
    String expiresOn(String expiresOn);
    
    @DefaultMessage("user is not a member of access key tenant")
    @Description("key status")
    String notMember();

    @DefaultMessage("All uses")
    @Description("key status")
    String allUses();
    
    @DefaultMessage("File system and S3 access")
    @Description("key status")
    String restrictToData();

    @DefaultMessage("API and Webconsole")
    @Description("key status")
    String restrictToManagement();
  }

  public interface Resources extends ClientBundle {
    @Source("css/AccessKeyListWidget.css")
    AccessKeyListWidget.Resources.Css css();

    interface Css extends CssResource {
      String accessKeyIdEntry();
      String tenantEntry();
      String statusEntry();
      String deleteLabel();
      String typeEntry();
    }
  }
}
