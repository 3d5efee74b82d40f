/*
 * Parses an alert filter string through the FilterData base, either as typed into a filter box or
 * as taken from a URL fragment, and then pulls out the RULEID, STATUS and SUBJECT value lists.
 * test applies the filter to one firing rule. A prefixed list that is present decides the result
 * on its own. Otherwise the free text is matched as a lowercase substring, and with neither, every
 * rule passes.
 */
package com.peldavik.ui.webconsole.client.ui.alerts;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.monitoring.rules.FiringRule;

import java.util.List;

public class AlertFilter extends FilterData {

    public static enum Prefix {
        STATUS,
        SUBJECT,
        RULEID;
    }

    public static interface WidgetMessages extends Messages {
        @DefaultMessage("Looks for matches in alerts <i>status</i>, <i>subject</i>, <i>alert message</i> and <i>rule identifier</i>."
                + "<br>Use following prefixed filters to get exact matches (case insensitive):"
                + "<br><b>RuleID:&ltrule identifier&gt</b> (e.g. volume/has_no_primary)"
                + "<br><b>Status:&ltalert status&gt</b> \'{error, warning, info, silenced, acknowledged\'}"
                + "<br><b>Subject:&ltalert subject&gt</b>"
                + " \'{volume, client, db, configuration, service, device, misc\'}<br>")
        @Description("Dialog message")
        String filterHelpText();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Field initializers run after the superclass constructor returns, so these lists are read
     * from text that is already parsed.
     */
    private List<String> byRuleIds = super.getValuesByKey(Prefix.RULEID.name());
    private List<String> byStatus = super.getValuesByKey(Prefix.STATUS.name());
    private List<String> bySubjects = super.getValuesByKey(Prefix.SUBJECT.name());

    public static AlertFilter parseTextFormat(final String text) {
        return new AlertFilter(text, FilterConstants.Format.FILTERBOX_TEXT);
    }

    public static AlertFilter parseUrlFormat(final String text) {
        return new AlertFilter(text, FilterConstants.Format.URI_FRAGMENT);
    }

    private AlertFilter(final String text, final FilterConstants.Format format) {
        super(text, format);
    }

    public boolean test(FiringRule rule) {

        // Only the first non-null list is checked, in the order rule ID, status, subject; with
        // both RuleID and Status given, the status values are ignored. Matching is on whole values
        // and ignores case.
        if (byRuleIds != null) {
            return StringUtil.containsIgnoreCase(byRuleIds, rule.getRuleIdentifier());

        } else if (byStatus != null) {
            return StringUtil.containsIgnoreCase(byStatus, rule.determineStatus().name());

        } else if (bySubjects != null) {
            return StringUtil.containsIgnoreCase(bySubjects, rule.determineSubject().name());

        } else if (!Strings.isNullOrEmpty(super.getFullText())) {
            // The free-text search also looks at status, as the help text lists. The
            // user message and rule identifier must not be null.
            String text = super.getFullText().toLowerCase();

            // Each field is lowercased and searched for the lowercased text as a substring, so
            // "WARN" and "warn" match the same rules.
            return rule.getUserMessage().toLowerCase().indexOf(text) >= 0
                    || rule.getRuleIdentifier().toLowerCase().indexOf(text) >= 0
                    || rule.determineStatus().name().toLowerCase().indexOf(text) >= 0
                    || rule.determineSubject().name().toLowerCase().indexOf(text) >= 0;
        }

        // show everything if no text was provided
        return true;

    }
}
