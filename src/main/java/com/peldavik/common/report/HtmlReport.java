/*
 * Builds one HTML report page as a string from aggregated file statistics, the list of analyzed
 * volumes and an optional query. The only public method appends everything, in document order, to
 * one StringBuilder: the page framing from HtmlWriter, a summary table, a redundancy table with an
 * optional warning, an optional retention-lock section, and histogram charts rendered by
 * ChartBuilder. Counts are read from the FileStatistics fields and from its counters array,
 * indexed by StatCounter ordinal. Query text and extended-attribute keys pass through escapeHtml
 * before they are embedded, and describeRedundancy supplies the label for each redundancy row.
 */
package com.peldavik.common.report;

import com.google.protobuf.ByteString;
import com.peldavik.util.UnitFormatter;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder for static helpers; every value the report needs is passed into buildReport, so
 * calls do not share any state.
 */
public class HtmlReport {

    /**
     * @param volumeInformations volumes that were included in this report
     * @param query              the query string that must be matched by all
     *                           files included in this report, may be empty
     */
    public static String buildReport(String reportTitle, List volumeInformations, String query, FileStatistics statistics) {
        // Every HtmlWriter and ChartBuilder call below writes into, or is appended to, this one
        // builder, so the order of the calls is the order of the page's markup.
        StringBuilder builder = new StringBuilder();
        HtmlWriter.beginDocument(builder);
        HtmlWriter.writeTitle(builder, reportTitle);
        HtmlWriter.beginBody(builder);

        // These wrappers stay open while every section is written and are closed by the calls at
        // the end of the method.
        HtmlWriter.openDiv(builder, "class=\"container-fluid\"");
        HtmlWriter.openFlexRow(builder, "class=\"d-flex flex-wrap justify-content-left py-0 mb-0\"");
        HtmlWriter.openDiv(builder);
        HtmlWriter.openContainer(builder);

        HtmlWriter.openSection(builder, "class=\"report-content\"");
        HtmlWriter.writeHeading(builder, reportTitle);

        HtmlWriter.openParagraph(builder, null);
        // The current time is converted to a local date-time in the JVM's default zone and printed
        // in ISO local form with no offset, so the stamp shows server-local wall-clock time.
        builder.append("This report was generated on " +
                Instant.ofEpochMilli(System.currentTimeMillis()).atZone(ZoneId.systemDefault()).toLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                + ". All relative times in this report are relative to this point in time.");
        // A null or empty query skips the whole sentence; otherwise the query is escaped, so
        // characters such as < or & show up as text rather than being read as markup.
        if (query != null && !query.isEmpty()) {
            builder.append("<br>It covers files that match the query <code>" + escapeHtml(query) + "</code>.");
        }
        HtmlWriter.closeParagraph(builder);

        HtmlWriter.openParagraph(builder, null);
        HtmlWriter.openTable(builder, "class=\"report-table\"");
        // The %,d pattern groups thousands using the default locale; in an English locale 1234567
        // becomes "1,234,567".
        HtmlWriter.addTableRow(builder, "Volumes analyzed", String.format("%,d", volumeInformations.size()));
        HtmlWriter.addTableRow(builder, "Total files", String.format("%,d", statistics.totalFiles));
        // formatBytes receives true only when ChartBuilder.defaultFormat is BYTES_DECIMAL, so byte
        // figures in the table follow the same unit choice as the size series in the charts.
        HtmlWriter.addTableRow(builder, "Total bytes", UnitFormatter.formatBytes(statistics.totalBytes, ChartBuilder.defaultFormat == ChartUnit.BYTES_DECIMAL));
        // Each counter is read by the StatCounter constant's ordinal, so the counters array must
        // be laid out in StatCounter declaration order.
        HtmlWriter.addTableRow(builder, "Files with ACL", String.format("%,d", statistics.counters[StatCounter.FILES_WITH_ACLS.ordinal()]));
        HtmlWriter.addTableRow(builder, "Encrypted files", String.format("%,d", statistics.counters[StatCounter.ENCRYPTED_FILES.ordinal()]));
        long retainLockExpired = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EXPIRED.ordinal()];
        long retainLockEffective = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_EFFECTIVE.ordinal()];
        long retainLockTimestampNotSet = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_RETAIN_UNTIL_NOT_SET.ordinal()];
        long retainLockImmutable = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_IMMUTABLE.ordinal()];
        long retainLockDeleteAfter = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_DELETE_AFTER.ordinal()];
        long retainLockMaybeModified = statistics.counters[StatCounter.FILES_WITH_RETENTION_LOCK_MAY_BE_MODIFIED.ordinal()];
        // True if any of the six retention-lock counters is positive. It picks between the single
        // "none" row here and the full Retention Locks section further down, so exactly one of the
        // two is ever written.
        boolean hasRetentionLocks = retainLockEffective > 0 || retainLockExpired > 0 || retainLockTimestampNotSet > 0 || retainLockImmutable > 0 || retainLockDeleteAfter > 0 || retainLockMaybeModified > 0;
        if (!hasRetentionLocks) {
            HtmlWriter.addTableRow(builder, "Files with a retention lock", "none (set with <code>qinfo retention</code>)");
        }
        // With no keys the row reads "none". Otherwise each key is decoded as UTF-8, escaped and
        // wrapped in a code element, with a space after each one. Two keys give "<code>a</code>
        // <code>b</code> ", trailing space included.
        if (statistics.xattrKeys.isEmpty()) {
            HtmlWriter.addTableRow(builder, "Custom extended attribute keys", "none");
        } else {
            StringBuilder definedKeys = new StringBuilder();
            for (ByteString xattrKey : statistics.xattrKeys) {
                definedKeys.append("<code>" + escapeHtml(xattrKey.toStringUtf8()) + "</code> ");
            }
            HtmlWriter.addTableRow(builder, "Custom extended attribute keys", definedKeys.toString());
        }
        // 8388608 is 8 × 1024 × 1024. It is formatted with the same decimal or binary choice as
        // the other byte values, so the threshold in the label matches the report's unit setting.
        HtmlWriter.addTableRow(builder, "Files on HDD smaller than "+ UnitFormatter.formatBytes(8388608, ChartBuilder.defaultFormat == ChartUnit.BYTES_DECIMAL) +
                        " and accessed within the last 7 days",
                String.format("%,d", statistics.totals.getValue(StatField.FILE_COUNT.getValue())));
        HtmlWriter.closeTable(builder);
        HtmlWriter.closeParagraph(builder);

        builder.append("<h2>Redundancy overview</h2>");
        HtmlWriter.openParagraph(builder, null);
        HtmlWriter.openTable(builder, "class=\"report-table\"");
        // Stays 0 unless the map has an entry for the UNREPLICATED class, and the warning after
        // the table depends on it being positive.
        long unreplicated = 0L;
        for (Map.Entry<Long, RedundancyStats> statsEntry : statistics.redundancyByClass.entrySet()) {
            // The map key is used as an index into RedundancyClass.values(), so keys must be valid
            // ordinals of that enum; a key of values().length or more, or a negative key, throws
            // ArrayIndexOutOfBoundsException.
            RedundancyClass redundancyClass = RedundancyClass.values()[statsEntry.getKey().intValue()];
            long fileCount = statsEntry.getValue().getValue(StatField.FILE_COUNT.getValue());
            if (redundancyClass == RedundancyClass.UNREPLICATED) {
                unreplicated = fileCount;
            }
            // One row per map entry, in the map's iteration order, showing the file count and the
            // formatted logical bytes for that class.
            HtmlWriter.addTableRow(builder, describeRedundancy(redundancyClass),
                    String.format("%,d files (%s)", fileCount,
                            UnitFormatter.formatBytes(statsEntry.getValue().getValue(StatField.LOGICAL_BYTES.getValue()), ChartBuilder.defaultFormat == ChartUnit.BYTES_DECIMAL)));
        }
        HtmlWriter.closeTable(builder);
        HtmlWriter.closeParagraph(builder);

        // The warning paragraph and its icon are written only when at least one unreplicated file
        // was counted. A count of 0, or no UNREPLICATED entry at all, omits it.
        if (unreplicated > 0) {
            HtmlWriter.openParagraph(builder, null);
            builder.append("<i class=\"fa-solid fa-triangle-exclamation\" style=\"color: #fabc2c; margin-right: 8px;\"></i>");
            builder.append(String.format("%,d", unreplicated) + " unreplicated " +
                    "files have no redundancy and are subject to data loss on single disk failure. " +
                    "Please use a recode task or <code>qinfo set-replication-factor</code> to add replicas.");
            HtmlWriter.closeParagraph(builder);
        }

        if (hasRetentionLocks) {
            builder.append("<h2>Retention Locks</h2>");
            HtmlWriter.openParagraph(builder, null);
            builder.append("Retention locks on files and directories can be used as a protection against deletion or modification, " +
                    "or to automatically delete files after a specific time.");
            HtmlWriter.closeParagraph(builder);
            HtmlWriter.openParagraph(builder, null);
            HtmlWriter.openTable(builder, "class=\"report-table\"");
            // Inside this section the delete-after and active retain-until rows are always
            // written, even with a count of 0, while the other four rows appear only when
            // positive. For example, with only immutable = 3 the table shows delete-after 0,
            // active 0 and immutable 3.
            if (retainLockMaybeModified > 0) {
                HtmlWriter.addTableRow(builder, "Files with a modifiable retention lock",
                        retainLockMaybeModified + " (retention lock can be changed with <code>qinfo retention</code>)");
            }
            HtmlWriter.addTableRow(builder, "Files/directories with a delete-after retention lock",
                    retainLockDeleteAfter + " (will be deleted after they expire)");
            HtmlWriter.addTableRow(builder, "Files/directories with an active retain-until retention lock",
                    retainLockEffective + " (can not be modified or deleted until expiration)");
            if (retainLockExpired > 0) {
                HtmlWriter.addTableRow(builder, "Files/directories with an expired retain-until retention lock",
                        retainLockExpired + " (can be modified or deleted)");
            }
            if (retainLockTimestampNotSet > 0) {
                HtmlWriter.addTableRow(builder, "Files/directories with an uninitialized retain-until retention lock",
                        retainLockTimestampNotSet + " (can be modified or deleted until peldavik.retention_timestamp is set)");
            }
            if (retainLockImmutable > 0) {
                HtmlWriter.addTableRow(builder, "Files/directories with unlimited immutability retention lock",
                        retainLockImmutable + " (can not be modified or deleted)");
            }
            HtmlWriter.closeTable(builder);
            HtmlWriter.closeParagraph(builder);

            // A chart is drawn only for a non-empty category. Its buckets use FUTURE_DAYS, and
            // each ChartSeries picks its column by the StatField ordinal, whereas the table
            // lookups above pass StatField getValue().
            if (retainLockEffective > 0) {
                HtmlWriter.openDiv(builder, "class=\"report-element\"");
                builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS,
                        "Files with an active retain-until retention lock",
                        "These files are not modifiable until the given date.",
                        statistics.activeRetainUntil,
                        ChartUnit.FUTURE_DAYS,
                        new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                        new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));
                HtmlWriter.closeDiv(builder);
            }

            // Same layout as the active retain-until chart, but built from the deleteAfter
            // histogram.
            if (retainLockDeleteAfter > 0) {
                HtmlWriter.openDiv(builder, "class=\"report-element\"");
                builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS,
                        "Files with delete-after retention lock",
                        "These files will be automatically deleted after the given date.",
                        statistics.deleteAfter,
                        ChartUnit.FUTURE_DAYS,
                        new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                        new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));
                HtmlWriter.closeDiv(builder);
            }
        }

        // Both size charts read the same sizeHistogram buckets, which are grouped by logical size.
        // The first plots logical bytes and the second plots physical bytes, so the two can be
        // compared bucket by bucket inside one report-element div.
        builder.append("<h2>Files by file size</h2>");
        HtmlWriter.openDiv(builder, "class=\"report-element\"");
        builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS_TIERING,
                "File count and aggregated logical file size by logical file size range",
                "Number of files and sum of file sizes in a specific file size range.",
                statistics.sizeHistogram,
                ChartUnit.BYTES_BINARY,
                new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));
        builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS_TIERING,
                "File count and aggregated physical file size by logical file size range",
                "Number of files and sum of physical space usage of files in a specific file size range.",
                statistics.sizeHistogram,
                ChartUnit.BYTES_BINARY,
                new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                new ChartSeries("Physical file size", "Size", ChartBuilder.defaultFormat, StatField.PHYSICAL_BYTES.ordinal())));
        HtmlWriter.closeDiv(builder);

        // The three timestamp charts share the AGE_DAYS bucket unit and the same two series. Only
        // the source histogram and the wording change between access, modification and creation
        // time.
        builder.append("<h2>Files by timestamps</h2>");
        HtmlWriter.openDiv(builder, "class=\"report-element\"");
        builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS_TIERING,
                "File count and logical file size by time of last access",
                "Logical size and number of files that have been accessed in a specific period of time. " +
                        "Note that applications may override this timestamp programmatically.",
                statistics.accessHistogram,
                ChartUnit.AGE_DAYS,
                new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));

        builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS_TIERING,
                "File count and logical file size by time of last modification",
                "Logical size and number of files that have been modified in a specific period of time. " +
                        "Note that applications may override this timestamp programmatically.",
                statistics.modifyHistogram,
                ChartUnit.AGE_DAYS,
                new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));

        builder.append(ChartBuilder.renderHistogram(ChartType.TWO_BARS_TWO_Y_UNITS_TIERING,
                "File count and logical file size by time of creation",
                "Logical size and number of files that have been created in a specific period of time. ",
                statistics.createHistogram,
                ChartUnit.AGE_DAYS,
                new ChartSeries("File count", "Count", ChartUnit.COUNT, StatField.FILE_COUNT.ordinal()),
                new ChartSeries("Logical file size", "Size", ChartBuilder.defaultFormat, StatField.LOGICAL_BYTES.ordinal())));
        HtmlWriter.closeDiv(builder);

        // These closing calls run only after every section has been appended, so all tables and
        // charts end up inside the wrappers opened at the top.
        HtmlWriter.closeBody(builder);
        HtmlWriter.closeDiv(builder);
        HtmlWriter.closeSection(builder);
        HtmlWriter.closeDocument(builder);

        // The finished page is returned as a single string; the method writes nothing to files or
        // streams itself.
        return builder.toString();
    }

    /**
     * Maps each RedundancyClass constant to the short label shown in the redundancy table.
     */
    private static String describeRedundancy(RedundancyClass redundancyClass) {
        switch (redundancyClass) {
            case UNREPLICATED:
                return "unreplicated";
            case REPLICATED:
                return "replicated";
            case EC:
                return "EC";
            case MIXED:
                return "mixed replication / EC";
            case EXTERNAL:
                return "external";
            case UNKNOWN:
                return "unknown";
            default:
                // A constant with no case here fails this assert only when assertions are enabled.
                // With assertions off, which is the JVM default, control falls through and the
                // method returns "unknown".
                assert false : "Implement me " + redundancyClass;
        }

        // Reached only through the default branch, which gives unhandled constants the same label
        // as UNKNOWN.
        return "unknown";
    }

    // Escapes text taken from queries or file metadata before it is embedded in the HTML report.
    private static String escapeHtml(String text) {
        // The ampersand must be replaced first; otherwise the entities produced by the later
        // replacements would be escaped a second time, e.g. "<" would end up as "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
