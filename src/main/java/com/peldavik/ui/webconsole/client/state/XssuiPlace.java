/*
 * Keeps a place's state as a map of keys to encoded values and converts it to and from a URL token
 * of the form key=value;. The typed setState overloads encode and check each value before it
 * enters the map. The readers get, getBoolean, getList and getSet decode it on the way out. parse
 * replaces the whole map from a token, and toString writes it back out. The copy constructor
 * builds its own map from the source's entries.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.google.gwt.http.client.URL;
import com.google.gwt.place.shared.Place;
import com.peldavik.ui.webconsole.client.UserPrivileges;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class XssuiPlace extends Place implements Cloneable {
    private static final String RESERVED_QUERY_SEPARATOR = ";";
    private static final String RESERVED_KEY_VALUE_SEPARATOR = "=";
    private static final String RESERVED_LIST_SEPARATOR = "/";
    private static final String RESERVED_CHAR_TRUE = "y";
    private static final String RESERVED_CHAR_FALSE = "n";

    /**
     * Values are kept encoded, exactly as they appear in the token; decoding happens only on read.
     */
    private final Map<String, String> state;

    protected XssuiPlace() {
        state = Maps.newHashMap();
    };

    public XssuiPlace(XssuiPlace place) {
        state = Maps.newHashMap(place.state);
    };

    public abstract boolean isAccessGranted(UserPrivileges priv);

    protected void setState(String key, String value) {
        // encodeQueryString escapes ';', '=' and '/', so user text cannot break the token or the
        // list format.
        setStateMap(key, value == null ? null : URL.encodeQueryString(value));
    }

    protected void setState(String key, boolean value) {
        setStateMap(key, value ? RESERVED_CHAR_TRUE : RESERVED_CHAR_FALSE);
    }

    protected void setState(String key, Iterable<String> values) {
        if (values == null) {
            setStateMap(key, null);
        }
        final Iterator<String> iter = values.iterator();
        final StringBuilder list = new StringBuilder();
        while (iter.hasNext()) {
            // Each item is encoded before joining, so a '/' inside an item cannot be taken for the
            // separator; ["a/b", "c"] becomes "a%2Fb/c".
            list.append(URL.encodeQueryString(iter.next()));
            if (iter.hasNext()) {
                list.append(RESERVED_LIST_SEPARATOR);
            }
        }
        setStateMap(key, list.toString());
    }

    protected String get(String key) {
        return get(key, null);
    }

    protected String get(String key, String defaultValue) {
        String value = state.get(key);
        // The default is decoded too, so it must be given in encoded form; a default of "a+b"
        // comes back as "a b".
        return value != null ? URL.decodeQueryString(value) : defaultValue == null ? null : URL.decodeQueryString(defaultValue);
    }

    protected boolean getBoolean(String key, boolean defaultValue) {
        String value = state.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Any stored value other than "y" or "Y" reads as false rather than as the default.
        return value.equalsIgnoreCase(RESERVED_CHAR_TRUE);
    }

    protected List<String> getList(String key) {
        String value = state.get(key);
        if (value == null) {
            return new ArrayList<String>();
        }
        final List<String> out = new ArrayList<String>();
        // Empty items are kept, so a parsed "k=a//b" yields ["a", "", "b"].
        for(String item: Splitter.on(RESERVED_LIST_SEPARATOR).split(value)) {
            out.add(URL.decodeQueryString(item));
        }
        return out;
    }

    /**
     * Returns the items stored under the specified key as a set instead of a list.
     */
    protected Set<String> getSet(String key) {
        String value = state.get(key);
        if (value == null) {
            return new HashSet<String>();
        }
        final Set<String> out = new HashSet<String>();
        // Duplicate items collapse, so "a/a/b" gives a set of two.
        for(String item: Splitter.on(RESERVED_LIST_SEPARATOR).split(value)) {
            out.add(URL.decodeQueryString(item));
        }
        return out;
    }

    /**
     * Returns true if value in the specified key is different from value in generic place.
     * Returns true if place is null and value in the specified key is not null.
     */
    protected boolean differsOnKey(String key, XssuiPlace place) {
        final String ourValue = state.get(key);

        // protect against null-pointers when there is no other place
        if(place == null) {
            return ourValue != null;
        }

        final String theirValue = place.state.get(key);

        if(ourValue == null || theirValue == null) {
            // Reached when at least one side is missing; the reference comparison is true unless
            // both are null.
            return ourValue != theirValue;
        }

        return !ourValue.equals(theirValue);
    }

    private void setStateMap(String key, String value) {
        if (Strings.isNullOrEmpty(key) || key.contains(RESERVED_QUERY_SEPARATOR) || key.contains(RESERVED_KEY_VALUE_SEPARATOR)) {
            throw new IllegalArgumentException("State key must not be null, empty or contain '" +
                    RESERVED_QUERY_SEPARATOR + "','" + RESERVED_KEY_VALUE_SEPARATOR + "'.");
        }
        if (value == null || value.contains(RESERVED_QUERY_SEPARATOR)) {
            throw new IllegalArgumentException("State value must not be null or contain '" +
                    RESERVED_QUERY_SEPARATOR + "'.");
        }
        // An empty value removes the key, so setState(key, "") or an empty iterable clears it, and
        // no key is ever stored with an empty value.
        if (!value.isEmpty()) {
            state.put(key, value);
        } else {
            state.remove(key);
        }
    }

    public void parse(String token) {
        state.clear();
        // split drops trailing empty strings, so the trailing ';' that toString writes adds no
        // extra token.
        String[] tokens = token.split(RESERVED_QUERY_SEPARATOR);

        for (String kvp : tokens) {
            String[] pair = kvp.split(RESERVED_KEY_VALUE_SEPARATOR);
            // Only entries with exactly one '=' and a non-empty key and value are kept; "a=b=c",
            // "a=" and "=b" are dropped without error.
            if (pair.length == 2 && !Strings.isNullOrEmpty(pair[0])) {
                state.put(pair[0], pair[1]);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder token = new StringBuilder();
        // HashMap iteration order is unspecified, so two equal states may produce tokens with
        // their keys in different orders.
        for (Map.Entry<String, String> kvp : state.entrySet()) {
            if (Strings.isNullOrEmpty(kvp.getKey()) || kvp.getKey().contains(RESERVED_QUERY_SEPARATOR)
                    || kvp.getKey().contains(RESERVED_KEY_VALUE_SEPARATOR)) {
                throw new IllegalArgumentException("State key must not be null, empty or contain '" +
                        RESERVED_QUERY_SEPARATOR + "','" + RESERVED_KEY_VALUE_SEPARATOR + "'.");
            }
            if (kvp.getValue() == null || kvp.getValue().contains(RESERVED_QUERY_SEPARATOR)) {
                throw new IllegalArgumentException("State value must not be null or contain '" +
                        RESERVED_QUERY_SEPARATOR + "'.");
            }
            token.append(kvp.getKey());
            token.append(RESERVED_KEY_VALUE_SEPARATOR);
            token.append(kvp.getValue());
            token.append(RESERVED_QUERY_SEPARATOR);
        }

        return token.toString();
    }
}
