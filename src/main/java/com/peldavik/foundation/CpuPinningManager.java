package com.peldavik.foundation;

import com.peldavik.bridge.CpuPinning;
import com.peldavik.constants.BooleanConstant;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.constants.StringConstant;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.net.DefaultGateway;
import com.peldavik.net.Subnet;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Splits this process's CPUs between named pools, socket workers and general use, based on the CPU
 * topology.
 */
public class CpuPinningManager {
    public static final String lowLatencyProfile = "lowlatency";

	//@formatter:off
	
	private final static BooleanConstant cpuPinningEnabled = 
		new BooleanConstant("cpuPinning.enable", true);
	
	/**
	 * Below this many allowed CPUs, pinning is off and every query returns all CPUs.
	 */
	private final static IntegerConstant minCpuCountForPinning = 
			new IntegerConstant("cpuPinning.minCpuCountForPinning", 8);
    
	/**
	 * If this is set, then CPUs used for socket IO will be restricted to specific CPUs that are
	 * local to that interface.
	 */
    private final static StringConstant pinInterface = new StringConstant("cpuPinning.pinSocketThreadsToInterface", "");
    
    /**
     * If true, we only place socket threads on the physical cores.
     */
    private final static BooleanConstant onlyPhysicalCoresForSocketWorkers =
    		new BooleanConstant("cpuPinning.onlyUsePhysicalCoresForSocketWorkers", true);
    
    private final static BooleanConstant noPoolsOnCore0 = 
    		new BooleanConstant("cpuPinning.noPoolsOnCore0", true);
    
    //@formatter:on

    /**
     * Singleton instance.
     */
    private final static CpuPinningManager INSTANCE =
            new CpuPinningManager(CpuPinning.getAllowedCpus(), MemoryInfo.getCpuTopology());
    
    /**
     * Allowed CPUs, unreserved CPUs, kernel CPUs and pools must only change under this object's
     * lock after construction.
     */
    private final           CpuTopology    topology;

    /**
     * List of all CPUs that we own.
     * 
     * Note that this does not necessarily contain all CPUs available in the system.
     */
    private final CpuSet                   allCpus;

    /** CPUs taken away from general use, i.e. left for kernel work or assigned to pools. */
    private final SortedSet                kernelCpus;

    /** Maps CPU pool names to their CPU sets */
    private final Map                      pools;

    private CpuSet                         unreservedCpus;

    /**
     * Lazy initialized list of CPUs that can be reserved for socket handling
     */
    private CpuSet                         socketWorkerCpus;
    
    /**
     * Only builds the starting state and may reserve core 0. Pools are added later via
     * registerPool.
     */
    CpuPinningManager(SortedSet allCpus, CpuTopology topology) {
        this.topology = topology;
        this.allCpus = new CpuSet(topology, allCpus);
        this.unreservedCpus = new CpuSet(topology, allCpus);
        this.kernelCpus = new TreeSet();
        this.pools = new HashMap();
        Logging.logMessage(Logging.LEVEL_INFO,
                this,
                "Running on a %s with %d sockets, %d physical cores per socket "
                        + "(%d total physical cores), %d threads per core (%d total logical cores/CPUs), %d L3 caches",
                topology.getModelName().trim().replaceAll(" +", " "),
                topology.getNumberOfSockets(),
                topology.getNumberOfCoresPerSocket(),
                topology.getNumberOfPhysicalCores(),
                topology.getNumberOfThreadsPerCore(),
                topology.getNumberOfLogicalCpus(),
                topology.getNumberOfL3Caches());

        // A process restricted to fewer CPUs than the machine has also changes how socket workers
        // are chosen.
        if (allCpus.size() != topology.getNumberOfLogicalCpus()) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "This process is restricted to specific CPUs (logical cores): "
                            + "%d available CPUs found, process is restricted to: %s (%d CPUs)",
                    topology.getNumberOfLogicalCpus(),
                    allCpus,
                    allCpus.size());
        }
        
        if (!isEnabled()) {
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "CPU pinning effectively disabled (not enough availables cores: %s)", allCpus);
            return;
        }
        // Reserves CPU ids 0 through threadsPerCore-1. For example, with 2 threads per core these
        // are ids 0 and 1. They are taken out of general use and no pool can receive them.
        if (noPoolsOnCore0.get()) {
            final SortedSet unreserved = new TreeSet(unreservedCpus.getCpuIds());
            for (int i=0; i<topology.getNumberOfThreadsPerCore(); ++i) {
            	unreserved.remove(i);
            	kernelCpus.add(i);
            }
            unreservedCpus = new CpuSet(topology, unreserved);
            Logging.logMessage(Logging.LEVEL_INFO, this,
                    "Leaving cores %s for kernel work", kernelCpus);
        }
    }

    /**
     * Get a list of free CPUs that can be used for socket handling.
     */

    public synchronized CpuSet getSocketWorkerCpus() {
        if (!isEnabled()) {
            return allCpus;
        }

        // Computed once on first call and cached. Pools registered later do not change the result.
        if (socketWorkerCpus == null) {
            SortedSet cpuIds = findGatewayCpus();
            if (cpuIds == null) {
                cpuIds = unreservedCpus.getCpuIds();
                Logging.logMessage(Logging.LEVEL_INFO,
                        this,
                        "Could not determine NIC-local CPUs (no default gateway?), using all available CPUs for socket workers");
            } else if (allCpus.size() != topology.getNumberOfLogicalCpus()) {
                cpuIds = unreservedCpus.getCpuIds();
                Logging.logMessage(Logging.LEVEL_INFO,
                        this,
                        "As this process is restricted to specific cores, we don't pin socket workers");
            }
            // With SMT, keeps one logical CPU per physical core, assuming sibling threads have
            // adjacent ids.
            socketWorkerCpus = new CpuSet(topology, selectEveryNthCpu(cpuIds, topology.getNumberOfThreadsPerCore()));
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Binding %d socket IO threads to CPUs %s",
                    socketWorkerCpus.size(),
                    socketWorkerCpus.getCpuIds());
        }

        return socketWorkerCpus;
    }
    
    /**
     * Creates a new sorted set that contains every nth CPU of the original set, or all of them if
     * n is not greater than 1 or socket workers may use all logical cores.
     */
    static SortedSet selectEveryNthCpu(SortedSet original,
    								int n) {
    	SortedSet    result = new TreeSet();
    	// n counts positions in the sorted set, not CPU ids. For example, {4,5,6,7} with n=2 gives
    	// {4,6}.
    	if (n > 1 && onlyPhysicalCoresForSocketWorkers.get()) {
	    	Iterator i = original.iterator();
	    	for (int j=0; j<original.size(); ++j) {
	    		final int    cpuId = ((Integer) i.next()).intValue();
	    		if (j % n == 0) {
	    			result.add(cpuId);
	    		}
	    	}
    	} else {
    		for (Integer cpuId : (SortedSet<Integer>) original) {
    			result.add(cpuId.intValue());
    		}
    	}
    	
    	return result;
    }

    /**
     * Returns the CPUs local to the configured socket interface, if it exists. Otherwise this method
     * tries to find the interface that is routing traffic to the default gateway and returns the
     * CPUs local to that interface.
     * 
     * @return null if no such interface was found
     */

    private static SortedSet findGatewayCpus() {
        final Enumeration ifaces;
        try {
            // Returning null on failure makes the caller fall back to the unreserved CPUs.
            ifaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e1) {
            return null;
        }
        final InetAddress defaultGateway = DefaultGateway.getDefaultGateway();
        SortedSet result = new TreeSet();
        while (ifaces.hasMoreElements()) {
            final NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
            // A configured interface name wins over the gateway search for the interface it
            // matches.
            if (pinInterface.get().equals(iface.getName())) {
            	result = MemoryInfo.getInterfaceLocalCpus(iface.getName());

                Logging.logMessage(Logging.LEVEL_INFO,
                        CpuPinningManager.class,
                        "Configured interface %s is local to CPUs %s",
                        iface.getName(),
                        result);
                return result;
            }
            Iterator addresses = iface.getInterfaceAddresses().iterator();
            while (addresses.hasNext()) {
                InterfaceAddress addr = (InterfaceAddress) addresses.next();
                // Skip wildcard, loopback and link-local addresses.
                InetAddress ipAddr = addr.getAddress();
                if (ipAddr.isAnyLocalAddress() || ipAddr.isLoopbackAddress()
                        || ipAddr.isLinkLocalAddress()) {
                    continue;
                }
                Subnet subnet = new Subnet(addr);
                // Without a known gateway, the first interface with a non-loopback, non-link-local
                // address is used.
                if (defaultGateway != null) {
                    if (!subnet.contains(defaultGateway)) {
                        continue;
                    }
                }
                result = MemoryInfo.getInterfaceLocalCpus(iface.getName());

                Logging.logMessage(Logging.LEVEL_INFO,
                        CpuPinningManager.class,
                        "Default gateway interface %s is local to CPUs %s",
                        iface.getName(),
                        result);
                return result;
            }
        }

        return null;
    }
    
    /**
     * Forces the creation of the singleton instance.
     */
    public static void initialize() {
    	getInstance();
    }

    public static CpuPinningManager getInstance() {
        return INSTANCE;
    }

    /**
     * Create a new pool with the given name.
     * 
     * This allocates the specified number of CPUs for that pool, which prohibits their use in
     * other pools. This will be skipped if pinning is disabled, a pool with that name exists or
     * there are not enough unreserved CPUs.
     * 
     * @param poolName The name of the CPU pool.
     * @param minCpus Minimum number of physical cores to allocate (multiplied by the threads per
     *            core)
     * @param maxCpus Maximum number of physical cores to allocate (multiplied by the threads per
     *            core)
     * @param maxFractionOfCpus Additional limit on the CPUs to allocate, as a fraction of all
     *            CPUs. Must lie between 0 (exclusive) and 1. The minimum still takes precedence.
     */

    //@formatter:off
     public synchronized void registerPool(String poolName, 
    		                               int minCpus, 
    		                               int maxCpus,
                                           double maxFractionOfCpus) {
         //@formatter:on

        if (!isEnabled()) {
            // Pinning disabled: no pool is created, and getPool then returns all CPUs.
            return;
        }
        if (pools.containsKey(poolName)) {
            Logging.logMessage(Logging.LEVEL_WARN,
                    this,
                    "Skipping registration of CPU pool %s because it has already been registered.",
                    poolName);
            return;
        }
        // These checks apply only with assertions enabled. Otherwise bad arguments flow into the
        // size calculation unchecked.
        assert (minCpus >= 1);
        assert maxCpus >= 1;
        assert maxCpus >= minCpus;
        assert maxFractionOfCpus > 0 && maxFractionOfCpus <= 1.0;

        // Example: 32 CPUs at fraction 0.25 give 8. With min 2, max 8 and 2 threads per core,
        // numCpus = max(4, min(16, 8)) = 8.
        int preferredCpus = (int) (allCpus.size() * maxFractionOfCpus);
        int numCpus = Math.max(minCpus * topology.getNumberOfThreadsPerCore(),
                Math.min(maxCpus * topology.getNumberOfThreadsPerCore(), preferredCpus));
        // All or nothing: a pool that does not fit gets no CPUs at all, rather than a partial set.
        if (numCpus > unreservedCpus.size()) {
            Logging.logMessage(Logging.LEVEL_INFO,
                    this,
                    "Could not reserve %d CPUs for CPU pool %s because only %d unreserved CPUs are available. Requested: %d/%d/%f.",
                    numCpus,
                    poolName,
                    unreservedCpus.size(),
                    minCpus,
                    maxCpus,
                    maxFractionOfCpus);
            return;
        }

        // Take the first unreserved CPUs for the pool.

        final SortedSet poolCpus = new TreeSet();
        for (Integer poolCpu : unreservedCpus.getCpuIds()) {
        	final int    cpuId = poolCpu;

        	// Pool CPUs go into kernelCpus too, so rebuilding the unreserved set below excludes
        	// them.
        	kernelCpus.add(cpuId);
        	poolCpus.add(cpuId);

        	if (poolCpus.size() == numCpus) {
                break;
            }
        }

        // Remove all used CPUs from unreserved list

        final SortedSet remainingCpus = new TreeSet(allCpus.getCpuIds());
        remainingCpus.removeAll(kernelCpus);
        unreservedCpus = new CpuSet(topology, remainingCpus);

        pools.put(poolName, new CpuSet(topology, poolCpus));

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Created CPU pool %s with %d cores (%s), leaving %d cores (%s) for general use",
                poolName, poolCpus.size(), poolCpus, unreservedCpus.size(), unreservedCpus);
    }
    
    /**
     * Returns all CPUs in the pool with the given name. If no CPU pool is found, all CPUs are
     * returned.
     */

    public synchronized CpuSet getPool(String poolName) {
        // An unknown name falls back to all CPUs, which overlap with every pool.
        CpuSet result = (CpuSet) pools.get(poolName);
        if (result == null) {
            Logging.logMessage(Logging.LEVEL_DEBUG,
                    this,
                    "Could not find CPU pool with name %s, using all",
                    poolName);
            return allCpus;
        }
        return result;
    }

    public synchronized CpuSet getUnreservedCpus() {
        return unreservedCpus;
    }

    private boolean isEnabled() {
        return cpuPinningEnabled.get() && allCpus.size() >= minCpuCountForPinning.get();
    }
}
