/*
 * Builds the main console page as one flow panel holding a side menu column, a header strip, a
 * single-widget content slot and a notification bar, and keeps their sizes and left edges in step
 * with the browser window. Window resizes, clicks anywhere in the page and window scrolls all feed
 * one deferred sizing routine. Layout change events from the event bus move the left edge of the
 * header, content and notification bar together and record that offset in local storage.
 * Alongside, a repeating one-minute timer asks the server whether the user is still valid and,
 * depending on the error type, stops polling, shows a message box or logs out.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.logical.shared.ResizeEvent;
import com.google.gwt.event.logical.shared.ResizeHandler;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiLocalStorage;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.events.LayoutChangeEvent;
import com.peldavik.ui.webconsole.client.presenters.ModuleMenuPresenter;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.ModuleMenuView;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.CheckUserValidityResponse;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class AppContainerWidget extends Composite {
  private static final Resources RES = GWT.create(Resources.class);
  private static final Resources.Css CSS = RES.css();
  static {
    // Injected once when the class loads, so the generated class names already work when the first
    // instance is built.
    CSS.ensureInjected();
  }
  /**
   * One minute is 60,000 ms; the long from toMillis is cast to int, which easily holds that value.
   */
  private static final int USER_VALIDITY_CHECK_TIMEOUT_MS =
      (int) TimeUnit.MINUTES.toMillis(1);
  /**
   * Derived from the CSS headerHeight value by stripping "px", so a value such as "40px" becomes
   * 40; any other unit or stray text makes parseInt throw while the class initializes.
   */
  private static final int HEADEAR_HEIGHT = Integer.parseInt(CSS.headerHeight().replace("px", ""));


  public interface WidgetMessages extends Messages {}

  public interface Resources extends ClientBundle {
    @Source("css/AppContainerWidget.css")
    Css css();

    interface Css extends CssResource {
      String contentContainer();
      String contentWidget();
      String moduleHeader();
      String headerHeight();
    }
  }

  /**
   * Content slot handed out through getContentsPanel; as a SimplePanel it holds only one widget at
   * a time.
   */
  private final SimplePanel contentWidget;
  private XssuiServiceAsync rpcService;
  /**
   * Cancelled on every terminal validity outcome, after which no further checks run for this page.
   */
  private Timer checkUserValidity;
  /**
   * Counts UNEXPECTED_ERROR responses; a valid response does not reset it, so the responses need
   * not be consecutive.
   */
  protected int retriesOnUnexpectedError;

  @Inject
  public  AppContainerWidget(UserPrivileges userPrivileges, ModuleMenuPresenter menuManager,
      EventBus eventBus, @ModuleMenuView.ModuleMenuWidget IsWidget sideBarMenuWidget,
      @ModuleHeaderView.ModuleHeaderWidget IsWidget moduleHeaderWidget,
      PlaceController placeController,  GoToTargetObserver goToTargetObserver,
      XssuiServiceAsync rpcService, RpcErrorHandler rpcErrorHandler,
      NotificationBar messagePanel) {

    this.rpcService = rpcService;
    checkUserValidity = new Timer() {

      @Override
      public void run() {
        checkUserValidity();
      }
    };
    // The first check runs one minute after construction, not immediately.
    checkUserValidity.scheduleRepeating(USER_VALIDITY_CHECK_TIMEOUT_MS);

    final FlowPanel panel = new FlowPanel();
    panel.setStyleName(APPStyle.getCss().container());
    final VerticalPanel menuContainer = new VerticalPanel();
    menuContainer.addStyleName(APPStyle.getCss().menuContainer());

    final FlowPanel contentContainer = new FlowPanel();
    contentContainer.addStyleName(CSS.contentContainer());
    contentContainer.getElement().getStyle().setBackgroundColor(APPStyle.getCss().contentBackgroundColor());

    moduleHeaderWidget.asWidget().addStyleName(CSS.moduleHeader());
    moduleHeaderWidget.asWidget().getElement().getStyle().setZIndex(APPStyle.getCss().fixedTopLayerZindex());

    contentWidget = new SimplePanel();
    contentWidget.setStyleName(CSS.contentWidget());

    // The returned registrations are not kept, so these global handlers, and the panels they
    // reference, stay registered for the life of the page.
    Window.addResizeHandler(new ResizeHandler() {

      @Override
      public void onResize(ResizeEvent event) {
        updateLayoutElementsOnWindowChanges(panel, contentContainer, menuContainer);
      }
    });

    // Clicks anywhere in the document, not only inside this widget, trigger a sizing pass.
    Event.addNativePreviewHandler(new Event.NativePreviewHandler() {

      @Override
      public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
        if (event.getTypeInt() == Event.ONCLICK) {
          updateLayoutElementsOnWindowChanges(panel, contentContainer, menuContainer);
        }
      }
    });

    Window.addWindowScrollHandler(new Window.ScrollHandler() {

      @Override
      public void onWindowScroll(Window.ScrollEvent event) {
        // Null skips the menu column, whose height depends only on the client height and not on
        // the scroll position.
        updateLayoutElementsOnWindowChanges(panel, contentContainer, null);
      }
    });

    menuContainer.add(sideBarMenuWidget);
    contentContainer.add(moduleHeaderWidget);
    panel.add(menuContainer);
    panel.add(contentContainer);
    panel.add(contentWidget);
    panel.add(messagePanel);
    menuManager.setModuleMenuVisibility();

    // Layout management
    eventBus.addHandler(LayoutChangeEvent.TYPE, new LayoutChangeEvent.Handler() {

      @Override
      public void onLayoutChange(LayoutChangeEvent event) {
        // All four elements get the same left offset so the header, content and notification bar
        // stay aligned beside the menu.
        contentContainer.getElement().getStyle().setLeft(event.getNewLayout().getContentLeftInPx(), Style.Unit.PX);
        moduleHeaderWidget.asWidget().getElement().getStyle().
            setLeft(event.getNewLayout().getContentLeftInPx(), Style.Unit.PX);
        contentWidget.getElement().getStyle().
            setLeft(event.getNewLayout().getContentLeftInPx(), Style.Unit.PX);
        // change left position of notification bar
        messagePanel.getElement().getStyle().setLeft(event.getNewLayout().getContentLeftInPx(),
            Style.Unit.PX);
        XssuiLocalStorage.getInstance().put("contentLeftInInt", event.getNewLayout().getContentLeftInPx());
      }
    });

    // Must run once with the root panel before the widget is attached or used.
    initWidget(panel);
  }

  public AcceptsOneWidget getContentsPanel() {
    return contentWidget;
  }

  private void checkUserValidity() {
    rpcService.checkUserValidity(new AsyncCallback<CheckUserValidityResponse>() {

      @Override
      public void onSuccess(CheckUserValidityResponse response) {
        // A null error type means the user is still valid: nothing changes and the retry count is
        // left as it is.
        if (response.getErrorType() == null) {
          return;
        }
        switch (response.getErrorType()) {
          case INVALID_USER:
          case USER_ROLE_CHANGE:
            // Polling stops before the message box is shown; logout then happens only when the box
            // notifies its observer.
            checkUserValidity.cancel();
            retriesOnUnexpectedError = 0;
            UserValidityResponseMessageBox responseMsgBox =
                new UserValidityResponseMessageBox(response.getErrorType());
            responseMsgBox.addLogoutObserver(new Observer<Void>() {

              @Override
              public void update(Void object) {
                logout();
              }
            });
            break;
          case UNEXPECTED_ERROR:
            // The counter goes 0 to 3 on the first three unexpected errors, and the fourth one,
            // finding 3, stops polling and logs out.
            if (retriesOnUnexpectedError == 3) {
              checkUserValidity.cancel();
              retriesOnUnexpectedError = 0;
              logout();
            } else {
              ++retriesOnUnexpectedError;
            }
            break;
          case NOT_LOGGED_IN:
            checkUserValidity.cancel();
            retriesOnUnexpectedError = 0;
            logout();
            break;
          default:
            // An error type not listed above throws inside the async callback instead of being
            // ignored.
            throw new IllegalStateException("Unknown user validation error type: " +
                response.getErrorType());
        }

      }

      // A failed RPC is ignored: the counter is unchanged and the timer keeps polling.
      @Override
      public void onFailure(Throwable caught) {
      }});
  }

  /**
   * Tools.reload(true) runs in both branches, so the page reloads whether or not the server logout
   * succeeds.
   */
  private void logout() {
    rpcService.userLogout(new AsyncCallback<Void>() {

      @Override
      public void onSuccess(Void result) {
        Tools.reload(true);
      }

      @Override
      public void onFailure(Throwable e) {
        Tools.reload(true);
      }
    });
  }

  /**
   * Each argument may be null to skip that element; the work is deferred until the current event
   * has finished, so the sizes read from Window reflect the state after that event.
   */
  private static void updateLayoutElementsOnWindowChanges(@Nullable final FlowPanel appContainer,
      @Nullable final FlowPanel contentContainer,  @Nullable final VerticalPanel menuContainer) {
    Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {

      @Override
      public void execute() {
        if (appContainer != null) {
          // Adds the horizontal scroll offset so the container covers the scrolled area, e.g.
          // scrollLeft 200 plus client width 1000 gives 1200 px.
          appContainer.getElement().getStyle().setWidth(
              (Tools.getWindowScrollLeft() + Window.getClientWidth()),
              Style.Unit.PX);
        }
        if (menuContainer != null) {
          menuContainer.getElement().getStyle().
              setHeight(Window.getClientHeight(), Style.Unit.PX);
        }
        if (contentContainer != null) {
          // The height covers the viewport plus the vertical scroll, minus the header and 1 px,
          // e.g. scrollTop 0, client height 800 and a 40 px header give 759 px.
          contentContainer.getElement().getStyle().setHeight(
              Window.getScrollTop() + Window.getClientHeight() - HEADEAR_HEIGHT - 1,
              Style.Unit.PX);
        }
      }
    });
  }
}
