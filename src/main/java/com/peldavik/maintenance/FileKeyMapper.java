package com.peldavik.maintenance;

import java.util.function.Function;

/** Groups the stripes of a device listing by their volume, the unit placement is verified in. */
class FileKeyMapper implements Function<Object, Object> {

    @Override
    public Object apply(Object stripe) {
        // The input must be a FileStripe; any other object fails the cast.
        return ((FileStripe) stripe).getVolumeId();
    }
}
