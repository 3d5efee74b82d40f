/*
 * Builds a labelled configuration block: a table row with the title and, optionally, a widget
 * beside it, then an optional HTML description, then a panel that callers fill through addWidget.
 * The stylesheet is injected once when the class loads, so every instance finds its classes
 * defined. When no side widget is given, the table stretches to full width and the title does not
 * get the addon style.
 */
package com.peldavik.ui.webconsole.client.ui.policies.widgets;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

import javax.annotation.Nullable;

public class PolicyConfigBlockStyleEntryCell extends Composite {

  public interface Resources extends ClientBundle {

    public interface Css extends CssResource {

      String titleLabel();

      String descriptionLabel();

      String widgetPanel();

      String labelWithAddon();
    }

    /**
     * The styles used in this entry cell.
     */
    @ClientBundle.Source("../css/PolicyConfigBlockStyleEntryCell.css")
    Css css();
  }

  /**
   * RES and CSS are static, so all instances share one bundle, and their style names come from the
   * css file named on css().
   */
  public static final Resources RES = GWT.create(PolicyConfigBlockStyleEntryCell.Resources.class);
  public static final Resources.Css CSS = RES.css();

  static {
    // Runs once per class load, before any constructor applies these class names.
    CSS.ensureInjected();
  }

  private FlowPanel widgetPanel;

  public PolicyConfigBlockStyleEntryCell(String title, @Nullable String description,
      @Nullable Widget w) {
    FlowPanel flowPanel = new FlowPanel();

    FlexTableExtended grid = new FlexTableExtended(0);
    // With no side widget the title is the only cell, so full width lets it span the whole block.
    if (w == null) {
      grid.getElement().getStyle().setWidth(100, Style.Unit.PCT);
    }
    flowPanel.add(grid);

    Label lblTitle = new Label(title);
    lblTitle.addStyleName(APPStyle.getCss().label14_16_M());
    lblTitle.addStyleName(APPStyle.getCss().labelUppercase());
    lblTitle.addStyleName(CSS.titleLabel());
    // The boolean form of setStyleName adds the addon class only when w is non-null and removes it
    // otherwise.
    lblTitle.setStyleName(CSS.labelWithAddon(), w != null);
    grid.setWidget(0, 0, lblTitle);

    if (w != null) {
      grid.setWidget(0, 1, w);
    }

    if (!Strings.isNullOrEmpty(description)) {
      // HTML renders markup in the description; both null and "" skip this block entirely.
      HTML labelDescription = new HTML(description);
      labelDescription.addStyleName(APPStyle.getCss().label12_18_M_g());
      labelDescription.addStyleName(CSS.descriptionLabel());
      flowPanel.add(labelDescription);
    }

    // Created before initWidget and placed last, so widgets added later always appear below the
    // title and description.
    widgetPanel = new FlowPanel();
    widgetPanel.addStyleName(CSS.widgetPanel());
    flowPanel.add(widgetPanel);
    initWidget(flowPanel);
  }

  public void addWidget(IsWidget w) {
    // Widgets are appended in call order; this works at any time after construction.
    widgetPanel.add(w);
  }

}
