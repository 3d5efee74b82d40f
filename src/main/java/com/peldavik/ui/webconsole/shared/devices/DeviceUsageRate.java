/*
 * Serializable pair of a device id and a double usage rate. It offers a no-argument constructor
 * with setters, plus a two-argument constructor that fills both fields at once.
 */
package com.peldavik.ui.webconsole.shared.devices;

import java.io.Serializable;

public class DeviceUsageRate implements Serializable {
	private static final long serialVersionUID = 1L;

	private String deviceId;

	private double usageRate;

	public DeviceUsageRate() {}

	public DeviceUsageRate(String deviceId, double usageRate) {
		this.deviceId = deviceId;
		this.usageRate = usageRate;
	}

	public double getUsageRate() {
		return usageRate;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setUsageRate(double usageRate) {
		this.usageRate = usageRate;
	}
}
