/*
 * Turns a key store status into two flags, initialized and unlocked, that decide which encryption
 * menu actions are enabled.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.menu;

import com.peldavik.ui.webconsole.shared.keystore.KeyStoreStatus;

public class EncryptionActionEnabler {
    private boolean isInitialized;
    private boolean isUnlocked;

    public EncryptionActionEnabler(boolean isInitialized, boolean isUnlocked) {
        this.isInitialized = isInitialized;
        this.isUnlocked = isUnlocked;
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isUnlocked() {
        return isUnlocked;
    }

    /**
     * A null status gives both flags false. Otherwise initialized is taken from status.isEnabled()
     * and unlocked from status.isUnlocked().
     */
    public static EncryptionActionEnabler getEnabler(KeyStoreStatus status) {
        if (status == null) {
            return new EncryptionActionEnabler(false, false);
        }
        return new EncryptionActionEnabler(status.isEnabled(), status.isUnlocked());

    }

}
