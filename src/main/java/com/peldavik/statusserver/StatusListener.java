/*
 * Reports the state of the database system registered for each device, both as a page of its own
 * and as a landing page section. refresh builds one row per device with running or stopped, plus
 * the database names when the device's store is a DatabaseSystem, and caches the HTML. render
 * calls refresh first, while the landing page shows whatever the last refresh cached.
 */
package com.peldavik.statusserver;

import com.peldavik.database.DatabaseRegistry;
import com.peldavik.database.DatabaseSystemApi;
import com.peldavik.database2.DatabaseSystem;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;

/**
 * The databases open on the service's devices: a page of its own and a section of the landing
 * page, refreshed with the other sections.
 */
public class StatusListener extends StatusPage implements StatusSection {
    private final DatabaseRegistry databases;
    /**
     * Volatile cached section, read by toHtml from other threads. It is empty before the first
     * refresh.
     */
    private volatile String html = "";

    public StatusListener(DatabaseRegistry databases) {
        this.databases = databases;
    }

    @Override
    public void refresh() {
        // Rows are keyed by the string "Device " + id, so they sort as text: "Device 10" comes
        // before "Device 2".
        Map<String, String> rows = new TreeMap<>();
        for (Map.Entry<Long, DatabaseSystemApi> e : databases.getDatabaseSystems().entrySet()) {
            DatabaseSystemApi system = e.getValue();
            // Database names are added only when the store is a DatabaseSystem; any other store,
            // or null, gives a row with just running or stopped.
            Object store = system.peekStore();
            rows.put("Device " + e.getKey(), (system.isRunning() ? "running" : "stopped")
                    + (store instanceof DatabaseSystem ? ": " + ((DatabaseSystem) store).getDatabaseNames() : ""));
        }
        html = "<h3>Databases</h3>" + HtmlTable.formatMap(rows, true);
    }

    @Override
    public String toHtml() {
        return html;
    }

    @Override
    public void render(String path, HttpServletRequest request, HttpServletResponse response) {
        // Refreshing here also updates the cached section that the landing page shows.
        refresh();
        StringBuilder builder = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(builder, getTitle());
        builder.append(toHtml());
        StatusPageTemplate.renderFooter(builder);
        StatusPageTemplate.sendHtmlOrTextResponse(response, builder.toString());
    }

    @Override
    public String getTitle() {
        return "Databases";
    }

    @Override
    public String getPath() {
        return "/databases";
    }
}
