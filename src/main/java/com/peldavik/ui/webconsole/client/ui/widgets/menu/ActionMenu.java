/*
 * Supplies a Menu button that shows the caller's escaped text followed by a down-caret icon,
 * inside a panel styled by this class's CSS bundle and the shared application style.
 * createMenuButtonPanel builds the HTML widget that setButtonText later fills, so that panel must
 * exist before any text is set. The constructor asks for left alignment and passes autoHide
 * through.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;

public abstract class ActionMenu extends Menu {
  public interface Resources extends ClientBundle {
    @Source("css/ActionMenu.css")
    Css css();

    public interface Css extends CssResource {
      String menuButton();

      String container();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);

  private static final Resources.Css CSS = RES.css();
  static {
    // Injects the stylesheet once, when the class loads, so the class names returned by CSS take
    // effect before any instance is built.
    CSS.ensureInjected();
  }

  private HTML buttonText;

  public ActionMenu(String text, boolean autoHide) {
    super(PopupPanelAlignable.Align.LEFT, autoHide);
    setButtonText(text);
  }

  public void setButtonText(String text) {
    // The text is escaped, so any markup in it shows literally; only the icon and its spacing span
    // are raw HTML.
    SafeHtml buttonText = new SafeHtmlBuilder().appendEscaped(text)
        .appendHtmlConstant("<span style='margin-left: 16px;'>")
        .append(SharedIcons.CARET_DOWN_ACTION_ICON).appendHtmlConstant("</span>")
        .toSafeHtml();
    this.buttonText.setHTML(buttonText);
  }



  @Override
  protected FocusableWidget createMenuButtonPanel() {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(CSS.container());
    panel.addStyleName(APPStyle.getCss().actionMenuContainer());

    buttonText = new HTML();
    panel.add(buttonText);
    FocusableWidget widget = new FocusableWidget(panel);
    widget.addStyleName(CSS.menuButton());
    return widget;
  }
}
