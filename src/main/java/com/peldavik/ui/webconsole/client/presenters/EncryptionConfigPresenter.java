/*
 * Drives the encryption page, whose view sends keystore action requests to the server and shows
 * keystore status and master keystore slots. A successful action shows a status message and
 * refreshes the page, while a failure goes to the shared RPC error handler. Refreshing runs two
 * chained RPC calls: status first, then the slot list only if the status reports the keystore as
 * unlocked. Entering the place checks privileges first, clearing the view when access is denied.
 */
package com.peldavik.ui.webconsole.client.presenters;

import com.google.gwt.event.shared.EventBus;
import com.google.gwt.place.shared.Place;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.AcceptsOneWidget;
import com.google.gwt.user.client.ui.IsWidget;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.XssuiActivity;
import com.peldavik.ui.webconsole.client.XssuiServiceAsync;
import com.peldavik.ui.webconsole.client.data.RpcErrorHandler;
import com.peldavik.ui.webconsole.client.state.EncryptionConfigState;
import com.peldavik.ui.webconsole.client.ui.config.encryption.EncryptionConfigView;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EncryptionConfigPresenter extends XssuiActivity {

    private EncryptionConfigView view;
    private IsWidget widget;
    private UserPrivileges userPrivileges;
    private RpcErrorHandler rpcErrorHandler;
    private XssuiServiceAsync rpcService;

    /**
     * messagePanel and rpcErrorHandler are final so the anonymous action callback can capture
     * them; the GoToTargetObserver is passed to the view, not stored.
     */
    @Inject
    public EncryptionConfigPresenter(EncryptionConfigView view,
            @EncryptionConfigView.EncryptionConfigWidget IsWidget widget,
            XssuiServiceAsync rpcService,
            final RpcErrorHandler rpcErrorHandler,
            final NotificationBar messagePanel,
            final UserPrivileges userPrivileges,
            GoToTargetObserver observer) {
        this.view = view;
        this.widget = widget;
        this.userPrivileges = userPrivileges;
        this.rpcErrorHandler = rpcErrorHandler;
        this.rpcService = rpcService;

        view.addActionObserver(new Observer<KeyStoreActionRequest>() {
            @Override
            public void update(KeyStoreActionRequest args) {
                // Each action request from the view is sent as-is to the server; no local
                // validation happens here.
                rpcService.requestKeyStoreAction(args, new AsyncCallback<Void>() {

                    @Override
                    public void onFailure(Throwable caught) {
                        rpcErrorHandler.handleRpcError(caught);
                    }

                    @Override
                    public void onSuccess(Void result) {
                        // Fixed English text, then a full refresh so status and slots reflect the
                        // action's effect.
                        messagePanel.showMessage("Configuration updated.", NotificationBar.MessageType.STATUS);
                        updateView();
                    }
                });
            }
        });
        view.addGoToTargetObserver(observer);
    }

    @Override
    public void start(AcceptsOneWidget widget, EventBus bus) {
        widget.setWidget(this.widget);
        // Scrolls to the top while keeping the current horizontal offset.
        Window.scrollTo(Window.getScrollLeft(), 0);
    }

    @Override
    public void onNewApplicationState(Place place) {
        // The cast assumes an EncryptionConfigState; when access is denied, clearing the view
        // prevents stale keystore data from showing.
        if (!((EncryptionConfigState)place).isAccessGranted(userPrivileges)) {
            view.clearAll();
            return;
        }
        updateView();
    }

    /**
     * Status is shown first; the slot request is nested in its success callback, so it starts only
     * once the locked or unlocked state is known.
     */
    private void updateView() {
        rpcService.getEncryptStatus(new AsyncCallback<KeyStoreStatus>() {

            @Override
            public void onFailure(Throwable e) {
                rpcErrorHandler.handleRpcError(e);
            }

            @Override
            public void onSuccess(KeyStoreStatus status) {
                view.setData(status);
                // When the keystore is locked, no slot request is made and setKeystoreSlots is not
                // called on this refresh.
                if (status.isUnlocked()) {
                    rpcService.getMasterKeystoreSlots(new AsyncCallback<List<MasterKeystoreSlotDescriptor>>() {

                        @Override
                        public void onFailure(Throwable e) {
                            // A failure here happens after the status has already been shown, so
                            // only the slot list is left unchanged.
                            rpcErrorHandler.handleRpcError(e);
                        }

                        @Override
                        public void onSuccess(List<MasterKeystoreSlotDescriptor> list) {
                            view.setKeystoreSlots(list);
                        }
                    });
                }
            }
        });
    }
}
