package com.peldavik.ui.webconsole.client.ui.policies;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.utils.filter.FilterConstants;
import com.peldavik.ui.webconsole.client.utils.filter.FilterData;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;

import java.util.List;

/**
 * Represents the text inside the filter box.</br>
 * This class allows to access (all) single text parts a {@link String} does not.
 * 
 * @see {@link FilterData}
 * @see {@link FilterConstants}
 * 
 */
@Deprecated
public class PolicyFilter extends FilterData {

	/** Keywords supported in this implementation. */
	public enum Prefix {
		/** Matches policy rule names exactly (case insensitive). */
		NAME;
	}

	public interface WidgetMessages extends Messages {
		@DefaultMessage("Looks for matches in policy <i>name</i>, <i>scope</i>.<br>"
				+ "Use following prefixed filters to get exact matches (case insensitive):<br>"
				+ "<b>Name:&ltpolicy rule name&gt</b><br>")
		@LocalizableResource.Description("Dialog message")
		String filterHelpText();
	}

	public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

	/**
	 * Read once at construction from the parsed filter; null means no "Name:" part was given,
	 * which selects the free-text branch in test.
	 */
	private List<String> names = super.getValuesByKey(Prefix.NAME.name());

	protected PolicyFilter(String filterText, FilterConstants.Format format) {
		super(filterText, format);
	}

	/** @param rule
	 * @return <code>true</code> if the rule is accepted by this filter */
	public boolean test(PolicyRule rule) {
		// With name prefixes present, only exact case-insensitive name matches pass and free text
		// is ignored.
		if (names != null) {
			return StringUtil.containsIgnoreCase(names, rule.getName());
		} 
		else {
			// Free text is matched as a case-insensitive substring of the rule name or of its
			// prior scope name.
			if (!Strings.isNullOrEmpty(getFullText())) {
				String upperFilterText = getFullText().toUpperCase();
				return rule.getName().toUpperCase().indexOf(upperFilterText) >= 0
						|| rule.getPriorScope().name().toUpperCase().indexOf(upperFilterText) >= 0;
			}
		}
		// An empty filter accepts every rule.
		return true;
	}

	/**
	 * Creates new instance. The passed <b>text</b> is in simple filter format.
	 * 
	 * @param text in <i>simple filter format</i> which was typed in text box.
	 */
	public static PolicyFilter parseTextFormat(String text) {
		return new PolicyFilter(text, FilterConstants.Format.FILTERBOX_TEXT);
	}

	/**
	 * Creates new instance. The passed <b>identifier</b> is in <i>url format</i>.
	 * 
	 * @param identifier must be in <i>url format</i>
	 */
	public static PolicyFilter parseUrlFormat(String identifier) {
		return new PolicyFilter(identifier, FilterConstants.Format.URI_FRAGMENT);
	}
}
