package com.peldavik.common.queryengine;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The queries of this process by id, from their start until their caller saw them end. */
public class QueryRegistry {

    private static final QueryRegistry INSTANCE = new QueryRegistry();

    private final Map<String, QueryRun> queries = new ConcurrentHashMap<>();

    public static QueryRegistry getInstance() {
        return INSTANCE;
    }

    /** @return the id the query is found by */
    public String register(QueryRun query) {
        // Each registration gets a new random UUID, so registering the same query twice gives two
        // ids.
        String id = UUID.randomUUID().toString();
        queries.put(id, query);
        return id;
    }

    /** The query with the id, null if there is none. */
    public QueryRun find(String id) {
        return queries.get(id);
    }

    public void deregister(QueryRun query) {
        // This scans all entries and removes one id mapped to an equal query.
        queries.values().remove(query);
    }
}
