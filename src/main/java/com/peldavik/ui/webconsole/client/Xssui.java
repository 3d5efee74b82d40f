/*
 * Boots the web console and decides which flow the page runs. One server call picks the setup flow
 * or the application flow and records the choice on the event handler. The setup flow opens a
 * wizard session and a welcome page, and its start button builds the wizard. The application flow
 * either reuses an existing session or shows the login dialog. After an interactive login, the
 * first release-version reply starts the application, and a timer repeats the version check. The
 * history handler, the privileges and the applicationStarted flag are shared by these callbacks,
 * and the privileges must be filled before the application starts because its startup reads them.
 */
package com.peldavik.ui.webconsole.client;

import com.google.common.base.Strings;
import com.google.gwt.activity.shared.ActivityManager;
import com.google.gwt.core.client.EntryPoint;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.place.shared.PlaceHistoryHandler;
import com.google.gwt.user.client.Cookies;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.RootPanel;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges.AccessType;
import com.peldavik.ui.webconsole.client.UserPrivileges.UiFeature;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel;
import com.peldavik.ui.webconsole.client.data.AbstractDataModel.ResponseCallback;
import com.peldavik.ui.webconsole.client.data.VolumeMappingDataCache;
import com.peldavik.ui.webconsole.client.state.SetupWizardState;
import com.peldavik.ui.webconsole.client.ui.mainpage.AppContainerWidget;
import com.peldavik.ui.webconsole.client.ui.setupwizard.SetupWizardContainerWidget;
import com.peldavik.ui.webconsole.client.ui.setupwizard.WelcomeToPeldavikSetupPage;
import com.peldavik.ui.webconsole.client.utils.KeyValue;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.ui.webconsole.shared.clients.ClientRequest;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryInfo;
import com.peldavik.ui.webconsole.shared.login.LoginResponse;
import com.peldavik.ui.webconsole.shared.storage.ExternalStorageLocation;
import com.peldavik.ui.webconsole.shared.volumes.GetTenantResponse;
import com.peldavik.ui.webconsole.shared.volumes.TenantDomainRequest;
import com.peldavik.ui.webconsole.shared.volumes.VolumeMappingInfo;

import java.util.List;

/**
 * GWT entry point. It first asks the server whether setup is needed, then shows either the setup
 * wizard or the login screen or application.
 */
public class Xssui implements EntryPoint {

  /**
   * The flow chosen from the setup check, stored on the event handler before the wizard or the
   * login check begins.
   */
  public enum AppModule {
    APPLICATION,
    SETUP_WIZARD,
  }

  /**
   * Caller id passed with each background data-cache request. It evaluates to the simple class
   * name, "Xssui".
   */
  private static final String CALLER_ID = Xssui.class.getSimpleName();

  /**
   * 12 hours
   */
  private static final int VERSION_CHECK_PERIOD_MS = 1000 * 60 * 60 * 12;
  /**
   * Id of the host-page element that receives the welcome page, the vendor panel and the login
   * dialog.
   */
  private static final String INTRO_SCREEN_CONTAINER_ID = "intro_screen_container";
  private static final String INTRO_SCREEN_ID = "introscreen";
  /**
   * Id of the loading indicator. It is removed from the page as soon as the first server reply
   * arrives on any successful path.
   */
  private static final String LOADER_CONTAINER_ID = "loading";
  /**
   * Local storage key for the last release version this browser accepted.
   */
  private static final String RELEASE_VERSION_KEY = "Xssui.releaseVersion";
  /**
   * Prefix of a port-specific session cookie. For example, port 8443 gives "JSESSIONID_8443",
   * which is removed whenever the login dialog is shown.
   */
  private static final String JSESSIONID_PREFIX = "JSESSIONID_";
  /**
   * Cookie that holds a URL. When it is set, it replaces the normal application start.
   */
  private static final String REDIRECT_AFTER_AUTH_TO = "redirect_auth";

  /**
   * Created by deferred binding. Every service, widget, cache and place object in this class comes
   * from this one injector.
   */
  private final XssuiGInjector injector = GWT.create(XssuiGInjector.class);
  /**
   * Built in onModuleLoad. Either the wizard or the application registers it, depending on the
   * flow.
   */
  private PlaceHistoryHandler historyHandler;
  /**
   * Filled from a LoginResponse before startAplication runs. The background data requests use it
   * to choose what to fetch.
   */
  private UserPrivileges userPrivileges;
  /**
   * Set by the first successful version reply so that later repeating checks never start the
   * application a second time.
   */
  private boolean applicationStarted;

  @Override
  public void onModuleLoad() {
    // The history handler is created before the server is asked anything, because both flows
    // register it inside async callbacks.
    XssuiPlaceHistoryMapper historyMapper = GWT.create(XssuiPlaceHistoryMapper.class);
    historyHandler = new PlaceHistoryHandler(historyMapper);

    userPrivileges = injector.getUserPrivileges();
    startSetupWizardIfNeededOrContinue();
  }

  private void startSetupWizardIfNeededOrContinue() {
    // If this call fails, only an alert is shown. The loader stays on the page and neither flow
    // starts.
    injector.getXssuiServiceAsync().isSetupWizardNeeded(new AsyncCallback<Boolean>() {
      @Override
      public void onFailure(Throwable caught) {
        Window.alert("User database check failed. Please check if server is available.");
      }

      @Override
      public void onSuccess(Boolean isSetupWizardNeeded) {
        // The app module must be set before either flow starts, because later handlers read it
        // from the event handler.
        if (isSetupWizardNeeded) {
          injector.getXssuiEventHandler().setAppModule(AppModule.SETUP_WIZARD);
          // A failure here is ignored, so the welcome page appears only after the session is
          // created.
          injector.getXssuiServiceAsync().createSetupWizardSession(new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable caught) {}

            @Override
            public void onSuccess(Void result) {
              // The loader element exists only once, so this must run just once per page load; a
              // second removal would hit a null element.
              Document.get().getElementById(LOADER_CONTAINER_ID).removeFromParent();
              showWelcomeToSetup();
            }
          });
        } else {
          injector.getXssuiEventHandler().setAppModule(AppModule.APPLICATION);
          checkIfUserIsLoggedIn();
        }
      }
    });
  }

  /**
   * Runs when the welcome page reports its start click. It replaces the intro screen with the
   * wizard container.
   */
  private void startSetupWizard() {
    Document.get().getElementById(INTRO_SCREEN_ID).removeFromParent();

    SetupWizardContainerWidget setupWizardContainerWidget =
        injector.getSetupWizardContainerWidget();
    // The activity manager shows, in the wizard's contents panel, the activity for each place
    // change on the shared event bus.
    ActivityManager activityManager = new ActivityManager(injector.getActivityMapper(),
        injector.getEventBus());
    activityManager.setDisplay(setupWizardContainerWidget.getContentsPanel());
    RootPanel.get().add(setupWizardContainerWidget);

    // History is bound to the setup wizard state, so place tokens resolve into the wizard instead
    // of the main application.
    historyHandler.register(injector.getPlaceController(), injector.getEventBus(),
        new SetupWizardState());
    // Resolves the current URL token into a place. Without a token it goes to the default place
    // given at registration.
    historyHandler.handleCurrentHistory();
  }

  private void checkIfUserIsLoggedIn() {
    // Checks for an existing server session, which decides between the login dialog and a direct
    // application start.
    injector.getXssuiServiceAsync().checkUserLoggedIn(new AsyncCallback<LoginResponse>() {

      @Override
      public void onFailure(Throwable caught) {
        // User is not logged in, show Login screen

        Document.get().getElementById(LOADER_CONTAINER_ID).removeFromParent();
        XssuiLoginDialog loginDialog = showLoginDialog();
        // Only OIDC authorization failures show an error; a plain not-logged-in failure shows the
        // empty dialog.
        if (caught instanceof AuthorizationException &&
            ((AuthorizationException) caught).isOidc()) {
          setLoginDialogError(loginDialog, caught);
        }
      }

      @Override
      public void onSuccess(LoginResponse loginResponse) {
        // User is already logged in, show main page
        Document.get().getElementById(LOADER_CONTAINER_ID).removeFromParent();

        // A system user session is not let into the UI and gets the login dialog instead.
        if (loginResponse.isSystemUser()) {
          // The method returns before the privileges are set, so the application is not started
          // for this session.
          showLoginDialog();
          return;
        }
        // The privileges must be stored before startAplication, because getInitialData reads them.
        userPrivileges.setUserPrivileges(loginResponse);

        startAplication();
      }

    });
  }

  private void showWelcomeToSetup() {
    WelcomeToPeldavikSetupPage welcomeToPeldavikPage = new WelcomeToPeldavikSetupPage();
    // The welcome page goes into the intro container, which stays in place until the wizard
    // starts.
    RootPanel.get(INTRO_SCREEN_CONTAINER_ID).add(welcomeToPeldavikPage);

    welcomeToPeldavikPage.addStartObserver(new Observer<Void>() {
      @Override
      public void update(Void startClicked) {
        startSetupWizard();
      }
    });
  }

  /**
   * Builds the login screen and returns the dialog so callers can show an error on it. The cluster
   * name and the directory list are fetched in the background and fill the dialog when they
   * arrive. If either request fails, that field stays unset.
   */
  private XssuiLoginDialog showLoginDialog() {
    VendorPanel vendorContainer = new VendorPanel();
    RootPanel.get(INTRO_SCREEN_CONTAINER_ID).add(vendorContainer);

    final XssuiLoginDialog loginDialog = new XssuiLoginDialog();
    RootPanel.get(INTRO_SCREEN_CONTAINER_ID).add(loginDialog);

    // Clears any error and the progress state, so a freshly shown dialog starts empty and enabled.
    loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.NONE);
    loginDialog.setLoginInProgress(false);

    // Each login attempt from the dialog goes through startLogin, which keeps this same dialog for
    // progress and errors.
    loginDialog.addLoginObserver(new Observer<KeyValue>() {
      @Override
      public void update(KeyValue credentials) {
        // start login
        startLogin(credentials, loginDialog);
      }
    });

    // Retrieve the name of the cluster represented by the web console
    injector.getXssuiServiceAsync().getClusterName(new AsyncCallback<String>() {
      @Override
      public void onFailure(Throwable caught) {
        // Ignore exception.
      }

      @Override
      public void onSuccess(String clusterName) {
        loginDialog.setClusterName(clusterName);
      }
    });

    injector.getXssuiServiceAsync().getUserDirectoryInfos(new AsyncCallback<List<UserDirectoryInfo>>() {

      @Override
      public void onSuccess(List<UserDirectoryInfo> result) {
        loginDialog.setUserDirectories(result);
      }

      @Override
      public void onFailure(Throwable caught) {}
    });

    // delete JSESSIONID_port cookie if exists
    if (!Strings.isNullOrEmpty(Window.Location.getPort())) {
      // The cookie is removed only when the page URL has an explicit port, because the port is
      // part of the cookie name.
      Cookies.removeCookie(JSESSIONID_PREFIX + Window.Location.getPort());
    }
    return loginDialog;
  }

  /**
   * Starts the main application, or follows a pending redirect instead. It is reached from the
   * session check or from the first successful version check.
   */
  private void startAplication() {
    // A pending post-login redirect takes priority. The cookie is removed before navigating so the
    // redirect is followed only once.
    String redirectAuthCookieValue = Cookies.getCookie(REDIRECT_AFTER_AUTH_TO);
    if (!Strings.isNullOrEmpty(redirectAuthCookieValue)) {
      Cookies.removeCookie(REDIRECT_AFTER_AUTH_TO);
      // The stored URL replaces the current history entry, so the browser's back button does not
      // return to this page.
      Window.Location.replace(redirectAuthCookieValue);
      return;
    }
    // Get initial data in background - don't care
    getInitialData();

    // The intro screen is removed just before the application container is attached to the root
    // panel.
    Document.get().getElementById(INTRO_SCREEN_ID).removeFromParent();

    AppContainerWidget appContainerWidget = injector.getAppContainerWidget();
    ActivityManager activityManager = new ActivityManager(injector.getActivityMapper(),
        injector.getEventBus());
    activityManager.setDisplay(appContainerWidget.getContentsPanel());
    RootPanel.get().add(appContainerWidget);

    // The initial place from the injector is where handleCurrentHistory goes when the URL has no
    // token.
    historyHandler.register(injector.getPlaceController(), injector.getEventBus(),
        injector.initialPlace());
    historyHandler.handleCurrentHistory();
  }

  /**
   * Starts background requests that warm data caches. Their results are not used here. Each
   * request sits in its own try block, so an exception from one does not stop the ones after it.
   */
  private void getInitialData() {
    injector.getXssuiServiceAsync().getPageLimit(new AsyncCallback<Integer>() {
      @Override
      public void onFailure(Throwable caught) {
        Tools.log("Failed to get page limit from webconsole.cfg");
      }

      @Override
      public void onSuccess(Integer pageLimit) {
        // A null limit leaves the existing per-page setting unchanged.
        if (pageLimit != null) {
          injector.getUiConfig().setNumberOfEntriesPerPage(pageLimit);
        }
      }
    });
    try {
      injector.getVolumeMappingDataCache().sendRequest(true, CALLER_ID,
          VolumeMappingDataCache.VOLUME_MAPPING_REQUEST,
          new AbstractDataModel.ResponseCallback<List<VolumeMappingInfo>>() {

            @Override
            public void onSuccess(List<VolumeMappingInfo> result) {}

            @Override
            public void onFailure(Throwable caught) {}

            @Override
            public void onCancelled() {}
          });
    } catch (Exception ignored) {}

    try {
      TenantDomainRequest.Builder builder = new TenantDomainRequest.Builder();

      // Users who can see tenants fetch all of them. Others only resolve the names of the tenants
      // they administer or belong to.
      if (userPrivileges.hasAccessToFeature(UiFeature.TENANTS, AccessType.FULL,
          AccessType.READONLY)) {
        // Users with full or read-only tenant access fetch the full tenant list.
        builder.requestType(TenantDomainRequest.RequestType.GET_TENANTS);
      } else {
        builder.requestType(TenantDomainRequest.RequestType.RESOLVE_NAMES);
        // Other users send only the ids from their tenant admin and member lists to get those
        // tenants' names.
        builder.tenantIds(userPrivileges.getAdminAndMemberOfTenants());
      }

      injector.getTenantDomainConfigDataCache().sendRequest(true, CALLER_ID, builder.build(),
          new AbstractDataModel.ResponseCallback<GetTenantResponse>() {

            @Override
            public void onSuccess(GetTenantResponse result) {}

            @Override
            public void onFailure(Throwable caught) {}

            @Override
            public void onCancelled() {}
          });
    } catch (Exception ignored) {}

    // Clients
    try {
      // Clients are prefetched only for users who can view them, either with full or read-only
      // access.
      if (userPrivileges.hasAccessToFeature(UiFeature.CLIENTS, AccessType.FULL,
          AccessType.READONLY)) {
        injector.getClientDataCache().sendRequest(true, CALLER_ID,
            new ClientRequest.Builder().build(), new ResponseCallback<List<Client>>() {

              @Override
              public void onSuccess(List<Client> result) {
                // do nothing
              }

              @Override
              public void onFailure(Throwable caught) {
                // do nothing
              }

              @Override
              public void onCancelled() {
                // do nothing
              }
            });
      }
    } catch (Exception ignored) {}

    // ExternalStorageLocations
    try {
      if (userPrivileges.hasAccessToFeature(UiFeature.EXTERNAL_STORAGE_LOCATION, AccessType.FULL,
          AccessType.READONLY)) {
        // The request for external storage locations is an empty string.
        injector.getExternalStorageLocationsDataCache().sendRequest(true, CALLER_ID,
            "", new ResponseCallback<List<ExternalStorageLocation>>() {

              @Override
              public void onSuccess(List<ExternalStorageLocation> result) {
                // do nothing
              }

              @Override
              public void onFailure(Throwable caught) {
                // do nothing
              }

              @Override
              public void onCancelled() {
                // do nothing
              }
            });
      }
    } catch (Exception ignored) {}
  }

  /**
   * Sends the key and value of the credentials pair from the dialog to the server, with the dialog
   * showing progress until a reply arrives.
   */
  private void startLogin(KeyValue inputData, final XssuiLoginDialog loginDialog) {
    loginDialog.setLoginInProgress(true);
    injector.getXssuiServiceAsync().userLogin(inputData.getKey(), inputData.getValue(),
        new AsyncCallback<LoginResponse>() {

          @Override
          public void onSuccess(LoginResponse userPrivilegesResponse) {
            loginDialog.setLoginInProgress(false);
            // The privileges are stored before any later step can call startAplication.
            userPrivileges.setUserPrivileges(userPrivilegesResponse);
            // The login widgets are cleared before the version check, and that check then calls
            // startAplication.
            RootPanel.get().clear();
            requestReleaseVersion();

            // The first version check has already run above. This timer repeats it every twelve
            // hours for as long as the page stays open.
            Timer scheduledReleaseVersionTimer = new Timer() {

              @Override
              public void run() {
                requestReleaseVersion();
              }
            };
            // Schedule a timer in the time period of VERSION_CHECK_PERIOD_MS
            scheduledReleaseVersionTimer.scheduleRepeating(VERSION_CHECK_PERIOD_MS);
          }

          @Override
          public void onFailure(Throwable caught) {
            loginDialog.setLoginInProgress(false);
            // The error shown depends on the exception type, mapped in setLoginDialogError.
            setLoginDialogError(loginDialog, caught);
          }

        });
  }

  /**
   * Maps a login failure to the dialog's error codes. An authorization error with an unlisted
   * error type leaves the current message unchanged.
   */
  private void setLoginDialogError(XssuiLoginDialog loginDialog, Throwable caught) {
    // Null is tolerated because the dialog may not have been created.
    if (loginDialog == null) {
      return;
    }
    if (caught instanceof AuthorizationException) {
      AuthorizationException authorizationException = ((AuthorizationException) caught);

      if (authorizationException.getError() == AuthorizationException.AuthorizationErrorType.NOT_AUTHORIZED) {
        // Show the error message from the exception
        String errorMessage = authorizationException.getMessage();

        // Multiple user directories require a fully qualified user name
        if (errorMessage != null &&
            errorMessage.contains("Please use a fully qualified user name (directory/username)")) {
          // The server's message text is matched exactly to choose the multiple-directories code,
          // and that message is passed to the dialog.
          loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.HAS_MULTIPLE_DIRTECTORIES, errorMessage);
        } else {
          loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.NOT_AUTHORIZED, errorMessage);
        }
      } else if (authorizationException.getError() == AuthorizationException.AuthorizationErrorType.CONNECTION_ERROR) {
        loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.CONNECTION_ERROR);
      } else if (authorizationException.getError() == AuthorizationException.AuthorizationErrorType.FAILED) {
        loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.FAILED);
      }
    } else {
      // Any exception that is not an authorization error is shown as a general failure.
      loginDialog.setErrorMessage(XssuiLoginDialog.ErrorCode.FAILED);
    }
  }

  /**
   * Compares the server's release version with the one stored in local storage, and starts the
   * application on the first successful reply.
   */
  private void requestReleaseVersion() {
    final String storedReleaseVersion =
        (String) XssuiLocalStorage.getInstance().get(RELEASE_VERSION_KEY);
    injector.getXssuiServiceAsync().getReleaseVersion(new AsyncCallback<String>() {

      @Override
      public void onFailure(Throwable caught) {
        // If the first request fails, applicationStarted stays false. The application then starts
        // only when a later timed check succeeds.
        Window.alert(caught.getMessage());
      }

      @Override
      public void onSuccess(String receivedReleaseVersion) {
        // On first sight the version is stored without prompting. On a mismatch it is updated only
        // if the user agrees to reload; if the user declines, the old value stays and the prompt
        // returns on the next check.
        if (!Strings.isNullOrEmpty(storedReleaseVersion)) {
          if ((!storedReleaseVersion.equals(receivedReleaseVersion))
              && Window.confirm(Tools.confirmReloadMessage())) {
            XssuiLocalStorage.getInstance().put(RELEASE_VERSION_KEY, receivedReleaseVersion);
            // Both the stored-version update and the reload happen only when the user confirms.
            Tools.reload(true);
          }
        } else {
          XssuiLocalStorage.getInstance().put(RELEASE_VERSION_KEY, receivedReleaseVersion);
        }
        // This runs after the version handling on every successful reply, but only the first reply
        // passes the guard.
        if (!applicationStarted) {
          applicationStarted = true;
          startAplication();
        }
      }
    });
  }
}
