package com.peldavik.metadata.layout;

import com.peldavik.proto.FILEDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.google.common.base.Strings;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.device.ResumeTaskVisitor;
import com.peldavik.common.placement.rules.DeviceCache;
import com.peldavik.maintenance.DistributionSchemas;
import com.peldavik.proto.FILEDATAMODEL.DistributionSchema;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;
import com.peldavik.proto.VOLUMECONFIGURATION.PlacementConfigurationOrBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Tracks which devices hold replicas of a file and of its current segment, and ranks
 * failure domains and devices for the placement of further replicas.
 */
public class FilePlacement implements ResumeTaskVisitor {

	private static final long NO_SEGMENT = -1L;

	private final DeviceCache timestamps;

	// replicas of the whole file
	private final DomainIndex fileDomains;

	// replicas of the current segment
	private DomainIndex segmentDomains;
	private long segmentOffset;

	private int stripeCount;
	private boolean mapreduceOptimized;

	FilePlacement(DeviceCache timestamps, List devices) {
		this.timestamps = timestamps;
		this.fileDomains = new DomainIndex();
		for (DeviceInfo device : (List<DeviceInfo>) devices) {
			fileDomains.add(device);
		}
	}

	public void configure(VOLUMECONFIGURATION.PlacementConfigurationOrBuilder placementConfig,
			FILEDATAMODEL.DistributionSchema schema) {
		/*
		 * With MR optimization, a failure domain is preferred if it offers
		 * at least as many devices as the schema has data stripes.
		 */
		stripeCount = 1;
		if (placementConfig.getOptimizeForMapreduce()
				&& !DistributionSchemas.isReedSolomon(schema)) {
			stripeCount = schema.getDataStripeCount();
		}
		mapreduceOptimized = placementConfig.getOptimizeForMapreduce();
	}

	void restoreState(int stripeCount, boolean mapreduceOptimized) {
		this.stripeCount = stripeCount;
		this.mapreduceOptimized = mapreduceOptimized;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("---FILE---" + "\n");
		s.append(fileDomains.toString() + "\n");
		s.append("---SEGMENT--- (offset: " + segmentOffset + ")" + "\n");
		s.append(segmentDomains + "\n");
		return s.toString();
	}

	/**
	 * Marks one replica as seen with respect to both file and current segment.
	 */
	void addReplica(DeviceInfo replica) {
		assert segmentDomains != null : "Current segment has not been initialized yet.";
		fileDomains.add(replica);
		segmentDomains.add(replica);
	}

	/**
	 * Marks the replica as not to be seen with respect to both file and current segment.
	 */
	void removeReplica(DeviceInfo replica) {
		assert segmentDomains != null : "Current segment has not been initialized yet.";
		fileDomains.remove(replica);
		segmentDomains.remove(replica);
	}

	long getSegmentOffset() {
		// Returns -1 until startSegment has run.
		return segmentDomains == null ? NO_SEGMENT : segmentOffset;
	}

	/**
	 * Starts a new current segment at the given offset with the given replicas.
	 */
	void startSegment(long offset, Collection replicas) {
		segmentOffset = offset;
		segmentDomains = new DomainIndex();
		for (DeviceInfo replica : (Collection<DeviceInfo>) replicas) {
			segmentDomains.add(replica);
		}
	}

	/**
	 * Checks whether one replica is seen by the file.
	 */
	boolean fileContains(DeviceInfo replica) {
		return fileDomains.contains(replica);
	}

	/**
	 * Checks whether one replica is seen by the current segment.
	 */
	boolean segmentContains(DeviceInfo replica) {
		assert segmentDomains != null : "Current segment has not been initialized yet.";
		return segmentDomains.contains(replica);
	}

	/**
	 * Finds the failure domain to place the next replica in.
	 * <p>
	 * Preference criteria (higher precedence first):
	 * <ul>
	 * <li>enough selectable devices for all stripes (if striping)
	 * <li>count of replicas within the failure domain in the current segment
	 * <li>count of replicas within the failure domain in the file
	 * <li>presence of a client in this domain
	 * <li>oldest usage time of this failure domain
	 * </ul>
	 * With MR optimization, higher replica counts are preferred, otherwise lower ones.
	 */
	@Override
	public String selectFailureDomain(GLOBALCONFIGURATION.FailureDomainType failureDomain, Map selectableDevicesByDomain, Collection itemsWithClients) {
		// An empty map would leave result null and fail the final assertion.
		assert !selectableDevicesByDomain.isEmpty();
		assert segmentDomains != null : "Current segment has not been initialized yet.";
		String result = null;
		int numSegmentReplicas = 0;
		int numFileReplicas = 0;
		Long leastRecentlyUsedTime = null;
		boolean hasPendingClient = false;
		boolean hasSelectableDevices = false;
		for (Map.Entry entry : (Set<Map.Entry>) selectableDevicesByDomain.entrySet()) {
			String domain = (String) entry.getKey();
			int numCurSegmentReplicas = segmentDomains.countInDomain(failureDomain, domain);
			int numCurFileReplicas = fileDomains.countInDomain(failureDomain, domain);
			// Without striping every domain counts as having enough devices.
			boolean containsSelectableDevice = stripeCount <= 1 || ((SortedSet) entry.getValue()).size() >= stripeCount;
			if (result == null) {
				result = domain;
				numSegmentReplicas = numCurSegmentReplicas;
				numFileReplicas = numCurFileReplicas;
				hasSelectableDevices = containsSelectableDevice;
				leastRecentlyUsedTime = timestamps.lastUsedInDomain(failureDomain, domain);
				hasPendingClient = itemsWithClients.contains(domain);
			} else if (!hasSelectableDevices && containsSelectableDevice) {
				// a domain with enough selectable devices always beats one without
				hasSelectableDevices = true;
				result = domain;
				numSegmentReplicas = numCurSegmentReplicas;
				numFileReplicas = numCurFileReplicas;
				leastRecentlyUsedTime = timestamps.lastUsedInDomain(failureDomain, domain);
				hasPendingClient = itemsWithClients.contains(domain);
			} else {
				if (hasSelectableDevices && !containsSelectableDevice
						|| compareDirection(numCurSegmentReplicas, numSegmentReplicas) > 0) {
					continue;
				}
				if (compareDirection(numCurSegmentReplicas, numSegmentReplicas) < 0) {
					result = domain;
					numSegmentReplicas = numCurSegmentReplicas;
					numFileReplicas = numCurFileReplicas;
					leastRecentlyUsedTime = timestamps.lastUsedInDomain(failureDomain, domain);
					hasPendingClient = itemsWithClients.contains(domain);
				} else {
					if (compareDirection(numCurFileReplicas, numFileReplicas) > 0) {
						continue;
					}
					if (compareDirection(numCurFileReplicas, numFileReplicas) < 0) {
						result = domain;
						numSegmentReplicas = numCurSegmentReplicas;
						numFileReplicas = numCurFileReplicas;
						leastRecentlyUsedTime = timestamps.lastUsedInDomain(failureDomain, domain);
						hasPendingClient = itemsWithClients.contains(domain);
					} else {
						if (hasPendingClient) {
							continue;
						}
						if (itemsWithClients.contains(domain)) {
							result = domain;
							numSegmentReplicas = numCurSegmentReplicas;
							numFileReplicas = numCurFileReplicas;
							leastRecentlyUsedTime = timestamps.lastUsedInDomain(failureDomain, domain);
							hasPendingClient = true;
						} else {
							// A null timestamp means never used, which no other domain can beat.
							if (leastRecentlyUsedTime == null) {
								continue;
							}
							// prefer the domain that was used less recently
							Long c = timestamps.lastUsedInDomain(failureDomain, domain);
							// Comparing by difference handles signed overflow the way
							// System.nanoTime-style timestamps need it.
							if (c != null && c - leastRecentlyUsedTime >= 0L) {
								continue;
							}
							result = domain;
							numSegmentReplicas = numCurSegmentReplicas;
							numFileReplicas = numCurFileReplicas;
							leastRecentlyUsedTime = c;
						}
					}
				}
			}
			// stop once no other domain can be better on any criterion
			if (hasSelectableDevices
					&& (mapreduceOptimized || numSegmentReplicas == 0)
					&& (mapreduceOptimized ? numFileReplicas > 0 : numFileReplicas == 0)
					&& (hasPendingClient || itemsWithClients.isEmpty() && leastRecentlyUsedTime == null)) {
				break;
			}
		}
		assert !Strings.isNullOrEmpty(result);
		return result;
	}

	/**
	 * Chooses the best candidate, records it as replica of the file and the
	 * current segment and marks it as used.
	 */
	DeviceInfo chooseReplica(Iterable candidates, Collection newReplicas) {
		DeviceInfo best = null;
		// The preferred-host criterion only applies when newReplicas is not empty.
		CandidateState state = new CandidateState(mapreduceOptimized, !newReplicas.isEmpty());
		for (DeviceInfo candidate : (Iterable<DeviceInfo>) candidates) {
			if (isBetterCandidate(candidate, state, newReplicas)) {
				best = candidate;
				if (state.isOptimal()) {
					break;
				}
			}
		}
		if (best != null) {
			// Choosing records the replica right away, so callers undo a rejected choice with
			// removeReplica.
			addReplica(best);
			timestamps.markUsed(best);
		}
		return best;
	}

	/**
	 * Compares the candidate with the best one so far by the following criteria, in that order:
	 * 
	 * <ul>
	 * <li>Replicas of the segment on the same host, fewer is better (disregarded with MR optimization)</li>
	 * <li>Replicas of the file on the same host, more is better with MR optimization, otherwise fewer</li>
	 * <li>Replicas of the segment on the same device key, fewer is better</li>
	 * <li>Replicas of the file on the same device key, fewer is better</li>
	 * <li>Host contained in the given replicas</li>
	 * <li>Older or missing timestamp</li>
	 * </ul>
	 * If the candidate is better, the state is updated.
	 */
	private boolean isBetterCandidate(DeviceInfo candidate, CandidateState state, Collection newReplicas) {
		assert segmentDomains != null : "Current segment has not been initialized yet.";

		if (!this.mapreduceOptimized) {
			// Host colocation within the segment is skipped with MR optimization.
			int segmentMachineColocation = this.segmentDomains.count(candidate.getHost());
			if (compareDirection(segmentMachineColocation, state.bestSegmentCount) > 0) {
				return false;
			} else if (compareDirection(segmentMachineColocation, state.bestSegmentCount) < 0) {
				int fileMachineColocation = this.fileDomains.count(candidate.getHost());
				int segmentColocation = this.segmentDomains.count(candidate.getDeviceKey());
				int fileColocation = this.fileDomains.count(candidate.getDeviceKey());
				java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
				state.bestSegmentCount = segmentMachineColocation;
				state.bestFileCount = fileMachineColocation;
				state.bestSegmentSecondary = segmentColocation;
				state.bestFileSecondary = fileColocation;
				state.bestTimestamp = timestamp;
				state.bestIsPreferred = newReplicas.contains(candidate.getHost());
				return true;
			} // fallthrough: neither better nor worse, so compare the next criteria
		}
		int fileMachineColocation = this.fileDomains.count(candidate.getHost());
		if (compareDirection(fileMachineColocation, state.bestFileCount) > 0) {
			return false;
		} else if (compareDirection(fileMachineColocation, state.bestFileCount) < 0) {
			int segmentColocation = this.segmentDomains.count(candidate.getDeviceKey());
			int fileColocation = this.fileDomains.count(candidate.getDeviceKey());
			java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
			state.bestFileCount = fileMachineColocation;
			state.bestSegmentSecondary = segmentColocation;
			state.bestFileSecondary = fileColocation;
			state.bestTimestamp = timestamp;
			state.bestIsPreferred = newReplicas.contains(candidate.getHost());
			return true;
		} // fallthrough: neither better nor worse, so compare the next criteria
		int segmentColocation = this.segmentDomains.count(candidate.getDeviceKey());
		// Device key counts always prefer fewer, even with MR optimization.
		if (segmentColocation > state.bestSegmentSecondary) {
			return false;
		}
		if (segmentColocation < state.bestSegmentSecondary) {
			int fileColocation = this.fileDomains.count(candidate.getDeviceKey());
			java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
			state.bestSegmentSecondary = segmentColocation;
			state.bestFileSecondary = fileColocation;
			state.bestTimestamp = timestamp;
			state.bestIsPreferred = newReplicas.contains(candidate.getHost());
			return true;
		}
		int fileColocation = this.fileDomains.count(candidate.getDeviceKey());
		if (fileColocation > state.bestFileSecondary) {
			return false;
		}
		if (fileColocation < state.bestFileSecondary) {
			java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
			state.bestFileSecondary = fileColocation;
			state.bestTimestamp = timestamp;
			state.bestIsPreferred = newReplicas.contains(candidate.getHost());
			return true;
		}
		boolean currentDeviceIsPreferred = newReplicas.contains(candidate.getHost());
		if (state.bestIsPreferred && !currentDeviceIsPreferred) {
			return false;
		}
		if (!state.bestIsPreferred && currentDeviceIsPreferred) {
			java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
			state.bestSegmentSecondary = segmentColocation;
			state.bestFileSecondary = fileColocation;
			state.bestTimestamp = timestamp;
			state.bestIsPreferred = currentDeviceIsPreferred;
			return true;
		}
		if (state.bestTimestamp != null) {
			java.lang.Long timestamp = this.timestamps.lastUsed(candidate.getDeviceKey());
			// A null timestamp beats any recorded one; when bestTimestamp is already null, nothing
			// later can replace the best.
			if (timestamp == null || (timestamp - state.bestTimestamp) < 0) {
				state.bestTimestamp = timestamp;
				state.bestIsPreferred = currentDeviceIsPreferred;
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two counts; with MR optimization the order is reversed.
	 * 
	 * @return a negative value if a is preferred, 0 if equal, a positive value if b is preferred
	 */
	private int compareDirection(int a, int b) {
		// For example, counts 2 and 1 give a positive result normally and a negative one with MR
		// optimization, which then prefers 2.
		return mapreduceOptimized ? Integer.compare(b, a) : Integer.compare(a, b);
	}

}
