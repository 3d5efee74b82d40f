/*
 * Collects diagnostics for one LDAP search and renders them as text for a metrics event. The
 * constructor fixes three sanitized query parts and a start time. recordAttributes is then called
 * once per result entry to count attribute IDs and track case sensitivity, and appendInfo adds
 * summary pairs after the loop. getQueryParts and getValue are read last. One instance serves one
 * search, and nothing in it is reset.
 */
package com.peldavik.authorization;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.authorization.LdapSearchParameters.AttributeKey;
import com.peldavik.foundation.Clock;
import com.peldavik.foundation.logging.Logging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

class SearchTrace {
    /**
     * Maps each attribute ID to how many times it was recorded; created with the first recorded
     * ID, so null means no ID was seen.
     */
    Map attributeCounts;
    /**
     * Appended "key: value" pairs joined by ", "; null until appendInfo is first called.
     */
    private String value;
    private String[] queryParts; // base DN, filter and returned attributes of the search
    /**
     * Taken when the trace is constructed; getValue prints it both as a date and as raw
     * milliseconds.
     */
    private long startTimeMillis;
    /**
     * Set when recordAttributes gets a non-null enumeration, even an empty one; until then
     * getValue prints only the time.
     */
    private boolean searched;
    /**
     * Sticky OR across entries, so a single case-sensitive entry marks the whole search.
     */
    private boolean caseSensitive;

    SearchTrace(LdapSearchParameters searchParam) {
        // A null parameter object fails here with NullPointerException.
        Preconditions.checkNotNull(searchParam, "LDAP search parameters must not be null");

        queryParts = new String[3];
        // A missing base DN or filter gets a placeholder, so the array holds no null.
        queryParts[0] = searchParam.getBaseDn() != null ? sanitize(searchParam.getBaseDn()) :
                "NO_BASE_DN";
        queryParts[1] = searchParam.getFilter() != null ? sanitize(searchParam.getFilter()) :
                "NO_FILTER";

        Map searchControls = searchParam.getReturningAttributeByKeyMap();

        // Only in debug mode, each configured key whose attribute name is null is logged, once per
        // trace.
        if (LdapUtility.LDAP_ENABLE_DEBUG.get() && searchControls != null) {
            Iterator<Map.Entry<AttributeKey, String>> iter = searchControls.entrySet().iterator();
            Map.Entry<AttributeKey, String> pair;
            while (iter.hasNext()) {
                pair = iter.next();
                if (pair.getValue() == null) {
                    Logging.logMessage(
                            Logging.LEVEL_INFO,
                            LdapUtility.class,
                            "LDAP search control uses attribute '%s' with undefined value",
                            pair.getKey());
                }
            }
        }

        // search controls can contain nulls in case if an attribute is not set on the configuration
        queryParts[2] =
                searchControls != null && searchControls.values() != null ?
                        sanitize(String.format("[%s]", Joiner.on(";").skipNulls().join(searchControls.values()))) :
                        "NO_SEARCH_CONTROLS";

        startTimeMillis = Clock.currentTimeMillis();
        this.searched = false;
    }

    /**
     * Interesting subset of characters uses by LDAP as aggregation or filters values.
     */
    static String sanitize(String s) {
        // Commas become dots and each run of whitespace becomes one "%20": "ou=Users, dc=ex" turns
        // into "ou=Users.%20dc=ex".
        return s.replaceAll(",", ".") // separates DN attributes
                .replaceAll("\\s+", "%20"); // in case of multiple white space characters
    }

    public void recordAttributes(NamingEnumeration<String> attributes, boolean cs) {
        // A null enumeration is ignored and does not mark the trace as searched.
        if (attributes == null) {
            return;
        }
        searched = true;
        caseSensitive |= cs; // if one or more is sensitive -> it's sensitive

        // A NamingException mid-enumeration stops counting for this entry but keeps the counts
        // already made.
        try {
            String alias;
            while (attributes.hasMore()) {
                alias = attributes.next();
                if (attributeCounts == null) {
                    attributeCounts = new HashMap();
                }
                // Counts accumulate across entries: entries {uid, mail} and {uid} give uid 2 and
                // mail 1.
                attributeCounts.put(alias, (Integer) attributeCounts.getOrDefault(alias, 0) + 1);
            }
        } catch (NamingException ignored) { // if any -> ignore
        }
    }

    public void appendInfo(String key, Object value) {
        // Example: appendInfo("users", 2) gives "users: 2", and a later appendInfo("groups", 3)
        // extends it to "users: 2, groups: 3".
        String info = key + ": " + value;
        if (this.value == null) {
            this.value = info;
        } else {
            this.value = this.value.concat(", ").concat(info);
        }
    }

    public String getValue() {
        List attrs = new ArrayList();

        // With no recorded entry the output is "{time: ..., search_result: []}", and appended info
        // is dropped.
        if (!searched) {
            return String.format("{time: %s, search_result: %s}", formatTime(
                    startTimeMillis), attrs);
        }

        // Entries were recorded but carried no IDs: attrs prints as [] and appended info is again
        // dropped.
        if (attributeCounts == null || attributeCounts.isEmpty()) {
            return String.format("{time: %s, attrs: %s}", formatTime(
                    startTimeMillis), attrs);
        }

        Iterator<Map.Entry<String, Integer>> iter = attributeCounts.entrySet().iterator();
        Map.Entry<String, Integer> pair;
        // Entries come out in HashMap order, e.g. [mail(1), uid(2)], not sorted.
        while (iter.hasNext()) {
            pair = iter.next();
            attrs.add(pair.getKey() + "(" + pair.getValue() + ")");
        }

        StringBuilder b = new StringBuilder();
        b.append("{");
        b.append("time: " + formatTime(startTimeMillis));
        b.append(", ");
        b.append("attrs: " + attrs);
        // Appended info follows the attrs, e.g. ", users: 2".
        if (!Strings.isNullOrEmpty(value)) {
            b.append(", " + value);
        }

        if (caseSensitive) {
            // at least one result entry has case-sensitive attribute names
            b.append(", case sensitive: true");
        }
        b.append("}");

        return b.toString();
    }

    public String[] getQueryParts() {
        return queryParts;
    }

    private String formatTime(long timeMillis) {
        // Date.toString gives the local-time text, and the raw epoch milliseconds follow in
        // parentheses.
        return String.format("%s (%sms)", new Date(timeMillis).toString(), timeMillis);
    }
}
