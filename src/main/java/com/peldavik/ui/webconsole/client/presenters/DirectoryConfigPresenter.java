/*
 * Drives the user directory settings page, linking the view to the server through asynchronous RPC
 * calls. The constructor registers three view observers, so the view starts every save, test and
 * refresh. Each of these calls back into a private method here, and the result goes back into the
 * view or the notification bar. Entering the place first checks the user's privileges: without
 * access the view is cleared and nothing is fetched, otherwise the stored configuration is loaded.
 * A successful save reloads from the server, while a test marks its row as processing and later as
 * success or failure.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.place.shared.Place;
import com.google.gwt.place.shared.PlaceController;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.DirectoryConfigState;
import com.peldavik.ui.webconsole.client.ui.config.directory.AuthSetup;
import com.peldavik.ui.webconsole.client.ui.config.directory.DirectoryConfigView;
import com.peldavik.ui.webconsole.client.ui.config.directory.DirectoryConfigurationTester;
import com.peldavik.ui.webconsole.client.ui.config.directory.UserDirectory;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.ConfigurationErrorException;
import com.peldavik.ui.webconsole.shared.configs.TestConfigurationWithUserResponse;
import com.peldavik.ui.webconsole.shared.configs.UserDirectoryConfigs;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DirectoryConfigPresenter extends XssuiActivity {

    /**
     * GWT.create binds the WidgetMessages interface declared at the end of this class to a
     * generated implementation that returns localized strings.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DirectoryConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private NotificationBar messagingPanel;
    private final UserPrivileges userPrivileges;

    /**
     * The presenter is bound as a singleton, so these observers are registered once, and each
     * later view action reuses this instance and its stored collaborators.
     */
    @Inject
    public DirectoryConfigPresenter(DirectoryConfigView view,
            @DirectoryConfigView.SecurityConfigWidget IsWidget widget,
            RpcErrorHandler rpcErrorHandler,
            XssuiServiceAsync rpcService,
            PlaceController controller,
            NotificationBar messagingPanel,
            GoToTargetObserver observer,
            UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.messagingPanel = messagingPanel;
        this.userPrivileges = userPrivileges;

        view.addSaveObserver(new Observer<UserDirectoryConfigs>() {
            @Override
            public void update(UserDirectoryConfigs args) {
                requestSetSecurityServerConfig(args);
            }
        });
        view.addTestSecurityObserver(new Observer<AuthSetup>() {
            @Override
            public void update(AuthSetup args) {
                callTestSecuritySettingsWithUser(args);
            }
        });
        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void args) {
                load();
            }
        });
    }

    /**
     * A non-null return is the warning text offered before navigating away while the view still
     * holds unsaved edits; null lets navigation proceed.
     */
    @Override
    public String mayStop() {
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        }
        return null;
    }

    /**
     * The parameter shadows the field, so this.widget is the injected page widget placed into the
     * display; resetting scroll makes the page open at its top.
     */
    @Override
    public void start(AcceptsOneWidget widget, EventBus bus) {
        widget.setWidget(this.widget);
        view.resetScroll();
    }

    /**
     * The cast assumes the router only delivers a DirectoryConfigState here; any other Place type
     * would throw ClassCastException. On denied access, clearing the view keeps earlier data from
     * staying visible.
     */
    @Override
    public void onNewApplicationState(Place place) {
        if (!((DirectoryConfigState)place).isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        load();
    }

    /**
     * Fetches the stored directory configs; reset runs before setData so nothing from the previous
     * content survives the new data. Failures go to the shared RPC error handler and leave the
     * view unchanged.
     */
    private void load() {
        rpcService.getUserDirectoryConfigs(new AsyncCallback<UserDirectoryConfigs>() {
            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }

            @Override
            public void onSuccess(UserDirectoryConfigs config) {
                view.reset();
                view.setData(config);
            }
        });
    }

    private void requestSetSecurityServerConfig(UserDirectoryConfigs config) {
        rpcService.setUserDirectoryConfigs(config, new AsyncCallback<Void>() {
            @Override
            public void onFailure(Throwable cause) {
                // The failure text is fixed English with the cause message appended, unlike the
                // localized messages used elsewhere in this class.
                messagingPanel.showMessage("Failed to save User Directory configuration: "
                        + cause.getMessage(), NotificationBar.MessageType.FAILURE);
            }
            @Override
            public void onSuccess(Void result) {
                // The shared directory service name is lowercased, passed through
                // Tools.capitalizeFirstLetter and placed into the {0} slot of the updated message.
                messagingPanel.showMessage(MESSAGES.updated(
                        Tools.capitalizeFirstLetter(
                                SharedMessages.MESSAGES.directoryService().toLowerCase())
                        ),
                        NotificationBar.MessageType.STATUS);
                // Reloading after a successful save makes the view show the configuration as the
                // server now holds it, not the locally edited copy.
                load();
            }
        });
    }

    /**
     * Runs a login test against a single directory configuration without saving it, using the user
     * id and password from the request.
     */
    private void callTestSecuritySettingsWithUser(AuthSetup request) {

        // The row is set to PROCESSING before the RPC starts, so the user sees progress until one
        // of the callbacks replaces it.
        view.setConfigurationTestStatus(request.getConfigId(), DirectoryConfigurationTester.TestStatus.PROCESSING,
                MESSAGES.testInProcess(request.getDirectory().name()));

        UserDirectoryConfigs.Builder builder = new UserDirectoryConfigs.Builder();
        // The test config carries only the directory under test: LDAP is added only when its
        // config is non-null, KEYSTONE is added as given, and any other case builds a config with
        // neither.
        if (request.getDirectory() == UserDirectory.LDAP && request.getLdapConfig() != null) {
            builder.addLdapConfig(request.getLdapConfig());
        } else if (request.getDirectory() == UserDirectory.KEYSTONE){
            builder.keystoneConfig(request.getKeystoneConfig());
        }
        final UserDirectoryConfigs config = builder.build();
        // Only whether the call succeeds matters; the response object is not read, and the row is
        // found again through request.getConfigId().
        rpcService.testSecuritySettingsWithUser(request.getUserId(), request.getPassword(),
                config, new AsyncCallback<TestConfigurationWithUserResponse>() {

                    @Override
                    public void onSuccess(TestConfigurationWithUserResponse result) {
                        view.setConfigurationTestStatus(request.getConfigId(),
                                DirectoryConfigurationTester.TestStatus.SUCCESS,
                                MESSAGES.authenticationSuccess(request.getDirectory().name()));
                    }

                    @Override
                    public void onFailure(Throwable cause) {
                        // Configuration errors update the test row with the cause text; any other
                        // failure, such as a refused test login, marks the row failed.
                        if (cause instanceof ConfigurationErrorException) {
                            // For example, a test against LDAP that fails with cause text "bind
                            // refused" shows "LDAP authentication failed. Current configuration
                            // cannot be saved. " followed by that cause passed through
                            // Tools.capitalizeFirstLetter.
                            view.setConfigurationTestStatus(request.getConfigId(),
                                    DirectoryConfigurationTester.TestStatus.FAILURE,
                                    MESSAGES.authenticationFailure(request.getDirectory().name()) + " "
                                            + Tools.capitalizeFirstLetter(cause.getMessage()));
                        } else {
                            view.setConfigurationTestStatus(request.getConfigId(),
                                    DirectoryConfigurationTester.TestStatus.FAILURE,
                                    MESSAGES.authenticationFailure(request.getDirectory().name()));
                        }
                    }
                });
    }

    /**
     * GWT Messages interface: each {0} is filled from the method argument, and DefaultMessage is
     * used when no translation exists. Directory arguments are enum names from name(), such as
     * LDAP.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("{0} updated")
        @Description("Message for succsessfull update.")
        String updated(String serviceName);

        @DefaultMessage("{0} authentication failed. Current configuration cannot be saved.")
        @Description("Message for ldap authentication failure.")
        String authenticationFailure(String directory);

        @DefaultMessage("{0} authentication and configuration test was successful. New configuration can be saved.")
        @Description("Message for ldap authentication success.")
        String authenticationSuccess(String directory);

        @DefaultMessage("Testing authentication with current {0} configuration...")
        @Description("Message for ldap authentication test in progress.")
        String testInProcess(String directory);
    }
}
