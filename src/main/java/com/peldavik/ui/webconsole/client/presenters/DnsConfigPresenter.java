/*
 * Drives the DNS server settings page, linking its view to the server through asynchronous RPC
 * calls. The constructor registers a refresh observer that reloads the config and a save observer
 * that sends the edited config. A successful save shows a status message and reloads; a failed
 * save reports the cause in the notification bar. Entering the place checks the user's privileges
 * first, either clearing the view or loading the current config. mayStop guards against leaving
 * with unsaved edits.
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
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.DnsConfigState;
import com.peldavik.ui.webconsole.client.ui.config.dns.DnsConfigView;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.configs.DnsServerConfig;

@Singleton
public class DnsConfigPresenter extends XssuiActivity {

    /**
     * GWT.create produces the localized implementation of the WidgetMessages interface declared at
     * the end of this class.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private DnsConfigView view;
    private IsWidget widget;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;
    private UserPrivileges userPrivileges;

    /**
     * messagingPanel is not kept in a field; it is final so the anonymous save callbacks can
     * capture it.
     */
    @Inject
    public DnsConfigPresenter(DnsConfigView view,
            @DnsConfigView.DnsConfigWidget IsWidget widget,
            RpcErrorHandler rpcErrorHandler,
            XssuiServiceAsync rpcService,
            PlaceController controller,
            final NotificationBar messagingPanel,
            GoToTargetObserver observer,
            UserPrivileges userPrivileges) {
        this.view = view;
        this.widget = widget;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;
        this.userPrivileges = userPrivileges;
        view.addRefreshObserver(new Observer<Void>() {
            @Override
            public void update(Void arg) {
                load();
            }
        });

        // Unlike the other handlers, the save handler calls the RPC inline instead of going
        // through a private method.
        view.addSaveObserver(new Observer<DnsServerConfig>() {
            @Override
            public void update(DnsServerConfig config) {
                rpcService.setDnsServerConfig(config, new AsyncCallback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        messagingPanel.showMessage(MESSAGES.saved(), NotificationBar.MessageType.STATUS);
                        // The reload after saving shows the server's stored copy, so the view
                        // matches what was actually persisted.
                        load();
                    }

                    @Override
                    public void onFailure(Throwable caught) {
                        // The cause message fills the {0} slot, e.g. a cause "timeout" yields
                        // "Failed to save DNS configuration: timeout".
                        messagingPanel.showMessage(MESSAGES.failedToSave(caught.getMessage()),
                                NotificationBar.MessageType.FAILURE);
                    }

                });
            }
        });
    }

    /**
     * A non-null result is the warning shown before navigation when the view reports edits; null
     * allows leaving.
     */
    @Override
    public String mayStop() {
        if (view.hasChanges()) {
            return SharedMessages.MESSAGES.unsavedChanges();
        }
        return null;
    }

    @Override
    public void start(AcceptsOneWidget widget, EventBus bus) {
        widget.setWidget(this.widget);
        view.resetScroll();
    }

    /**
     * The cast assumes only DnsConfigState reaches this activity. When access is denied, the view
     * is cleared so earlier data is not left on screen.
     */
    @Override
    public void onNewApplicationState(Place place) {
        if (!((DnsConfigState)place).isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        load();
    }

    /**
     * Fetches the current DNS config and passes it to the view. Failures go to the shared RPC
     * error handler and leave the view unchanged.
     */
    private void load() {
        rpcService.getDnsServerConfig(new AsyncCallback<DnsServerConfig>() {

            @Override
            public void onSuccess(DnsServerConfig config) {
                view.setData(config);
            }

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }
        });
    }

    /**
     * Localized strings for this page; saved takes no argument and failedToSave places the reason
     * into {0}.
     */
    public interface WidgetMessages extends Messages {

        @DefaultMessage("DNS configuration saved")
        @Description("Message for succsessfully updated config.")
        String saved();

        @DefaultMessage("Failed to save DNS configuration: {0}")
        @Description("Message for succsessfully updated config.")
        String failedToSave(String reason);
    }
}
