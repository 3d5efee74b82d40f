/*
 * Shows a radio button group with a single-slot panel below it. Each radio key can be tied to a
 * widget, and choosing that key swaps the widget into the panel, then tells registered observers
 * which key was chosen. Buttons and their widgets are registered through addRadioButton, while the
 * selection itself is held by the RadioButtonGroup.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.configtab;

import com.google.common.collect.Maps;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.config.directory.RadioButtonGroup;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import java.util.Map;

public class RadioButtonBox extends Composite {

  private final Observable<String> changeObservable = Observable.createObservable();

  private RadioButtonGroup radioGroup;

  private SimplePanel container;

  /**
   * Maps each radio key to the widget shown when that key is chosen. A null widget is stored as
   * well, and a repeated key replaces the earlier widget.
   */
  private Map<String, Widget> widgetMap = Maps.newHashMap();

  public RadioButtonBox(String groupName) {
    FlexTableExtended flexTable = new FlexTableExtended(0);
    // The anonymous subclass overrides addStyle so each group, button and label gets the
    // config-tab styling.
    radioGroup = new RadioButtonGroup(groupName) {
      @Override
      protected void addStyle(
          Widget artifacts, RadioButton radioButton, Label radioButtonLabel) {
        artifacts.addStyleName(APPStyle.getCss().configRadioButtonGroup());
        radioButton
            .getElement()
            .getStyle()
            .setMarginRight(
                APPStyle.getCss().marginItemAndRightLabel(), Style.Unit.PX);
        radioButtonLabel.addStyleName(APPStyle.getCss().label14_18_R());
      }
    };
    flexTable.setWidget(0, 0, radioGroup);
    radioGroup.addValueChangeHandler(new ValueChangeHandler<String>() {

      @Override
      public void onValueChange(ValueChangeEvent<String> event) {
        // The handler reads container, which is assigned only after this handler is attached, so
        // no value change may fire before the constructor finishes.
        Widget widget = widgetMap.get(event.getValue());
        // Clearing first keeps at most one key's widget in the panel. A key with no widget, or a
        // null one, leaves the panel empty.
        container.clear();
        if (widget != null) {
          container.add(widget);
        }
        // Observers receive the key only after the panel already shows that key's widget.
        changeObservable.notifyObservers(event.getValue());
      }
    });
    container = new SimplePanel();
    flexTable.setWidget(1, 0, container);
    initWidget(flexTable);
  }

  public HandlerRegistration addChangeObserver(Observer<String> observer) {
    return changeObservable.registerObserver(observer);
  }

  public void addRadioButton(
      String title, String key, Widget widget, boolean applyRadioButtonGroupStyling) {
    radioGroup.addRadioButton(title, key);
    // With styling on, the widget gets the group container style; otherwise it gets only a top
    // margin. A null widget gets neither but is still put in the map.
    if (applyRadioButtonGroupStyling && widget != null) {
      widget.addStyleName(APPStyle.getCss().configRadioButtonGroupWidgetContainer());
    } else if (widget != null) {
      widget
          .getElement()
          .getStyle()
          .setMarginTop(APPStyle.getCss().marginBetweenConfigEntryRows(), Style.Unit.PX);
    }
    widgetMap.put(key, widget);
  }

  public void setItemSelected(String key, boolean selected) {
    radioGroup.setItemSelected(key, selected);
  }

  public void setEnabled(boolean enabled) {
    radioGroup.setEnabled(enabled);
  }

  public String getSelectedKey() {
    return radioGroup.getSelectedKey();
  }
}
