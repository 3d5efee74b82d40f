package com.peldavik.f.scrub;

import java.util.ArrayList;
import java.util.List;

/**
 * The lists hold parallel entries only for failures: devices and errors are added together.
 */
public class OperationResult {
    int successCount;
    int failureCount;
    final List errors = new ArrayList();
    final List devices = new ArrayList();

    OperationResult() {
    }
    
    public int getFailureCount() {
        return failureCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public List getErrors() {
        return errors;
    }

    public List getDevices() {
        return devices;
    }
}
