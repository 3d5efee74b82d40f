/*
 * Shows one menu icon by swapping an inactive and an optional active HTML image inside a single
 * panel. setActive picks the image by active state and adds the active style, while onHover
 * previews the active image without that style and is ignored while active. Without an active
 * image, the inactive one is always shown.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.SimplePanel;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MenuIconContainer extends Composite {

  private HTML inactiveIcon;
  private HTML activeIcon;
  private SimplePanel imageContainer;
  private boolean isActive;

  public MenuIconContainer(@Nonnull HTML inactiveIcon, @Nullable HTML activeIcon) {
    this.inactiveIcon = inactiveIcon;
    this.activeIcon = activeIcon;

    imageContainer = new SimplePanel(inactiveIcon);
    imageContainer.setStyleName(APPStyle.getCss().menuIcon());
    initWidget(imageContainer);
  }

  public void setActive(boolean isActive) {
    this.isActive = isActive;
    if (activeIcon == null) {
      return;
    }
    imageContainer.clear();
    HTML displayIcon = isActive ? activeIcon : inactiveIcon;
    displayIcon.setStyleName(APPStyle.getCss().menuIconActive(), isActive);
    imageContainer.add(displayIcon);
  }

  public void onHover(boolean isHover) {
    // Hover must not replace the icon of an active entry, otherwise moving the pointer out would
    // show the inactive image.
    if (isActive || activeIcon == null) {
      return;
    }
    imageContainer.clear();
    HTML displayIcon = isHover ? activeIcon : inactiveIcon;
    displayIcon.setStyleName(APPStyle.getCss().menuIconActive(), false);
    imageContainer.add(displayIcon);
  }
}
