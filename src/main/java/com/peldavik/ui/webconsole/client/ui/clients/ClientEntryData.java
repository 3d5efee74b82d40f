/*
 * Holds one optional ClientDetailsMetrics. Both hasData and hasDetailsViewData just test that
 * field for null, so removeDetailsViewData makes the entry eligible for removal in
 * ClientViewCacheMap.removeOutdated.
 */
package com.peldavik.ui.webconsole.client.ui.clients;

/**
 * Data of one entry stored in the ClientViewCacheMap.
 */
public class ClientEntryData {
    private ClientDetailsMetrics detailsMetrics;

    public ClientDetailsMetrics getDetailsMetrics() {
        return detailsMetrics;
    }

    public void setDetailsMetrics(ClientDetailsMetrics detailsMetrics) {
        this.detailsMetrics = detailsMetrics;
    }

    public void removeDetailsViewData() {
        detailsMetrics = null;
    }

    public boolean hasData() {
        return detailsMetrics != null;
    }

    public boolean hasDetailsViewData() {
        return detailsMetrics != null;
    }
}
