/*
 * Builds a configuration menu bar that, once enabled, opens a popup of configuration pages the
 * current user may see and reports the chosen page to observers. setEnabled(true) adds the bar
 * icon and fills the popup according to the user's privileges. It also sets up a hover-delay timer
 * and all mouse, click, history and global event handlers, while showSubMenu and hideSubMenu
 * toggle the popup and the shared showing flag. The flags overSubMenu, overSeparatorBar and
 * barOpeningClicked, kept current by DOM handlers, decide whether a click or mouse move anywhere
 * closes the popup. setEnabled(false) hides the popup and detaches only the bar's handlers.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.menumodule;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.MouseOutEvent;
import com.google.gwt.event.dom.client.MouseOutHandler;
import com.google.gwt.event.dom.client.MouseOverEvent;
import com.google.gwt.event.dom.client.MouseOverHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.History;
import com.google.gwt.user.client.Timer;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.PopupPanel;
import com.google.gwt.user.client.ui.SimplePanel;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedMessages;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class SubMenuConfiguration extends Composite {
    /**
     * GWT deferred binding generates the implementation from the annotations on WidgetMessages.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    /**
     * Hover time in milliseconds before the popup opens on its own, here 1.4 seconds.
     */
    protected static final int DELAY_MS = 1400;

    /**
     * Notified with a Target holding the clicked item's type and an empty string.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable = Observable.createObservable();

    /**
     * Root widget of this composite; holds the icon while enabled and is emptied when disabled.
     */
    private SimplePanel clickableBar;
    
    /**
     * Vertical list inside the popup that addGroupTitle and addItem append to, so it must exist
     * before they run.
     */
    private VerticalPanel menuContainer;

    /**
     * Stays null until the first setEnabled(true); a non-null value also means delayTimer has been
     * created.
     */
    private PopupPanel subMenu;


    /**
     * One-shot timer that opens the popup after the hover delay unless it is already showing.
     */
    private Timer delayTimer;

    /**
     * Holds only the three bar handlers so that disabling can detach them; the popup, history and
     * preview handlers are not tracked here.
     */
    private final List<HandlerRegistration> barHandlers = new ArrayList<HandlerRegistration>();

    /**
     * Mirrors whether the popup is on screen; only showSubMenu and hideSubMenu change it.
     */
    protected boolean showing;

    /**
     * True while the mouse is over the popup, which keeps the global preview handler from closing
     * it.
     */
    private boolean overSubMenu;

    /**
     * True while the mouse is over the bar, which likewise keeps the popup open.
     */
    private boolean overSeparatorBar;
    private UserPrivileges userPrivileges;

    /**
     * True when the popup was opened by clicking the bar; mouse moves elsewhere then no longer
     * close it, only an outside click does.
     */
    protected boolean barOpeningClicked;

    /**
     * Only the empty root panel is created here; nothing is shown or clickable until
     * setEnabled(true).
     */
    public SubMenuConfiguration(final UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;

        clickableBar = new SimplePanel();
        initWidget(clickableBar);
    }

    /**
     * The returned registration removes the observer again.
     */
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Disabling tears down the bar's interaction; enabling builds the icon, popup, timer and
     * handlers from scratch.
     */
    public void setEnabled(boolean enabled) {
        if(!enabled) {
            // The null check covers delayTimer as well, because both are created only by an
            // enabling call, so disabling first is harmless.
            if (subMenu != null) {
                delayTimer.cancel();
                hideSubMenu();
                barOpeningClicked = false;
                overSeparatorBar = false;
            }
            for (HandlerRegistration registration : barHandlers) {
                registration.removeHandler();
            }
            barHandlers.clear();
            clickableBar.setStyleName(APPStyle.getCss().submenuDisabledPanel());
            // Removes the icon so the disabled bar shows only its style.
            clickableBar.clear();
            return;
        }

        clickableBar.setStyleName(APPStyle.getCss().submenuSeparatorPanel());
        clickableBar.setTitle(MESSAGES.clickableBar());

        Image image = new Image(APPStyle.getResource().menuConfigIcon());
        image.addStyleName(APPStyle.getCss().submenuConfigIcon());
        clickableBar.add(image);

        // Each enabling call creates a fresh popup and fills it according to the privileges held
        // at that moment.
        subMenu = new PopupPanel();
        subMenu.addStyleName(APPStyle.getCss().subMenuPanel());

        //Container of the popup
        menuContainer = new VerticalPanel();
        subMenu.add(menuContainer);

        //CONFIGURATION Label
        Label configurationsLabel = new Label(MESSAGES.configurations());
        configurationsLabel.addStyleName(APPStyle.getCss().submenuTitle());
        menuContainer.add(configurationsLabel);

        // =========================================
        // Group System
        // =========================================
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addGroupTitle(MESSAGES.systemGroup());
        }
        // Network
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.NETWORK, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.network(), GoToTargetObserver.TargetType.NETWORK, true);
        }
        // General Config
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.general(), GoToTargetObserver.TargetType.GENERAL_CONFIG, true);
        }
        // Health Manager
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.HEALTH_MANAGER, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.healthManager(), GoToTargetObserver.TargetType.HEALTH_MANAGER, true);
        }
        // Device Manager
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.DEVICE_MANAGER, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.deviceManager(), GoToTargetObserver.TargetType.DEVICE_MANAGER, true);
        }
        // Notifications
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.notifications(), GoToTargetObserver.TargetType.NOTIFICATION, true);
        }
        // SMTP
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SMTP, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.smtp(), GoToTargetObserver.TargetType.SMTP, true);
        }
        // S3
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.S3, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.s3(), GoToTargetObserver.TargetType.S3, true);
        }
        // License
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.LICENSE, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(MESSAGES.license(), GoToTargetObserver.TargetType.LICENSE, true);
        }

        // =========================================
        // Group Users
        // =========================================
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SECURITY, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY) 
                || userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addGroupTitle(MESSAGES.userGroup());
        }
        // Directory Service
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.SECURITY, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(SharedMessages.MESSAGES.directoryService(), GoToTargetObserver.TargetType.USER_DIRECTORY, true);
        }
        // User Database
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.USER_CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addItem(SharedMessages.MESSAGES.userDatabase(), GoToTargetObserver.TargetType.USER_CONFIG, true);
        }
        // =========================================
        // Group Certificates
        // =========================================
        if (userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.CONFIG, UserPrivileges.AccessType.FULL, UserPrivileges.AccessType.READONLY)) {
            addGroupTitle(MESSAGES.certificateGroup());
            addItem(MESSAGES.certificateConfiguration(), GoToTargetObserver.TargetType.CERT_CONFIG, true);
            addItem(MESSAGES.csrConfiguration(), GoToTargetObserver.TargetType.CSR_CONFIG, true);
        }

        // The showing check stops a second show when the popup was already opened by a click
        // during the delay.
        delayTimer = new Timer() {

            @Override
            public void run() {
                if (!showing) {
                    showSubMenu();
                }
            }
        };

        // Track whether the mouse is over the sub-menu
        subMenu.addDomHandler(new MouseOutHandler() {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                overSubMenu = false;
            }
        }, MouseOutEvent.getType());

        subMenu.addDomHandler(new MouseOverHandler() {

            @Override
            public void onMouseOver(MouseOverEvent event) {
                overSubMenu = true;
            }
        }, MouseOverEvent.getType());

        //Add click handler to the separator bar
        barHandlers.add(clickableBar.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                if(showing) {
                    hideSubMenu();
                    // Resetting the flag lets mouse moves outside close the popup again after the
                    // next opening.
                    barOpeningClicked = false;
                } else {
                    showSubMenu();
                    barOpeningClicked = true;
                    delayTimer.cancel();
                }
            }
        }, ClickEvent.getType()));

        //Delay opening the sub menu after a user has moved the mouse over the separator bar
        barHandlers.add(clickableBar.addDomHandler(new MouseOverHandler() {

            @Override
            public void onMouseOver(MouseOverEvent event) {
                overSeparatorBar = true;
                delayTimer.schedule(DELAY_MS);
            }
        }, MouseOverEvent.getType()));

        barHandlers.add(clickableBar.addDomHandler(new MouseOutHandler() {

            @Override
            public void onMouseOut(MouseOutEvent event) {
                overSeparatorBar = false;
                //If the delay runs first, cancel it
                delayTimer.cancel();
            }
        }, MouseOutEvent.getType()));

        // Any change of the history token, such as navigating to a page, closes the popup.
        History.addValueChangeHandler(new ValueChangeHandler<String>() {
            @Override
            public void onValueChange(ValueChangeEvent<String> event) {
                hideSubMenu();
            }
        });

        // Hide the sub-menu on clicks or mouse moves outside of it and the separator bar
        Event.addNativePreviewHandler(new Event.NativePreviewHandler() {

            @Override
            public void onPreviewNativeEvent(Event.NativePreviewEvent event) {
                // A click outside the popup and the bar always closes it, however it was opened.
                if (!overSubMenu 
                        && !overSeparatorBar
                        && event.getTypeInt() == Event.ONCLICK) {
                    hideSubMenu();
                } else if ( !overSubMenu && !overSeparatorBar && !barOpeningClicked&& event.getTypeInt() == Event.ONMOUSEMOVE) {
                    hideSubMenu();
                }
            }
        });
    }

    /**
     * Appends a non-clickable group heading to the popup list.
     */
    private void addGroupTitle(String title) {
        Label groupLabel = new Label(title);
        FlowPanel groupPanel = new FlowPanel();
        groupPanel.setStyleName(APPStyle.getCss().submenuGroupPanel());
        groupPanel.addStyleName(APPStyle.getCss().submenuGroupName());
        groupPanel.add(groupLabel);
        menuContainer.add(groupPanel);
    }

    /**
     * The enabled flag only adds or removes the label style; the click handler is attached either
     * way, and every call here passes true.
     */
    private void addItem(String itemName, final GoToTargetObserver.TargetType targetType, final boolean enabled) {
        FlowPanel itemPanel = new FlowPanel();
        itemPanel.setStyleName(APPStyle.getCss().submenuItemPanel());
        Label itemLabel = new Label(itemName);
        itemLabel.setStyleName(APPStyle.getCss().submenuGroupItemLabel(), enabled);
        itemPanel.add(itemLabel);
        itemPanel.addDomHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Observers learn the target before the popup is hidden.
                goToTargetObservable.notifyObservers(new GoToTargetObserver.Target(targetType, ""));
                hideSubMenu();
            }
        }, ClickEvent.getType());
        menuContainer.add(itemPanel);
    }

    /**
     * Places the popup's left edge at the bar's right edge and at the top; a bar at offsetLeft 0
     * with width 40 puts the popup at x = 40.
     */
    private void showSubMenu() {
        subMenu.show();
        // Position the submenu directly next to the separator bar (that is why offsetleft has been added to offsetwidth)
        subMenu.setPopupPosition(clickableBar.getElement().getOffsetLeft() + clickableBar.getOffsetWidth(), 0);
        showing = true;
    }

    /**
     * Safe to call when already hidden; it just keeps showing false.
     */
    private void hideSubMenu() {
        subMenu.hide();
        showing = false;
    }


    /**
     * GWT i18n interface; each DefaultMessage is the text used when no localized value is
     * supplied.
     */
    public interface WidgetMessages extends Messages {
        @DefaultMessage("Configurations menu")
        @Description("Title for configurations menu")
        String clickableBar();

        @DefaultMessage("CONFIGURATIONS")
        @Description("Label for smtp configuration item")
        String configurations();

        @DefaultMessage("Volume")
        @Description("Label for volume configuration item")
        String volumes();

        @DefaultMessage("Network")
        @Description("Label for network configuration item")
        String network();

        @DefaultMessage("General")
        @Description("Label for group")
        String general();

        @DefaultMessage("Health Manager")
        @Description("Label for network configuration item")
        String healthManager();

        @DefaultMessage("Device Manager")
        @Description("Label for network configuration item")
        String deviceManager();

        @DefaultMessage("Notifications")
        @Description("Label for notifications setup")
        String notifications();

        @DefaultMessage("SMTP")
        @Description("Label for smtp configuration item")
        String smtp();

        @DefaultMessage("License")
        @Description("Label for license configuration item")
        String license();

        @DefaultMessage("CA Configuration")
        @Description("Label for Certificate Authority configuration item")
        String caConfiguration();

        @DefaultMessage("Certificate Configuration")
        @Description("Label for certificate configuration item")
        String certificateConfiguration();

        @DefaultMessage("Certificate Signing Requests")
        @Description("Label for CSR configuration item")
        String csrConfiguration();

        @DefaultMessage("S3")
        @Description("Label for S3 configuration item")
        String s3();

        @DefaultMessage("System")
        @Description("Label for group")
        String systemGroup();

        @DefaultMessage("Security")
        @Description("Label for group")
        String userGroup();

        @DefaultMessage("Certificates")
        @Description("Label for group")
        String certificateGroup();
    }
}
