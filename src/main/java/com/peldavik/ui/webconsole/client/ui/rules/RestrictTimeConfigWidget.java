/*
 * Builds a GWT form widget that limits an alert rule to chosen weekdays and an hour range of the
 * day, and converts it to and from a RestrictTime value. The constructor lays out seven weekday
 * check boxes, two hour pickers and an optional summary label. setData fills these controls from a
 * RestrictTime, and getData builds a new one from their current state. Every check box or picker
 * change notifies the observers registered through addChangeObserver, and picker changes also
 * recompute the summary. Hour ranges are stored as lists of hours, which convertHoursToList
 * expands from a begin and end hour, wrapping past midnight.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.CheckBox;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.TimePicker;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.shared.monitoring.rules.RestrictTime;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class RestrictTimeConfigWidget extends Composite {
  /** Interface to represent the messages contained in resource bundle */
  public interface WidgetMessages extends Messages {


    /** Translated "between". */
    @DefaultMessage("between")
    @Description("Part of title label")
    String timeInterval();

    /** Translated "Sun". */
    @DefaultMessage("Sun")
    @Description("Return short form of related weekday")
    String sunday();

    /** Translated "Mon". */
    @DefaultMessage("Mon")
    @Description("Return short form of related weekday")
    String monday();

    /** Translated "Tue". */
    @DefaultMessage("Tue")
    @Description("Return short form of related weekday")
    String tuesday();

    /** Translated "Wed". */
    @DefaultMessage("Wed")
    @Description("Return short form of related weekday")
    String wednesday();

    /** Translated "Thu". */
    @DefaultMessage("Thu")
    @Description("Return short form of related weekday")
    String thursday();

    /** Translated "Fri". */
    @DefaultMessage("Fri")
    @Description("Return short form of related weekday")
    String friday();

    /** Translated "Sat". */
    @DefaultMessage("Sat")
    @Description("Return short form of related weekday")
    String saturday();

    /** Translated "The time value ({1}) is out of valid range [0,{0}]." */
    @DefaultMessage("The time value ({1}) is out of valid range [0,{0}].")
    @Description("Validation message")
    String hourOutOfRange(Integer maxHour, Integer hour);

    /** Translated "(time window of {0} hours)". */
    @DefaultMessage("(time window of {0} hours)")
    @Description("Summary message")
    String intervalSummary(int hours);

    /** Translated "next day (time window of {0} hours)". */
    @DefaultMessage("next day (time window of {0} hours)")
    @Description("Summary message")
    String intervalSummaryOverNextDay(int hours);
  }

  public interface Resources extends ClientBundle {
    /**
     * The styles used in this widget.
     */
    @Source("css/RestrictTimeConfigWidget.css")
    Css css();

    interface Css extends CssResource {
      String timeLabel();

      String cell();

      String weekdays();

      String panel();
    }
  }

  /**
   * These statics are created once when the class loads. Injecting the CSS here makes the style
   * names valid before any instance renders.
   */
  private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Upper bound used by validate. setData also uses it as the default end hour when only weekdays
   * are restricted.
   */
  private static final Integer HOUR_MAX = 23;
  private static final Integer MINUTE_MAX = 59;
  private static final int WIDGET_WIDTH_PX = 230;

  /**
   * Carries no payload. Observers learn only that something changed and must call getData to read
   * the new state.
   */
  private Observable<Void> changeObservable = Observable.createObservable();

  /**
   * Keys 0 to 6 map Sunday to Saturday. setData and getData use these keys directly as the weekday
   * numbers in RestrictTime.
   */
  Map<Integer, CheckBox> weekdaysMap = Maps.newHashMap();
  private TimePicker timeDayBeginPicker;
  private TimePicker timeDayEndPicker;
  private boolean restrictedToWeekdays;
  private Label summary;

  /**
   * Builds a one-row table: weekdays in column 0, the "between" label in column 1, the hour
   * pickers in column 2 and, if showSummary is set, the summary in column 3. The pickers and check
   * boxes exist only after this runs, so setData, getData and validate rely on it.
   */
  public RestrictTimeConfigWidget(boolean showSummary) {
    final FlowPanel entryBar = new FlowPanel();
    final FlexTableExtended etTimes = new FlexTableExtended(0);

    entryBar.add(etTimes);

    final FlexTableExtended timeWeekdays = createTimeTableWeekdays();
    timeWeekdays.addStyleName(CSS.weekdays());
    etTimes.setWidget(0, 0, timeWeekdays);

    Label timeLabel = new Label(MESSAGES.timeInterval());
    timeLabel.addStyleName(APPStyle.getCss().label14_16_R());
    timeLabel.getElement().getStyle()
        .setPaddingRight(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    etTimes.setWidget(0, 1, timeLabel);

    etTimes.setWidget(0, 2, createTimeTableHours());

    // The label is created even when it is never shown, because setData and the picker observers
    // always write to it.
    summary = new Label();
    summary.getElement().getStyle().setWidth(WIDGET_WIDTH_PX, Style.Unit.PX);
    summary.addStyleName(APPStyle.getCss().rowElementLabel());
    summary.addStyleName(APPStyle.getCss().label14_16_R());
    if (showSummary) {
      etTimes.setWidget(0, 3, summary);
      etTimes.getCellFormatter().getElement(0, 3).getStyle()
          .setPaddingLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
      summary.getElement().getStyle().setDisplay(Style.Display.BLOCK);
    }

    // All composites must call initWidget() in their constructors.
    initWidget(entryBar);
  }

  public HandlerRegistration addChangeObserver(Observer<Void> observer) {
    return changeObservable.registerObserver(observer);
  }

  /**
   * Weekdays count as restricted only for a non-null RestrictTime with a non-empty weekday list.
   * Otherwise every box is cleared.
   */
  public void setData(RestrictTime restrictTime) {
    restrictedToWeekdays =
        restrictTime != null && restrictTime.getRestrictToWeekdays() != null
            && !restrictTime.getRestrictToWeekdays().isEmpty();

    if (!restrictedToWeekdays) {
      for (CheckBox checkBox : weekdaysMap.values()) {
        checkBox.setValue(false);
      }
    } else {
      for (Map.Entry<Integer, CheckBox> entry : weekdaysMap.entrySet()) {
        entry.getValue().setValue(restrictTime.getRestrictToWeekdays().contains(entry.getKey()));
      }
    }

    // Only the first and last entries of the hour list are read. For example, the list 22, 23, 0,
    // 1 sets begin 22 and end 1, which convertHoursToList turns back into the same list.
    List<Integer> times = restrictTime != null ? restrictTime.getRestrictToHours() : null;
    if (times == null || times.isEmpty()) {
      // With weekdays but no hours, the pickers show the whole day, 0 to 23. With neither, both
      // pickers are left empty.
      if (restrictedToWeekdays) {
        timeDayBeginPicker.setHour(0);
        timeDayEndPicker.setHour(HOUR_MAX);
      } else {
        timeDayBeginPicker.setHour(null);
        timeDayEndPicker.setHour(null);
      }
    } else {
      timeDayBeginPicker.setHour(times.get(0));
      timeDayEndPicker.setHour(times.get(times.size() - 1));
    }
    summary.setText(generateMessage());
  }

  /**
   * The check boxes start disabled in createTimeTableWeekdays, so this must be called with true
   * before the user can edit them.
   */
  public void setEnabled(boolean enabled) {
    setEnabledWeekdays(enabled);
    timeDayBeginPicker.enableHour(enabled);
    timeDayEndPicker.enableHour(enabled);
  }

  public RestrictTime getData() {
    RestrictTime restrictTime = new RestrictTime();

    // Two empty pickers give an empty hour list.
    List<Integer> hours = convertHoursToList(timeDayBeginPicker.getHour(), timeDayEndPicker
        .getHour());
    restrictTime.setRestrictToHours(hours);

    // The list holds the keys of the checked boxes, so no checked box gives an empty list.
    List<Integer> weekdays = Lists.newArrayList();
    for (Map.Entry<Integer, CheckBox> entry : weekdaysMap.entrySet()) {
      if (entry.getValue().getValue()) {
        weekdays.add(entry.getKey());
      }
    }
    restrictTime.setRestrictToWeekdays(weekdays);

    return restrictTime;
  }

  /**
   * Checks the begin hour before the end hour and returns on the first failure, so only one picker
   * gets focus. Empty pickers count as valid.
   */
  public ValidationResult validate(boolean setFocus) {
    Integer valBegin = timeDayBeginPicker.getHour();
    if (valBegin != null && (valBegin < 0 || valBegin > HOUR_MAX)) {
      if (setFocus) {
        timeDayBeginPicker.setFocusOnHour(true);
      }
      return ValidationResult.createInvalid(MESSAGES.hourOutOfRange(HOUR_MAX, valBegin));
    }

    Integer valEnd = timeDayEndPicker.getHour();
    if (valEnd != null && (valEnd < 0 || valEnd > HOUR_MAX)) {
      if (setFocus) {
        timeDayEndPicker.setFocusOnHour(true);
      }
      return ValidationResult.createInvalid(MESSAGES.hourOutOfRange(HOUR_MAX, valEnd));
    }

    return ValidationResult.createValid();
  }

  private FlexTableExtended createTimeTableHours() {
    FlexTableExtended etTimes = new FlexTableExtended(0);

    timeDayBeginPicker = new TimePicker();
    // A picker change refreshes the summary first, so observers that read the widget see matching
    // text.
    timeDayBeginPicker.addChangeObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        summary.setText(generateMessage());
        changeObservable.notifyObservers(null);
      }
    });
    etTimes.setWidget(0, 0, timeDayBeginPicker);

    Label label = new Label("and");
    label.addStyleName(APPStyle.getCss().label14_16_R());
    label.getElement().getStyle().setPaddingLeft(APPStyle.getCss().marginBetweenConfigEntryRows(),
        Style.Unit.PX);
    label.getElement().getStyle().setPaddingRight(APPStyle.getCss().marginBetweenConfigEntryRows(),
        Style.Unit.PX);
    etTimes.setWidget(0, 1, label);

    timeDayEndPicker = new TimePicker();
    timeDayEndPicker.addChangeObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        summary.setText(generateMessage());
        changeObservable.notifyObservers(null);
      }
    });
    etTimes.setWidget(0, 2, timeDayEndPicker);

    // Minutes are fixed and locked, begin at :00 and end at :59, so a range always spans whole
    // hours. For example, 8 to 17 covers 08:00 to 17:59.
    timeDayBeginPicker.setMinutes(0);
    timeDayBeginPicker.enableMinutes(false);
    timeDayEndPicker.setMinutes(MINUTE_MAX);
    timeDayEndPicker.enableMinutes(false);

    return etTimes;
  }

  private FlexTableExtended createTimeTableWeekdays() {
    FlexTableExtended weekdays = new FlexTableExtended(0);

    int count = 0;
    for (int i = 0; i < 7; i++) {
      final CheckBox activeDay = new CheckBox();
      // The boxes stay read-only until setEnabled(true) is called.
      activeDay.setEnabled(false);
      // Check boxes notify observers but do not refresh the summary, because the summary depends
      // only on the hours.
      activeDay.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          changeObservable.notifyObservers(null);
        }
      });

      weekdaysMap.put(count, activeDay);

      // The name is set from the translated short day name and then reused in
      // createWeekdayCheckBox as the visible label text.
      switch (count) {
        case 0:
          activeDay.setName(MESSAGES.sunday());
          break;
        case 1:
          activeDay.setName(MESSAGES.monday());
          break;
        case 2:
          activeDay.setName(MESSAGES.tuesday());
          break;
        case 3:
          activeDay.setName(MESSAGES.wednesday());
          break;
        case 4:
          activeDay.setName(MESSAGES.thursday());
          break;
        case 5:
          activeDay.setName(MESSAGES.friday());
          break;
        case 6:
          activeDay.setName(MESSAGES.saturday());
          break;
        default:
          break;
      }

      weekdays.setWidget(0, count++, createWeekdayCheckBox(activeDay, activeDay.getName()));
    }

    return weekdays;
  }

  private void setEnabledWeekdays(boolean enabled) {
    for (CheckBox checkBox : weekdaysMap.values()) {
      checkBox.setEnabled(enabled);
    }
  }

  /**
   * Returns an empty string unless both hours are set. The end hour counts as a full hour, hence
   * the plus 1.
   */
  private String generateMessage() {
    Integer beginHour = timeDayBeginPicker.getHour();
    Integer endHour = timeDayEndPicker.getHour();

    if (beginHour != null && endHour != null) {
      // Same-day range: begin 8 and end 17 give 17 + 1 - 8 = 10 hours.
      if (beginHour <= endHour) {
        int timeWindow = endHour + 1 - beginHour;
        return MESSAGES.intervalSummary(timeWindow);
      } else {
        // The range crosses midnight: begin 22 and end 2 give 2 + 24 + 1 - 22 = 5 hours.
        int timeWindowOverNextDay = endHour + 24 + 1 - beginHour;
        return MESSAGES.intervalSummaryOverNextDay(timeWindowOverNextDay);
      }
    }

    return "";
  }

  private static VerticalPanel createWeekdayCheckBox(final CheckBox checkBox,
      final String dayIdentifier) {
    VerticalPanel p = new VerticalPanel();
    p.addStyleName(CSS.panel());

    p.add(checkBox);

    Label label = new Label(dayIdentifier);
    label.addStyleName(APPStyle.getCss().label12_16_M());
    p.add(label);

    return p;
  }

  /**
   * Expands a begin and end hour into every hour in between, inclusive. A null begin gives an
   * empty list whatever the end is. A null end gives just the begin hour. Equal hours give one
   * entry.
   */
  public static final List<Integer> convertHoursToList(@Nullable Integer beginHour,
      @Nullable Integer endHour) {
    List<Integer> result = Lists.newArrayList();

    if (beginHour == null) {
      return result;
    } else {
      if (beginHour != null && endHour == null) {
        result.add(beginHour % 24);
        return result;
      }
    }

    // When begin is after end, the loop runs past 23 and the modulo folds the hours back. For
    // example, begin 22 and end 2 loop from 22 to 26, giving 22, 23, 0, 1, 2.
    int maxHour = beginHour > endHour ? endHour + 24 : endHour;
    for (int i = beginHour; i <= maxHour; i++) {
      result.add(i % 24);
    }

    return result;
  }
}
