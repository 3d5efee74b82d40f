package com.peldavik.ui.webconsole.client.data.tasks;

import com.peldavik.ui.webconsole.client.XssuiServiceAsync;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Implementation of {@code DataMoverRepository}. Provides data and data state for
 * data mover task
 */
@Singleton
public class DataMoverDataCache extends TaskDataCache implements DataMoverRepository {

    /**
     * Singleton with no state of its own: all task data, group summaries and per-caller state live
     * in the shared task model built by the superclass.
     */
    @Inject
    public DataMoverDataCache(XssuiServiceAsync rpcService) {
        super(rpcService);
    }
}
