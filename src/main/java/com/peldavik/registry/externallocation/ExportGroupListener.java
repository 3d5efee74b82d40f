package com.peldavik.registry.externallocation;

/**
 * Is told after a change of the export groups has been committed.
 */
public interface ExportGroupListener {

    /**
     * Runs after the commit, so readers already see the changed export groups.
     */
    void onExportGroupsChanged();
}
