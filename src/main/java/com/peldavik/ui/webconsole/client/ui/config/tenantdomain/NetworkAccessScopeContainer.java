/*
 * Holds a vertical list of network access rows and a placeholder label that is visible only while
 * the list is empty. Rows are added through addNetworkEntry; each row's delete click removes it
 * from both the list and the panel, updates the placeholder and then tells the container's own
 * observers, which the dialog uses to re-center. getEntries hands out the live list of rows, which
 * the dialog reads when saving.
 */
package com.peldavik.ui.webconsole.client.ui.config.tenantdomain;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Container to hold a list of network access entries.
 */
public class NetworkAccessScopeContainer extends Composite {

  public interface WidgetMessages extends Messages {
    @Description("Item label")
    @DefaultMessage("Add network")
    String add();

    @Description("Error message for empty input for network")
    @DefaultMessage("No networks configured yet")
    String noNetworks();
  }

  private final static WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
  /**
   * Fired after a row is removed, with no value.
   */
  private final Observable<Void> removeClickObservable = Observable.createObservable();

  /**
   * Kept in step with the panel below, so the rows can be returned as typed widgets.
   */
  private List<NetworkAccessEntryWidget> networkScopeWidgets = Lists.newArrayList();
  private Label noNetworksLabel;
  private FlowPanel networkScopeContainer;

  /**
   * A null or empty text uses the default "No networks configured yet" placeholder; the
   * placeholder starts out visible because no rows exist yet.
   */
  public NetworkAccessScopeContainer(@Nullable String noNetworkLabel) {
    FlowPanel container = new FlowPanel();

    noNetworksLabel = new Label(Strings.isNullOrEmpty(noNetworkLabel)? MESSAGES.noNetworks() : noNetworkLabel);
    noNetworksLabel.addStyleName(APPStyle.getCss().label14_16_R());
    noNetworksLabel.addStyleName(APPStyle.getCss().labelLineHeight32());
    noNetworksLabel.getElement().getStyle().setMarginTop(APPStyle.getCss().marginItemAndRightLabel(),
        Style.Unit.PX);
    container.add(noNetworksLabel);

    networkScopeContainer = new FlowPanel();
    container.add(networkScopeContainer);

    initWidget(container);
  }

  public HandlerRegistration addRemoveClickObserver(Observer<Void> observer) {
    return removeClickObservable.registerObserver(observer);
  }

  /**
   * Empties both the panel and the row list together so the two stay in step.
   */
  public void clearEntries() {
    networkScopeContainer.clear();
    networkScopeWidgets.clear();
  }

  public boolean hasEntries() {
    return !networkScopeWidgets.isEmpty();
  }

  /**
   * A null readOnly builds a row without a read-only switch; any non-null value adds the switch,
   * set to that value.
   */
  public NetworkAccessEntryWidget addNetworkEntry(String network, @Nullable Boolean readOnly) {
    NetworkAccessEntryWidget networkItem =
        new NetworkAccessEntryWidget(readOnly != null);
    networkItem.addRemoveClickObserver(new Observer<Void>() {
      @Override
      public void update(Void value) {
        // The row is removed from the list and the panel before the observers run, so a resize
        // they trigger already sees the smaller list.
        networkScopeWidgets.remove(networkItem);
        networkScopeContainer.remove(networkItem);
        noNetworksLabel.setVisible(networkScopeContainer.getWidgetCount() == 0);

        removeClickObservable.notifyObservers(null);
      }
    });

    networkScopeWidgets.add(networkItem);
    networkItem.setNetwork(network);
    networkItem.setReadOnly(readOnly);
    networkScopeContainer.add(networkItem);
    // Hides the placeholder as soon as the first row is shown.
    noNetworksLabel.setVisible(networkScopeContainer.getWidgetCount() == 0);
    return networkItem;
  }

  /**
   * Returns the live list, not a copy; rows removed later disappear from it too.
   */
  public List<NetworkAccessEntryWidget> getEntries() {
    return networkScopeWidgets;
  }
}
