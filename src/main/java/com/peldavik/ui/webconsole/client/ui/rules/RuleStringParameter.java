/*
 * Text input for a TEXT sensor parameter: a TextBox wrapped in a FlowPanel that implements the
 * RuleParameter operations by reading and writing the box directly. Values are kept as text, so
 * numeric access goes through string conversion.
 */
package com.peldavik.ui.webconsole.client.ui.rules;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

/** Widget to display a alert sensor parameter of type TEXT. */
public class RuleStringParameter extends Composite implements RuleParameter {
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();

  static {
    // Injects the stylesheet once when the class loads, so its customInputField class exists
    // before any constructor applies it.
    CSS.ensureInjected();
  }

  private TextBox valueBox;

  public RuleStringParameter() {
    FlowPanel flowPanel = new FlowPanel();
    this.valueBox = new TextBox();
    this.valueBox.addStyleName(APPStyle.getCss().inputField());
    // The box carries both the shared application input style and this widget's own class.
    this.valueBox.addStyleName(CSS.customInputField());
    flowPanel.add(this.valueBox);
    initWidget(flowPanel);
  }

  @Override
  public boolean hasValue() {
    return this.valueBox.getValue() != null;
  }

  @Override
  public void setValue(String value) {
    this.valueBox.setValue(value);
  }

  @Override
  public void setValue(Long value) {
    // Long values are stored as their decimal text; for example, 42 becomes "42".
    this.valueBox.setValue(String.valueOf(value));
  }

  @Override
  public String getValue() {
    return this.valueBox.getValue();
  }

  @Override
  public Long getLongValue() {
    // Throws NumberFormatException when the box holds text that is not a whole number, including
    // empty text.
    return Long.parseLong(valueBox.getValue());
  }

  @Override
  public void setEnabled(boolean enabled) {
    this.valueBox.setEnabled(enabled);
  }

  public interface Resources extends ClientBundle {
    @Source("css/RuleParameter.css")
    Css css();

    public static interface Css extends CssResource {
      String customInputField();

      String customListBox();
    }
  }
}
