/*
 * Turns a filter string, typed into the filter box or read from a URI fragment, into a predicate
 * over external storage locations. Both factories pass the raw input and its format to FilterData,
 * and test then does a case-insensitive substring match on the parsed full text.
 */
package com.peldavik.ui.webconsole.client.ui.config.storage;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;

/**
 * Evaluates the filter string for {@link ExternalStorageLocationListView} and converts it to
 * filters.
 */
public class ExternalStorageLocationFilter extends FilterData {

    /**
     * Resolved through GWT deferred binding, so the annotated default text is used unless a
     * localized resource replaces it.
     */
    public static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    public interface WidgetMessages extends Messages {

        @Messages.DefaultMessage("Looks for matches in <i>name</i>, <i>comment</i>.<br>"
                + "No filter prefixes available.")
        @LocalizableResource.Description("Dialog message")
        String filterHelpText();
    }

    /**
     * Private, so instances come only from the two parse factories, each of which fixes the input
     * format.
     */
    private ExternalStorageLocationFilter(String input, FilterConstants.Format format) {
        super(input, format);
    }

    public static ExternalStorageLocationFilter parseTextFormat(String input) {
        return new ExternalStorageLocationFilter(input, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static ExternalStorageLocationFilter parseUrlFormat(String input) {
        return new ExternalStorageLocationFilter(input, FilterConstants.Format.URI_FRAGMENT);
    }

    /**
     * An empty or null full text accepts every location. Otherwise the location passes when the
     * lowercased text occurs in its id, name or comment, e.g. "arch" matches the name
     * "Archive-01".
     */
    public boolean test(final ExternalStorageLocation location) {
        if (Strings.isNullOrEmpty(getFullText())) {
            return true;
        }
        final String filter = getFullText().toLowerCase();
        // A null or empty comment is skipped rather than lowercased, so it can never produce a
        // match.
        return location.getId().toLowerCase().indexOf(filter) >= 0
                || location.getName().toLowerCase().indexOf(filter) >= 0
                || (!Strings.isNullOrEmpty(location.getComment())
                        && location.getComment().toLowerCase().indexOf(filter) >= 0);
    }
}
