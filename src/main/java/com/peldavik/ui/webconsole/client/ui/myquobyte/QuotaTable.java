/*
 * Renders quota entries as a table, one row per quota: a tenant label followed by
 * usage-against-limit bars. setQuota resets the table, then scans every quota for the resource
 * types that carry a limit. It builds each row with a bar for only those types and hides the
 * header columns of the rest, which keeps cells and headers aligned. Headers are built once in
 * generateHeaders and kept in headerCellMap, keyed by their localized title, so setQuota can
 * toggle their visibility. Bars are colored through QuotaUtils and labelled with the formatted
 * usage and limit.
 */
package com.peldavik.ui.webconsole.client.ui.myquobyte;

import com.google.common.collect.ImmutableList;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.state.MyPeldavikPageState;
import com.peldavik.ui.webconsole.client.ui.quotas.QuotaUtils;
import com.peldavik.ui.webconsole.client.ui.widgets.header.TableHeaderCellWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.EntryRow.Builder;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.StatusBarWidget;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.Table;
import com.peldavik.ui.webconsole.client.utils.NumberUnitFormatter;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource;
import com.peldavik.ui.webconsole.shared.quotas.QuotaResource.Type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QuotaTable extends Table {

  /**
   * Localized strings for the table. In quotaUsage, {0} takes the formatted usage and {1} the
   * formatted limit, in that order.
   */
  public interface WidgetMessages extends Messages {
    @DefaultMessage("No quota")
    @Description("Message shown when no entries available.")
    String noQuotas();

    @DefaultMessage("Tenant")
    @Description("Header label")
    String tenantHeader();

    @DefaultMessage("Logical disk usage / quota")
    @Description("Header label")
    String logicalHeaderLabel();

    @DefaultMessage("Logical SSD usage / quota")
    @Description("Header label")
    String logicalSsdHeaderLabel();

    @DefaultMessage("Logical HDD usage / quota")
    @Description("Header label")
    String logicalHddHeaderLabel();

    @DefaultMessage("Physical disk usage / quota")
    @Description("Header label")
    String physicalHeaderLabel();

    @DefaultMessage("Physical SSD usage / quota")
    @Description("Header label")
    String physicalSsdHeaderLabel();

    @DefaultMessage("Physical HDD usage / quota")
    @Description("Header label")
    String physicalHddHeaderLabel();

    @DefaultMessage("File count / quota")
    @Description("Header label")
    String filecountHeaderLabel();

    @DefaultMessage("{0} of {1}")
    @Description("Title")
    String quotaUsage(String currentUsage, String quota);
  }

  /**
   * CSS classes for the header labels. The logical class is shared by the total, SSD and HDD
   * logical columns, and the physical class likewise.
   */
  public interface Resources extends ClientBundle {
    @ClientBundle.Source("css/QuotaTable.css")
    Css css();

    public interface Css extends CssResource {

      String tenantEntry();

      String logicalEntry();

      String physicalEntry();

      String filecountEntry();
    }
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final QuotaTable.Resources RES = GWT.create(QuotaTable.Resources.class);
  private static final QuotaTable.Resources.Css CSS = RES.css();
  /**
   * Resource types whose header visibility setQuota toggles. The order of this list has no effect
   * on column order, which generateHeaders and createRow fix between them.
   */
  private static final List<Type> SUPPORTED_RESOURCE_TYPES =
      Collections.unmodifiableList(
          ImmutableList.of(
              QuotaResource.Type.FILE_COUNT,
              QuotaResource.Type.LOGICAL_DISK_SPACE,
              QuotaResource.Type.HDD_LOGICAL_DISK_SPACE,
              QuotaResource.Type.SSD_LOGICAL_DISK_SPACE,
              QuotaResource.Type.PHYSICAL_DISK_SPACE,
              QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE,
              QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE));

  static {
    // Injects the stylesheet once at class load, so the header styles apply before any table is
    // built.
    CSS.ensureInjected();
  }

  /**
   * Width of every quota bar and of each bar column in a row.
   */
  private static final int BAR_WIDTH_PX = 190;
  /**
   * Filled by generateHeaders and keyed by each header's localized title. setQuota needs it filled
   * before it runs, and it finds columns with the same titles that convertResourceTypeToTitle
   * returns.
   */
  private Map<String, TableHeaderCellWidget> headerCellMap;
  /**
   * Resolves tenant ids to display names for the first column.
   */
  private TenantResolver tenantResolver;

  public QuotaTable(TenantResolver tenantResolver) {
    // Hands the base table the page's default quota sorting.
    super(MyPeldavikPageState.DEFAULT_SORT_QUOTA);
    this.tenantResolver = tenantResolver;
  }

  public void setQuota(List<Quota> quotas, SortingCriteria sortingCriteria) {
    // Clears the rows of any earlier call before the new ones are built.
    reset();
    Set<QuotaResource.Type> availableResourceTypes = new HashSet<>();
    if (quotas == null || quotas.isEmpty()) {
      // Fall through - table adjusts itself for empty model
    } else {
      // First pass collects every resource type that has a limit in at least one quota. It must
      // finish before any row is built, so that all rows get the same set of columns. Example:
      // quota A limits only FILE_COUNT and quota B only LOGICAL_DISK_SPACE. Both rows then get a
      // logical bar and a file-count bar, and A's logical bar carries no usage text.
      for (Quota quota : quotas) {
        if (quota == null) {
          continue;
        }
        List<QuotaResource> limits = quota.getLimits();
        if (limits == null) {
          continue;
        }
        for (QuotaResource q : limits) {
          if (q == null) {
            continue;
          }
          QuotaResource.Type type = q.getType();
          availableResourceTypes.add(type);
        }
      }
      // Second pass adds one row per non-null quota. A quota whose limit list is null still gets a
      // row, with bars only for types found in other quotas.
      for (Quota quota : quotas) {
        if (quota == null) {
          continue;
        }
        addRow(createRow(quota, availableResourceTypes));
      }
    }
    updateHeaderBySorting(sortingCriteria);
    updateTableElementVisibility();
    // Only show the header columns of resource types present in any quota.
    for (QuotaResource.Type type : SUPPORTED_RESOURCE_TYPES) {
      // With a null or empty list, the set stays empty and every resource column is hidden, so
      // only the tenant column remains. A title with no stored header is skipped.
      TableHeaderCellWidget header = headerCellMap.get(convertResourceTypeToTitle(type));
      if (header != null) {
        header.setVisible(availableResourceTypes.contains(type));
      }
    }
  }

  @Override
  protected Widget createTotalRow() {
    // Quota rows have no summary line, so no total-row widget is supplied.
    return null;
  }

  @Override
  protected void defineEmptyTableLabel(HTML label) {
    label.setText(MESSAGES.noQuotas());
  }

  /**
   * Builds the tenant header, then one sortable header per resource type in this order: logical,
   * SSD logical, HDD logical, physical, SSD physical, HDD physical, file count. createRow adds bar
   * cells in the same order, so the two must change together or cells would sit under the wrong
   * headers.
   */
  @Override
  protected List<TableHeaderCellWidget> generateHeaders() {
    headerCellMap = new HashMap<>();
    List<TableHeaderCellWidget> widgets = new ArrayList<>();
    TableHeaderCellWidget header =
        createHeaderCell(MESSAGES.tenantHeader(), MyPeldavikPageState.SORTBY_TENANT);
    header.addHeaderLabelStyle(CSS.tenantEntry());
    widgets.add(header);
    // The tenant header is stored as well, but setQuota never looks it up, so it stays visible.
    headerCellMap.put(MESSAGES.tenantHeader(), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.LOGICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_LOGICAL);
    header.addHeaderLabelStyle(CSS.logicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.LOGICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_LOGICAL_SSD);
    header.addHeaderLabelStyle(CSS.logicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.SSD_LOGICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_LOGICAL_HDD);
    header.addHeaderLabelStyle(CSS.logicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.HDD_LOGICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.PHYSICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_PHYSICAL);
    header.addHeaderLabelStyle(CSS.physicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.PHYSICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_PHYSICAL_SSD);
    header.addHeaderLabelStyle(CSS.physicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.SSD_PHYSICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE),
            MyPeldavikPageState.SORTBY_PHYSICAL_HDD);
    header.addHeaderLabelStyle(CSS.physicalEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.HDD_PHYSICAL_DISK_SPACE), header);
    header =
        createHeaderCell(
            convertResourceTypeToTitle(QuotaResource.Type.FILE_COUNT),
            MyPeldavikPageState.SORTBY_FILECOUNT);
    header.addHeaderLabelStyle(CSS.filecountEntry());
    widgets.add(header);
    headerCellMap.put(convertResourceTypeToTitle(QuotaResource.Type.FILE_COUNT), header);
    return widgets;
  }

  /**
   * Builds one row: the tenant label, then one bar for each type in availableResourceTypes,
   * whether or not this quota limits that type. Bars for types this quota lacks are still added to
   * keep the columns aligned.
   */
  private Widget createRow(Quota quota, Set<QuotaResource.Type> availableResourceTypes) {
    Builder entryRowBuilder = new Builder();
    // Falls back to the raw tenant id when the resolver returns null or an empty name.
    final String tenantIdOrName = tenantResolver.getTenantName(quota.getEntity().getTenantId());
    entryRowBuilder.addTableLabel(
        new Label(
            tenantIdOrName != null && !tenantIdOrName.isEmpty() ? tenantIdOrName : quota.getEntity().getTenantId()),
        270,
        8,
        8);
    if (availableResourceTypes.contains(Type.LOGICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.LOGICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.SSD_LOGICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.SSD_LOGICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.HDD_LOGICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.HDD_LOGICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.PHYSICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.PHYSICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.SSD_PHYSICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.SSD_PHYSICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.HDD_PHYSICAL_DISK_SPACE)) {
      entryRowBuilder.addWidget(
          createQuotaBar(
              quota, Type.HDD_PHYSICAL_DISK_SPACE, NumberUnitFormatter.getDecimalBytesFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    if (availableResourceTypes.contains(Type.FILE_COUNT)) {
      // The file count is a plain number and is formatted as one, not as bytes.
      entryRowBuilder.addWidget(
          createQuotaBar(quota, Type.FILE_COUNT, NumberUnitFormatter.getNumberJoinedFormat()),
          BAR_WIDTH_PX,
          8,
          8);
    }
    return entryRowBuilder.build();
  }

  /**
   * Creates a bar BAR_WIDTH_PX wide and 16 high for one resource type. If the quota has a limit of
   * that type, usage for the same type is read and the bar is colored from usage against the
   * limit. It is then labelled through quotaUsage, with both numbers passed through the given
   * formatter. Without a limit, QuotaUtils is called with null and no text is set.
   */
  private static StatusBarWidget createQuotaBar(
      Quota quota, Type resourceType, NumberUnitFormatter formatter) {
    StatusBarWidget quotaBar = new StatusBarWidget(BAR_WIDTH_PX, 16);
    QuotaResource resource = quota.getQuota(resourceType);
    if (resource != null) {
      long currentUsage = quota.getCurrentUsageValue(resourceType);
      QuotaUtils.checkUsageAndApplyColor(quotaBar, currentUsage, Long.valueOf(resource.getValue()));
      quotaBar.setValueText(MESSAGES.quotaUsage(formatter.format(currentUsage), formatter.format(resource.getValue())));
    } else {
      QuotaUtils.checkUsageAndApplyColor(quotaBar, null);
    }
    return quotaBar;
  }

  /**
   * Maps a resource type to its localized header title, which also serves as the headerCellMap
   * key. External-storage, directory-count and volume-count types map to an empty string, since
   * this table has no column for them. Any type not listed throws IllegalStateException.
   */
  private static String convertResourceTypeToTitle(Type resourceType) {
    switch (resourceType) {
      case EXTERNAL_STORAGE_LOGICAL_DISK_SPACE:
      case EXTERNAL_STORAGE_FILE_COUNT:
      case DIRECTORY_COUNT:
      case VOLUME_COUNT:
        return "";
      case FILE_COUNT:
        return MESSAGES.filecountHeaderLabel();
      case HDD_LOGICAL_DISK_SPACE:
        return MESSAGES.logicalHddHeaderLabel();
      case HDD_PHYSICAL_DISK_SPACE:
        return MESSAGES.physicalHddHeaderLabel();
      case LOGICAL_DISK_SPACE:
        return MESSAGES.logicalHeaderLabel();
      case PHYSICAL_DISK_SPACE:
        return MESSAGES.physicalHeaderLabel();
      case SSD_LOGICAL_DISK_SPACE:
        return MESSAGES.logicalSsdHeaderLabel();
      case SSD_PHYSICAL_DISK_SPACE:
        return MESSAGES.physicalSsdHeaderLabel();
      default:
        throw new IllegalStateException("Unknown resource type: " + resourceType);
    }
  }
}
