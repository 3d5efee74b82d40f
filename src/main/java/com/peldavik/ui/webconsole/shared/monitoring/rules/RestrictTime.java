/*
 * Holds three optional lists of integers that restrict when a rule applies, by hour, weekday and
 * week of year, with value-based equals and hashCode over all three.
 */
package com.peldavik.ui.webconsole.shared.monitoring.rules;

import java.io.Serializable;
import java.util.List;

public class RestrictTime implements Serializable {
  private static final long serialVersionUID = 1L;
  private List<Integer> restrictToHours;
  private List<Integer> restrictToWeekdays;
  private List<Integer> restrictToWeekOfYear;

  public List<Integer> getRestrictToWeekOfYear() {
    return restrictToWeekOfYear;
  }

  public void setRestrictToWeekOfYear(List<Integer> restrictToWeekOfYear) {
    this.restrictToWeekOfYear = restrictToWeekOfYear;
  }

  public List<Integer> getRestrictToHours() {
    return restrictToHours;
  }

  public void setRestrictToHours(List<Integer> restrictToHours) {
    this.restrictToHours = restrictToHours;
  }

  public List<Integer> getRestrictToWeekdays() {
    return restrictToWeekdays;
  }

  public void setRestrictToWeekdays(List<Integer> restrictToWeekdays) {
    this.restrictToWeekdays = restrictToWeekdays;
  }

  /**
   * Folds each list's hash with prime 31 in the order hours, week of year, weekdays, counting null
   * as 0; with all three lists null the result is 29791.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((restrictToHours == null) ? 0 : restrictToHours.hashCode());
    result =
        prime * result + ((restrictToWeekOfYear == null) ? 0 : restrictToWeekOfYear.hashCode());
    result = prime * result + ((restrictToWeekdays == null) ? 0 : restrictToWeekdays.hashCode());
    return result;
  }

  /**
   * Two instances are equal only if each pair of lists is either both null or equal by
   * List.equals, which is order-sensitive: [1, 2] and [2, 1] differ, and an empty list differs
   * from null.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    RestrictTime other = (RestrictTime) obj;
    if (restrictToHours == null) {
      if (other.restrictToHours != null) return false;
    } else if (!restrictToHours.equals(other.restrictToHours)) return false;
    if (restrictToWeekOfYear == null) {
      if (other.restrictToWeekOfYear != null) return false;
    } else if (!restrictToWeekOfYear.equals(other.restrictToWeekOfYear)) return false;
    if (restrictToWeekdays == null) {
      if (other.restrictToWeekdays != null) return false;
    } else if (!restrictToWeekdays.equals(other.restrictToWeekdays)) return false;
    return true;
  }
}
