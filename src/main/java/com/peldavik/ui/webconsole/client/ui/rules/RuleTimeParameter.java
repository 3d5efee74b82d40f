/*
 * Adapts the shared TimeBox to the RuleParameter interface for TIME parameters. Every method
 * simply delegates to the TimeBox implementation, and the constructor flags choose which units,
 * from days to milliseconds, the box offers.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;

/** Widget to display a alert sensor parameter of type TIME. */
public class RuleTimeParameter extends TimeBox implements RuleParameter {

  /**
   * Each flag enables one unit; the edit dialog passes false only for milliseconds.
   */
  public RuleTimeParameter(
      boolean allowDays,
      boolean allowHours,
      boolean allowMinutes,
      boolean allowSeconds,
      boolean allowMs) {
    super(allowDays, allowHours, allowMinutes, allowSeconds, allowMs);
  }

  @Override
  public boolean hasValue() {
    return super.hasValue();
  }

  @Override
  public String getValue() {
    return super.getValue();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);
  }

  @Override
  public void setValue(Long value) {
    super.setValue(value);
  }

  @Override
  public Long getLongValue() {
    return super.getLongValue();
  }
}
