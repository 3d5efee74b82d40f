/*
 * Lets the user enter a time of day as two integer boxes, hours and minutes, with the mouse wheel
 * stepping either one and wrapping at its limit. Typing and wheel steps both notify one shared
 * observable, which carries no payload, so observers must read getHour and getMinutes themselves.
 * Handler registrations are kept in fields and added or removed to match each box's enabled state.
 * They are dropped on detach and added again on attach, and null checks keep each handler
 * registered at most once.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.shared;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.MouseWheelEvent;
import com.google.gwt.event.dom.client.MouseWheelHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.NumberFormat;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.IntegerBox;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

public class TimePicker extends Composite {

  public interface Resources extends ClientBundle {
    @Source("css/TimePicker.css")
    Css css();

    interface Css extends CssResource {
      String timePanel();

      String timeBox();

      String timeLabel();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  /**
   * The "00" pattern pads to two digits, so the boxes show 07 rather than 7.
   */
  private static final NumberFormat TIME_FORMATTER = NumberFormat.getFormat("00");
  static {
    CSS.ensureInjected();
  }

  /**
   * Largest valid values; scrollAction wraps past them to 0, and below 0 back to them.
   */
  private static final int LIMIT_HOURS = 23;
  private static final int LIMIT_MINUTES = 59;

  private IntegerBox hourBox;
  private IntegerBox minutesBox;
  /**
   * Shared by all four handlers, so an observer cannot tell which box changed or whether the
   * change came from typing or the wheel.
   */
  private Observable<Void> changeObservable = Observable.createObservable();

  private HandlerRegistration hourChangeHandler;
  /**
   * A null registration means no handler is currently attached; the add and remove methods depend
   * on this.
   */
  private HandlerRegistration minutesChangeHandler;

  private HandlerRegistration hourScrollHandler;
  private HandlerRegistration minutesScrollHandler;

  public TimePicker() {
    FlowPanel container = new FlowPanel();
    HorizontalPanel panel = new HorizontalPanel();
    panel.addStyleName(CSS.timePanel());
    Label label = new Label(":");
    label.addStyleName(CSS.timeLabel());
    label.addStyleName(APPStyle.getCss().label14_17_M());

    hourBox = new IntegerBox();
    hourBox.addStyleName(APPStyle.getCss().inputField());
    hourBox.addStyleName(CSS.timeBox());
    // Registers handlers already, before the widget is attached; the later onAttach call finds
    // them in place and adds nothing.
    setHourHandlers(hourBox);

    minutesBox = new IntegerBox();
    minutesBox.addStyleName(APPStyle.getCss().inputField());
    minutesBox.addStyleName(CSS.timeBox());
    setMinutesHandler(minutesBox);

    panel.add(hourBox);
    panel.add(label);
    panel.add(minutesBox);
    container.add(panel);

    initWidget(container);
  }

  /**
   * The returned registration is the way to unsubscribe; observers receive null as the event
   * value.
   */
  public HandlerRegistration addChangeObserver(Observer<Void> callback) {
    return changeObservable.registerObserver(callback);
  }

  public void setHour(Integer hour) {
    // Calls from code do not notify observers. Only user edits and wheel steps do, and the wheel
    // handlers notify explicitly. Values are not checked against the 0–23 range here.
    hourBox.setValue(hour);
    if (hour == null) {
      return;
    }
    // Sets the text after the value so it shows two digits, such as 05 rather than 5.
    hourBox.setText(TIME_FORMATTER.format(hour));
  }

  public Integer getHour() {
    // Null when the box is empty or its text does not parse. A typed out-of-range number such as
    // 30 is returned as is.
    return hourBox.getValue();
  }

  public void setMinutes(Integer minute) {
    minutesBox.setValue(minute);
    if (minute == null) {
      return;
    }
    minutesBox.setText(TIME_FORMATTER.format(minute));
  }

  public Integer getMinutes() {
    return minutesBox.getValue();
  }

  public void setFocusOnHour(boolean focus) {
    hourBox.setFocus(focus);
  }

  public void setFocusOnMinutes(boolean focus) {
    minutesBox.setFocus(focus);
  }

  public void enableHour(boolean value) {
    // Registration is re-synced after the state change: enabling adds any missing handlers and
    // disabling removes them.
    hourBox.setEnabled(value);
    setHourHandlers(hourBox);
  }

  public void enableMinutes(boolean value) {
    minutesBox.setEnabled(value);
    setMinutesHandler(minutesBox);
  }

  @Override
  protected void onAttach() {
    // Restores only the handlers of enabled boxes, matching what onDetach removed.
    super.onAttach();
    setHourHandlers(hourBox);
    setMinutesHandler(minutesBox);
  }

  /**
   * Registrations are removed and their fields cleared, so handlers are added again on
   * reattach.
   */
  @Override
  protected void onDetach() {
    super.onDetach();
    if (hourChangeHandler != null) {
      hourChangeHandler.removeHandler();
      hourChangeHandler = null;
    }
    if (minutesChangeHandler != null) {
      minutesChangeHandler.removeHandler();
      minutesChangeHandler = null;
    }
    if (hourScrollHandler != null) {
      hourScrollHandler.removeHandler();
      hourScrollHandler = null;
    }
    if (minutesScrollHandler != null) {
      minutesScrollHandler.removeHandler();
      minutesScrollHandler = null;
    }
  }

  /**
   * Handlers are attached only while the box is enabled and removed when it is disabled, so a
   * disabled box sends no change events.
   */
  private void setHourHandlers(IntegerBox hourInput) {
    addHourScrollHandler(hourInput.isEnabled());
    addHourChangeHandler(hourInput.isEnabled());
  }

  private void setMinutesHandler(IntegerBox minutesInput) {
    addMinutesScrollHandler(minutesInput.isEnabled());
    addMinutesChangeHandler(minutesInput.isEnabled());
  }

  /**
   * The null check keeps a second registration from firing observers twice per change.
   */
  private void addHourChangeHandler(boolean value) {
    if (value) {
      if (hourChangeHandler == null) {
        hourChangeHandler = hourBox.addChangeHandler(new ChangeHandler() {

          @Override
          public void onChange(ChangeEvent event) {
            changeObservable.notifyObservers(null);
          }
        });
      }
    } else {
      if (hourChangeHandler != null) {
        hourChangeHandler.removeHandler();
        hourChangeHandler = null;
      }
    }
  }

  private void addMinutesChangeHandler(boolean value) {
    if (value) {
      if (minutesChangeHandler == null) {
        minutesChangeHandler = minutesBox.addChangeHandler(new ChangeHandler() {

          @Override
          public void onChange(ChangeEvent event) {
            changeObservable.notifyObservers(null);
          }
        });
      }
    } else {
      if (minutesChangeHandler != null) {
        minutesChangeHandler.removeHandler();
        minutesChangeHandler = null;
      }
    }
  }

  private void addHourScrollHandler(boolean value) {
    if (value) {
      if (hourScrollHandler == null) {
        hourScrollHandler = hourBox.addMouseWheelHandler(new MouseWheelHandler() {

          @Override
          public void onMouseWheel(MouseWheelEvent event) {
            // Goes through setHour, so a wheel step also gets two-digit text. Example: 23 with the
            // wheel up becomes 0 and shows 00.
            setHour(scrollAction(event, hourBox.getValue(), TimeType.HOURS));
            changeObservable.notifyObservers(null);
          }
        });
      }
    } else {
      if (hourScrollHandler != null) {
        hourScrollHandler.removeHandler();
        hourScrollHandler = null;
      }
    }
  }

  private void addMinutesScrollHandler(boolean value) {
    if (value) {
      if (minutesScrollHandler == null) {
        minutesScrollHandler = minutesBox.addMouseWheelHandler(new MouseWheelHandler() {

          @Override
          public void onMouseWheel(MouseWheelEvent event) {
            // Example: an empty minutes box counts as 0, and the wheel down gives -1, which wraps
            // to 59.
            setMinutes(scrollAction(event, minutesBox.getValue(), TimeType.MINUTES));
            changeObservable.notifyObservers(null);
          }

        });
      }
    } else {
      if (minutesScrollHandler != null) {
        minutesScrollHandler.removeHandler();
        minutesScrollHandler = null;
      }
    }
  }

  /**
   * Wheel down decrements, wheel up increments, with wrap around: 23 + 1 becomes 0 for hours, 0 -
   * 1 becomes 59 for minutes. An empty box counts as 0.
   */
  private static final int scrollAction(MouseWheelEvent event, Integer value, TimeType type) {
    /* Extract the value from the integer input field */
    int time = value == null ? 0 : value;
    // Stays 0 only if a TimeType had no case; both constants set it below.
    int limit = 0;
    if (event.getDeltaY() > 0) {
      /* Decrement the value */
      time--;
    } else {
      /*
       * increment the value
       */
      time++;
    }

    /* Get the limit for the input field */
    switch (type) {
      case HOURS:
        limit = LIMIT_HOURS;
        break;
      case MINUTES:
        limit = LIMIT_MINUTES;
        break;
    }

    /* Normalize time input */
    if (time > limit) {
      time = 0;
    } else if (time < 0) {
      time = limit;
    }

    /* User has modified the value prevent default scrolling */
    DOM.eventGetCurrentEvent().preventDefault();

    return time;
  }

  /**
   * Used only to choose which limit scrollAction wraps at.
   */
  enum TimeType {
    HOURS, MINUTES
  }
}
