package com.peldavik.metadata.layout;

import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.peldavik.common.device.DeviceInfo;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.GLOBALCONFIGURATION.FailureDomainType;

/**
 * The replicas seen so far (of a file or of one segment), counted per device, host and failure
 * domain. A device holding several replicas is counted once per replica.
 */
class DomainIndex {

	/**
	 * A multiset, so a device holding two replicas counts twice in every count below.
	 */
	private final Multiset<DeviceInfo> replicas = HashMultiset.create();

	void add(DeviceInfo device) {
		replicas.add(device);
	}

	/** Forgets one replica on the device. */
	void remove(DeviceInfo device) {
		// Removes one occurrence: a device added twice stays contained after one remove. An absent
		// device is ignored.
		replicas.remove(device);
	}

	boolean contains(DeviceInfo device) {
		return replicas.contains(device);
	}

	/** Replicas on devices whose failure domain of the given type has the given name. */
	int countInDomain(FailureDomainType type, String domain) {
		int count = 0;
		for (Multiset.Entry<DeviceInfo> entry : replicas.entrySet()) {
			// Devices with no failure domain of this type are never counted.
			DIRREGISTRY.FailureDomainInfo info = entry.getElement().getFailureDomain(type);
			if (info != null && info.getName().equals(domain)) {
				count += entry.getCount();
			}
		}
		return count;
	}

	/** Replicas on devices of the host. */
	int count(ServerContext host) {
		int count = 0;
		for (Multiset.Entry<DeviceInfo> entry : replicas.entrySet()) {
			// Scans the distinct devices and adds each one's replica count.
			if (host.equals(entry.getElement().getHost())) {
				count += entry.getCount();
			}
		}
		return count;
	}

	/** Replicas on the device. */
	int count(DeviceTarget device) {
		int count = 0;
		for (Multiset.Entry<DeviceInfo> entry : replicas.entrySet()) {
			if (device.equals(entry.getElement().getDeviceKey())) {
				count += entry.getCount();
			}
		}
		return count;
	}

	@Override
	public String toString() {
		return replicas.toString();
	}
}
