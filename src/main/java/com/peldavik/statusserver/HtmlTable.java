package com.peldavik.statusserver;

import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Renders maps, multimaps, lists and rows as HTML tables. Cells are written as given, so callers
 * may nest HTML in them.
 */
public final class HtmlTable {

    /**
     * Only static methods; never instantiated.
     */
    private HtmlTable() {
    }

    private static String open(boolean bordered) {
        // bordered only selects the CSS class. Without it the table has no class.
        return bordered ? "<table class=\"bordered\">\n" : "<table>\n";
    }

    /**
     * One row per entry: key, value.
     */
    public static String formatMap(Map<?, ?> map, boolean bordered) {
        StringBuilder b = new StringBuilder(open(bordered));
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // Keys and values go through StringBuilder.append(Object): nothing is escaped and null
            // prints as "null". The map's iteration order is the row order.
            b.append("<tr><td>").append(entry.getKey()).append("</td><td>")
                    .append(entry.getValue()).append("</td></tr>\n");
        }
        return b.append("</table>\n").toString();
    }

    /**
     * One row per key: the key, then its values in order.
     */
    public static String formatMultimap(Multimap<?, ?> multimap, boolean bordered) {
        StringBuilder b = new StringBuilder(open(bordered));
        // asMap groups the values under their key, so a key with three values gives a row of four
        // cells. Rows can differ in width.
        for (Map.Entry<?, ? extends Collection<?>> entry : multimap.asMap().entrySet()) {
            b.append("<tr><td>").append(entry.getKey()).append("</td>");
            for (Object value : entry.getValue()) {
                b.append("<td>").append(value).append("</td>");
            }
            b.append("</tr>\n");
        }
        return b.append("</table>\n").toString();
    }

    /**
     * One row per element.
     */
    public static String formatList(Iterable<?> list, boolean bordered) {
        StringBuilder b = new StringBuilder(open(bordered));
        for (Object element : list) {
            b.append("<tr><td>").append(element).append("</td></tr>\n");
        }
        return b.append("</table>\n").toString();
    }

    /**
     * A table row of exactly columns cells: missing cells are left empty, extra ones dropped.
     */
    public static String formatRow(List<String> row, int columns) {
        StringBuilder b = new StringBuilder("<tr>");
        for (int i = 0; i < columns; i++) {
            // For example, with columns 3, the row [a, b] gives a, b and an empty cell, and [a, b,
            // c, d] drops d. A columns value of 0 or less gives an empty row.
            b.append("<td>").append(i < row.size() ? row.get(i) : "").append("</td>");
        }
        return b.append("</tr>\n").toString();
    }
}
