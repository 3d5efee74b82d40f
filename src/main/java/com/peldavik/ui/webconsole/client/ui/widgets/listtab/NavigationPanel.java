/*
 * Builds a pager bar of four clickable labels (first, previous, next, last), and each click sends
 * a Navigator to every observer registered through addNavigationObserver. Each Navigator carries
 * currentLimit as its page size. Previous and next also carry the key saved by the latest
 * setNavigationLabels call, while first and last send an empty key. All labels start hidden, so
 * setNavigationLabels must run after each fetch to decide which labels, and whether the panel
 * itself, are shown.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.utils.Navigator;
import com.peldavik.ui.webconsole.client.utils.fontawesome.FontAwesome5;

public class NavigationPanel extends Composite {
  public interface Resources extends ClientBundle {
    @Source("css/NavigationPanel.css")
    Css css();

    interface Css extends CssResource {
      String navigationLabel();
    }
  }

  /**
   * The bundle is created once per class, and the static block injects its stylesheet before any
   * constructor adds the navigationLabel class name to a label.
   */
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css css = RES.css();
  static {
    css.ensureInjected();
  }

  /**
   * One observable is shared by all four click handlers, so an observer cannot tell which label
   * was clicked except by the Navigator's direction.
   */
  private final Observable<Navigator> navigationObservable = Observable.createObservable();

  private HTML firstPageLabel, prevPageLabel, nextPageLabel, lastPageLabel;

  /**
   * This is zero until setNavigationLabels copies navigator.getLimit() into it, and every later
   * click reuses it as the page size.
   */
  int currentLimit;
  /**
   * This stays null until setNavigationLabels runs, so a previous-click before then sends a null
   * key.
   */
  private String navigationKeyForBackDirection;
  protected String navigationKeyForFwdDirection;

  public NavigationPanel() {
    FlowPanel navigationPanel = new FlowPanel();
    navigationPanel.addStyleName(APPStyle.getCss().functionalPanel());

    firstPageLabel = new HTML(SharedMessages.MESSAGES.firstPage());
    firstPageLabel.addStyleName(css.navigationLabel());
    firstPageLabel.addStyleName(APPStyle.getCss().label10_16_M());
    firstPageLabel.addStyleName(APPStyle.getCss().clickableLabel());
    firstPageLabel.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // Jumping to the first page needs no position key, so an empty string is sent instead of a
        // saved key.
        navigationObservable.notifyObservers(new Navigator(Navigator.Direction.FIRST,
            currentLimit, ""));
      }
    });
    navigationPanel.add(firstPageLabel);

    prevPageLabel = new HTML(new SafeHtmlBuilder().append(new FontAwesome5.Builder()
    .icon(FontAwesome5.Icon.ANGLE_LEFT).size(FontAwesome5.Size.FA_SM).build().toSafeHtml()).appendHtmlConstant(
        SharedMessages.MESSAGES.prevPageLabel()).toSafeHtml());
    prevPageLabel.addStyleName(css.navigationLabel());
    prevPageLabel.addStyleName(APPStyle.getCss().label10_16_M());
    prevPageLabel.addStyleName(APPStyle.getCss().clickableLabel());
    prevPageLabel.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        // The back key from the latest fetch tells the receiver where the previous page ends.
        navigationObservable.notifyObservers(new Navigator(Navigator.Direction.PREV,
            currentLimit, navigationKeyForBackDirection));
      }
    });
    navigationPanel.add(prevPageLabel);

    nextPageLabel = new HTML(new SafeHtmlBuilder().appendHtmlConstant(
        SharedMessages.MESSAGES.nextPageLabel()).append(new FontAwesome5.Builder().icon(
            FontAwesome5.Icon.ANGLE_RIGHT).size(FontAwesome5.Size.FA_SM).build().toSafeHtml()).toSafeHtml());
    nextPageLabel.addStyleName(css.navigationLabel());
    nextPageLabel.addStyleName(APPStyle.getCss().label10_16_M());
    nextPageLabel.addStyleName(APPStyle.getCss().clickableLabel());
    nextPageLabel.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        navigationObservable.notifyObservers(new Navigator(Navigator.Direction.NEXT,
            currentLimit, navigationKeyForFwdDirection));
      }
    });
    navigationPanel.add(nextPageLabel);

    lastPageLabel = new HTML(SharedMessages.MESSAGES.lastPage());
    lastPageLabel.addStyleName(css.navigationLabel());
    lastPageLabel.addStyleName(APPStyle.getCss().label10_16_M());
    lastPageLabel.addStyleName(APPStyle.getCss().clickableLabel());
    lastPageLabel.addClickHandler(new ClickHandler() {

      @Override
      public void onClick(ClickEvent event) {
        navigationObservable.notifyObservers(new Navigator(Navigator.Direction.LAST,
            currentLimit, ""));
      }
    });
    navigationPanel.add(lastPageLabel);

    // Labels stay hidden until setNavigationLabels has seen a fetch result.
    firstPageLabel.setVisible(false);
    prevPageLabel.setVisible(false);
    nextPageLabel.setVisible(false);
    lastPageLabel.setVisible(false);

    initWidget(navigationPanel);
  }

  public HandlerRegistration addNavigationObserver(Observer<Navigator> observer) {
    return navigationObservable.registerObserver(observer);
  }

  /**
   * The navigator must be non-null. The limit argument is compared with the navigator's
   * direction-dependent limit to tell a full page from a short one.
   */
  public void setNavigationLabels(Navigator navigator,
      String navigationKeyForFwdDirection, String navigationKeyForBackDirection,
      int limit) {
    this.currentLimit = navigator.getLimit();
    this.navigationKeyForFwdDirection = navigationKeyForFwdDirection;
    this.navigationKeyForBackDirection = navigationKeyForBackDirection;

    // For example, limit 20 against a direction-dependent limit of 20 gives true, while 7 against
    // 20 gives false.
    boolean isMaxLimitFetched = limit == navigator.getDirectionDependentLimit();

    // In this branch no label visibility changes, so on the first call all labels stay hidden from
    // the constructor.
    if (limit < navigator.getDirectionDependentLimit() &&
        navigator.getDirection() == Navigator.Direction.FIRST) {
      // This is the case where we came to first directly with less entries, so
      // there is no need to make any further checks.
    } else {
      // Example: direction NEXT with limit 20 and a dependent limit of 20 shows all four labels,
      // while NEXT with 7 against 20 hides next and keeps first, previous and last shown.
      firstPageLabel.setVisible(navigator.getDirection() != Navigator.Direction.FIRST);
      lastPageLabel.setVisible(navigator.getDirection() != Navigator.Direction.LAST);
      // We need to consider two different scenarios in case of NEXT and PREV direction
      // queries.
      // Scenario 1, we fetched a query with exactly limit entries.
      //    In this case, we assume that we have more entries than limit and display NEXT and PREV
      //    both.
      // Scenario 2, we fetched a query with less entries than limit.
      //    In this case, we display label with respect to non-visible part of table e.g, if we
      //    queried next and got limit less entries then in this case it makes no sense to display
      //    NEXT again.
      prevPageLabel.setVisible(navigator.getDirection() != Navigator.Direction.FIRST &&
          !(navigator.getDirection() == Navigator.Direction.PREV && !isMaxLimitFetched));
      // Next is hidden after a LAST fetch, or after a NEXT fetch that came back short of the
      // dependent limit.
      nextPageLabel.setVisible(navigator.getDirection() != Navigator.Direction.LAST &&
          !(navigator.getDirection() == Navigator.Direction.NEXT && !isMaxLimitFetched));
    }
    // The whole panel is hidden when no label is visible, as after a short first-page fetch, so an
    // empty bar takes no space.
    setVisible(firstPageLabel.isVisible() || lastPageLabel.isVisible() ||
        prevPageLabel.isVisible() || nextPageLabel.isVisible());
  }
}
