/*
 * Decides whether a volume row matches the filter box text by doing a case-insensitive substring
 * search over names, ids, bucket names and labels. The two factory methods record whether the text
 * came from the filter box or from the URL fragment, and pass it on to FilterData together with
 * the resolvers. For each volume, test then reads the full text back from FilterData.
 */
package com.peldavik.ui.webconsole.client.ui.volumes;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.volumes.VolumeDescriptor;

public class VolumeFilter extends FilterData {

  public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Tenant names and labels are looked up through these resolvers on every test call.
   */
  private TenantResolver tenantResolver;
  private LabelResolver labelResolver;

  protected VolumeFilter(String filterText, FilterConstants.Format sourceFormat, TenantResolver tenantResolver,
                         LabelResolver labelResolver) {
    super(filterText, sourceFormat);

    this.tenantResolver = tenantResolver;
    this.labelResolver = labelResolver;
  }

  public static VolumeFilter parseTextFormat(String filterText, TenantResolver tenantResolver,
                                             LabelResolver labelResolver) {
    return new VolumeFilter(filterText, FilterConstants.Format.FILTERBOX_TEXT, tenantResolver, labelResolver);
  }

  public static VolumeFilter parseUrlFormat(String filterText, TenantResolver tenantResolver,
                                            LabelResolver labelResolver) {
    return new VolumeFilter(filterText, FilterConstants.Format.URI_FRAGMENT, tenantResolver, labelResolver);
  }

  public boolean test(UiVolume volume) {
    // A null or empty filter matches every volume, and this check also ensures that filterText is
    // non-empty below.
    if (Strings.isNullOrEmpty(super.getFullText())) {
      return true;
    }

    String filterText = super.getFullText().toLowerCase();

    // Placeholder rows match only on tenant name, tenant id and tenant labels; all other rows also
    // check volume name, UUID, bucket names and volume labels. The || chain stops at the first
    // hit. For example, the filter "Prod" becomes "prod" and matches a volume named "prod-data" at
    // the first check, so no resolver is called.
    if (volume.isPlaceholder()) {
      return resolveTenantNameOrReturnEmpty(volume.getTenantId()).toLowerCase().indexOf(filterText) >= 0
          || volume.getTenantId().toLowerCase().indexOf(filterText) >= 0
          || labelResolver.labelsForEntityContainsName(volume.getTenantId(), filterText, true);
    } else {
      VolumeDescriptor volumeDesc = volume.getVolume();
      return volumeDesc.getVolumeName().toLowerCase().indexOf(filterText) >= 0
          || volumeDesc.getUuid().toLowerCase().indexOf(filterText) >= 0
          || resolveTenantNameOrReturnEmpty(volumeDesc.getTenantId()).toLowerCase().indexOf(filterText) >= 0
          || volumeDesc.getTenantId().toLowerCase().indexOf(filterText) >= 0
          || StringUtil.containsIgnoreCase(volumeDesc.getBucketNames(), filterText)
          || labelResolver.labelsForEntityContainsName(volumeDesc.getUuid(), filterText, true)
          || labelResolver.labelsForEntityContainsName(volumeDesc.getTenantId(), filterText, true);
    }
  }

  /**
   * An unknown tenant yields "" instead of null, so toLowerCase cannot fail; because the filter is
   * non-empty, "" never matches it.
   */
  private String resolveTenantNameOrReturnEmpty(String tenantId) {
    String tenantName = tenantResolver.getTenantName(tenantId);
    return Strings.isNullOrEmpty(tenantName) ? "" : tenantName;
  }

  /**
   * The help text is HTML markup and states that no filter prefixes are supported.
   */
  public interface WidgetMessages extends Messages {

    @DefaultMessage("Looks for matches in <i>volume name/uuid</i>, <i>tenant name/uuid</i>, <i>volume/tenat label name</i> and <i>bucket name</i>.<br>No filter prefixes available.")
    @Description("Dialog message")
    String filterHelpText();
  }

}
