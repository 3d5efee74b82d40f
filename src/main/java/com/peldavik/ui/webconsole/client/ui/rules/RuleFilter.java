/*
 * Decides which rule descriptors a filter text lets through. The two factories differ only in the
 * format tag passed to the filter base class, one for filter-box text and one for a URI fragment;
 * test then matches the stored full text against each rule.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;

public class RuleFilter extends FilterData {

    /**
     * Help text for the filter, naming the fields that test searches.
     */
    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private RuleFilter(String fullText, FilterConstants.Format format) {
        super(fullText, format);
    }

    public static RuleFilter parseTextFormat(String fullText) {
        return new RuleFilter(fullText, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static RuleFilter parseUrlFormat(String fullText) {
        return new RuleFilter(fullText, FilterConstants.Format.URI_FRAGMENT);
    }

    public boolean test(RuleDescriptor rule) {
        if (!Strings.isNullOrEmpty(super.getFullText())) {
            String filter = super.getFullText().toLowerCase();
            // Case-insensitive substring match on rule ID, sensor description or severity name, so
            // a filter of "Warn" keeps a rule whose severity is WARNING.
            return rule.getRuleIdentifier().toLowerCase().indexOf(filter) >= 0
                    || rule.getSensorDescription().toLowerCase().indexOf(filter) >= 0
                    || rule.getSeverity().name().toLowerCase().indexOf(filter) >= 0;
        }
        // No filter term => No filtering
        return true;
    }

    public interface WidgetMessages extends Messages {

        /**
         * Keep this text in step with the three fields compared in test.
         */
        @DefaultMessage("Looks for matches in <i>rule ID</i>, <i>sensor description</i> and <i>severity</i> (error, warning, info).<br>No filter prefixes available.")
        @LocalizableResource.Description("Dialog message")
        String filterHelpText();
    }
}
