/*
 * Abstract base for list pages that keeps the filter, sort, grouping and three expansion lists in
 * the place state. Grouping is also written to a cookie named from the subclass memory key, and
 * the expansion lists are mirrored into the shared ListStateMemory under that key. Each getter
 * reads the place state first and falls back to the cookie or memory when the state has no value.
 * Subclasses supply the memory key, default sort, default grouping and the rule for valid
 * groupings. cleanupStateAndMemory prunes the expansion lists against the rows and groups
 * currently shown and writes them back through the setters.
 */
package com.peldavik.ui.webconsole.client.state;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.gwt.user.client.Cookies;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.client.utils.SortingCriteria;
import com.peldavik.ui.webconsole.shared.ParseException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ListState  extends XssuiPlace {

    /**
     * Parses expanded group entries of the form "id?index" into id and index.
     * Returns null for entries without an index.
     */
    private static final Function<String, IdAndValue<Integer>> GROUP_STATE_PARSER = new Function<String, IdAndValue<Integer>>() {
        @Override
        public IdAndValue<Integer> apply(String input) {
            if (!input.contains("?")) {
                return null;
            }
            // The "?" is escaped because split takes a regex. Example: "pool7?2" gives id "pool7"
            // and index 2; in "a?1?x" only the first two parts are used.
            String[] splits = input.split("\\?");
            return new IdAndValue<>(splits[0], Integer.valueOf(splits[1]));
        }
    };

    /**
     * Sixty days, 5,184,000,000 ms, used as the expiry of the group cookie.
     */
    private static final long COOKIE_LIFETIME_MS = TimeUnit.DAYS.toMillis(60);

    /**
     * Shared by every subclass; entries are kept apart only by getMemoryKey, so two subclasses
     * returning the same key share expansion state.
     */
    private static final ListStateMemory MEMORY = ListStateMemory.getInstance();

    public ListState() {
        super();
    }

    public ListState(ListState from) {
        super(from);
    }

    public String getFilter() {
        // An absent filter reads as the empty string.
        return get(StateKey.FILTER.getValue(), "");
    }

    public ListState setFilter(String filter) {
        setState(StateKey.FILTER.getValue(), filter);
        return this;
    }

    public SortingCriteria getSortCriteria() {
        final SortingCriteria defaultSortCriteria = getDefaultSortingCriteria();
        // A subclass returning null fails here with IllegalArgumentException.
        Preconditions.checkArgument(defaultSortCriteria != null, "Default sorting must not be null.");
        try {
            // A missing sort value is read as the default's query string; an unparseable one falls
            // back to the default object itself.
            return SortingCriteria.parseQuery(get(StateKey.SORT.getValue(), defaultSortCriteria.toQueryString()));
        } catch (ParseException e) {
            return defaultSortCriteria;
        }
    }

    public void setSortCriteria(SortingCriteria sortby) {
        setState(StateKey.SORT.getValue(), sortby.toQueryString());
    }

    @Nonnull
    public String getGroup() {
        final String defaultGroup = getDefaultGrouping();
        Preconditions.checkArgument(defaultGroup != null, "Default grouping must not be null.");
        // Falls back to the group stored in a cookie, then to the default grouping.
        final String groupByCookie = Cookies.getCookie(getMemoryKey() + "-groupBy");
        final String cookieOrDefault = Strings.isNullOrEmpty(groupByCookie) ? defaultGroup : groupByCookie;
        // A group in the place state wins over the cookie, and the result is then checked by the
        // subclass. Example: for a subclass accepting only "NONE", a state value "type" returns
        // "NONE".
        final String group = get(StateKey.GROUP.getValue(), cookieOrDefault);
        return  isValidGrouping(group) ? group : defaultGroup;
    }

    public ListState setGroup(String group) {
        // The value is stored in a cookie as well as in the state; the cookie is only a fallback.
        final Date expires = new Date(System.currentTimeMillis() + COOKIE_LIFETIME_MS);
        // The cookie name must match the one built in getGroup.
        Cookies.setCookie(getMemoryKey() + "-groupBy", group, expires);
        setState(StateKey.GROUP.getValue(), group);
        return this;
    }

    public Set<String> getExpandedEntries() {
        Set<String> set = getSet(StateKey.EXPANDED_ENTRY.getValue());
        if (set.isEmpty()) {
            // An empty set from the state cannot be told apart from no value, so the remembered
            // entries are used in both cases.
            final ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
            if (memoryEntry != null) {
                final List<String> entries = memoryEntry.getExpandedEntries();
                if (entries != null) {
                    set = new HashSet<>(entries);
                }
            }
        }
        return set;
    }

    public void setExpandedEntries(List<String> expandedPools) {
        setState(StateKey.EXPANDED_ENTRY.getValue(), expandedPools);
        // An existing memory entry is updated so its two other lists are kept; a new entry is
        // created only when none exists for this key.
        ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
        if (memoryEntry == null) {
            memoryEntry = new ListStateMemory.MemoryEntry();
        }
        memoryEntry.setExpandedEntries(expandedPools);
        MEMORY.set(getMemoryKey(), memoryEntry);
    }

    public List<String> getExpandedGroups() {
        // Same fallback as getExpandedEntries, but the remembered list itself is returned rather
        // than a new collection.
        final List<String> list = getList(StateKey.EXPANDED_GROUP.getValue());
        if (list.isEmpty()) {
            final ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
            if (memoryEntry != null) {
                final List<String> groups = memoryEntry.getExpandedGroups();
                if (groups != null) {
                    return groups;
                }
            }
        }
        return list;
    }

    public Map<String, Integer> getExpandedGroupsMap() {
        Map<String, Integer> groupMap = new HashMap<>();
        final List<String> groups = getExpandedGroups();
        // Example: ["a?1", "b", "a?4"] yields {a=4}: "b" has no index and is skipped, and a later
        // duplicate id overwrites an earlier one.
        for (String group : groups) {
            final IdAndValue<Integer> result = GROUP_STATE_PARSER.apply(group);
            if (result == null) {
                continue;
            }
            groupMap.put(result.getId(), result.getValue());
        }
        return groupMap;
    }

    public void setExpandedGroups(List<String> expandedGroups) {
        setState(StateKey.EXPANDED_GROUP.getValue(), expandedGroups);
        ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
        if (memoryEntry == null) {
            memoryEntry = new ListStateMemory.MemoryEntry();
        }
        memoryEntry.setExpandedGroups(expandedGroups);
        MEMORY.set(getMemoryKey(), memoryEntry);
    }

    public List<String> getGroupsWithOpenDetails() {
        final List<String> list = getList(StateKey.EXPANDED_GROUP_DETAILS.getValue());
        if (list.isEmpty()) {
            final ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
            if (memoryEntry != null) {
                final List<String> groups = memoryEntry.getGroupsWithOpenDetails();
                if (groups != null) {
                    return groups;
                }
            }
        }
        return list;
    }


    public void setGroupsWithOpenDetails(List<String> expandedGroupsDetails) {
        setState(StateKey.EXPANDED_GROUP_DETAILS.getValue(), expandedGroupsDetails);
        ListStateMemory.MemoryEntry memoryEntry = MEMORY.get(getMemoryKey());
        if (memoryEntry == null) {
            memoryEntry = new ListStateMemory.MemoryEntry();
        }
        memoryEntry.setGroupsWithOpenDetails(expandedGroupsDetails);
        MEMORY.set(getMemoryKey(), memoryEntry);
    }

    /**
     * Iterates over the expanded entries and expanded groups and removes entries from the current state
     * which are not contained in the given valid sets.
     */
    public void cleanupStateAndMemory(@Nullable Set<String> validEntries, @Nullable Set<String> validGroups) {
        // A null valid set skips its part: null validEntries leaves expanded entries alone, and
        // null validGroups leaves both group lists alone. Lists that come back empty are not
        // written back.
        Set<String> expandedEntryState = getExpandedEntries();
        if (expandedEntryState != null && !expandedEntryState.isEmpty() && validEntries != null) {
            for (Iterator<String> iterator = expandedEntryState.iterator(); iterator.hasNext();) {
                String expandedEntry = iterator.next();
                if (!validEntries.contains(expandedEntry)) {
                    iterator.remove();
                }
            }
            // Writing back through the setter updates both the place state and the memory.
            setExpandedEntries(new ArrayList<>(expandedEntryState));
        }
        if (validGroups != null) {
            List<String> groupState = getExpandedGroups();
            if (groupState != null && !groupState.isEmpty()) {
                for (Iterator<String> iterator = groupState.iterator(); iterator.hasNext();) {
                    String entry = iterator.next();
                    IdAndValue<Integer> entryAndCurrentPage = GROUP_STATE_PARSER.apply(entry);
                    // Entries without a page index parse to null and are kept whatever the valid
                    // groups are. Example: with valid {a}, ["a?1", "b?2", "c"] becomes ["a?1",
                    // "c"].
                    if (entryAndCurrentPage != null && !validGroups.contains(entryAndCurrentPage.getId())) {
                        iterator.remove();
                    }

                }
                setExpandedGroups(groupState);
            }
            groupState = getGroupsWithOpenDetails();
            if (groupState != null && !groupState.isEmpty()) {
                for (Iterator<String> iterator = groupState.iterator(); iterator.hasNext();) {
                    String entry = iterator.next();
                    // Detail entries are plain group ids and are matched whole, without parsing.
                    if (!validGroups.contains(entry)) {
                        iterator.remove();
                    }

                }
                setGroupsWithOpenDetails(groupState);
            }
        }
    }

    /**
     * Used both as the ListStateMemory key and as the prefix of the group cookie name.
     */
    protected abstract String getMemoryKey();

    /**
     * Must not return null in practice: getSortCriteria rejects a null default with
     * IllegalArgumentException.
     */
    @Nullable
    protected abstract SortingCriteria getDefaultSortingCriteria();

    /**
     * Must not return null in practice: getGroup rejects a null default with
     * IllegalArgumentException.
     */
    @Nullable
    protected abstract String getDefaultGrouping();

    /**
     * Receives the group read from the state or cookie; returning false makes getGroup use the
     * default grouping.
     */
    protected abstract boolean isValidGrouping(String grouping);

}
