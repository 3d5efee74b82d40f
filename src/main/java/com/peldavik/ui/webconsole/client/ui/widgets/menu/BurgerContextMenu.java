/*
 * Supplies a Menu button that shows a solid vertical-ellipsis icon from FontAwesome5, tinted with
 * the application's primary action color, inside panels styled by this class's CSS bundle. The
 * constructor asks the Menu base for the LEFT_WITHIN_VIEW_PORT alignment and passes autoHide
 * through. createMenuButtonPanel returns the FocusableWidget that serves as the clickable button.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.menu;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.dialogbox.PopupPanelAlignable;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

/**
 * A context menu similar to {@link ActionMenu}, but with burger icon. The
 * useful difference is that this one align itself to view port instead of
 * parent element.
 * 
 *
 */
public abstract class BurgerContextMenu extends Menu {

  public interface Resources extends ClientBundle {
    @ClientBundle.Source("css/BurgerContextMenu.css")
    Css css();

    public interface Css extends CssResource {
      String container();

      String menuButton();

      String icon();
    }
  }

  private static final Resources RES = GWT.create(Resources.class);

  private static final Resources.Css CSS = RES.css();
  static {
    // Injected once at class load, so the container, button and icon classes apply to every
    // instance.
    CSS.ensureInjected();
  }

  public BurgerContextMenu(boolean autoHide) {
    super(PopupPanelAlignable.Align.LEFT_WITHIN_VIEW_PORT, autoHide);
  }

  @Override
  protected FocusableWidget createMenuButtonPanel() {
    FlowPanel panel = new FlowPanel();
    panel.addStyleName(CSS.container());

    HTML html = new HTML(new FontAwesome5.Builder().icon(FontAwesome5.Icon.ELIPSIS_V)
        .style(FontAwesome5.Style.SOLID).build()
        .toSafeHtml());
    html.addStyleName(CSS.icon());
    // The color is set inline from the shared style, so it takes precedence over any color in the
    // bundled stylesheet.
    html.getElement().getStyle().setColor(
        APPStyle.getCss().primaryActionColor());
    panel.add(html);

    // Wrapping the panel in FocusableWidget gives it a tab index and focus control that a plain
    // panel lacks.
    FocusableWidget w = new FocusableWidget(panel);
    w.addStyleName(CSS.menuButton());
    return w;
  }
}
