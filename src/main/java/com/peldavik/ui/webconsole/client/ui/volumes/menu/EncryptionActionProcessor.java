/*
 * Turns encryption menu selections into key store dialogs and passes their results on to outside
 * code. processAction keeps only keys that name an OperationKeyStore constant. It opens a
 * ManageKeyStoreDialogBox for that operation and republishes each KeyStoreActionRequest the dialog
 * emits on its own observable. Callers subscribe through addKeyStoreActionObserver. The selection
 * strings play no part in key store operations.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.google.common.collect.Sets;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.i18n.client.Messages;
import com.peldavik.ui.shared.utils.Observable;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.UserPrivileges;
import com.peldavik.ui.webconsole.client.ui.config.encryption.ManageKeyStoreDialogBox;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.ActionProcessable;
import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;
import com.peldavik.ui.webconsole.client.utils.Tools;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreActionRequest;
import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;

import java.util.Set;

public class EncryptionActionProcessor implements ActionProcessable {

    public static final WidgetMessages MESSAGES =
            GWT.create(WidgetMessages.class);

    /**
     * The single outbound channel. Every dialog this processor opens forwards its requests here.
     */
    private final Observable<KeyStoreActionRequest> keyStoreActionObservable =
            Observable.createObservable();
    private UserPrivileges userPriveleges;
    private KeyStoreStatus keyStoreStatus;

    public EncryptionActionProcessor(UserPrivileges userPriveleges) {
        this.userPriveleges = userPriveleges;
    }

    public HandlerRegistration addKeyStoreActionObserver(
            Observer<KeyStoreActionRequest> observer) {
        return keyStoreActionObservable.registerObserver(observer);
    }

    /**
     * Stores the latest key store status. Callers replace it whenever a fresh status arrives.
     */
    public void setProcessor(KeyStoreStatus keyStoreStatus){
        this.keyStoreStatus = keyStoreStatus;
    }

    @Override
    public void processAction(MenuKey key, String selection) {
        // Wraps the single selection in a set and hands it to the set overload.
        processAction(key, Sets.newHashSet(selection));
    }

    @Override
    public void processAction(MenuKey key, Set<String> selection) {
        // Keys from other menus fail the enum check and are ignored silently. That check also
        // means valueOf below cannot throw.
        if (Tools.isInEnum(key.getKey(), EncryptionActionKeys.OperationKeyStore.class)){
            processOperationType(EncryptionActionKeys.OperationKeyStore.valueOf(key.getKey()));
        }
    }

    private void processOperationType (EncryptionActionKeys.OperationKeyStore operationType){
        // A new dialog is created on every action. Its observer relays requests unchanged, so
        // subscribers need not know which dialog sent them.
        new ManageKeyStoreDialogBox(operationType)
                .addKeyStoreActionObserver(new Observer<KeyStoreActionRequest>() {
                    @Override
                    public void update(KeyStoreActionRequest request) {
                        keyStoreActionObservable.notifyObservers(request);
                    }
                });
    }

    /**
     * GWT.create builds these localized strings. The DefaultMessage values apply when no
     * translation exists.
     */
    public interface WidgetMessages extends Messages {

        @Messages.DefaultMessage("Tenant")
        @Messages.Description("Actions menu label")
        String tenant();

        @DefaultMessage("Initialize Key Store")
        @Description("Menu item label")
        String init();

        @DefaultMessage("Unlock Key Store")
        @Description("Menu item label")
        String unlock();
    }
}
