package com.peldavik.metadata.lucene;

import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.queryparser.flexible.standard.StandardQueryParser;
import org.apache.lucene.queryparser.flexible.standard.config.PointsConfig;
import org.apache.lucene.search.Query;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses the query syntax of the file search over the documents {@link LuceneIndexer} builds: a
 * term without a field searches the file name, and the numeric attributes it indexes as points
 * take exact values and ranges (e.g. "size:[1000 TO 2000]").
 */
class FileQueryParser extends StandardQueryParser {

    static final String DEFAULT_FIELD = "fileName";

    FileQueryParser() {
        Map<String, PointsConfig> points = new HashMap<>();
        // Whole numbers only; the same format parses every point field below.
        DecimalFormat integers = new DecimalFormat("0");
        integers.setParseIntegerOnly(true);
        // Each field's class must match the point type the field is indexed with, or exact values
        // and ranges on it will not work.
        points.put("mode", new PointsConfig(integers, Integer.class));
        for (String field : new String[] {"atime", "ctime", "mtime", "nlinks", "crtime", "pid", "size",
                "allocated_bytes"}) {
            points.put(field, new PointsConfig(integers, Long.class));
        }
        // Fields not in this map are parsed as text terms.
        setPointsConfigMap(points);
    }

    Query parse(String query) throws QueryNodeException {
        return parse(query, DEFAULT_FIELD);
    }
}
