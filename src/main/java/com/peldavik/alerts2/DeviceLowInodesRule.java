/*
 * Describes the low-inode alert and builds a new DeviceLowInodesCheck for each condition list,
 * handing every check the same metric registry. The text getters return templates whose %(...)
 * placeholders are filled from condition arguments and metric attributes when an alert is
 * rendered.
 */
package com.peldavik.alerts2;

import com.peldavik.monitoring.MetricRegistry;

import java.util.List;

/**
 * Sensor type for devices low on free inodes; takes one percentage argument.
 */
public class DeviceLowInodesRule implements SensorType {

	/**
	 * getIdentifier returns this value, so it is the key under which this sensor type is known.
	 */
	public static final String ID_DEVICE_LOW_INODES = "device.low_inodes";

	private final MetricRegistry lookupEnvironment;

	public DeviceLowInodesRule(MetricRegistry lookupEnvironment) {
		this.lookupEnvironment = lookupEnvironment;
	}

	@Override
	public SensorInstance createInstance(List<String> conditions) {
		// Each call yields a separate check, and all of them share the one registry held here.
		return new DeviceLowInodesCheck(this, lookupEnvironment, conditions);
	}

	@Override
	public void dispose(SensorInstance instance) {
		instance.dispose();
	}

	@Override
	public String getIdentifier() {
		return ID_DEVICE_LOW_INODES;
	}

	@Override
	public String getDescription() {
		// %(0)c is the percentage argument, e.g. 10 means under 10 percent free.
		return "Alert on device file systems that are low on inodes (less than %(0)c percent)";
	}

	@Override
	public String getSuggestedAction() {
		return "Reformat your device with higher inode count";
	}

	@Override
	public String getMessage() {
		return "Your device file system is low on inodes, as it likely contains many small files(device-id: %(device-id)s)";
	}

}
