/*
 * When a transaction it was registered on commits, calls notifyChanged on every listener of the
 * owning LabelManager, in list order; the applied log index is ignored.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.registry.database.CommitListener;
import com.peldavik.registry.publisher.ChangeListener;
import com.peldavik.replication.log.LogSequenceNumber;

import java.util.Iterator;

class ListenerNotifier implements CommitListener {
    final LabelManager manager;

    ListenerNotifier(LabelManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCommit(LogSequenceNumber appliedIndex) {
        Iterator iterator = this.manager.listeners.iterator();

        while(iterator.hasNext()) {
            ChangeListener listener = (ChangeListener)iterator.next();
            listener.notifyChanged();
        }

    }
}
