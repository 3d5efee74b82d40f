package com.peldavik.health.metrics;

/**
 * Labels of metric samples, e.g. "name=direct"; several labels of one sample are joined by ",".
 */
public final class Tags {

    private Tags() {
    }

    /**
     * Makes a tag usable as one label: runs of "," (which would split it into two labels) and of
     * whitespace become "_". Example: "name=mapped - 'non-volatile memory'" gives
     * "name=mapped_-_'non-volatile_memory'".
     */
    public static String normalize(String tag) {
        // trim() removes only whitespace, so a leading comma still becomes "_": ",a" gives "_a".
        return tag.trim().replaceAll("[,\\s]+", "_");
    }
}
