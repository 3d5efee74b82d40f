package com.peldavik.metadata.policy;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.peldavik.proto.LABEL;

import java.util.Map;

/** Turns a stored label into the name -> value pair the label patterns of policy rules match. */
class BucketRequest implements Function<LABEL.Label, Map.Entry<String, String>> {

    @Override
    public Map.Entry<String, String> apply(LABEL.Label label) {
        // An unset name or value gives an empty string, as protobuf string getters do, never null.
        return Maps.immutableEntry(label.getName(), label.getValue());
    }
}
