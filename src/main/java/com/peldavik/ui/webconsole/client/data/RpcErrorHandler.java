package com.peldavik.ui.webconsole.client.data;

import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.StatusCodeException;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.AuthorizationException;
import com.peldavik.ui.webconsole.shared.CommunicationErrorException;
import com.peldavik.ui.webconsole.shared.RemoteException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handles RPC errors by notifying the user or reloading the page.
 * */
@Singleton
public class RpcErrorHandler {
    private final NotificationBar errorMessagePanel;

    @Inject
    public RpcErrorHandler(NotificationBar errorMessagePanel) {
        this.errorMessagePanel = errorMessagePanel;
    }

    /**
     * Chooses the reaction by exception type; the order matters if one checked type extends
     * another, since the first matching branch wins.
     */
    public void handleRpcError(Throwable e) {
        if (e instanceof IncompatibleRemoteServiceException) {
            // this client is not compatible with the server
            // either the client or the server was out of date but it should be fixed by
            // just reloading the page
            if (Window.confirm(Tools.confirmReloadMessage())) {
                // Reloads only after the user confirms; if they decline, the error is dropped with
                // no message.
                Tools.reload(true);
            }
        } else if (e instanceof AuthorizationException) {
          // Probably the login timed out, recover by performing a hard reload.
           Tools.reload(true);
        } else if (e instanceof CommunicationErrorException) {
            // Communication error (usually somewhere between webconsole server and a peer)
            errorMessagePanel.showMessage("Communication error: " + e.getMessage(),
            NotificationBar.MessageType.FAILURE);
        } else if (e instanceof RemoteException) {
            // Generic remote exception (application error)
            errorMessagePanel.showMessage("RPC failed: " + e.getMessage(),
                    NotificationBar.MessageType.FAILURE);
        } else if (e instanceof StatusCodeException) {
            // HTTP client/server error
            StatusCodeException sce = (StatusCodeException) e;
            switch (sce.getStatusCode()) {
                // GWT reports status 0 when no HTTP response arrived at all, for example when the
                // server is down or the network is gone.
                case 0: // This is the response when the server does not answer at all.
                    errorMessagePanel.showMessage(
                            "No response from the webconsole server. "
                                    + "Please check the network and webconsole service.",
                            NotificationBar.MessageType.FAILURE);
                    break;
                case 404: // Page not found when trying to access a resource on the server.
                    errorMessagePanel.showMessage(
                            "RPC failed with 404 Not Found: "
                                    + "Please make sure the Exemplar\u00AE webconsole is properly installed.",
                            NotificationBar.MessageType.FAILURE);
                    break;
                case 500: // Internal server error when serving a client request
                    errorMessagePanel.showMessage("RPC failed on the server "
                            + "(500 Internal Server Error). Please check the Exemplar\u00AE "
                            + "webconsole logs.", NotificationBar.MessageType.FAILURE);
                    break;
                default: // Otherwise, just a generic HTTP error
                    errorMessagePanel.showMessage("RPC failed with HTTP error: " + sce.toString(),
                            NotificationBar.MessageType.FAILURE);
                    break;
            }
        } else {
            errorMessagePanel.showMessage("RPC failed for unknown reason: " + e.toString(),
                NotificationBar.MessageType.FAILURE);
       }
    }
}
