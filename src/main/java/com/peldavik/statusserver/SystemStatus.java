/*
 * Builds the System section of the landing page from Runtime and the management beans: heap used
 * and max, live thread count, processor count and system load average. refresh renders these as a
 * two-column table into a cached string, which toHtml returns.
 */
package com.peldavik.statusserver;

import com.peldavik.util.UnitFormatter;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * Landing page section with the JVM's memory, threads and the host's load.
 */
class SystemStatus implements StatusSection {

    private volatile String html = "";

    /**
     * Refreshing in the constructor means toHtml has content even before the first periodic
     * refresh.
     */
    SystemStatus() {
        refresh();
    }

    @Override
    public void refresh() {
        Runtime runtime = Runtime.getRuntime();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        // Used heap is committed minus free memory. For example, 512 MiB committed with 200 MiB
        // free gives 312 MiB.
        long used = runtime.totalMemory() - runtime.freeMemory();
        StringBuilder b = new StringBuilder();
        b.append("<h2>System</h2>\n<table class=\"mainTable\">\n");
        row(b, "Heap used", UnitFormatter.formatBinaryBytes(used));
        row(b, "Heap max", UnitFormatter.formatBinaryBytes(runtime.maxMemory()));
        row(b, "Threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()));
        row(b, "Processors", String.valueOf(os.getAvailableProcessors()));
        // getSystemLoadAverage returns a negative value where the platform cannot supply a load
        // average, and that value is printed as is, for example -1.00.
        row(b, "Load average", String.format("%.2f", os.getSystemLoadAverage()));
        b.append("</table>\n");
        html = b.toString();
    }

    private static void row(StringBuilder b, String name, String value) {
        b.append("<tr><td>").append(name).append("</td><td>").append(value).append("</td></tr>\n");
    }

    @Override
    public String toHtml() {
        return html;
    }
}
