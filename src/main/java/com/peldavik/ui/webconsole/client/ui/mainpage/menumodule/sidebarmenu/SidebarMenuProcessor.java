/*
 * Turns sidebar menu clicks into actions. processAction finds which key enum a MenuKey's string
 * belongs to and hands it to a per-group switch, which opens a dialog, toggles the notification
 * bar, opens a browser window or forwards an event. Password change, logout and support dump
 * request or cancel are not handled here; they are re-published through four observables that
 * callers subscribe to with the add...Observer methods. The user id and service links are read
 * from fields set by the two setProcessor overloads at the moment CHANGE_PASSWORD or CLI_AND_API
 * is chosen. The constructor creates one SupportHelpDialog, and every SUPPORT_DUMP click reuses
 * it.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu;

import static com.peldavik.ui.shared.utils.Observable.createObservable;
import static com.peldavik.ui.webconsole.client.utils.Tools.isInEnum;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Window;
import com.google.web.bindery.event.shared.EventBus;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.mainpage.ChangeUserPasswordDialog;
import com.peldavik.ui.webconsole.client.ui.mainpage.CliAndApiDialogBox;
import com.peldavik.ui.webconsole.client.ui.mainpage.SupportHelpDialog;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuKeys.InfoMenuKeys;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuKeys.SupportMenuKeys;
import com.peldavik.ui.webconsole.client.ui.mainpage.menumodule.sidebarmenu.SidebarMenuKeys.UserMenuKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.ui.widgets.shared.NotificationBar;
import com.peldavik.ui.webconsole.shared.GetSupportDumpStatusResponse.Status;
import com.peldavik.ui.webconsole.shared.LinksToServices;
import com.peldavik.ui.webconsole.shared.login.UserParameter;

import javax.annotation.Nullable;

public class SidebarMenuProcessor {
    public interface WidgetMessages extends Messages {
        @DefaultMessage("User")
        @Description("Title for menu")
        String userMenu();

        @DefaultMessage("Log out")
        @Description("Title for a menu entry")
        String logout();

        @DefaultMessage("Change password")
        @Description("Title for a menu entry")
        String changePassword();

        @DefaultMessage("Messages")
        @Description("Title for a menu entry")
        String messages();

        @DefaultMessage("CLI and Endpoints")
        @Description("Title for a menu entry")
        String cliUndApi();

        @DefaultMessage("Support")
        @Description("Title for a menu entry")
        String support();

        @DefaultMessage("Follow tutorials on how to get started with Acme cluster")
        @Description("Title for a menu entry")
        String getStarted();

        @DefaultMessage("Visit Acme Customer Portal for documentation")
        @Description("Title for a menu entry")
        String documentation();
    }

    public static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * DOCUMENTATION opens this in the named target "acme_support", so repeated clicks load into
     * that same browser window instead of opening new ones.
     */
    private static final String PELDAVIK_URL = "https://support.acme.example";

    /**
     * Outgoing events. Each payload matches what the forwarding observers receive: the
     * UserParameter from the password dialog or the request id from the support dialog. Logout and
     * cancel send null.
     */
    private final Observable<UserParameter> changePasswordObservable = createObservable();
    private final Observable<Void> logoutObservable = createObservable();
    private final Observable<Integer> requestSupportDumpObservable = createObservable();
    private final Observable<Void> cancelSupportDumpObservable = createObservable();

    private NotificationBar messagingPanel;
        
    private SupportHelpDialog supportDialog;
    private LinksToServices linksToServices;
    private String userId;
    /**
     * Set to true the first time a SUPPORT_DUMP is handled and never cleared, because the same
     * dialog instance lives as long as this processor.
     */
    private boolean supportDialogObserversAdded;
    
    public SidebarMenuProcessor(NotificationBar messagingPanel, UserPrivileges userPrivileges, EventBus eventBus) {
        this.messagingPanel = messagingPanel;
        // The dialog outlives each opening, so status pushed through setSupportDumpStatus reaches
        // it even while it is closed.
        this.supportDialog = new SupportHelpDialog(userPrivileges, eventBus);
    }
    
    public HandlerRegistration addChangePasswordObserver(Observer<UserParameter> observer) {
        return changePasswordObservable.registerObserver(observer);
    }

    public HandlerRegistration addLogoutObserver(Observer<Void> observer) {
        return logoutObservable.registerObserver(observer);
    }

    public HandlerRegistration addRequestSupportDumpObserver(Observer<Integer> observer) {
        return requestSupportDumpObservable.registerObserver(observer);
    }

    public HandlerRegistration addCancelSupportDumpObserver(Observer<Void> observer) {
        return cancelSupportDumpObservable.registerObserver(observer);
    }
    
    /**
     * The user id handed to each new ChangeUserPasswordDialog. If this is never called, the dialog
     * receives null.
     */
    public void setProcessor(String userId) {
        this.userId = userId;
    }
    
    /**
     * Only the reference is stored. A later call changes what the next CliAndApiDialogBox
     * receives, not a dialog already built.
     */
    public void setProcessor(LinksToServices linksToServices) {
        this.linksToServices = linksToServices;
    }
    
    /**
     * Passes everything straight to the single support dialog, including null message, request id
     * and node count.
     */
    public void setSupportDumpStatus(Status status, @Nullable String message, @Nullable Integer requestId,
            @Nullable Integer receivedNodes) {
        supportDialog.setSupportDumpStatus(status, message, requestId, receivedNodes);
    }
    
    /**
     * The three enums share no constant names, so at most one branch matches. A key string found
     * in none of them does nothing.
     */
    public void processAction(MenuKey key) {
        if (isInEnum(key.getKey(), UserMenuKeys.class)) {
            processOperationTypeUser(UserMenuKeys.valueOf(key.getKey()));
        } else if (isInEnum(key.getKey(), InfoMenuKeys.class)) {
            processOperationTypeInfo(InfoMenuKeys.valueOf(key.getKey()));
        } else if (isInEnum(key.getKey(), SupportMenuKeys.class)) {
            processOperationTypeSupport(SupportMenuKeys.valueOf(key.getKey()));
        }
    }

    private void processOperationTypeUser(UserMenuKeys key) {
        switch (key) {
            case CHANGE_PASSWORD:
                // A fresh dialog is built on every click with the current userId. Its observer
                // relays the entered UserParameter to subscribers of addChangePasswordObserver.
                new ChangeUserPasswordDialog(userId).addChangePasswordObserver(new Observer<UserParameter>() {
                    @Override
                    public void update(UserParameter value) {
                        changePasswordObservable.notifyObservers(value);
                    }
                });
                break;
            case LOGOUT:
                // Logout carries no data, so null is sent to the Void observers.
                logoutObservable.notifyObservers(null);
                break;
            default:
                // Reached only if a constant is added to UserMenuKeys without a matching case
                // here.
                throw new IllegalStateException("Unknown sidebar menu operation: " + key);
        }
    }

    private void processOperationTypeInfo(InfoMenuKeys key) {
        switch (key) {
            case CLI_AND_API:
                // The instance is not kept. Each click builds a new dialog from whatever
                // linksToServices holds at that moment.
                new CliAndApiDialogBox(linksToServices);
                break;
            case NOTIFICATIONS:
                // Passes the opposite of the current expanded state, so an expanded bar collapses
                // and a collapsed one expands.
                messagingPanel.show(!messagingPanel.isExpanded());
                break;
            default:
                throw new IllegalStateException("Unknown sidebar menu operation: " + key);
        }
    }

    private void processOperationTypeSupport(SupportMenuKeys key) {
        switch (key) {
            case DOCUMENTATION:
                Window.open(PELDAVIK_URL, "acme_support", "");
                break;
            case GET_STARTED:
                // "_blank" gives a new window or tab on every click, unlike the named target used
                // for DOCUMENTATION.
                Window.open("https://www.acme.example/acme-first-steps/", "_blank", "");
                break;
            case SUPPORT_DUMP:
                // scheduleDeferred runs the command after the current browser event (the menu
                // click) has finished being handled.
                Scheduler.get().scheduleDeferred(new Scheduler.ScheduledCommand() {
                    @Override
                    public void execute() {
                        // The forwarding observers are registered on the first SUPPORT_DUMP click
                        // only, so repeated opens reuse them on the same dialog.
                        if (!supportDialogObserversAdded) {
                            supportDialogObserversAdded = true;
                            supportDialog.addRequestSupportDumpObservable(new Observer<Integer>() {
                                @Override
                                public void update(Integer requestId) {
                                    // Relays the request id unchanged to subscribers of
                                    // addRequestSupportDumpObserver.
                                    requestSupportDumpObservable.notifyObservers(requestId);
                                }
                            });
                            supportDialog.addCancelSupportDumpObservable(new Observer<Void>() {
                                @Override
                                public void update(Void value) {
                                    cancelSupportDumpObservable.notifyObservers(value);

                                }
                            });
                        }
                        supportDialog.showCentered();
                    }
                });
                break;
            // CONTACT has no action. Unlike the user and info groups, any unmatched support key
            // also falls through quietly instead of throwing.
            case CONTACT:
                break;
            default:
                break;

        }
    }
}
