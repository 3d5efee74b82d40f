/*
 * Serves the status server's landing page at the root path and drives periodic sampling of its
 * sections. A request whose headers mention application/json gets a JSON list of every registered
 * module path. Any other request gets an HTML page with a sorted menu of the non-hidden modules
 * beside a header block and the HTML of each section. start must run before sections are
 * refreshed: it schedules a SamplerTask on a timer, which shutdown cancels. Device mount points
 * are kept in a map guarded by the object's lock.
 */
package com.peldavik.statusserver;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.common.ids.DeviceTarget;
import com.peldavik.common.ids.ServerContext;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.metrics.Gauge3;
import com.peldavik.net.NetworkUtils;
import com.peldavik.net.Resolver;
import com.peldavik.proto.Metrics.MetricDescription;
import com.peldavik.util.UnitFormatter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class StatusPage2 extends StatusPage {


    /**
     * JSON key value for the status pages.
     */
    private static final String PAGE_PATHS_KEY = "status_page_paths";
    /**
     * JSON key value for a status page's location.
     */
    private static final String PATH_KEY = "path";

    /**
     * Empty path; StatusServer registers an empty-path module without an error log only when it is
     * a StatusPage2, and protects it with the pattern "".
     */
    public static final String ROOT_PATH = "";

    /**
     * Reports the start time as a metric.
     */
    private static final Gauge3 globalStartTimeMetric =
            new Gauge3(
                    "/metrics/global_starttime_millis" ,
                    MetricDescription.Unit.MILLISECONDS,
                    "The global start time timestamp in milliseconds");

    /**
     * Sampling starts 60 seconds after start and then repeats 11 seconds after each run ends,
     * since Timer.schedule uses fixed-delay timing.
     */
    private static final TimeConstant initialDelay = new TimeConstant(
            "statuspage.initialDelay", 60, TimeUnit.SECONDS);
    private static final TimeConstant interval = new TimeConstant(
            "statuspage.interval", 11, TimeUnit.SECONDS);

    private final String title;
    private final String hostName;
    private final ServerContext serviceUuid;
    /**
     * Maps device UUID to mount point path string; written only inside the synchronized register
     * and unregister methods.
     */
    private final Map mountPoints;
    private final StatusServer modules;
    private final long startTime;
    /**
     * Untyped list of StatusSection, package-visible so SamplerTask can refresh the same objects
     * that appendHeader renders.
     */
    final List sections;

    private Timer timer;

    public StatusPage2(String title, ServerContext serviceUuid, StatusServer modules) {
        this.title = title;
        this.serviceUuid = serviceUuid;
        this.modules = modules;
        mountPoints = Maps.newHashMap();
        startTime = Clock.currentTimeMillis();
        // The start time is published to a shared static gauge, so a later instance overwrites the
        // value set by an earlier one.
        globalStartTimeMetric.set(startTime);
        hostName = NetworkUtils.getLocalHostname(Resolver.getInstance());
        sections = new ArrayList();
        addSection(new SystemStatus());
        addSection(new RpcStatus());
    }

    public void start() {
        timer = new Timer("StatusServerSampler");
        // Timer(String) creates a non-daemon thread named StatusServerSampler, which ends only
        // when shutdown cancels it.
        timer.schedule(new SamplerTask(this), initialDelay.getInMs(), interval.getInMs());
    }

    public void shutdown() {
        // Calling shutdown before start does nothing, because timer is still null.
        if (timer != null) {
            timer.cancel();
        }
    }

    public synchronized void registerDevice(DeviceTarget uuid, File mountPoint) {
        assert uuid != null
                : "Empty device UUID";
        // Re-registering a UUID at the same mount point passes. A different mount point trips the
        // assertion when assertions are enabled; otherwise it silently replaces the entry.
        assert !mountPoints.containsKey(uuid)
                        || mountPoints.get(uuid).equals(mountPoint.toString())
                : "Device " + uuid + " already registered at mount point: "
                        + mountPoints.get(uuid) + " given: "
                        + mountPoint.toString();
        mountPoints.put(uuid, mountPoint.toString());
    }

    public synchronized void unregisterDevice(DeviceTarget uuid) {
        // Unknown UUIDs fail only when assertions are enabled; otherwise remove does nothing.
        assert mountPoints.containsKey(uuid)
                : "Device unknown: " + uuid;
        mountPoints.remove(uuid);
    }

    /**
     * Adds a page section to the status page. The page section displays
     * information about a system aspect, for instance memory or CPU
     * usage.
     *
     * @param section
     *            the new section to be added.
     */
    public void addSection(StatusSection section) {
        sections.add(section);
    }

    @Override
    public void render(String path,
                       HttpServletRequest request,
                       HttpServletResponse response) {
        // Any header value containing application/json selects JSON, not only Accept; e.g. a
        // Content-Type of application/json also does.
        if (acceptsJson(request.getHeaderNames(), request)) {
            Map result = Maps.newHashMap();
            List pagePaths = Lists.newArrayList();
            // The result looks like {"status_page_paths":[{"path":"/avail"},...]}, in the map's
            // iteration order. Hidden modules and this page's empty path are included.
            for (Iterator i = this.modules.getModules().iterator();
                 i.hasNext(); ) {
                StatusPage module = (StatusPage) i.next();
                pagePaths.add(ImmutableMap.of(PATH_KEY, module.getPath()));
            }
            result.put(PAGE_PATHS_KEY, pagePaths);
            StatusPageTemplate.sendJsonResponse(response, result);
        } else {
            StringBuilder b = new StringBuilder();
            StatusPageTemplate.renderHeader(b, this.title + " (" +
                    this.hostName + ")");
            b.append("<body>");
            b.append("<table>" +
                    "<tr><td align='center'>");
            b.append("<h1>");
            b.append("Peldavik");
            b.append("</h1></td>");
            b.append("<td><h1>");
            b.append(title);
            b.append(" on ");
            b.append(hostName);
            b.append("</h1>");
            b.append("</td>");
            b.append("</tr>");
            b.append("<tr><td valign='top'>");
            b.append("<table>");
            // General page, list all modules
            List list = Lists.newArrayList(this.modules.getModules());
            // Sorts a copy, so the registry's value collection, which must not be modified, stays
            // untouched.
            Collections.sort(list, new StatusPageComparator(this));
            for (Iterator i = list.iterator();
                 i.hasNext(); ) {
                StatusPage module = (StatusPage) i.next();
                // Skip hidden modules.
                if (module.isHidden()) {
                    continue;
                }
                b.append("<tr>");
                b.append("<td class='landing_menu_item'>");
                b.append("<a class='inverted' href=\"");
                // The module path goes directly into the href, e.g. /avail links straight to that
                // page.
                b.append(module.getPath());
                b.append("\">");
                b.append(module.getTitle());
                b.append("</a>");
                b.append("</td>");
                b.append("</tr>");
            }
            b.append("</table>");
            b.append("</td>");
            b.append("<td valign='top'>");
            // Finish the menu, start filling-out the page
            b.append("<table class=\"mainTable\">" + '\n');
            appendHeader(b);
            b.append("</table>");
            b.append("</td>");
            b.append("</tr>");
            b.append("</table>");
            StatusPageTemplate.renderFooter(b);
            StatusPageTemplate.sendHtmlOrTextResponse(response, b.toString());
        }
    }

    private void appendHeader(StringBuilder builder) {
        // A null service id or host name is shown as n/a.
        builder.append("<p>Service UUID <b>" + (serviceUuid == null ?
                "n/a" : serviceUuid.toString()));
        builder.append("</b> on host <b>" + (hostName == null ?
                "n/a" : hostName));
        builder.append("</b> (Release <b>4.6 (b5586d07fc)</b>)");

        // Uptime is the current clock minus startTime; e.g. a page started 90 minutes ago passes
        // 5,400,000 ms to formatShortDuration.
        builder.append("<p>Started " + new Date(startTime).toString() +
                " (" + UnitFormatter.formatShortDuration(
                Clock.currentTimeMillis() - startTime) + " ago)");

        // Sections render in the order they were added: SystemStatus, RpcStatus, then any added
        // through addSection.
        for (Object section : sections) {
            StatusSection s = (StatusSection) section;
            builder.append(s.toHtml());
        }
    }

    @Override
    public String getTitle() {
        return "Peldavik " + title;
    }

    @Override
    public String getPath() {
        return ROOT_PATH;
    }

    @Override
    public boolean isHidden() {
        // The landing page itself is not listed in the menu.
        return true;
    }

    /**
     * Check, if any request header contains a value that enables
     * response in json.
     *
     * @param headerNames   An enumeration of header names.
     * @param servletRequest  The HTTP request.
     * @return true, if the value of any header contains
     * {@code application/json}.
     */
    private static boolean acceptsJson(Enumeration headerNames,
                                       HttpServletRequest servletRequest) {
        while (headerNames.hasMoreElements()) {
            String currentHeaderName = (String) headerNames.nextElement();
            String headerValue = servletRequest.getHeader(currentHeaderName);
            // A substring test, so a value such as application/json;charset=utf-8 also matches.
            if (headerValue.contains("application/json")) {
                return true;
            }
        }
        return false;
    }
}
