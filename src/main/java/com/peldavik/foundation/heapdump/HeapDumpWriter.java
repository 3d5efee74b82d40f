package com.peldavik.foundation.heapdump;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;

/** Writes a heap dump of this JVM (hprof format) through the HotSpot diagnostic bean. */
final class HeapDumpWriter {

    private HeapDumpWriter() {}

    static void write(String path, boolean onlyLiveObjects) throws IOException {
        HotSpotDiagnosticMXBean bean =
                ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // Fails with an IOException if the file already exists; with onlyLiveObjects, only
        // reachable objects are written.
        bean.dumpHeap(path, onlyLiveObjects);
    }
}
