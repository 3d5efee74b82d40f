package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.LABEL;
import com.peldavik.proto.MGMTAPI;

/** Converts a management API label into the label service's own. */
class LabelFromApiFunction implements Function<MGMTAPI.Label, LABEL.Label> {

    /**
     * This is a by-name field copy, so fields that LABEL.Label lacks are dropped (see
     * ProtoConverter.copy).
     */
    @Override
    public LABEL.Label apply(MGMTAPI.Label label) {
        return ProtoConverter.convertFromApi(label);
    }
}
