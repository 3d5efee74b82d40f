/*
 * A drop-down for choosing how rules are grouped, with one item per grouping type. Each item shows
 * a localized label and stores the enum constant's name as its value, so the selection converts
 * straight back to a constant. Subject grouping is preselected when the widget is built.
 */
package com.peldavik.ui.webconsole.client.ui.rules.group;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RuleDescriptor.RuleGroupType;

public class RuleGroupSwitch extends ListBoxExtended {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("ungroup")
    @Description("List item")
    String ungroup();

    @DefaultMessage("group by subject")
    @Description("List item")
    String byRuleSubject();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  private static final RuleGroupType DEFAULT_GROUP = RuleGroupType.SUBJECT;

  public RuleGroupSwitch() {
    for(RuleGroupType groupType : RuleDescriptor.RuleGroupType.values()) {
      addItem(convertToListText(groupType), groupType.name());
    }
    // Selects by the stored value, which is the constant name, not the display text.
    setSelectedValue(DEFAULT_GROUP.name());
  }

  public RuleGroupType getSelectedRuleGroupType() {
    // valueOf works because every item value was added as a constant's name().
    return RuleGroupType.valueOf(getSelectedValueAsString());
  }

  public boolean isGrouped() {
    return !getSelectedValueAsString().equals(RuleGroupType.NONE.name());
  }

  private static String convertToListText(RuleDescriptor.RuleGroupType group) {
    switch (group) {
      case SUBJECT:
        return MESSAGES.byRuleSubject();
      case NONE:
        return MESSAGES.ungroup();
      default:
        // Reached only if a new grouping constant is added without a label here, which would make
        // the constructor throw.
        throw new IllegalStateException("Unknown rule group: " + group);
    }
  }
}
