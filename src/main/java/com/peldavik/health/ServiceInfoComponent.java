/*
 * Renders a status page with a two-column table: each exported metrics label split into key and
 * value, then the JVM start time and VM name and version. The page is built into one string with
 * the shared header and footer template and sent as HTML or text.
 */
package com.peldavik.health;

import com.peldavik.metrics.MetricsSource;
import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;
import com.peldavik.util.IsoTimestamp;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Status page naming the service: the labels its metrics are exported with (e.g. service uuid and
 * hostname) and the start time of its JVM.
 */
public class ServiceInfoComponent extends StatusPage {
    private final MetricsSource source;

    public ServiceInfoComponent(MetricsSource source) {
        this.source = source;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        Map<String, String> info = new LinkedHashMap<>();
        for (String label : source.getConfig()) {
            // Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; a label without
            // '=' gets an empty value.
            int separator = label.indexOf('=');
            if (separator < 0) {
                info.put(label, "");
            } else {
                // A repeated key replaces the earlier value but keeps the LinkedHashMap position
                // of its first occurrence.
                info.put(label.substring(0, separator), label.substring(separator + 1));
            }
        }
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Put after the labels, so these two rows replace any label named "started" or "java".
        info.put("started", IsoTimestamp.getIsoTimestamp(runtime.getStartTime()));
        info.put("java", runtime.getVmName() + " " + runtime.getVmVersion());

        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(HtmlTable.formatMap(info, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Service Info";
    }

    @Override
    public String getPath() {
        return "/service_info";
    }
}
