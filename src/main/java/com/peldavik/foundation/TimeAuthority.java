package com.peldavik.foundation;

/** The source of the cluster-wide time that local clocks sync to. */
public interface TimeAuthority {

    /** The authority's current time in ms since the epoch; not positive if it has none. */
    long currentTimeMillis();
}
