/*
 * Serves an HTML page at /quotas with three tables: each consuming entity's limit and current
 * usage, the resources whose consumers are out of quota, and the resources whose consumers are low
 * on quota. render refreshes the replica database status first, then gets each table's rows from a
 * synchronized getter that calls refreshCache. refreshCache reloads all three collections from
 * QuotaManager only after the refresh interval has passed since the last load. The cached
 * collections and lastRefreshTime are shared by all requests and guarded by the instance lock.
 */
package com.peldavik.registry.certificate;

import com.peldavik.proto.QUOTA;
import com.peldavik.proto.QUOTADATAMODEL;
import com.google.common.html.HtmlEscapers;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.proto.QUOTA.EntitiesByResource;
import com.peldavik.proto.QUOTADATAMODEL.QuotaResourceUsage;
import com.peldavik.registry.database.ReplicaStatus;
import com.peldavik.statusserver.StatusPage;
import com.peldavik.statusserver.StatusPageTemplate;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Unauthenticated status page listing quota limits and exceeded or nearly exceeded resources,
 * cached for refreshInterval.
 */
public class QuotaStatusPage extends StatusPage {
    /**
     * Cache lifetime, read under this key with a default of 30 seconds; refreshCache compares
     * against its millisecond value from getInMs.
     */
    private static final TimeConstant refreshInterval =
        new TimeConstant("dir.quotaStatusPage.refresh_interval", 30L,
                         TimeUnit.SECONDS);

    private final QuotaManager quotaEnforcer;
    private final ReplicaStatus store;

    /**
     * Raw collection: render casts it to Collection<QuotaResourceUsage>, so any other element type
     * fails with ClassCastException only while the page is being built.
     */
    private Collection limitUsages;
    /**
     * Holds EntitiesByResource rows from two QuotaManager queries merged by refreshCache;
     * lowOnQuotaEntries is built the same way from another pair of queries.
     */
    private Collection outOfQuotaEntries;
    private Collection lowOnQuotaEntries;

    /**
     * Wall-clock milliseconds of the last completed load; it is read and written only inside
     * synchronized methods.
     */
    private long lastRefreshTime;

    /**
     * No quota data is loaded here; the first render triggers the first load.
     */
    public QuotaStatusPage(ReplicaStatus store, QuotaManager quotaEnforcer) {
        this.quotaEnforcer = quotaEnforcer;
        this.store = store;
    }

    @Override
    public String getTitle() {
        return "Quota Limits";
    }

    @Override
    public String getPath() {
        return "/quotas";
    }

    @Override
    public boolean isProtected() {
        return false;
    }

    @Override
    public void render(String path, HttpServletRequest req, HttpServletResponse res)
        throws IOException {
        try {
            // Runs before any markup is built, so a failing status refresh sends nothing and
            // reaches the catch block below.
            this.store.refreshDatabaseStatus();
            StringBuilder page = new StringBuilder();

            StatusPageTemplate.renderHeaderWithTitle(page, getTitle());

            page.append("<br><table class=\"mainTable\">");
            page.append("<tr class=\"mainTable\">");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consuming entity</td>");
            page.append("<td style=\"font-weight:bold;font-size:16px;\">Limit</td>");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Current usage</td></tr>");

            // Each getter refreshes on its own, so in rare cases the three tables on one page can
            // come from different refreshes.
            for (QUOTADATAMODEL.QuotaResourceUsage limit : (Collection<QUOTADATAMODEL.QuotaResourceUsage>) getUsageRows()) {
                page.append("<tr class=\"mainTable\">");

                page.append("<td class=\"uuid\"><nobr>");
                // Entity text is HTML-escaped because identifiers come from stored quota data and
                // are not fixed markup.
                page.append(HtmlEscapers.htmlEscaper().escape(String.valueOf(limit.getConsumingEntity())));
                page.append("</nobr></td>");

                page.append("<td class=\"dump\"><nobr>");
                page.append(limit.getLimit());
                page.append("</nobr></td>");

                page.append("<td class=\"dump\"><nobr>");
                page.append(limit.getCurrentUsage());
                page.append("</nobr></td></tr>");
            }
            page.append("</table></br>");

            page.append("<h2>Out of Quota</h2>");
            page.append("<table class=\"mainTable\">");
            page.append("<tr class=\"mainTable\">");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Resource</td>");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consumer</td></tr>");
            for (QUOTA.EntitiesByResource exceeded : (Collection<QUOTA.EntitiesByResource>) getOutOfQuotaRows()) {
                page.append("<tr class=\"mainTable\">");

                page.append("<td class=\"uuid\">");
                page.append(exceeded.getResourceUnit());
                page.append("</td>");

                page.append("<td class=\"dump\">");
                // The consumer list is shown as Arrays.toString, so entities a and b appear as
                // "[a, b]", and that whole string is then escaped.
                page.append(HtmlEscapers.htmlEscaper().escape(
                    Arrays.toString(exceeded.getConsumingEntityList().toArray())));
                page.append("</td></tr>");
            }
            page.append("</table></br>");

            page.append("<h2>Low on Quota</h2>");
            page.append("<table class=\"mainTable\">");
            page.append("<tr class=\"mainTable\">");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Resource</td>");
            page.append(
                "<td style=\"font-weight:bold;font-size:16px;\">Consumer</td></tr>");
            for (QUOTA.EntitiesByResource nearlyExceeded : (Collection<QUOTA.EntitiesByResource>) getLowOnQuotaRows()) {
                page.append("<tr class=\"mainTable\">");

                page.append("<td class=\"uuid\">");
                page.append(nearlyExceeded.getResourceUnit());
                page.append("</td>");

                page.append("<td class=\"dump\">");
                page.append(HtmlEscapers.htmlEscaper().escape(
                    Arrays.toString(nearlyExceeded.getConsumingEntityList().toArray())));
                page.append("</td></tr>");
            }

            // Closes the last table and the body and html elements, which are expected to be
            // opened by renderHeaderWithTitle.
            page.append("</table></body></html>\n");
            StatusPageTemplate.sendHtmlOrTextResponse(res, page.toString());
        } catch (Exception e) {
            // Errors from the database status refresh (ErrorResponseException, thrown undeclared)
            // are wrapped, because renderPage may only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * The lock is held only for the refresh and the field read; render iterates the returned
     * collection after the lock is released.
     */
    private synchronized Collection getUsageRows() {
        refreshCache();
        return this.limitUsages;
    }

    private synchronized Collection getOutOfQuotaRows() {
        refreshCache();
        return this.outOfQuotaEntries;
    }

    private synchronized Collection getLowOnQuotaRows() {
        refreshCache();
        return this.lowOnQuotaEntries;
    }

    private synchronized void refreshCache() {
        long now = Clock.currentTimeMillis();
        // Within 30 seconds of the last refresh the cached collections are reused. Because
        // lastRefreshTime starts at 0, the first call always loads.
        if (this.lastRefreshTime + refreshInterval.getInMs() >= now) {
            return;
        }
        this.limitUsages =
            this.quotaEnforcer.getResourceUsage(null, null, null);

        // Nothing here removes entries that appear in both this query and getLimitedEntities, so
        // the same resource can show up twice in the Out of Quota table.
        this.outOfQuotaEntries = this.quotaEnforcer.getResourceEntities(null);
        this.lowOnQuotaEntries = this.quotaEnforcer.collectUsage(null);

        // addAll changes the collection returned by QuotaManager, which must therefore be a fresh,
        // modifiable list on every call; toEntitiesByUnit can return an immutable empty list, but
        // it is only ever the argument here.
        this.outOfQuotaEntries.addAll(this.quotaEnforcer.getLimitedEntities(null));
        this.lowOnQuotaEntries.addAll(this.quotaEnforcer.collectLimited(null));

        // Set only after every query has succeeded, so if any QuotaManager call throws, the old
        // timestamp stays and the next getter tries the load again.
        this.lastRefreshTime = now;
    }
}
