package com.peldavik.ui.webconsole.client.ui.clients;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.clients.Client;

/**
 * Filter for the client list.
 */
public class ClientFilter extends FilterData {

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private ClientFilter(final String filterText,
                               final FilterConstants.Format filterFormat) {
        super(filterText, filterFormat);
    }

    /**
     * Creates a filter data instance from a filter text string.
     *
     * @param filter String to parse
     * @return New filter data instance
     */
    public static ClientFilter parseTextFormat(final String filter) {
        return new ClientFilter(filter, FilterConstants.Format.FILTERBOX_TEXT);
    }

    /**
     * Creates a filter data instance from an encoded URL string.
     *
     * @param filter Encoded filter.
     * @return New filter instance
     */
    public static ClientFilter parseUrlFormat(final String filter) {
        return new ClientFilter(filter, FilterConstants.Format.URI_FRAGMENT);
    }

    /**
     * Evaluates the filter on a client.
     *
     * @param client A clients
     * @return Result of the filter for the provided client
     */
    public boolean test(final Client client) {

        // A null or empty filter text matches every client.
        if (!Strings.isNullOrEmpty(super.getFullText())) {
            // Ignore case
            String filterTxt = super.getFullText().toLowerCase();

            // A plain substring match on lower-cased text, so "Host" matches "myhost01". The
            // client fields are assumed non-null.
            if ((client.getClientUuid().toLowerCase().indexOf(filterTxt)) >= 0) {
                return true;
            }

            if ((client.getHostname().toLowerCase().indexOf(filterTxt)) >= 0) {
                return true;
            }

            if (StringUtil.containsIgnoreCase(client.getMountedVolumeUuidList(), filterTxt)) {
                return true;
            }

            if ((client.getMountPoint().toLowerCase().indexOf(filterTxt)) >= 0) {
                return true;
            }
            
            // Nothing fulfilled!
            return false;
        }

        // no filter defined
        return true;
    }

    public interface WidgetMessages extends Messages {
        @DefaultMessage("Looks for matches in client <i>uuid</i>, <i>hostname</i>, <i>mounted volume uuid</i> and <i>mount point</i>.<br>"
                + "No filter prefixes available.")
        @Description("Dialog message")
        String filterHelpText();
    }

}
