/*
 * Renders the zone currently served by the built-in DNS server as an HTML status page. DnsService
 * pushes in a new Zone after every successful update and clears it when the configuration changes
 * or DNS is disabled, and the page reads whichever Zone was set last. For each zone name it lists
 * the SOA and NS records, followed by every match entry.
 */
package com.peldavik.registry.dns;

import com.peldavik.statusserver.HtmlTable;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.xbill.DNS.Name;
import org.xbill.DNS.Record;

/**
 * StatusPage for DNS server.
 */
public class DnsStatusPage extends StatusPage {
    /**
     * Null means nothing to show: DNS is disabled, or no zone has been built since the last
     * configuration change.
     */
    private Zone zone;

    @Override
    public void render(String pathInfo, HttpServletRequest request,
        HttpServletResponse response) {
        StringBuilder sb = new StringBuilder();
        StatusPageTemplate.renderHeaderWithTitle(sb, "Built-in DNS Server");
        // The field is read once into a local, so one render uses a single zone even if setZone or
        // clearZone runs meanwhile.
        Zone zone = this.zone;
        if (zone == null) {
            sb.append("<p>The DNS server is not enabled</p>");
        } else {
            sb.append("<p>This DNS server listens on port 53 and serves the following DNS " +
                "records.</p>");
            sb.append("SOA serial: ").append(zone.getSerial()).append("<br>");
            // Each name comes from the same zone's record set, so lookupSoa and lookupNs find it
            // and do not return null.
            for (Name name : (Set<Name>) zone.getNames()) {
                sb.append("<h3>" + name + "</h3>\n\n");
                List<String> cell = new ArrayList<>();
                for (Record r : (List<Record>) zone.lookupSoa(name)) {
                    cell.add(r.toString());
                }
                for (Record r : (List<Record>) zone.lookupNs(name)) {
                    cell.add(r.toString());
                }
                sb.append(HtmlTable.formatList(cell, true));
            }

            sb.append("<h3>Records</h3>\n\n");
            List<String> cell = new ArrayList<>();
            // Entries are listed in the zone's own order, which is also the order findRecord tries
            // them in.
            for (MatchEntry me : (List<MatchEntry>) zone.getRecords()) {
                cell.add(me.toString());
            }
            sb.append(HtmlTable.formatList(cell, true));
        }

        StatusPageTemplate.renderFooter(sb);
        StatusPageTemplate.sendHtmlOrTextResponse(response, sb.toString());
    }

    @Override
    public String getTitle() {
        return "Built-in DNS Server";
    }

    @Override
    public String getPath() {
        return "/dns";
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    /** Display the DNS records in the zone. */
    public void setZone(Zone zone) {
        this.zone = zone;
    }

    /** Stop displaying the DNS records in the zone. Display "DNS not enabled" instead. */
    public void clearZone() {
        this.zone = null;
    }
}
