package com.peldavik.foundation;

import com.peldavik.bridge.CpuPinning;

import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

/** A set of logical CPUs that threads can be pinned to. */
public class CpuSet {

    private final CpuTopology topology;
    private final SortedSet<Integer> cpuIds;
    private final int[] cpuArray;
    /** Next CPU handed out by {@link #pinnedThreadHook()}, round robin. */
    private final AtomicInteger nextCpu = new AtomicInteger();

    public CpuSet(CpuTopology topology, SortedSet<Integer> cpuIds) {
        this.topology = topology;
        // Copied and wrapped, so later changes to the caller's set do not reach this one.
        this.cpuIds = Collections.unmodifiableSortedSet(new TreeSet<>(cpuIds));
        // Ascending order, as iterated from the sorted set.
        this.cpuArray = this.cpuIds.stream().mapToInt(Integer::intValue).toArray();
    }

    public SortedSet<Integer> getCpuIds() {
        return cpuIds;
    }

    public int size() {
        return cpuIds.size();
    }

    /** A hook that restricts its thread to all CPUs of this set. */
    public ThreadHook threadHook() {
        return new PinningHook(cpuArray);
    }

    /**
     * A hook that pins its thread to a single CPU of this set; successive hooks take the CPUs in
     * turn.
     */
    public ThreadHook pinnedThreadHook() {
        // Without CPUs the thread is not pinned at all.
        if (cpuArray.length == 0) {
            return ThreadHook.DEFAULT;
        }
        // floorMod keeps the index non-negative after the counter wraps past Integer.MAX_VALUE.
        // Shared with next(), so both take CPUs from the same rotation.
        int cpu = cpuArray[Math.floorMod(nextCpu.getAndIncrement(), cpuArray.length)];
        return new PinningHook(new int[] {cpu});
    }

    /** The next single CPU of this set as a set of its own, round robin; this set when empty. */
    public CpuSet next() {
        if (cpuArray.length == 0) {
            return this;
        }
        int cpu = cpuArray[Math.floorMod(nextCpu.getAndIncrement(), cpuArray.length)];
        // Shares the topology; its own counter starts at 0.
        return new CpuSet(topology, new TreeSet<>(Collections.singleton(cpu)));
    }

    public boolean contains(int cpuId) {
        return cpuIds.contains(cpuId);
    }

    @Override
    public String toString() {
        return cpuIds.toString();
    }

    private static final class PinningHook implements ThreadHook {
        private final int[] cpus;

        PinningHook(int[] cpus) {
            this.cpus = cpus;
        }

        @Override
        public void beforeRun() {
            // An empty CPU list leaves the thread's affinity unchanged.
            if (cpus.length > 0) {
                CpuPinning.setThreadAffinity(cpus);
            }
        }

        @Override
        public boolean isPinned() {
            return cpus.length > 0;
        }
    }
}
