/*
 * Carries a quota together with the dialog operation to run on it, such as creating, editing or
 * deleting a quota or default quota. Both values are set by the constructor only, since the class
 * offers getters alone.
 */
package com.peldavik.ui.webconsole.client.ui.quotas;

import com.peldavik.ui.webconsole.shared.quotas.Quota;

public class QuotaDialogRequest {
    public enum QuotaDialogOperationType {
        NEW,
        EDIT,
        DELETE,
        NEW_DEFAULT,
        EDIT_DEFAULT,
        SET_GLOBAL_TENANT_DEFAULT,
    }

    private Quota quota;

    private QuotaDialogOperationType operationType;

    public QuotaDialogRequest(Quota quota, QuotaDialogOperationType operationType) {
        this.quota = quota;
        this.operationType = operationType;
    }

    public Quota getQuota() {
        return quota;
    }

    public QuotaDialogOperationType getOperationType() {
        return operationType;
    }
}
