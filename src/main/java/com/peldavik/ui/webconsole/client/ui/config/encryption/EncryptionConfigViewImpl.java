/*
 * Builds the key store configuration screen as one widget tree: a header, a KeyStoreTable showing
 * the store's state, and a system key section holding a MasterKeyListTable and an add-key button.
 * Events from the nested table, the delete confirmation and the add-key dialog are all funnelled
 * into two observables, so subscribers register once here rather than with each child. setData
 * redraws the state table, and setKeystoreSlots fills and reveals the key section. Both reread the
 * user's GENERAL_CONFIG access on each call, and only FULL access leaves the controls enabled.
 */
package com.peldavik.ui.webconsole.client.ui.config.encryption;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.shareresources.APPStyle;
import com.peldavik.ui.webconsole.client.ui.volumes.menu.EncryptionActionKeys;
import com.peldavik.ui.webconsole.client.ui.widgets.configtab.ConfigTable;
import com.peldavik.ui.webconsole.client.ui.widgets.scopes.AddScopeEntryButton;
import com.peldavik.ui.webconsole.client.utils.GoToTargetObserver;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;
import com.peldavik.ui.webconsole.shared.keystore.MasterKeystoreSlotDescriptor;

import java.util.List;

import javax.inject.Inject;

public class EncryptionConfigViewImpl extends Composite implements EncryptionConfigView {

    /**
     * GWT.create resolves the localized message and resource implementations through deferred
     * binding.
     */
    private static final WidgetMessages MESSAGES = GWT.create(WidgetMessages.class);
    private static final Resources RES = GWT.create(Resources.class);
    private static final Resources.Css CSS = RES.css();
    static {
        // Injects the stylesheet once, when the class loads and before any instance is built.
        CSS.ensureInjected();
    }

    public static interface Resources extends ClientBundle {
        @Source("css/EncryptionConfigViewImpl.css")
        Css css();

        static interface Css extends CssResource {};
    }

    /**
     * Single outlet for every key store action raised on this screen, whether it comes from the
     * state table, a confirmed delete or the add-key dialog.
     */
    private final Observable<KeyStoreActionRequest> actionObservable = Observable.createObservable();

    /**
     * Outlet for navigation requests, re-raised from the state table's volume and policy links.
     */
    private final Observable<GoToTargetObserver.Target> goToTargetObservable =
            Observable.createObservable();

    /**
     * Root panel passed to initWidget; clearAll empties it.
     */
    private FlowPanel container;

    private KeyStoreTable keystoreTable;

    /**
     * Lists master key slots and sits as a row inside keyListTable, so it can only be seen once
     * that table is shown.
     */
    private MasterKeyListTable masterKeyTable;

    // Label for adding a new key
    private AddScopeEntryButton addKeyLabel;
    // Table for creating and deleting system keys
    private ConfigTable keyListTable;

    /**
     * Kept so that setData and setKeystoreSlots can re-check GENERAL_CONFIG access on each call.
     */
    private UserPrivileges userPrivileges;


    @Inject
    public EncryptionConfigViewImpl(final UserPrivileges userPrivileges) {
        this.userPrivileges = userPrivileges;
        this.container = new FlowPanel();

        container.setStyleName(APPStyle.getCss().container());

        FlowPanel configurationPanel = new FlowPanel();
        configurationPanel.setStyleName(APPStyle.getCss().configurationContainer());
        container.add(configurationPanel);

        FlowPanel configBox = new FlowPanel();
        configBox.addStyleName(APPStyle.getCss().configBox());
        configurationPanel.add(configBox);
        Label headerLabel = new Label(MESSAGES.keystoreConfigTitle());
        headerLabel.addStyleName(APPStyle.getCss().contentBoxHeader());
        configBox.add(headerLabel);

        {
            // The state table also gets the privileges, because it decides for each link whether
            // VOLUMES or POLICY_RULES access allows navigation.
            keystoreTable = new KeyStoreTable(userPrivileges);
            // Re-raises the table's events so subscribers of this view need no reference to the
            // child table.
            keystoreTable.addActionObserver(new Observer<KeyStoreActionRequest>() {

                @Override
                public void update(KeyStoreActionRequest event) {
                    actionObservable.notifyObservers(event);
                }
            });
            keystoreTable.addGoToTargetObserver(new Observer<GoToTargetObserver.Target>() {

                @Override
                public void update(GoToTargetObserver.Target event) {
                    goToTargetObservable.notifyObservers(event);
                }
            });
            configBox.add(keystoreTable);
        }
        {
            keyListTable = new ConfigTable(MESSAGES.keysTableHeader(), MESSAGES.keysTableNote());
            // Stays hidden until setKeystoreSlots is called.
            keyListTable.setVisible(false);
            Style tableStyle = keyListTable.getElement().getStyle();
            // The top margin separates the system key section from the state table above it.
            tableStyle.setMarginTop(APPStyle.getCss().marginBetweenConfigTableRows(), Style.Unit.PX);
            configBox.add(keyListTable);
        }
        {
            masterKeyTable = new MasterKeyListTable();
            masterKeyTable.addDeleteKeyObserver( new Observer<String>(){
                @Override
                public void update(String keyUuid) {
                    // Nothing is sent if the user cancels the browser confirm. On OK, a
                    // REMOVE_MASTER_KEY request carrying only that slot's key UUID goes to
                    // actionObservable.
                    if(Window.confirm(MESSAGES.confirmDelete(keyUuid))) {
                        actionObservable.notifyObservers(
                                new KeyStoreActionRequest.Builder().
                                action(KeyStoreActionRequest.KeystoreAction.REMOVE_MASTER_KEY).
                                keyUuid(keyUuid).
                                build()
                                );
                    }
                }
            });
            keyListTable.addRow(masterKeyTable);
        }
        {
            // Each click builds a fresh dialog in CREATE_MASTER_KEY mode and forwards any request
            // it raises to actionObservable.
            addKeyLabel = new AddScopeEntryButton(MESSAGES.addKey()) {
                @Override
                protected void processClick() {
                    new ManageKeyStoreDialogBox(EncryptionActionKeys.OperationKeyStore.CREATE_MASTER_KEY).
                    addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
                        @Override
                        public void update(KeyStoreActionRequest event) {
                            actionObservable.notifyObservers(event);
                        }
                    });
                }
            };
            addKeyLabel.addStyleName(APPStyle.getCss().primaryButtonSmall());
            // Sets the initial enabled state from GENERAL_CONFIG FULL access; setData recomputes
            // it on every call.
            addKeyLabel.setEnabled(
                    userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG,
                            UserPrivileges.AccessType.FULL)
                    );
            keyListTable.addRow(addKeyLabel);
        }
        // Wraps the assembled root panel as this composite's widget, which Composite requires
        // before the view can be used.
        initWidget(container);
    }

    @Override
    public HandlerRegistration addActionObserver(Observer<KeyStoreActionRequest> observer) {
        return actionObservable.registerObserver(observer);
    }

    @Override
    public HandlerRegistration addGoToTargetObserver(Observer<GoToTargetObserver.Target> observer) {
        return goToTargetObservable.registerObserver(observer);
    }

    @Override
    public void clearAll() {
        // Removes the child panels from the root; the fields holding the tables and the button
        // keep their references.
        container.clear();
    }

    @Override
    public void setData(KeyStoreStatus keystoreStatus) {
        // Example: a user without FULL GENERAL_CONFIG access gets disableControls true. The state
        // table then builds its Initialize or Unlock button disabled, and the add-key button is
        // disabled.
        boolean disableControls = !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG,
                UserPrivileges.AccessType.FULL);
        keystoreTable.setData(keystoreStatus, disableControls);
        addKeyLabel.setEnabled(!disableControls);
    }

    @Override
    public void setKeystoreSlots(List<MasterKeystoreSlotDescriptor> keystoreSlots) {
        boolean disableControls = !userPrivileges.hasAccessToFeature(UserPrivileges.UiFeature.GENERAL_CONFIG,
                UserPrivileges.AccessType.FULL);
        // Calling this is what first reveals the system key section; it stays visible on later
        // calls.
        keyListTable.setVisible(true);
        // The table receives this access result together with the slots.
        masterKeyTable.setData(keystoreSlots, disableControls );
    }

    public interface WidgetMessages extends Messages {

        @DefaultMessage("Key Store")
        @Description("Title")
        String keystoreConfigTitle();

        @DefaultMessage("System keys")
        @Description("Section header")
        String keysTableHeader();

        @DefaultMessage("Any system key can be used to unlock the key store.")
        @Description("Section notice")
        String keysTableNote();

        /**
         * {0} is replaced by the key UUID passed in, so the confirm names the exact key to be
         * removed.
         */
        @DefaultMessage("You are about to delete system key \"{0}\". Are you sure?")
        @Description("Warning message")
        String confirmDelete(final String keyUuid);

        @DefaultMessage("Add key")
        @Description("Button")
        String addKey();
    }
}
