package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.buttons.ExpandPlusButton;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.CheckboxState;
import com.peldavik.ui.webconsole.client.ui.widgets.checkbox.SelectionCheckBox;

import javax.annotation.Nullable;

/**
 * A panel that shows the expand button and a selection box. Meant to be used on top
 * of list widget, e.g a table.
 * @see ExpandPlusButton
 */
public class OptionsBox extends Composite {

  protected static final WidgetMessages MESSAGES =
      GWT.create(WidgetMessages.class);

  public interface WidgetMessages extends Messages {
    @DefaultMessage("Action menu")
    @Description("Title for the action menu widget")
    String actionWidget();
  }

  public interface Resources extends ClientBundle {
    @Source("css/OptionsBox.css")
    Css css();

    interface Css extends CssResource {
      String expandButtonPanel();

      String selectBoxPanel();

      String actionWidgetPanel();

      String optionsBox();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  protected static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  /**
   * Relays value changes from the lazily created expand button, so observers registered before
   * enableExpandButton still get events.
   */
  private Observable<Boolean> expandButtonValueObservable = Observable.createObservable();
  private final Observable<Boolean> selectBoxObservable = Observable.createObservable();

  private SimplePanel expandButtonPanel;

  private SimplePanel selectBoxPanel;

  private SimplePanel actionWidgetPanel;

  /**
   * The selection box which determines the state of check box of the parent table(header).
   */
  @Nullable
  private SelectionCheckBox selectBox;

  /**
   * The plus button to show to expand the current sub-table/details of widget.
   */
  private ExpandPlusButton expandButton;

  /**
   * The kind of expand button type we are to show, a simple expand/collapse or a
   * view/expand/collapse.
   */
  private ExpandPlusButton.Extention expandButtonExtention;

  /**
   * Construct an instance.
   * @param expandButtonExtention the kind of expand button type we are to show, a simple
   *                              expand/collapse or a view/expand/collapse.
   */
  public OptionsBox(ExpandPlusButton.Extention expandButtonExtention) {
    // Stored until the expand button is first created in enableExpandButton.
    this.expandButtonExtention = expandButtonExtention;

    final HorizontalPanel mainPanel = new HorizontalPanel();
    mainPanel.addStyleName(CSS.optionsBox());

    selectBoxPanel = new SimplePanel();
    selectBoxPanel.addStyleName(CSS.selectBoxPanel());
    mainPanel.add(selectBoxPanel);

    expandButtonPanel = new SimplePanel();
    expandButtonPanel.addStyleName(CSS.expandButtonPanel());
    mainPanel.add(expandButtonPanel);

    actionWidgetPanel = new SimplePanel();
    actionWidgetPanel.addStyleName(CSS.actionWidgetPanel());
    mainPanel.add(actionWidgetPanel);

    initWidget(mainPanel);
  }
    
  public OptionsBox() {
    this(ExpandPlusButton.Extention.EXPAND_COLLAPSE);
  }
  
  /**
   * Registers an observer notified when the expand button value changes.
   */
  public HandlerRegistration addExpandButtonValueObserver(
      Observer<Boolean> expandButtonObserver) {
    return expandButtonValueObservable.registerObserver(expandButtonObserver);
  }

  /**
   * Registers an observer notified with whether the select box is checked.
   */
  public HandlerRegistration addSelectBoxObserver(Observer<Boolean> observer) {
    return selectBoxObservable.registerObserver(observer);
  }

  /**
   * Toggles the expand button value and fires the change event.
   */
  public void fireClickExpandButton() {
    // Passing true fires a ValueChangeEvent, so expand observers are notified as if the user
    // clicked.
    if(expandButton == null) return; // NOOP
    expandButton.setValue(!expandButton.getValue(), true);
  }

  /**
   * Enables or disables the expand button.
   */
  public void enableExpandButton(boolean enabled) {
    // Disabling only detaches the button; the instance and its handler are kept and reused when
    // enabled again.
    if(!enabled) {
      expandButtonPanel.clear();
      return;
    }

    // Created once so the value-change handler is registered only a single time.
    if(expandButton == null) {
      expandButton = new ExpandPlusButton(expandButtonExtention);
      expandButton.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
        @Override
        public void onValueChange(ValueChangeEvent<Boolean> event) {
          expandButtonValueObservable.notifyObservers(event.getValue());
        }
      });
    }
    // Prevents adding the button again when it is already shown.
    if(expandButtonPanel.getWidget() == null) {
      expandButtonPanel.add(expandButton);
    }
  }

  /**
   * Sets the expand button value i.e. if it need to be expanded or not.
   */
  public void setExpandButtonValue(boolean expanded) {
    if(expandButton == null) return;// NOOP

    // Sets the value without firing an event, so observers are not notified; the style is updated
    // by hand to match.
    expandButton.setValue(expanded);
    expandButton.setExpandedStyle(expanded);
  }

  /**
   * Enables or disables the selection box.
   */
  public void enableSelectionBox(boolean enabled) {
    // Disabling detaches the box but keeps its instance and state for later reuse.
    if(!enabled) {
      selectBoxPanel.clear();
      return;
    }

    if(selectBox == null) {
      selectBox = new SelectionCheckBox();
      selectBox.addValueChangeHandler(new ValueChangeHandler<CheckboxState>() {
        @Override
        public void onValueChange(ValueChangeEvent<CheckboxState> event) {
          // Any state other than CHECKED is reported as false.
          selectBoxObservable.notifyObservers(event.getValue() == CheckboxState.CHECKED ?
              true : false);
        }
      });
    }

    if(selectBoxPanel.getWidget() == null) {
      selectBoxPanel.add(selectBox);
    }
  }

  /**
   * Set the state of select box.
   * @param value The state to be set.
   */
  public void setSelectionBoxValue(CheckboxState value) {
    // Ignored until enableSelectionBox(true) has created the box.
    if(selectBox != null) {
      selectBox.setValue(value);
    }
  }

  /**
   * @param actionWidget widget for performing some action on a record in
   *                     the table.
   */
  public void setActionWidget(@Nullable Widget actionWidget) {
    if (actionWidget == null) {
      actionWidgetPanel.clear();
    } else {
      // Cleared first because a SimplePanel holds only one widget and would reject a second add.
      actionWidgetPanel.clear();
      actionWidgetPanel.add(actionWidget);
    }
  }

  /**
   * Show/hide the action widget.
   */
  public void setActionWidgetVisible(boolean visible) {
    actionWidgetPanel.setVisible(visible);
  }
}
