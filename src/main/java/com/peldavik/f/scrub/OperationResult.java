/*
 * Mutable tally filled in by ReplicaResultCollector, holding success and failure counts. For each
 * failure, its error and its device sit at matching positions in the two lists. The getters return
 * the live lists.
 */
package com.peldavik.f.scrub;

import com.peldavik.common.ids.DeviceTarget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    int successCount;
    int failureCount;
    final List<IOException> errors = new ArrayList<>();
    final List<DeviceTarget> devices = new ArrayList<>();

    OperationResult() {
    }
    
    public int getFailureCount() {
        return failureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List<IOException> getErrors() {
        return errors;
    }

    public List<DeviceTarget> getDevices() {
        return devices;
    }
}
