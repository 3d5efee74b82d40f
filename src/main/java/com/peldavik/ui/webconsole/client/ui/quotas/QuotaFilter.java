/*
 * Decides whether a quota passes the quota list's free-text filter. Instances come only from the
 * two factories, which hand the text to FilterData in the filter-box or URI-fragment format. test
 * then compares the parsed full text with the quota's entity identifier, its resolved volume or
 * tenant name, and its entity type name.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.quotas.ConsumingEntity;
import com.peldavik.ui.webconsole.shared.quotas.Quota;

public class QuotaFilter extends FilterData {
    public interface WidgetMessages extends Messages {

        @DefaultMessage("Looks for matches in quota <i>type</i> and <i>target name</i>. "
                + "In case the quota target is volume or tenant, their name or uuid can be used.<br>"
                + "No filter prefixes available.")
        @Description("Dialog message")
        String filterHelpText();
    }

    /**
     * GWT generates the Messages implementation, returning the DefaultMessage text unless a locale
     * supplies another.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);


    private QuotaFilter(String filterText,
                        FilterConstants.Format format) {
        super(filterText, format);
    }

    public static QuotaFilter parseTextFormat(String filterText) {
        return new QuotaFilter(filterText, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static QuotaFilter parseUrlFormat(String filterText) {
        return new QuotaFilter(filterText, FilterConstants.Format.URI_FRAGMENT);
    }

    /**
     * System quotas are always rejected. Otherwise the match is a case-insensitive substring test
     * on any of three strings; for example the filter "vol" passes every VOLUME quota through its
     * type name alone. An empty or null full text accepts every non-system quota.
     */
    public boolean test(Quota quota, VolumeResolver volumeResolver, TenantResolver tenantResolver) {
        ConsumingEntity.Type type = quota.getEntity().getEntityType();
        if (type == ConsumingEntity.Type.SYSTEM) {
            return false;
        }
        if (!Strings.isNullOrEmpty(super.getFullText())) {
            String fullTextFilter = super.getFullText().toLowerCase();
            String identityString = quota.getEntity().getIdentifier();
            // Only volumes and tenants are resolved to a name; for other types, or when a resolver
            // returns null, only the identifier and type name are compared.
            String resolvedNameString = null;
            if (type == ConsumingEntity.Type.VOLUME) {
                resolvedNameString = volumeResolver.getVolumeName(identityString);
            } else if (type == ConsumingEntity.Type.TENANT) {
                resolvedNameString = tenantResolver.getTenantName(identityString);
            }
            return (identityString.toLowerCase().indexOf(fullTextFilter) >= 0
                    || (resolvedNameString != null && resolvedNameString.toLowerCase().indexOf(fullTextFilter) >= 0)
                    || (type.name().toLowerCase().indexOf(fullTextFilter) >= 0));
        }

        return true;
    }
}
