/*
 * Builds one clickable entry of the first-level menu, either from a caller-supplied widget or from
 * a name and optional icon, and forwards any click on it to click observers with a null value. The
 * name-based path assembles a styled panel holding an active indicator, a headline label, the
 * optional icon, a hidden counter, a status label and an empty placeholder. It keeps references to
 * these parts so setCount, setCountColor, setStatusIndicator, setStatusTooltip and setActive can
 * restyle them later. The label-updating methods rely on the name-based constructor, because only
 * createEntryByName creates those labels.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.common.base.Strings;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import javax.annotation.Nullable;

/**
 * Widget to display menu item in first level menu widget.
 */
public class MenuEntryWidget extends Composite {

  /**
   * Fires with a null value whenever the root widget receives a DOM click; observers register
   * through addClickObserver.
   */
  private final Observable<Void> clickObservable = Observable.createObservable();
  private final Observable<Void> configObservable = Observable.createObservable();
  private Label statusLabel;
  private SimplePanel placeholderPanel;
  private MenuIconContainer iconContainer;
  /**
   * Chooses the styling path in setActive: entries with a submenu only toggle a style, others also
   * drive the indicator and the icon.
   */
  private boolean hasSubMenu;
  private Label counterLabel;
  private SimplePanel menuActiveIndicator;

  /** Wraps an already built widget as a menu entry. */
  public MenuEntryWidget(Widget entry) {
    // Wrapped entries get no indicator, counter, status label or icon, so only click handling and
    // the active style class apply to them.
    this(/* name= */null, /* icon= */null, entry, /* hasSubMenu= */false);
  }

  public MenuEntryWidget(String name, @Nullable MenuIconContainer icon, boolean hasSubMenu) {
    this(name, icon, /* entry= */null, hasSubMenu);
  }

  private MenuEntryWidget(@Nullable String name, @Nullable MenuIconContainer icon, @Nullable Widget entry,
      boolean hasSubMenu) {
    this.iconContainer = icon;
    this.hasSubMenu = hasSubMenu;

    // A supplied widget takes precedence; name and icon are used only to build a widget when entry
    // is null.
    Widget widget = entry;
    if (widget == null) {
      widget = createEntryByName(name, icon);
    }
    // The handler sits on the root widget, so clicks on any child, including the icon or the
    // counter, reach the click observers.
    widget.addDomHandler(new ClickHandler() {
      @Override
      public void onClick(ClickEvent event) {
        clickObservable.notifyObservers(null);
      }
    }, ClickEvent.getType());

    initWidget(widget);
  }

  public HandlerRegistration addClickObserver(Observer<Void>observer) {
    return clickObservable.registerObserver(observer);
  }

  public HandlerRegistration addConfigObserver(Observer<Void>observer) {
    return configObservable.registerObserver(observer);
  }

  public void setCount(String value) {
    if (Strings.isNullOrEmpty(value)) {
      // The counter stays as it is when no value is given.
      return;
    }
    // The counter starts hidden in createEntryByName and is revealed by the first non-empty value;
    // nothing in this method hides it again.
    counterLabel.setVisible(true);
    counterLabel.setText(value);
  }

  public void setCountColor(String color) {
    counterLabel.getElement().getStyle().setColor(color);
  }

  public void setActive(boolean active) {
    // Entries with a submenu only toggle the top-level active style; other entries toggle the
    // entry style and, when present, the indicator bar and the icon's active image.
    if (hasSubMenu) {
      getWidget().setStyleName(APPStyle.getCss().activeTopLevelMenuEntry(), active);
    } else {
      getWidget().setStyleName(APPStyle.getCss().activeMenuEntry(), active);
      // Null for wrapped entries, which never run createEntryByName.
      if (menuActiveIndicator != null) {
        menuActiveIndicator.setVisible(active);
      }
      if (iconContainer != null) {
        iconContainer.setActive(active);
      }
    }
  }

  public void setStatusIndicator(ModuleMenuView.Status status) {
    // GREEN resets the background to transparent, so a healthy entry shows no colored status; a
    // null status throws NullPointerException from the switch, and any constant not listed reaches
    // the default branch.
    switch(status) {
      case GRAY:
        statusLabel.getElement().getStyle().setBackgroundColor(APPStyle.getCss().gray2());
        break;
      case GREEN:
        statusLabel.getElement().getStyle().setBackgroundColor("transparent");
        break;
      case RED:
        statusLabel.getElement().getStyle().setBackgroundColor(APPStyle.getCss().red());
        break;
      case YELLOW:
        statusLabel.getElement().getStyle().setBackgroundColor(APPStyle.getCss().yellow());
        break;
      default:
        throw new IllegalStateException("Unknown status " + status);
    }
  }

  public void setStatusTooltip(String statusTooltip) {
    statusLabel.setTitle(statusTooltip);
  }

  /**
   * Called only from the constructor before initWidget; it fills the indicator, counter, status
   * and placeholder fields as a side effect.
   */
  private Widget createEntryByName(String name, @Nullable final MenuIconContainer icon) {
    FlowPanel panel = new FlowPanel();
    panel.setStyleName(APPStyle.getCss().menuEntry());
    menuActiveIndicator = new SimplePanel();
    menuActiveIndicator.setStyleName(APPStyle.getCss().menuActiveIndicator());
    // Stays hidden until setActive(true) is called on an entry without a submenu.
    menuActiveIndicator.setVisible(false);
    panel.add(menuActiveIndicator);
    Label label = new Label(name);
    label.setStyleName(APPStyle.getCss().menuHeadline());
    panel.add(label);
    // The hover handlers watch the whole panel, not just the icon, so pointing anywhere on the
    // entry previews the active icon; MenuIconContainer ignores hover while active.
    if (icon != null) {
      panel.add(icon);
      panel.addDomHandler(new MouseOverHandler() {
        @Override
        public void onMouseOver(MouseOverEvent event) {
          icon.onHover(true);
        }
      }, MouseOverEvent.getType());
      panel.addDomHandler(new MouseOutHandler() {
        @Override
        public void onMouseOut(MouseOutEvent event) {
          icon.onHover(false);
        }
      }, MouseOutEvent.getType());
    }
    counterLabel = new Label();
    counterLabel.setStyleName(APPStyle.getCss().menuCounter());
    counterLabel.setVisible(false);
    panel.add(counterLabel);
    statusLabel = new Label();
    statusLabel.setStyleName(APPStyle.getCss().menuStatus());
    panel.add(statusLabel);
    placeholderPanel = new SimplePanel();
    panel.add(placeholderPanel);
    return panel;
  }
}
