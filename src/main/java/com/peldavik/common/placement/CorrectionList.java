package com.peldavik.common.placement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Wrapper class for a list of corrective {@link CorrectionEntry} to be applied to a file.
 */
public class CorrectionList implements Iterable {
    /**
     * Changes to apply.
     */
    final List changes;

    private final CorrectionStatus status;
    private final boolean recheckRequired;

    /**
     * Creates an empty change set.
     */
    public CorrectionList() {
        // Empty immutable list; sortChanges on it does nothing, but the list must not be modified.
        this(Collections.emptyList(), CorrectionStatus.OK, false);
    }

    /**
     * @param changes
     *                          List of changes with at most one change per target device.
     * @param recheckRequired
     *                          Whether a recheck is required after applying the changes.
     */
    public CorrectionList(List changes, boolean recheckRequired) {
        this(changes, CorrectionStatus.CORRECTABLE, recheckRequired);
    }

    public CorrectionList(List changes,
                          CorrectionStatus status, boolean recheckRequired) {
        // At most one change per device; checked only with assertions enabled.
        assert hasUniqueTargets(changes)
                : "Not minimal: " + changes;
        this.changes = changes;
        this.recheckRequired = recheckRequired;
        this.status = status;
    }

    /**
     * @return true if the status is neither OK nor CORRECTABLE.
     */
    public boolean isViolation() {
        // Any status other than OK and CORRECTABLE counts as a violation, including replication
        // and quorum ones.
        return status != CorrectionStatus.CORRECTABLE && status != CorrectionStatus.OK;
    }

    /**
     * @return true if and only if replication requirements are violated.
     */
    public boolean isReplicationViolated() {
        return status == CorrectionStatus.UNMATCHED_REPLICATION_FACTOR
                || status == CorrectionStatus.QUORUM_VIOLATED;
    }

    /**
     * Returns whether a recheck is required after applying all of {@link #changes}.
     */
    public boolean isRecheckRequired() {
        return recheckRequired;
    }

    public CorrectionStatus getStatus() {
        return status;
    }

    /**
     * Sorts {@link #changes} set so it can be applied in a proper order.
     */
    public void sortChanges() {
        // Sorts in place in CorrectionType order: unrecoverable deletes, metadata deletes, adds,
        // deletes. Fails on an immutable list.
        Collections.sort(changes);
    }

    public int size() {
        return changes.size();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }

    public CorrectionEntry getChange(int n) {
        return (CorrectionEntry) changes.get(n);
    }

    @Override
    public Iterator iterator() {
        return changes.iterator();
    }

    public ImmutableList toImmutableList() {
        return ImmutableList.copyOf(changes);
    }

    public Collection toProtoList() {
        // A live view: conversion happens on each access and reflects later changes to the list.
        return Lists.transform(changes, new ReplicaChangeToProto(this));
    }

    /**
     * Assuming that all of {@code replicas} already exist, simulate the
     * changes contained in this change set (without performing any I/O) and
     * return the set of replicas once the change set was applied.
     *
     * @return Resulting set of replicas if moves in this set were performed.
     */
    public Collection simulateOn(Collection replicas) {
        final Collection result;
        if (isEmpty()) {
            // With no changes the input collection itself is returned, not a copy.
            result = replicas;
        } else {
            result = Sets.newHashSet(replicas);
            // Duplicate replica ids in the input would shrink the set and trip this assertion.
            assert replicas.size() == result.size() :
                    "Set property violated! " + Arrays.toString(replicas.toArray());
            for (CorrectionEntry change : (Iterable<CorrectionEntry>) this) {
                switch (change.getAction()) {
                    case ADD:
                        // Adding an existing replica or removing a missing one is an inconsistent
                        // change set, caught only by assertions.
                        boolean added = result.add(change.getTargetDeviceId());
                        assert added : "ADD replica " + change.getTargetDeviceId()
                                + " could not be simulated for " + Arrays.toString(replicas.toArray());
                        break;
                    case UNRECOVERABLE_DELETE:
                    case METADATA_DELETE:
                    case DELETE:
                        boolean removed = result.remove(change.getTargetDeviceId());
                        assert removed : "REMOVE replica " + change.getTargetDeviceId()
                                + " could not be simulated for " + Arrays.toString(replicas.toArray());
                        break;
                    default:
                        assert false;
                }
            }
        }
        return result;
    }

    /**
     * Merges two change sets. Goes through all add-/remove targets of the second set, finds the
     * opposite moves in the first set and removes them (i.e. found add-moves are removed,
     * if a remove-move was scheduled for this target, or vice versa).
     */
    public static CorrectionList merge(CorrectionList one, CorrectionList other) {
        // Any violation on either side becomes PLACEMENT_VIOLATED, losing the specific violation
        // type; otherwise the result is CORRECTABLE even when both inputs are OK.
        return new CorrectionList(mergeChanges(one.toImmutableList(), other.toImmutableList()),
                one.isViolation() || other.isViolation() ?
                        CorrectionStatus.PLACEMENT_VIOLATED : CorrectionStatus.CORRECTABLE,
                one.recheckRequired || other.recheckRequired);
    }

    public static List mergeChanges(Collection one, Collection two) {
        List result = Lists.newArrayList();
        if (one.isEmpty()) {
            result.addAll(two);
        } else if (two.isEmpty()) {
            result.addAll(one);
        } else {
            result.addAll(one);
            // A DELETE in the second list cancels a matching ADD in the first and vice versa; both
            // are dropped. Example: first [ADD 5], second [DELETE 5, ADD 7] gives [ADD 7]. Other
            // actions are appended unchanged.
            for (CorrectionEntry e : (Collection<CorrectionEntry>) two) {
                boolean trash = false;
                if (e.getAction() == CorrectionType.DELETE) {
                    // Searches the original first list, so an entry removed earlier can be matched
                    // again; remove is then a no-op but the second entry is still dropped.
                    for (CorrectionEntry f : (Collection<CorrectionEntry>) one) {
                        if (f.getAction() == CorrectionType.ADD &&
                                f.getTargetDeviceId() == e.getTargetDeviceId()) {
                            result.remove(f);
                            trash = true;
                            break;
                        }
                    }
                } else if (e.getAction() == CorrectionType.ADD) {
                    for (CorrectionEntry f : (Collection<CorrectionEntry>) one) {
                        if (f.getAction() == CorrectionType.DELETE &&
                                f.getTargetDeviceId() == e.getTargetDeviceId()) {
                            result.remove(f);
                            trash = true;
                            break;
                        }
                    }
                }
                if (!trash)
                    result.add(e);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals, which ignores recheckRequired.
        return status.hashCode() + changes.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof CorrectionList) {
            CorrectionList change = (CorrectionList) other;
            return status == change.status && changes.equals(change.changes);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return status + ": " + changes;
    }

    private static boolean hasUniqueTargets(Collection list) {
        Set targets = new HashSet();
        for (CorrectionEntry change : (Collection<CorrectionEntry>) list) {
            if (!targets.add(change.getTargetDeviceId())) {
                return false;
            }
        }
        return true;
    }
}
