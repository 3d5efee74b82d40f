package com.peldavik.api;

import com.google.common.base.Function;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.MGMTAPI;

/** Converts an extended attribute of a file's stat into the management API's (value as UTF-8 text). */
class XattrConverter implements Function<GlobalTypes.XAttr, MGMTAPI.Xattr> {
    @Override
    public MGMTAPI.Xattr apply(GlobalTypes.XAttr xattr) {
        // The name is copied byte for byte. Byte sequences in the value that are not valid UTF-8
        // become replacement characters.
        return MGMTAPI.Xattr.newBuilder()
                .setNameBytes(xattr.getNameBytes())
                .setValue(xattr.getValue().toStringUtf8())
                .build();
    }
}
