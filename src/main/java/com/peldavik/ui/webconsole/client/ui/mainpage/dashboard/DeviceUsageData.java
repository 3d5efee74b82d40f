/*
 * Plain holder of total capacity, total usage and usage change rate for DeviceUsageChart.setData,
 * which unboxes all three, so none may be null when passed there.
 */
package com.peldavik.ui.webconsole.client.ui.mainpage.dashboard;

public class DeviceUsageData {
    private Double totalCapacity;
    private Double totalUsage;
    private Double totalUsageChangeRate;

    public DeviceUsageData(Double totalCapacity, Double totalUsage, Double totalUsageChangeRate) {
        this.totalCapacity = totalCapacity;
        this.totalUsage = totalUsage;
        this.totalUsageChangeRate = totalUsageChangeRate;
    }

    public Double getTotalCapacity() {
        return totalCapacity;
    }

    public Double getTotalUsage() {
        return totalUsage;
    }

    public Double getTotalUsageChangeRate() {
        return totalUsageChangeRate;
    }
}
