package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.MGMTAPI;

/**
 * The label of a policy subject: only name and value, which policy rules match on; the entity the
 * label belongs to is the subject itself.
 */
class MetricFunction implements Function<MGMTAPI.Label, MGMTAPI.Label> {

    /**
     * Only name and value are kept; entity id and type are dropped. Copying the raw bytes skips a
     * UTF-8 decode and encode.
     */
    @Override
    public MGMTAPI.Label apply(MGMTAPI.Label label) {
        return MGMTAPI.Label.newBuilder()
                .setNameBytes(label.getNameBytes())
                .setValueBytes(label.getValueBytes())
                .build();
    }
}
