/*
 * Builds, in its constructor, a read-only text view of a policy scope. The view is a headline
 * followed by one label per scope part, in a fixed order: global flag, tenants, volumes, file
 * conditions, then client conditions. Each label goes through addLine, which also counts it, so
 * hasDetails can tell whether anything besides the headline was shown.
 */
package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.shared.policies.ClientScope;
import com.peldavik.ui.webconsole.shared.policies.FileScope;
import com.peldavik.ui.webconsole.shared.policies.PolicyScope;
import com.peldavik.ui.webconsole.shared.policies.TenantScope;
import com.peldavik.ui.webconsole.shared.policies.VolumeScope;

import javax.annotation.Nullable;

/**
 * The scope of a policy rule in the rule's details, one line per part: global, each tenant,
 * volume, file and client condition.
 */
public class ScopeDetails extends Composite {

  private final FlowPanel content = new FlowPanel();
  /**
   * Counts only the lines added by addLine, not the headline, so a null or empty scope gives zero.
   */
  private int lineCount;

  public ScopeDetails(@Nullable PolicyScope scope) {
    Label headline = new Label("Scope");
    headline.addStyleName(APPStyle.getCss().detailsHeadline());
    content.add(headline);
    if (scope != null) {
      if (scope.getGlobalAsPrimitive()) {
        addLine("global");
      }
      if (scope.getTenants() != null) {
        for (TenantScope tenant : scope.getTenants()) {
          // Tenant and volume filters show the first non-null of UUID, name regex and label
          // name-value pair.
          addLine(PolicyUtils.convertTenantScopeFilterTypeToHumanReadable(tenant.getFilterType())
              + ": " + value(tenant.getUuid(), tenant.getNameRegex(),
                  tenant.getLabelPattern() == null
                      ? null : tenant.getLabelPattern().getNameValuePair()));
        }
      }
      if (scope.getVolumes() != null) {
        for (VolumeScope volume : scope.getVolumes()) {
          addLine(PolicyUtils.convertVolumeScopeFilterTypeToHumanReadable(volume.getFilterType())
              + ": " + value(volume.getUuid(), volume.getNameRegex(),
                  volume.getLabelPattern() == null
                      ? null : volume.getLabelPattern().getNameValuePair()));
        }
      }
      // The files operator line is shown only when there is at least one file condition, and it
      // comes before those conditions.
      if (scope.getFiles() != null && !scope.getFiles().isEmpty()) {
        if (scope.getFilesOperator() != null) {
          addLine(PolicyUtils.convertFileOperatorToHumanReadable(scope.getFilesOperator()));
        }
        for (FileScope file : scope.getFiles()) {
          // An extended-attribute condition shows name=value and takes precedence over the text or
          // numeric value; for example, name owner and value ops gives owner=ops.
          String fileValue = file.getXattrValue() != null
              ? file.getXattrValue().getName() + "=" + file.getXattrValue().getValue()
              : value(file.getTextValue(), file.getNumericValue() == null
                  ? null : String.valueOf(file.getNumericValue()), null);
          addLine(PolicyUtils.convertFileScopeFilterTypeToHumanReadable(file.getFilterType())
              + (file.getOperator() == null
                  ? "" : " " + PolicyUtils.convertFileScopeOperatorToHumanReadable(
                      file.getOperator()))
              + " " + fileValue);
        }
      }
      if (scope.getClients() != null) {
        for (ClientScope client : scope.getClients()) {
          // A CLIENT_TYPE filter shows the client type; any other filter type shows the client
          // network CIDR.
          addLine("client " + (client.getFilterType() == ClientScope.FilterType.CLIENT_TYPE
              ? client.getClientType() : client.getClientNetworkInCidr()));
        }
      }
    }
    initWidget(content);
  }

  /**
   * Whether the scope has anything to show.
   */
  public boolean hasDetails() {
    return lineCount > 0;
  }

  private void addLine(String text) {
    content.add(new Label(text));
    lineCount++;
  }

  /**
   * Returns first if it is non-null, otherwise second if it is non-null, otherwise third passed
   * through String.valueOf, which gives the text null when third is null too.
   */
  private static String value(String first, String second, String third) {
    if (first != null) {
      return first;
    }
    return second != null ? second : String.valueOf(third);
  }
}
