package com.peldavik.registry.externallocation;

import com.peldavik.proto.QUOTADATAMODEL;
import com.peldavik.registry.database.Table2;

import java.util.ArrayList;
import java.util.List;

/**
 * The quota pools of the registry's quota pool table, each named by its record key.
 */
public class QuotaPoolHandler {

    private final Table2 quotaPools;

    public QuotaPoolHandler(Table2 quotaPools) {
        this.quotaPools = quotaPools;
    }

    /** Every quota pool, with its record key as its pool id. */
    public List<QUOTADATAMODEL.QuotaPool> listQuotaPools() {
        List<QUOTADATAMODEL.QuotaPool> pools = new ArrayList<>();
        quotaPools.forEach(new QuotaPoolCollector(this, pools));
        return pools;
    }
}
