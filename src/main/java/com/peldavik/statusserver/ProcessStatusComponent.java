/*
 * Collects facts about the running JVM process from ProcessHandle, the system properties and
 * /proc, and renders them as a key-value table. Any fact the platform cannot supply is shown as
 * "unknown" rather than failing the page.
 */
package com.peldavik.statusserver;

import com.peldavik.util.IsoTimestamp;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the operating system's view of the service process: id, command line, user, start time,
 * CPU time and open file descriptors.
 */
public class ProcessStatusComponent extends StatusPage {

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        ProcessHandle process = ProcessHandle.current();
        ProcessHandle.Info info = process.info();
        // LinkedHashMap keeps insertion order, so the table rows appear in the order they are put
        // here.
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put("Process id", String.valueOf(process.pid()));
        rows.put("Command line", info.commandLine().orElse("unknown"));
        rows.put("User", info.user().orElse("unknown"));
        // The start instant is turned into epoch milliseconds before it is formatted as an ISO
        // timestamp. The CPU duration below is likewise turned into milliseconds before
        // formatting.
        rows.put("Started", info.startInstant().map(start -> IsoTimestamp.getIsoTimestamp(start.toEpochMilli()))
                .orElse("unknown"));
        rows.put("CPU time", info.totalCpuDuration().map(cpu -> UnitFormatter.formatShortDuration(cpu.toMillis()))
                .orElse("unknown"));
        rows.put("Working directory", System.getProperty("user.dir"));
        // Linux lists one entry per open descriptor here.
        String[] descriptors = new File("/proc/self/fd").list();
        // File.list returns null when the directory is missing or unreadable, for example on a
        // system without /proc, and this shows as "unknown".
        rows.put("Open file descriptors", descriptors == null ? "unknown" : String.valueOf(descriptors.length));

        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(HtmlTable.formatMap(rows, true));
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Process";
    }

    @Override
    public String getPath() {
        return "/process";
    }
}
