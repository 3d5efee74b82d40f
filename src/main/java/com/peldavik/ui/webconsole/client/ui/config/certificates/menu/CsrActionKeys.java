/*
 * Defines the menu keys for the CSR actions, with each constant's key being its own enum name.
 */
package com.peldavik.ui.webconsole.client.ui.config.certificates.menu;

import com.peldavik.ui.webconsole.client.ui.widgets.menu.MenuKey;

public class CsrActionKeys {
    public enum OperationTypeCsr implements MenuKey {
        IMPORT_CSR,
        APPROVE_CSR,
        EDIT_SUBJECT_AND_APPROVE,
        REJECT_CSR,
        DELETE;

        @Override
        public String getKey() {
            // CsrActionProcessor turns this string back into the constant with valueOf, so a
            // constant's name must match the key exactly.
            return name();
        }
    }
}
