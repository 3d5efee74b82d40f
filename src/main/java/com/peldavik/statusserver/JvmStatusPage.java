/*
 * Gathers JVM data from the platform management beans into three ordered name-to-text maps,
 * escapes them and renders each as a bordered table: runtime facts, then memory pools, then
 * garbage collectors. Every value is read afresh on each request.
 */
package com.peldavik.statusserver;

import com.google.common.html.HtmlEscapers;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the JVM: version, uptime, arguments, memory pools and garbage collectors.
 */
public class JvmStatusPage extends StatusPage {

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        Map<String, String> jvm = new LinkedHashMap<>();
        jvm.put("VM", runtime.getVmName() + " " + runtime.getVmVersion() + " (" + runtime.getVmVendor() + ")");
        // getUptime is in milliseconds, as is each collector's collection time below, and both go
        // through the same short-duration formatter.
        jvm.put("Uptime", UnitFormatter.formatShortDuration(runtime.getUptime()));
        // These are the JVM's launch options, not the program's main arguments, joined by single
        // spaces.
        jvm.put("Arguments", String.join(" ", runtime.getInputArguments()));
        jvm.put("Processors", String.valueOf(Runtime.getRuntime().availableProcessors()));
        jvm.put("Threads", String.valueOf(ManagementFactory.getThreadMXBean().getThreadCount()));

        Map<String, String> pools = new LinkedHashMap<>();
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            // MemoryUsage reports a max of -1 when no limit is defined, so any negative max is
            // shown as "unlimited".
            pools.put(pool.getName(), UnitFormatter.formatBinaryBytes(pool.getUsage().getUsed()) + " used of "
                    + (pool.getUsage().getMax() < 0 ? "unlimited"
                            : UnitFormatter.formatBinaryBytes(pool.getUsage().getMax())));
        }
        Map<String, String> collectors = new LinkedHashMap<>();
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            collectors.put(gc.getName(), gc.getCollectionCount() + " collections, "
                    + UnitFormatter.formatShortDuration(gc.getCollectionTime()));
        }

        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(HtmlTable.formatMap(escaped(jvm), true));
        builder.append("<h2>Memory pools</h2>\n");
        builder.append(HtmlTable.formatMap(escaped(pools), true));
        builder.append("<h2>Garbage collectors</h2>\n");
        builder.append(HtmlTable.formatMap(escaped(collectors), true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    /**
     * Escapes every name and value, since HtmlTable writes cells as given and pool names or launch
     * options may hold markup characters; the LinkedHashMap keeps the insertion order built above.
     */
    private static Map<String, String> escaped(Map<String, String> values) {
        Map<String, String> result = new LinkedHashMap<>();
        values.forEach((k, v) -> result.put(HtmlEscapers.htmlEscaper().escape(k),
                HtmlEscapers.htmlEscaper().escape(v)));
        return result;
    }

    @Override
    public String getTitle() {
        return "JVM Status";
    }

    @Override
    public String getPath() {
        return "/jvm";
    }
}
