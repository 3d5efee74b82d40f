/*
 * Key for caching channel factories by a set of registry targets, where input order does not
 * matter. The factory sorts a copy of the targets, so hashCode over the sorted array gives the
 * same value for [b, a] and [a, b].
 */
package com.peldavik.rpc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class RegistryTargets {

    private final List<String> targetList;
    private final String[] sortedTargets;

    private RegistryTargets(List<String> sortedList, String[] sortedArray) {
        assert sortedList.size() == sortedArray.length;
        assert sortedList.containsAll(Arrays.asList(sortedArray));
        this.targetList = new ArrayList<>(sortedList);
        // The stored array is rebuilt from the sorted list, and getTargets hands out this array
        // itself, not a copy.
        this.sortedTargets = sortedList.toArray(new String[sortedList.size()]);
    }

    static RegistryTargets of(Collection<String> targets) {
        List<String> targetList = new ArrayList<>(targets.size());
        targetList.addAll(targets);
        Collections.sort(targetList);
        return new RegistryTargets(targetList,
                targetList.toArray(new String[targetList.size()]));
    }

    String[] getTargets() {
        return sortedTargets;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(sortedTargets);
    }

    @Override
    public boolean equals(Object obj) {
        // Two keys are equal when they hold the same number of targets and this key contains all
        // of the other's.
        if (obj instanceof RegistryTargets) {
            RegistryTargets r = (RegistryTargets) obj;
            return targetList.size() == r.targetList.size()
                    && targetList.containsAll(r.targetList);
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.toString(sortedTargets);
    }
}
