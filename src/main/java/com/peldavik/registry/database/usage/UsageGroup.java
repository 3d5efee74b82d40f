/*
 * Holds primary and secondary entry lists that are read back as ConsumingEntity views through a
 * ConsumerTransform set by setConsumingEntity. Entries must be added before setConsumingEntity is
 * called, since a call on two empty lists leaves no converter and a later non-empty list then has
 * nothing to transform with.
 */
package com.peldavik.registry.database.usage;

import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.proto.QUOTADATAMODEL.ConsumingEntity.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UsageGroup {
    final List primaryEntries = new ArrayList();
    final List secondaryEntries = new ArrayList();;
    private ConsumerTransform converter;

    UsageGroup() {}

    /**
     * @return Transformed view of primaryEntries using {@link #converter}
     */
    Collection<QUOTADATAMODEL.ConsumingEntity> getPrimaryEntries() {
        if (this.primaryEntries.isEmpty()) {
            return Collections.emptyList();
        }
        // The result is a lazy view: the converter runs on each element access, and later
        // additions to the list appear in it.
        return Lists.transform(this.primaryEntries, this.converter);
    }

    /**
     * @return Transformed view of secondaryEntries using {@link #converter}
     */
    Collection<QUOTADATAMODEL.ConsumingEntity> getSecondaryEntries() {
        if (this.secondaryEntries.isEmpty()) {
            return Collections.emptyList();
        }
        return Lists.transform(this.secondaryEntries, this.converter);
    }

    void setConsumingEntity(QUOTADATAMODEL.ConsumingEntity.Type consumingEntityType,
            ByteString consumingEntityId) {
        if (this.primaryEntries.isEmpty() && this.secondaryEntries.isEmpty()) {
            // No converter is needed if both lists are empty
            return;
        }
        this.converter = new ConsumerTransform(consumingEntityType, consumingEntityId);
    }

}
