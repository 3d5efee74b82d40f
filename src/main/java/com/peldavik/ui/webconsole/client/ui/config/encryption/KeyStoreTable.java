/*
 * Renders the key store's state as a small grid and turns it into actions. setData clears the grid
 * and picks one of four layouts. With no status it shows an unknown-state label. When the store is
 * enabled and unlocked, it shows a message followed by a sentence with inline links to create a
 * volume or a policy rule. When the store is not enabled it shows an Initialize button, and when
 * it is enabled but locked it shows an Unlock button. Each button opens a ManageKeyStoreDialogBox
 * whose requests are re-raised through actionObservable, while the links raise navigation targets
 * through goToTargetObservable.
 */
package com.peldavik.ui.webconsole.client.ui.config.encryption;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.EncryptionActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.tables.FlexTableExtended;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;

public class KeyStoreTable extends Composite {

    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);

    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet at class load, so the actionButton class exists before any button
        // uses it.
        CSS.ensureInjected();
    }

    /**
     * Interface to access style sheets
     *
     */
    public static interface Resources extends ClientBundle {
        @Source("css/KeyStoreTable.css")
        Css css();
        public static interface Css extends CssResource {
            /**
             * Class name added to the Initialize and Unlock buttons alongside the shared primary
             * button style.
             */
            String actionButton();
        }
    }

    /**
     * Receives the requests forwarded from the Initialize and Unlock dialogs; subscribers register
     * through addActionObserver.
     */
    private final Observable<KeyStoreActionRequest> actionObservable = Observable.createObservable();

    /**
     * Receives the volume and policy navigation targets raised by the inline links.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable =
            Observable.createObservable();

    /**
     * Root grid; setData writes the status message into one row and the controls into the row
     * after it.
     */
    private FlexTableExtended keystoreGrid;

    private UserPrivileges userPrivileges;

    /**
     * Kept so that setData can check VOLUMES and POLICY_RULES access when building the links.
     */
    public KeyStoreTable(UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;
        this.keystoreGrid = new FlexTableExtended();
        // Zero cell spacing and padding, so the grid adds no gaps of its own around its rows.
        keystoreGrid.setCellSpacing(0);
        keystoreGrid.setCellPadding(0);

        initWidget(keystoreGrid);
    }

    public HandlerRegistration addActionObserver(Observer<KeyStoreActionRequest> observer) {
        return actionObservable.registerObserver(observer);
    }

    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    /**
     * Clears the grid's widgets; setData calls it first so that each call replaces the previous
     * layout.
     */
    public void reset() {
        keystoreGrid.clear();
    }

    public void setData(final KeyStoreStatus keystoreStatus, final boolean disableControls) {
        reset();
        // Read after reset. The status widget goes at this row, and the controls go at the count
        // read again once that row is filled.
        final int rowCount = keystoreGrid.getRowCount();
        // A null status gets only the unknown-state text, with no buttons or links, whatever
        // disableControls is.
        if( keystoreStatus == null) {
            keystoreGrid.setWidget(rowCount, 0, new Label(MESSAGES.noKeyStore()));
            keystoreGrid.getCellFormatter().addStyleName(0, 0, APPStyle.getCss().label14_21_R());
            return;
        }

        // Tracing the branch choice: enabled and unlocked picks this layout; not enabled picks
        // Initialize whatever the lock flag says; enabled but locked falls to the final else and
        // shows Unlock. disableControls is not used here, because the links depend on VOLUMES and
        // POLICY_RULES access instead.
        if(keystoreStatus.isEnabled() && keystoreStatus.isUnlocked()) {
            keystoreGrid.setWidget(rowCount, 0, new HTML(MESSAGES.encryptionEnabled()));
            keystoreGrid.getCellFormatter().addStyleName(rowCount, 0, APPStyle.getCss().label14_21_R());
            // Add table for note and links
            int row = keystoreGrid.getRowCount();
            // Columns 0 to 4 of row 0 read as one sentence: note1, the volume link, note2, the
            // policy link and a closing period. Their order must stay as written.
            FlexTableExtended buttonTable = new FlexTableExtended();
            buttonTable.setCellPaddingRightPx(3.0);
            keystoreGrid.setWidget(row, 0, buttonTable);
            // Add note
            HTML enableEncryptionLabel = new HTML(MESSAGES.note1());
            enableEncryptionLabel.addStyleName(APPStyle.getCss().label14_18_R());
            buttonTable.setWidget(0, 0, enableEncryptionLabel);
            // Add link to create volume
            Label createVolumeLabel = new Label(MESSAGES.createVolume());
            // The link navigates only with FULL access to VOLUMES. Otherwise the style is added
            // but no click handler is attached, so the link reads as plain text inside the
            // sentence.
            if(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.VOLUMES, UserPrivileges.AccessType.FULL)) {
                // setStyleName replaces any existing class names; clickableLabel is then added on
                // top.
                createVolumeLabel.setStyleName(APPStyle.getCss().label14_18_R());
                createVolumeLabel.addStyleName(APPStyle.getCss().clickableLabel());
                createVolumeLabel.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        goToTargetObservable.notifyObservers(
                                new GoToTargetObserver.Target(GoToTargetObserver.TargetType.VOLUME, ""));
                    }
                });
            }
            else {
                createVolumeLabel.setStyleName(APPStyle.getCss().label14_18_R(), true);
            }
            buttonTable.setWidget(0, 1, createVolumeLabel);
            // Add the rest of the note and link to policy
            HTML policyNote = new HTML(MESSAGES.note2());
            policyNote.addStyleName(APPStyle.getCss().label14_18_R());
            buttonTable.setWidget(0, 2, policyNote);
            final Label policyLabel = new Label(MESSAGES.createPolicy());
            // Same rule as the volume link, checked against FULL access to POLICY_RULES.
            if(userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.POLICY_RULES, UserPrivileges.AccessType.FULL)) {
                policyLabel.setStyleName(APPStyle.getCss().label14_18_R());
                policyLabel.addStyleName(APPStyle.getCss().clickableLabel());
                policyLabel.addClickHandler(new ClickHandler() {
                    @Override
                    public void onClick(ClickEvent event) {
                        goToTargetObservable.notifyObservers(
                                new GoToTargetObserver.Target(GoToTargetObserver.TargetType.POLICY_RULE, ""));
                    }
                });
            }
            else {
                policyLabel.setStyleName(APPStyle.getCss().label14_18_R(), true);
            }
            buttonTable.setWidget(0, 3, policyLabel);
            // Add the dot note
            HTML dotNoteLabel = new HTML(".");
            dotNoteLabel.addStyleName(APPStyle.getCss().label14_18_R());
            // The period follows the policy link. The policy link's cell then has its right
            // padding set to zero so the period sits directly after it, while the other cells keep
            // the padding set earlier.
            buttonTable.setWidget(0, 4, dotNoteLabel);
            // Add margin
            buttonTable.getCellFormatter().getElement(0, 3).getStyle().setPaddingRight(0.0,
                    Style.Unit.PX);
        }
        else if(!keystoreStatus.isEnabled()) {
            // Add label
            keystoreGrid.setWidget(rowCount, 0, new HTML(MESSAGES.noEncryption()));
            keystoreGrid.getCellFormatter().addStyleName(rowCount, 0, APPStyle.getCss().label14_18_R());
            // Add button
            final int row = keystoreGrid.getRowCount();
            // The Initialize panel goes in the row after the message, and its button's enabled
            // state follows disableControls.
            keystoreGrid.setWidget(row, 0, createEnableEncryptionTable(disableControls));
        }
        else {
            // Add label
            keystoreGrid.setWidget(rowCount, 0, new HTML(MESSAGES.isLocked()));
            keystoreGrid.getCellFormatter().addStyleName(rowCount, 0, APPStyle.getCss().label14_18_R());
            // Add button
            final int row = keystoreGrid.getRowCount();
            // Same layout as the uninitialized case, but the button opens the dialog in UNLOCK
            // mode.
            keystoreGrid.setWidget(row, 0, createUnlockTable(disableControls));
        }
    }

    /**
     * Each click constructs a new dialog in INIT_AND_UNLOCK mode and forwards its requests to
     * actionObservable, so subscribers see them as coming from this table.
     */
    private Widget createEnableEncryptionTable(final boolean disableControls) {
        FlowPanel table = new FlowPanel();
        // Add button for enabling encryption
        final Button enableKeystoreButton = new Button(MESSAGES.enable());
        // When disableControls is true the button is still shown but cannot be clicked.
        enableKeystoreButton.setEnabled(!disableControls);
        enableKeystoreButton.addStyleName(APPStyle.getCss().primaryButton());
        enableKeystoreButton.addStyleName(CSS.actionButton());
        enableKeystoreButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                new ManageKeyStoreDialogBox(EncryptionActionKeys.OperationKeyStore.INIT_AND_UNLOCK).
                addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
                    @Override
                    public void update(KeyStoreActionRequest event) {
                        actionObservable.notifyObservers(event);
                    }
                });
            }
        });

        table.add(enableKeystoreButton);
        return table;
    }

    /**
     * Creates a panel with a button that opens the unlock dialog.
     */
    private Widget createUnlockTable(boolean disableControls) {
        FlowPanel table = new FlowPanel();

        // Add button for unlocking the key store
        final Button unlockButton = new Button(MESSAGES.unlock());
        // Follows the same disableControls rule as the Initialize button.
        unlockButton.setEnabled(!disableControls);
        unlockButton.addStyleName(APPStyle.getCss().primaryButton());
        unlockButton.addStyleName(CSS.actionButton());
        unlockButton.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                // Builds a new dialog in UNLOCK mode on each click; its requests are re-raised
                // unchanged.
                new ManageKeyStoreDialogBox(EncryptionActionKeys.OperationKeyStore.UNLOCK).
                addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
                    @Override
                    public void update(KeyStoreActionRequest event) {
                        actionObservable.notifyObservers(event);
                    }
                });
            }
        });
        table.add(unlockButton);
        return table;
    }

    /**
     * Texts rendered through HTML widgets may contain <br> tags, which display as line breaks.
     * noKeyStore, createVolume and createPolicy go into plain Labels.
     */
    public interface WidgetMessages extends Messages {
        // Texts
        @DefaultMessage("Key Store state is unknown")
        @Description("Item label")
        String noKeyStore();

        @DefaultMessage("The key store for file encryption has not been initialized yet.<br>"
                + "Please initialize it in order to be able to encrypt file data."+
                "<br><br>")
        @Description("Item label")
        String noEncryption();

        @DefaultMessage("Key store is initialized and unlocked.<br><br>")
        @Description("Item label")
        String encryptionEnabled();

        @DefaultMessage("Key store is initialized but locked.<br>"
                + "Please unlock it in order to be able to encrypt file data."+
                "<br><br>")
        @Description("Item label")
        String isLocked();

        // Buttons
        @DefaultMessage("Initialize")
        @Description("Button label")
        String enable();

        @DefaultMessage("Unlock")
        @Description("Button label")
        String unlock();

        @DefaultMessage("create a volume")
        @Description("Button label")
        String createVolume();

        @DefaultMessage("create a file encryption policy rule")
        String createPolicy();

        /**
         * note1 and note2 are fragments of the sentence that setData assembles around the two link
         * labels, so neither is complete on its own.
         */
        @DefaultMessage("In order to start encrypting new files, please")
        String note1();

        @DefaultMessage("with a file encryption policy or")
        String note2();
    }
}
