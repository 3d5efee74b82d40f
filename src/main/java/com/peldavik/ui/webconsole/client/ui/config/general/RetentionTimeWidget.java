/*
 * Lets a user choose a retention period as one of four presets or a custom duration, and converts
 * that choice to and from a count of hours. The list box holds the preset choice, while the
 * TimeBox holds a custom duration in seconds. setHours picks the matching preset or falls back to
 * custom, and getHours reverses that mapping. setupWidgets runs on construction, on each list
 * change and after setHours, and shows the TimeBox only while the custom item is selected.
 */
package com.peldavik.ui.webconsole.client.ui.config.general;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.i18n.client.LocalizableResource;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.listbox.ListBoxExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimeBox;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.concurrent.TimeUnit;

public class RetentionTimeWidget extends Composite {
  /**
   * Each list item's value is one of these constant names, which getHours parses back with
   * valueOf, so item values and constants must stay in step.
   */
  enum RetentionTime {INFINITE, YEAR, DAYS_90, DAYS_30, CUSTOM}
  public interface WidgetMessages extends Messages {
    @Messages.DefaultMessage("Infinite retention")
    @LocalizableResource.Description("Item label")
    String infinite();

    @Messages.DefaultMessage("One year")
    @LocalizableResource.Description("Item label")
    String oneYear();

    @Messages.DefaultMessage("90 days")
    @LocalizableResource.Description("Item label")
    String days90();

    @Messages.DefaultMessage("30 days")
    @LocalizableResource.Description("Item label")
    String days30();

    @Messages.DefaultMessage("Custom duration")
    @LocalizableResource.Description("Item label")
    String custom();
  }

  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

  /**
   * Presets are matched by exact equality in setHours: 8760 hours selects one year, while 8761
   * falls through to the custom item.
   */
  public static final long YEAR_IN_HOURS = TimeUnit.DAYS.toHours(365);
  public static final long DAYS_90_IN_HOURS = TimeUnit.DAYS.toHours(90);
  public static final long DAYS_30_IN_HOURS = TimeUnit.DAYS.toHours(30);

  /**
   * Custom duration in seconds; getHours divides by 3600 and setHours multiplies by it.
   */
  private TimeBox purgeEntriesAfterCustomS;
  private ListBoxExtended periodListBox;

  public RetentionTimeWidget() {
    FlowPanel auditLogBox = new FlowPanel();
    FlexTableExtended purgeEntriesAfterTable = new FlexTableExtended(0);
    auditLogBox.add(purgeEntriesAfterTable);
    periodListBox = new ListBoxExtended();
    periodListBox.addStyleName(APPStyle.getCss().formBoxListBox());
    periodListBox.addItem(MESSAGES.infinite(), RetentionTime.INFINITE.name());
    periodListBox.addItem(MESSAGES.oneYear(), RetentionTime.YEAR.name());
    periodListBox.addItem(MESSAGES.days90(), RetentionTime.DAYS_90.name());
    periodListBox.addItem(MESSAGES.days30(), RetentionTime.DAYS_30.name());
    periodListBox.addItem(MESSAGES.custom(), RetentionTime.CUSTOM.name());
    periodListBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        setupWidgets();
      }
    });
    purgeEntriesAfterTable.setWidget(0, 0, periodListBox);
    purgeEntriesAfterCustomS = new TimeBox(false, false, false, true, false);
    purgeEntriesAfterTable.setWidget(0, 1, purgeEntriesAfterCustomS);
    purgeEntriesAfterTable.getCellFormatter().getElement(0, 1).getStyle()
        .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    initWidget(auditLogBox);
    // Applies visibility for whatever item starts selected.
    setupWidgets();
  }

  public void setHours(long hours) {
    // Zero hours means infinite retention, and getHours returns 0 for that item.
    if (hours == 0) {
      periodListBox.setSelectedValue(RetentionTime.INFINITE.name());
    } else if (hours == YEAR_IN_HOURS) {
      periodListBox.setSelectedValue(RetentionTime.YEAR.name());
    } else if (hours == DAYS_90_IN_HOURS) {
      periodListBox.setSelectedValue(RetentionTime.DAYS_90.name());
    } else if (hours == DAYS_30_IN_HOURS) {
      periodListBox.setSelectedValue(RetentionTime.DAYS_30.name());
    } else {
      periodListBox.setSelectedValue(RetentionTime.CUSTOM.name());
      boolean showHours;
      // Worked cases: 48 hours gives 172800 seconds, 2 days and no remainder, so hours stay
      // hidden; 36 hours leaves 43200 seconds over a day, and 5 hours is under a day, so both show
      // hours.
      long purgeAfter = hours * 60 * 60;
      long days = purgeAfter / TimeUnit.DAYS.toSeconds(1);
      long secondsAfterDays = purgeAfter % TimeUnit.DAYS.toSeconds(1);
      // Show hours in the time box only if purge time is shorter than a day
      // or is not a whole number of days.
      showHours = days < 1 || secondsAfterDays != 0;
      this.purgeEntriesAfterCustomS.setShowHours(showHours);
      this.purgeEntriesAfterCustomS.setValue(hours * 60 * 60);
    }
    // Programmatic selection does not fire the list's change handler, so visibility is updated
    // here explicitly.
    setupWidgets();
  }

  public void setEnabled(boolean enabled) {
    periodListBox.setEnabled(enabled);
    purgeEntriesAfterCustomS.setEnabled(enabled);
  }

  public Long getHours() {
    RetentionTime retention = RetentionTime.valueOf(periodListBox.getSelectedValueAsString());
    switch (retention) {
      case INFINITE:
        return 0L;
      case YEAR:
        return YEAR_IN_HOURS;
      case DAYS_90:
        return DAYS_90_IN_HOURS;
      case DAYS_30:
        return DAYS_30_IN_HOURS;
      case CUSTOM:
        // Null when the custom box has no value; otherwise the division truncates, so 5400 seconds
        // yields 1 hour.
        Long seconds = purgeEntriesAfterCustomS.getLongValue();
        return seconds == null ? null : seconds / 60 / 60;
      default:
        throw new IllegalStateException("Unknown retention time: " + retention);
    }
  }

  private void setupWidgets() {
    // Compares the selected item's value string, not its label, with the custom constant name.
    purgeEntriesAfterCustomS
        .setVisible(periodListBox.getSelectedValueAsString().equals(RetentionTime.CUSTOM.name()));
  }
}
