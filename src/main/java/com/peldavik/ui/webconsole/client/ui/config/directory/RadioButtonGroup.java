package com.peldavik.ui.webconsole.client.ui.config.directory;

import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RadioButton;
import com.google.gwt.user.client.ui.Widget;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Radio buttons of one group, each with a label and a key; selecting one fires a value change
 * event with its key.
 */
public class RadioButtonGroup extends Composite implements HasValueChangeHandlers<String> {

  /**
   * Every button gets this name, so the browser lets only one of them be selected at a time.
   */
  private final String groupName;
  private final FlowPanel panel = new FlowPanel();
  /**
   * Kept in adding order, so getSelectedKey reports the first selected button in that order.
   * Adding a key twice replaces its entry here, but the earlier button stays on screen.
   */
  private final Map<String, RadioButton> buttons = new LinkedHashMap<>();

  public RadioButtonGroup(String groupName) {
    this.groupName = groupName;
    initWidget(panel);
  }

  /**
   * Adds a radio button with the given label after the others.
   */
  public void addRadioButton(String title, final String key) {
    RadioButton radioButton = new RadioButton(groupName);
    radioButton.addValueChangeHandler(new ValueChangeHandler<Boolean>() {
      @Override
      public void onValueChange(ValueChangeEvent<Boolean> event) {
        // Events carrying false are dropped, so the group fires only for a selection, with the key
        // of the selected button.
        if (Boolean.TRUE.equals(event.getValue())) {
          ValueChangeEvent.fire(RadioButtonGroup.this, key);
        }
      }
    });
    Label radioButtonLabel = new Label(title);
    HorizontalPanel artifacts = new HorizontalPanel();
    artifacts.add(radioButton);
    artifacts.add(radioButtonLabel);
    // Called before the button is registered and put on screen, so a subclass styles it before it
    // appears.
    addStyle(artifacts, radioButton, radioButtonLabel);
    buttons.put(key, radioButton);
    panel.add(artifacts);
  }

  /**
   * Lets subclasses style the parts of a newly added radio button: the panel holding it and its
   * label, the button and the label.
   */
  protected void addStyle(Widget artifacts, RadioButton radioButton, Label radioButtonLabel) {
  }

  /**
   * Selects or unselects the radio button of the key; selecting fires a value change event.
   */
  public void setItemSelected(String key, boolean selected) {
    RadioButton radioButton = buttons.get(key);
    if (radioButton != null) {
      // A key without a button is ignored. GWT fires only if the value really changes, and
      // unselecting is dropped by the handler above, so the group fires only when a button becomes
      // selected.
      radioButton.setValue(selected, true);
    }
  }

  /**
   * The key of the selected radio button, or null if none is selected.
   */
  public String getSelectedKey() {
    for (Map.Entry<String, RadioButton> entry : buttons.entrySet()) {
      if (Boolean.TRUE.equals(entry.getValue().getValue())) {
        return entry.getKey();
      }
    }
    return null;
  }

  public void setEnabled(boolean enabled) {
    // All buttons are enabled or disabled alike; their labels stay unchanged.
    for (RadioButton radioButton : buttons.values()) {
      radioButton.setEnabled(enabled);
    }
  }

  @Override
  public HandlerRegistration addValueChangeHandler(ValueChangeHandler<String> handler) {
    // Handlers get the key of the newly selected button as the event value.
    return addHandler(handler, ValueChangeEvent.getType());
  }
}
