/*
 * Shows a number field beside a unit list and converts between that pair and a single count of
 * seconds. Callers pass seconds to one of the setValue overloads, which picks a unit and divides.
 * The getters multiply the typed number by the selected unit's factor to get seconds back. The
 * allowNullValues flag decides whether empty or invalid input is kept as null or turned into 0. A
 * unit hidden at construction can still be added later, by setShowHours or by setValue when the
 * value needs seconds.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.common.base.Strings;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.LongBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.shared.Units;

import javax.annotation.Nullable;

/**
 * Input box that receives a segment of time
 */
public class TimeBox extends Composite {
  /**
   * The enum names are stored as the list item values and read back with valueOf in getLongValue,
   * so an item's value must stay exactly one of these names.
   */
  public enum TimeUnit {
    SECONDS, MINUTES, HOURS, DAYS
  }

  public interface WidgetMesssages extends Messages {
    @DefaultMessage("Seconds")
    @Description("Menu entry for unit seconds.")
    String unitSeconds();

    @DefaultMessage("Minutes")
    @Description("Menu entry for unit minutes.")
    String unitMinutes();

    @DefaultMessage("Hours")
    @Description("Menu entry for unit hours.")
    String unitHours();

    @DefaultMessage("Days")
    @Description("Menu entry for unit days.")
    String unitDays();
  }

  public interface Resources extends ClientBundle {

    @Source("css/TimeBox.css")
    Css css();

    interface Css extends CssResource {
      String customInputField();

      String customListBox();
    }
  }

  private static final WidgetMesssages MESSAGES = GWT.create(WidgetMesssages.class);
  private static final Resources RES = GWT.create(Resources.class);
  /**
   * The static block injects this stylesheet once, before any instance adds its class names.
   */
  private static final Resources.Css CSS = RES.css();

  static {
    CSS.ensureInjected();
  }

  private LongBox valueBox;
  private ListBoxExtended unitSelector;
  /**
   * Can change from false to true after construction, when setValue needs the seconds unit; it
   * then stays true, so the entry is not added a second time.
   */
  private boolean showseconds;
  private boolean showMinutes;
  private boolean showHours;
  private boolean showDays;
  /**
   * Read by the change handler, the setters and the getters; when false, every read and write path
   * replaces a missing value with 0.
   */
  private boolean allowNullValues;

  /**
   * Units are listed in the fixed order seconds, minutes, hours, days, whatever order the flags
   * suggest.
   */
  public TimeBox(boolean showseconds, boolean showMinutes, boolean showHours, boolean showDays,
      boolean allowNullValues) {
    this.showseconds = showseconds;
    this.showMinutes = showMinutes;
    this.showHours = showHours;
    this.showDays = showDays;
    this.allowNullValues = allowNullValues;

    HorizontalPanel panel = new HorizontalPanel();

    valueBox = new LongBox();
    valueBox.addStyleName(APPStyle.getCss().inputField());
    valueBox.addStyleName(CSS.customInputField());
    panel.add(valueBox);

    valueBox.addChangeHandler(new ChangeHandler() {

      @Override
      public void onChange(ChangeEvent event) {
        // Empty, unparsable or negative input becomes null when nulls are allowed, otherwise 0.
        boolean invalid = valueBox.getValue() == null || valueBox.getValue() < 0;
        if (allowNullValues && invalid) {
          valueBox.setValue(null);
        } else if (invalid) {
          valueBox.setValue(0L);
        }
      }
    });

    unitSelector = new ListBoxExtended();
    unitSelector.addStyleName(APPStyle.getCss().formBoxListBox());
    unitSelector.addStyleName(CSS.customListBox());
    panel.add(unitSelector);

    if (showseconds) {
      unitSelector.addItem(MESSAGES.unitSeconds(), TimeUnit.SECONDS.name());
    }
    if (showMinutes) {
      unitSelector.addItem(MESSAGES.unitMinutes(), TimeUnit.MINUTES.name());
    }
    if (showHours) {
      unitSelector.addItem(MESSAGES.unitHours(), TimeUnit.HOURS.name());
    }
    if (showDays) {
      unitSelector.addItem(MESSAGES.unitDays(), TimeUnit.DAYS.name());
    }

    this.initWidget(panel);

  }

  /**
   * False when the box is empty or its text does not parse. A value of 0 still counts as a value.
   */
  public boolean hasValue() {
    return valueBox.getValue() != null;
  }

  /**
   * With nulls not allowed, null is treated as 0 seconds. Zero then selects the largest shown
   * unit, so the box shows 0 days when days are shown. A negative value fails every ">= 1" test
   * and ends up in seconds.
   */
  public void setValue(@Nullable Long value) {
    if (allowNullValues && value == null) {
      valueBox.setValue(null);
      return;
    }
    // An exact multiple still needs its unit shown. With days hidden and hours shown, a value of
    // two days is shown as 48 hours.
    long seconds = value == null ? 0 : value;
    // Picks the largest shown unit that divides the value exactly; zero always goes to the largest
    // shown unit. Example: 7200 s with days and hours shown becomes 2 hours.
    if ((seconds == 0 || (seconds / Units.DAYS_IN_SECONDS >= 1
        && seconds % Units.DAYS_IN_SECONDS == 0)) && showDays) {
      valueBox.setValue(seconds / Units.DAYS_IN_SECONDS);
      unitSelector.setSelectedValue(TimeUnit.DAYS.name());
    } else if ((seconds == 0 || (seconds / Units.HOURS_IN_SECONDS) >= 1
        && seconds % Units.HOURS_IN_SECONDS == 0) && showHours) {
      valueBox.setValue(seconds / Units.HOURS_IN_SECONDS);
      unitSelector.setSelectedValue(TimeUnit.HOURS.name());
    } else if ((seconds == 0 || (seconds / Units.MINUTES_IN_SECONDS) >= 1
        && seconds % Units.MINUTES_IN_SECONDS == 0) && showMinutes) {
      valueBox.setValue(seconds / Units.MINUTES_IN_SECONDS);
      unitSelector.setSelectedValue(TimeUnit.MINUTES.name());
    } else {
      // Seconds are added to the selector on demand when no shown unit fits, so the value is never
      // rounded.
      if (!showseconds) {
        unitSelector.addItem(MESSAGES.unitSeconds(), TimeUnit.SECONDS.name());
        showseconds = true;
      }
      valueBox.setValue(seconds);
      unitSelector.setSelectedValue(TimeUnit.SECONDS.name());
    }
  }

  public void setValue(@Nullable Integer value) {
    if (allowNullValues && value == null) {
      valueBox.setValue(null);
      return;
    }
    long seconds = 0;
    try {
      seconds = value == null ? 0L : value.longValue();
    } catch (NumberFormatException e) {
    }
    // Widens to long and uses the same unit selection as the Long overload.
    setValue(seconds);
  }

  public void setValue(@Nullable String text) {
    if (allowNullValues && Strings.isNullOrEmpty(text)) {
      valueBox.setValue(null);
      return;
    }
    long seconds = 0;
    try {
      // Unparsable text, or null when nulls are not allowed, falls back to 0 seconds.
      seconds = Long.parseLong(text);
    } catch (NumberFormatException e) {
    }
    // Example: "90" with minutes shown but not seconds fails the minute test, because 90 is not a
    // whole number of minutes. The seconds entry is added and the box shows 90 seconds.
    setValue(seconds);
  }

  /**
   * Returns the seconds as decimal text. This is the reverse of setValue(String), so "7200" read
   * back after being set gives "7200" again, whatever unit is shown.
   */
  @Nullable
  public String getValue() {
    if (allowNullValues && valueBox.getValue() == null) {
      return null;
    }
    return String.valueOf(getLongValue());
  }

  @Nullable
  public Long getLongValue() {
    if (allowNullValues && valueBox.getValue() == null) {
      return null;
    }
    // Empty input is written back as 0 so the box matches the returned value.
    if (valueBox.getValue() == null) {
      // If parsing failed set value to zero
      valueBox.setValue(0L);
      return 0L;
    }
    /* Return linearized value in seconds */
    switch (TimeUnit.valueOf(unitSelector.getSelectedValueAsString())) {
      case DAYS:
        // Example: 3 in the box with days selected returns 3 * Units.DAYS_IN_SECONDS. The typed
        // number is never stored as seconds; it is converted on each call.
        return valueBox.getValue() * Units.DAYS_IN_SECONDS;
      case HOURS:
        return valueBox.getValue() * Units.HOURS_IN_SECONDS;
      case MINUTES:
        return valueBox.getValue() * Units.MINUTES_IN_SECONDS;
      case SECONDS:
        return valueBox.getValue();
      default:
        throw new IllegalStateException("Unknown multiplier selected");
    }
  }

  /**
   * Turns the number field and the unit list on or off together, so the unit cannot change while
   * the value is locked.
   */
  public void setEnabled(boolean enabled) {
    valueBox.setEnabled(enabled);
    unitSelector.setEnabled(enabled);
  }

  public void setFocus(boolean focus) {
    valueBox.setFocus(focus);
  }

  /**
   * Returns the number field's DOM element only, not the whole composite.
   */
  public Element getValueBoxElement() {
    return valueBox.getElement();
  }

  /**
   * Showing hours again appends the entry at the end of the list, after any days entry, and adding
   * twice gives a duplicate.
   */
  public void setShowHours(boolean showHours) {
    this.showHours = showHours;
    if (showHours) {
      unitSelector.addItem(MESSAGES.unitHours(), TimeUnit.HOURS.name());
    } else {
      unitSelector.removeItemByValue(TimeUnit.HOURS.name());
    }
  }
}
