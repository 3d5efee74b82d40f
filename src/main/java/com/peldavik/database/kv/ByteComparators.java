package com.peldavik.database.kv;

import com.peldavik.proto.DBDATAMODEL;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key orders of the database: by default keys compare as signed bytes; an index whose
 * comparator is {@link DBDATAMODEL.IndexComparator.Type#UNSIGNED} compares them unsigned, which is
 * the lexicographic order of the raw bytes.
 */
public final class ByteComparators {

    /**
     * Signed order, used by every index without a comparator setting.
     */
    public static final BlockFormat DEFAULT = new BlockFormat(false);

    public static final BlockFormat LEXICOGRAPHIC = new BlockFormat(true);

    private ByteComparators() {
    }

    /** The key order a comparator setting asks for. */
    public static BlockFormat formatFor(DBDATAMODEL.IndexComparator comparator) {
        switch (comparator.getType()) {
            case UNSIGNED:
                return LEXICOGRAPHIC;
            default:
                // UNSIGNED is the only type handled; any other type fails here.
                throw new IllegalArgumentException("Unknown comparator type " + comparator.getType());
        }
    }

    /** The key order of each index id given a comparator setting; the others use DEFAULT. */
    public static Map<Integer, BlockFormat> formatsFor(Collection<DBDATAMODEL.IndexComparator> comparators) {
        // Indexes missing from the map use DEFAULT. A null collection gives an empty map, and a
        // repeated index id keeps its last setting.
        Map<Integer, BlockFormat> formats = new ConcurrentHashMap<>();
        if (comparators != null) {
            for (DBDATAMODEL.IndexComparator comparator : comparators) {
                formats.put(comparator.getIndexId(), formatFor(comparator));
            }
        }
        return formats;
    }
}
