/*
 * Lets the user narrow a snapshot list either by a substring of the name or by a creation-date
 * range, chosen in a drop-down. Switching the drop-down clears every input, shows only the input
 * that matches the choice and notifies observers at once. Typing in the name field or in a date
 * text box restarts one shared 1100 ms timer that notifies when it fires, while a date box
 * reporting a new value notifies immediately. Observers receive no payload; the current criteria
 * come from validate and getFilter. The predicates returned by getFilter read the input widgets
 * each time they test a snapshot, so they follow later edits.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.dialog.snapshot;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.ListBox;
import com.google.gwt.user.datepicker.client.DateBox;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.ValidationResult;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextBoxWithEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEvent;
import com.peldavik.ui.webconsole.client.ui.widgets.textbox.TextChangeEventHandler;
import com.peldavik.ui.webconsole.shared.volumes.VolumeSnapshot;

import java.util.Date;
import java.util.function.Predicate;

import javax.annotation.Nullable;

public class SnapshotFilter extends Composite {

  public interface WidgetMessages extends Messages {

    @DefaultMessage("by name containing")
    @Description("List item text")
    String byName();

    @DefaultMessage("by date")
    @Description("List item text")
    String byDate();

    @DefaultMessage("End date is earlier than start date")
    @Description("Warning text")
    String endDateIsEarlier();

    @DefaultMessage("End and start dates are the same.")
    @Description("Warning text")
    String sameDate();
  }

  /**
   * Each constant's name() is the value of its list box item, and valueOf turns the selected value
   * back into a constant, so a new constant needs both a list item and a case in getFilter, whose
   * default throws.
   */
  public enum FilterType {
    NAME_CONTAINS,
    DATE
  }

  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Debounce delay in milliseconds: a notification fires only after this long passes without
   * further typing.
   */
  private static final int REACTION_TIME = 1100;

  private ListBox filterTypeBox;
  private TextBoxWithEvent nameFilterField;
  private DateBox fromDate;
  private DateBox toDate;
  private FlexTableExtended dataPickersGrid;

  /**
   * Fires with null for every filter change, whether it comes straight from a handler or from the
   * timer.
   */
  private final Observable<Void> filterChangeObservable = Observable.createObservable();
  /**
   * Shared by the name field and both date text boxes, so typing in any of them restarts the same
   * pending notification.
   */
  private Timer timer;

  /**
   * Widths are in pixels. createDatePickerFields must run before the final handleFilterTypeChange
   * call, because it is what assigns fromDate and toDate, which that call clears.
   */
  public SnapshotFilter(int nameFieldWidth, int dateFieldWidth) {
    FlexTableExtended mainContainer = new FlexTableExtended(0);

    filterTypeBox = new ListBox();
    filterTypeBox.addItem(MESSAGES.byName(), FilterType.NAME_CONTAINS.name());
    filterTypeBox.addItem(MESSAGES.byDate(), FilterType.DATE.name());
    filterTypeBox.addStyleName(APPStyle.getCss().formBoxListBox());
    filterTypeBox.addChangeHandler(new ChangeHandler() {
      @Override
      public void onChange(ChangeEvent event) {
        handleFilterTypeChange();
        filterChangeObservable.notifyObservers(null);
      }
    });

    mainContainer.setWidget(0, 0, filterTypeBox);

    nameFilterField = new TextBoxWithEvent();
    nameFilterField
        .getElement()
        .getStyle()
        .setMarginLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    nameFilterField.addStyleName(APPStyle.getCss().inputField());
    nameFilterField.getElement().getStyle().setWidth(nameFieldWidth, Style.Unit.PX);
    nameFilterField.setVisible(false);
    // Schedules instead of notifying directly; scheduling a GWT Timer again drops the pending run,
    // so a burst of edits yields one notification 1100 ms after the last one.
    nameFilterField.addTextChangeEventHandler(new TextChangeEventHandler() {
      @Override
      public void onTextChange(TextChangeEvent event) {
        timer.schedule(REACTION_TIME);
      }
    });

    mainContainer.setWidget(0, 1, nameFilterField);

    dataPickersGrid = createDatePickerFields(dateFieldWidth);
    dataPickersGrid
        .getElement()
        .getStyle()
        .setMarginLeft(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    dataPickersGrid.setVisible(false);

    mainContainer.setWidget(0, 2, dataPickersGrid);

    initWidget(mainContainer);

    // Assigned after the handlers that use it are registered; those handlers read the field only
    // when an event arrives, by which time it is set.
    timer = new Timer() {
      @Override
      public void run() {
        filterChangeObservable.notifyObservers(null);
      }
    };

    handleFilterTypeChange();
  }

  public HandlerRegistration addFilterChangeObserver(Observer<Void> observer) {
    return filterChangeObservable.registerObserver(observer);
  }

  /**
   * Only date mode can be invalid. An open-ended range, with one or both dates empty, passes. From
   * later than to fails, and so does from equal to to, because the date predicate keeps timestamps
   * >= from and < to, which no timestamp meets when both bounds are the same instant.
   */
  public ValidationResult validate() {
    if (filterTypeBox
        .getValue(filterTypeBox.getSelectedIndex())
        .equals(FilterType.DATE.name())) {
      Date dateFrom = fromDate.getValue();
      Date dateTo = toDate.getValue();

      if (dateFrom == null || dateTo == null) {
        return ValidationResult.createValid();
      } else if (dateFrom.after(dateTo)) {
        return ValidationResult.createInvalid(MESSAGES.endDateIsEarlier());
      } else if (dateFrom.equals(dateTo)) {
        return ValidationResult.createInvalid(MESSAGES.sameDate());
      } else {
        return ValidationResult.createValid();
      }
    } else {
      return ValidationResult.createValid();
    }
  }

  /**
   * Null means no filtering: empty name text in name mode, or both dates empty in date mode.
   */
  @Nullable
  public Predicate<VolumeSnapshot> getFilter() {
    FilterType selectionType = FilterType.valueOf(filterTypeBox.getValue(filterTypeBox
        .getSelectedIndex()));

    switch (selectionType) {
      case NAME_CONTAINS:
        if (Strings.isNullOrEmpty(nameFilterField.getText())) {
          return null;
        } else {
          return new Predicate<VolumeSnapshot>() {
            @Override
            public boolean test(VolumeSnapshot volumeSnapshot) {
              // Case-sensitive substring match against the text as it is when the test runs, not
              // when the predicate was built.
              return volumeSnapshot.getName().contains(nameFilterField.getText());
            }
          };
        }
      case DATE:
        if (toDate.getValue() == null && fromDate.getValue() == null) {
          return null;
        } else {
          return new Predicate<VolumeSnapshot>() {
            @Override
            public boolean test(VolumeSnapshot volumeSnapshot) {
              // A missing bound leaves that side of the range open
              Date dateFrom = fromDate.getValue();
              Date dateTo = toDate.getValue();
              // The lower bound is inclusive and the upper bound exclusive: with from at 1000 ms
              // and to at 2000 ms, a snapshot created at 1000 passes and one created at 2000 does
              // not.
              return (dateFrom == null || volumeSnapshot.getCreatedAtTimestampMillis() >= dateFrom.getTime())
                  && (dateTo == null || volumeSnapshot.getCreatedAtTimestampMillis() < dateTo.getTime());
            }
          };
        }
      default:
        throw new IllegalStateException("Unknown selection type: " + selectionType);
    }
  }

  /**
   * Clears all inputs, not only the one being hidden, so a switch always starts from an empty
   * filter. It does not notify by itself: the change handler notifies after calling it, and the
   * constructor calls it only to set the initial visibility.
   */
  private void handleFilterTypeChange() {
    nameFilterField.setText("");
    toDate.setValue(null);
    fromDate.setValue(null);
    FilterType selectionType = FilterType.valueOf(filterTypeBox.getValue(filterTypeBox.getSelectedIndex()));

    nameFilterField.setVisible(selectionType == FilterType.NAME_CONTAINS);
    dataPickersGrid.setVisible(selectionType == FilterType.DATE);
  }

  /**
   * Builds the row "from [date] to [date]" and, as a side effect, assigns the fromDate and toDate
   * fields that validate, getFilter and handleFilterTypeChange read.
   */
  private FlexTableExtended createDatePickerFields(int dateFieldWidth) {
    FlexTableExtended datePickersGrid = new FlexTableExtended(0);

    Label fromLabel = new Label("from");
    datePickersGrid.setWidget(0, 0, fromLabel);
    datePickersGrid.getWidget(0, 0).addStyleName(APPStyle.getCss().label14_16_M());
    datePickersGrid
        .getWidget(0, 0)
        .getElement()
        .getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    // Both boxes display and parse dates in the locale's short date format.
    DateTimeFormat dateFormat = DateTimeFormat.getFormat(DateTimeFormat.PredefinedFormat.DATE_SHORT);
    fromDate = new DateBox();
    fromDate.addStyleName(APPStyle.getCss().inputField());
    fromDate.getElement().getStyle().setWidth(dateFieldWidth, Style.Unit.PX);
    fromDate
        .getElement()
        .getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
    fromDate.setFormat(new DateBox.DefaultFormat(dateFormat));
    datePickersGrid.setWidget(0, 1, fromDate);

    Label toLabel = new Label("to");
    datePickersGrid.setWidget(0, 2, toLabel);
    datePickersGrid.getWidget(0, 2).addStyleName(APPStyle.getCss().label14_16_M());
    datePickersGrid
        .getWidget(0, 2)
        .getElement()
        .getStyle()
        .setMarginRight(APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);

    toDate = new DateBox();
    toDate.addStyleName(APPStyle.getCss().inputField());
    toDate.getElement().getStyle().setWidth(dateFieldWidth, Style.Unit.PX);
    toDate.setFormat(new DateBox.DefaultFormat(dateFormat));
    datePickersGrid.setWidget(0, 3, toDate);

    // Key presses in the text part are debounced like the name field, which covers dates typed by
    // hand; the value change handlers below notify at once when the box reports a new value.
    fromDate.getTextBox().addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        timer.cancel();
        timer.schedule(REACTION_TIME);
      }
    });

    fromDate.addValueChangeHandler(new ValueChangeHandler<Date>() {
      @Override
      public void onValueChange(ValueChangeEvent<Date> event) {
        filterChangeObservable.notifyObservers(null);
      }
    });

    toDate.getTextBox().addKeyUpHandler(new KeyUpHandler() {
      @Override
      public void onKeyUp(KeyUpEvent event) {
        timer.cancel();
        timer.schedule(REACTION_TIME);
      }
    });

    toDate.addValueChangeHandler(new ValueChangeHandler<Date>() {
      @Override
      public void onValueChange(ValueChangeEvent<Date> event) {
        filterChangeObservable.notifyObservers(null);
      }
    });

    return datePickersGrid;
  }
}
