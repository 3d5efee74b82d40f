package com.peldavik.registry.database.accounting;

import com.google.common.base.Predicate;
import com.google.protobuf.ByteString;
import com.peldavik.proto.DIRDATAMODEL;

/**
 * Matches the labels of one namespace, of one entity type (null: any) and of the entities whose
 * id lies in [beginKey, endKey) (a null or empty bound: open).
 */
class LabelPredicate implements Predicate<DIRDATAMODEL.StoredLabel> {

    final DIRDATAMODEL.StoredLabel.Namespace namespace;
    final DIRDATAMODEL.StoredLabel.EntityType type;
    final ByteString beginKey;
    final ByteString endKey;

    LabelPredicate(DIRDATAMODEL.StoredLabel.Namespace namespace, DIRDATAMODEL.StoredLabel.EntityType type,
            ByteString beginKey, ByteString endKey) {
        this.namespace = namespace;
        this.type = type;
        this.beginKey = beginKey;
        this.endKey = endKey;
    }

    @Override
    public boolean apply(DIRDATAMODEL.StoredLabel label) {
        // A null namespace matches no label.
        if (label.getNamespace() != namespace) {
            return false;
        }
        if (type != null && label.getEntityType() != type) {
            return false;
        }
        ByteString entityId = label.getEntityIdBytes();
        // Ids compare as unsigned bytes. The begin bound is inclusive and the end bound exclusive:
        // with begin "b" and end "d", "b" and "c1" match and "d" does not.
        if (beginKey != null && !beginKey.isEmpty()
                && ByteString.unsignedLexicographicalComparator().compare(entityId, beginKey) < 0) {
            return false;
        }
        return endKey == null || endKey.isEmpty()
                || ByteString.unsignedLexicographicalComparator().compare(entityId, endKey) < 0;
    }
}
