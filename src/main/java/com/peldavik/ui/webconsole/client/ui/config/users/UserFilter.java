/*
 * Filters user configurations by a case-insensitive substring match on the user id. The two
 * factory methods pick the input format handed to FilterData, and test reads the parsed full text
 * back from it. The help text states that no filter prefixes are supported.
 */
package com.peldavik.ui.webconsole.client.ui.config.users;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.configs.UserConfiguration;

public class UserFilter extends FilterData {

    public final static WidgetMessages MESSAGES;
    static {
        MESSAGES = GWT.create(WidgetMessages.class);
    }

    private UserFilter(String filter, FilterConstants.Format format) {
        super(filter, format);
    }

    public static UserFilter parseTextFormat(String filter) {
        return new UserFilter(filter, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static UserFilter parseUrlFormat(String urlFragment) {
        return new UserFilter(urlFragment, FilterConstants.Format.URI_FRAGMENT);
    }

    /**
     * An empty or null full text matches every user. Otherwise the id must contain the filter,
     * ignoring case, so Adm matches sysadmin. A null id fails with a NullPointerException.
     */
    public boolean test(UserConfiguration data) {

        if (!Strings.isNullOrEmpty(super.getFullText())) {
            String lowercaseFilter = super.getFullText().toLowerCase();
            
            String userId = data.getId().toLowerCase();

            if (userId.indexOf(lowercaseFilter) >= 0) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Looks for matches in <i>user ID</i>.<br>No filter prefixes available.")
        @Description("Dialog message")
        String filterHelpText();

    }
}
