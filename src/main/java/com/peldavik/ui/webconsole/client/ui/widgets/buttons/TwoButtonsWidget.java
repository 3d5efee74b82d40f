/*
 * Lays out two buttons side by side in one table row and sends their clicks to two abstract hooks
 * that subclasses fill in. Both buttons get the app's primary-button style, and only the first
 * also gets the firstButton class. Subclasses reach the buttons through the getters, for example
 * to enable or disable one. They can add classes to the table through addButtonPanelStyle.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.buttons;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;

/**
 * This class represents two buttons at the bottom of an forms for the user to confirm an edit
 * action or cancel it.
 * 
 */
public abstract class TwoButtonsWidget extends Composite {

  public interface Resources extends ClientBundle {
    @Source("css/TwoButtons.css")
    Css css();

    interface Css extends CssResource {
      String buttonPanel();
      String firstButton();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);
  /**
   * Public so code outside the class can reuse these generated class names. The static block
   * injects the stylesheet once per class load.
   */
  public static final Resources.Css CSS = RES.css();
  static {
    CSS.ensureInjected();
  }

  private Button firstButton;
  private Button secondButton;

  private FlexTableExtended panel;

  public TwoButtonsWidget(String firstText, String secondText) {
    panel = new FlexTableExtended(0);
    panel.addStyleName(CSS.buttonPanel());

    firstButton = new Button(firstText);
    firstButton.addStyleName(APPStyle.getCss().primaryButton());
    firstButton.addStyleName(CSS.firstButton());
    firstButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        // Runs only on a click, after the whole object is built, so fields a subclass sets after
        // this constructor are already in place.
        processFirstButtonClick();
      }
    });
    panel.setWidget(0, 0, firstButton);

    secondButton = new Button(secondText);
    secondButton.addStyleName(APPStyle.getCss().primaryButton());
    secondButton.addClickHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        processSecondButtonClick();
      }
    });
    // The first button sits in cell 0 and the second in cell 1 of row 0, so the first comes first
    // in the row.
    panel.setWidget(0, 1, secondButton);
    initWidget(panel);
  }

  protected abstract void processFirstButtonClick();

  protected abstract void processSecondButtonClick();

  public Button getFirstButton() {
    return firstButton;
  }

  public Button getSecondButton() {
    return secondButton;
  }

  protected void addButtonPanelStyle(String styleName) {
    panel.addStyleName(styleName);
  }
}
