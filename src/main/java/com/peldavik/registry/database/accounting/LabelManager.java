/*
 * Stores labels attached to entities in a key-value table, keyed by namespace, entity type, entity
 * id and label name. After a transaction that changed labels commits, it tells the registered
 * change listeners. Writes and deletes go into a caller's DatabaseTransaction. Each method that
 * actually changes something registers the one shared ListenerNotifier on that transaction. Reads
 * go straight to the table by exact key, by entity key prefix or by predicate.
 */
package com.peldavik.registry.database.accounting;

import com.peldavik.proto.DIRDATAMODEL;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.protobuf.ByteString;
import com.peldavik.common.HighLoadChecker;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.EntityType;
import com.peldavik.proto.DIRDATAMODEL.StoredLabel.Namespace;
import com.peldavik.registry.database.CommitListener;
import com.peldavik.registry.database.DatabaseTransaction;
import com.peldavik.registry.database.Table2;
import com.peldavik.registry.publisher.ChangeListener;
import com.peldavik.registry.publisher.ListenerSource;
import com.peldavik.rpc.ErrorResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LabelManager implements HighLoadChecker, ListenerSource {
    private final Table2 store;
    /**
     * Package-visible so ListenerNotifier can walk it at commit time. It is a plain ArrayList, and
     * a listener added later is still seen on later commits because the list is read when the
     * commit fires.
     */
    final List listeners;
    /**
     * One notifier per manager, reused for every transaction. It is built in the field initializer
     * with this, which works because it only reads listeners once a commit fires.
     */
    private final CommitListener notifier = new ListenerNotifier(this);

    public LabelManager(Table2 store) {
        this.store = store;
        this.listeners = new ArrayList();
    }

    public void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Only the namespace is required and fails through ErrorResponses.checkArgument when null. The
     * type and the begin and end keys go to LabelPredicate unchanged.
     */
    public static Predicate entityPredicate(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType type, ByteString beginKey, ByteString endKey) {
        ErrorResponses.checkArgument(namespace != null, "namespace must be set");
        return new LabelPredicate(namespace, type, beginKey, endKey);
    }

    public List listLabels(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType entityType, ByteString beginKey, ByteString endKey) {
        return this.listByPredicate(entityPredicate(namespace, entityType, beginKey, endKey));
    }

    public List listByPredicate(Predicate predicate) {
        return this.store.listMatching(predicate);
    }

    /** The labels of one entity in the namespace. */
    public List getLabels(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType entityType, String entityId) {
        // With a null name the key ends at the slash after the entity id. For id vol7 the prefix
        // is the two code chars plus vol7/, so labels of vol70 do not match.
        return this.store.listWithPrefix(buildKey(namespace, entityType, entityId, null));
    }

    public DIRDATAMODEL.StoredLabel getLabel(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType type, String entityId, String labelKey) {
        return (DIRDATAMODEL.StoredLabel)this.store.get(buildKey(namespace, type, entityId, labelKey));
    }

    public void setLabel(DIRDATAMODEL.StoredLabel label, DatabaseTransaction transaction) {
        ErrorResponses.checkArgument(label.hasName(), "Label name not specified");
        ErrorResponses.checkArgument(!label.getName().isEmpty(), "Label name not specified");
        ErrorResponses.checkArgument(label.hasNamespace(), "Label namespace not specified");
        ErrorResponses.checkArgument(label.hasEntityType(), "Label entity type not specified");
        ErrorResponses.checkArgument(label.hasEntityId(), "Label entity id not specified");
        ErrorResponses.checkArgument(!label.getEntityId().isEmpty(), "Label entity id not specified");
        String key = keyOf(label);
        // Compares with the value as seen inside the transaction. Rewriting an identical label
        // neither writes nor adds the notifier. A missing label reads as null, never equals the
        // label, and is written.
        if(!label.equals(this.store.getInBatch(key, transaction))) {
            this.store.putIn(keyOf(label), label, transaction);
            transaction.addCommitListener(this.notifier);
        }
    }

    public void setLabels(Collection labels, DatabaseTransaction transaction) {
        // Each label is validated just before its own write. A bad label therefore fails after
        // earlier labels are already in the transaction. The notifier is added at most once, and
        // only if some label differed.
        boolean modified = false;
        Iterator iterator = labels.iterator();

        while(iterator.hasNext()) {
            DIRDATAMODEL.StoredLabel label = (DIRDATAMODEL.StoredLabel)iterator.next();
            ErrorResponses.checkArgument(label.hasName(), "Label name not specified");
            ErrorResponses.checkArgument(!label.getName().isEmpty(), "Label name not specified");
            ErrorResponses.checkArgument(label.hasNamespace(), "Label namespace not specified");
            ErrorResponses.checkArgument(label.hasEntityType(), "Label entity type not specified");
            ErrorResponses.checkArgument(label.hasEntityId(), "Label entity id not specified");
            ErrorResponses.checkArgument(!label.getEntityId().isEmpty(), "Label entity id not specified");
            String key = keyOf(label);
            if(!label.equals(this.store.getInBatch(key, transaction))) {
                modified = true;
                this.store.putIn(keyOf(label), label, transaction);
            }
        }

        if(modified) {
            transaction.addCommitListener(this.notifier);
        }

    }

    /**
     * Deletes every label of one entity by scanning the key prefix that ends at the slash after
     * the entity id. It registers the notifier once when any label is found, so listeners are
     * told of these deletions.
     */
    public void deleteLabels(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType entityType, String entityId, DatabaseTransaction transaction) {
        ErrorResponses.checkArgument(namespace != null, "namespace must be set");
        ErrorResponses.checkArgument(entityType != null, "entity_type must be set");
        ErrorResponses.checkArgument(!Strings.isNullOrEmpty(entityId), "entity_id must not be empty");
        // The listing call is not given the transaction. Each found label's delete key is rebuilt
        // from the arguments plus that label's name.
        Iterator iterator = this.store.listWithPrefix(buildKey(namespace, entityType, entityId, null)).iterator();
        if(iterator.hasNext()) {
            transaction.addCommitListener(this.notifier);
        }

        while(iterator.hasNext()) {
            DIRDATAMODEL.StoredLabel label = (DIRDATAMODEL.StoredLabel)iterator.next();
            this.store.deleteIn(buildKey(namespace, entityType, entityId, label.getName()), transaction);
        }

    }

    public void deleteLabel(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType entityType, String entityId, String labelKey, DatabaseTransaction transaction) {
        ErrorResponses.checkArgument(namespace != null, "namespace must be set");
        ErrorResponses.checkArgument(entityType != null, "entity_type must be set");
        ErrorResponses.checkArgument(!Strings.isNullOrEmpty(entityId), "entity_id must not be empty");
        String key = buildKey(namespace, entityType, entityId, labelKey);
        // Deletes and adds the notifier only when the key exists in the transaction view, so
        // deleting an absent label changes nothing.
        if(this.store.getInBatch(key, transaction) != null) {
            this.store.deleteIn(key, transaction);
            transaction.addCommitListener(this.notifier);
        }

    }

    public void removeLabels(Collection labels, DatabaseTransaction transaction) {
        boolean modified = false;
        Iterator iterator = labels.iterator();

        while(iterator.hasNext()) {
            DIRDATAMODEL.StoredLabel storedLabel = (DIRDATAMODEL.StoredLabel)iterator.next();
            ErrorResponses.checkArgument(storedLabel.hasNamespace(), "namespace must be set");
            ErrorResponses.checkArgument(storedLabel.hasEntityType(), "entity_type must be set");
            // Only namespace, entity type and entity id are checked. The key comes from keyOf, so
            // the label's name picks which label goes, and only labels present in the transaction
            // are deleted.
            ErrorResponses.checkArgument(!storedLabel.getEntityId().isEmpty(), "entity_id must not be empty");
            String key = keyOf(storedLabel);
            if(this.store.getInBatch(key, transaction) != null) {
                modified = true;
                this.store.deleteIn(key, transaction);
            }
        }

        if(modified) {
            transaction.addCommitListener(this.notifier);
        }

    }

    public List allLabels() {
        return this.store.listAll();
    }

    @Override
    public boolean isHighLoad(String volumeId) {
        // Exact-key read of the committed table. No label means not high load; otherwise
        // HighLoadChecker.isHighLoadStoredLabel decides from the label.
        DIRDATAMODEL.StoredLabel highLoadLabel = this.getLabel(DIRDATAMODEL.StoredLabel.Namespace.SYSTEM, DIRDATAMODEL.StoredLabel.EntityType.VOLUME, volumeId, "high-load");
        return highLoadLabel == null?false:HighLoadChecker.isHighLoadStoredLabel(highLoadLabel);
    }

    static String buildKey(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType type, String entityId, String name) {
        assert entityId.indexOf("/") == -1;

        StringBuilder sb = new StringBuilder();
        sb.append((char)namespace.getNumber());
        sb.append((char)type.getNumber());
        sb.append(entityId);
        sb.append("/");
        if(name != null) {
            sb.append(name);
        }

        return sb.toString();
    }

    public DatabaseTransaction beginTransaction() {
        return this.store.newBatch();
    }

    /**
     * setLabel, setLabels and removeLabels use this, so labels written through setLabel or
     * setLabels sit under the key their own fields describe.
     */
    private static String keyOf(DIRDATAMODEL.StoredLabel label) {
        return buildKey(label.getNamespace(), label.getEntityType(), label.getEntityId(), label.getName());
    }

    /**
     * Returns the registered change listeners.
     */
    @Override
    public Collection getListeners() {
        return this.listeners;
    }
}
