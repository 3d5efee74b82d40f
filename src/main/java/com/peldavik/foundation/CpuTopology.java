/*
 * Holds the CPU counts found on a machine. Sockets, physical cores and logical CPUs are clamped to
 * at least 1, and the per-socket and per-core figures are derived from them by integer division.
 */
package com.peldavik.foundation;

/** How the logical CPUs of the machine are spread over sockets, cores and L3 caches. */
public class CpuTopology {

    private final String modelName;
    private final int numberOfSockets;
    private final int numberOfPhysicalCores;
    private final int numberOfLogicalCpus;
    private final int numberOfL3Caches;

    public CpuTopology(String modelName, int numberOfSockets, int numberOfPhysicalCores,
                       int numberOfLogicalCpus, int numberOfL3Caches) {
        this.modelName = modelName;
        // Clamping to 1 keeps the divisions in getNumberOfCoresPerSocket and
        // getNumberOfThreadsPerCore from dividing by zero.
        this.numberOfSockets = Math.max(1, numberOfSockets);
        this.numberOfPhysicalCores = Math.max(1, numberOfPhysicalCores);
        this.numberOfLogicalCpus = Math.max(1, numberOfLogicalCpus);
        // Not clamped, so 0 when no L3 cache was found.
        this.numberOfL3Caches = numberOfL3Caches;
    }

    public String getModelName() {
        return modelName;
    }

    public int getNumberOfSockets() {
        return numberOfSockets;
    }

    public int getNumberOfCoresPerSocket() {
        // Integer division rounds down: 12 cores on 2 sockets gives 6, and 7 cores on 2 sockets
        // gives 3.
        return numberOfPhysicalCores / numberOfSockets;
    }

    public int getNumberOfPhysicalCores() {
        return numberOfPhysicalCores;
    }

    /** Hardware threads per physical core (1 without SMT). */
    public int getNumberOfThreadsPerCore() {
        // For example, 16 logical CPUs on 8 cores gives 2; fewer logical CPUs than cores would
        // give 0 and is raised to 1.
        return Math.max(1, numberOfLogicalCpus / numberOfPhysicalCores);
    }

    public int getNumberOfLogicalCpus() {
        return numberOfLogicalCpus;
    }

    public int getNumberOfL3Caches() {
        return numberOfL3Caches;
    }

    @Override
    public String toString() {
        return String.format("%s: %d sockets, %d cores, %d CPUs, %d L3 caches", modelName,
                numberOfSockets, numberOfPhysicalCores, numberOfLogicalCpus, numberOfL3Caches);
    }
}
