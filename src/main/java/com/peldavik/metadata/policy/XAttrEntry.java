package com.peldavik.metadata.policy;

import com.peldavik.proto.GlobalTypes.XAttr;

import java.util.AbstractMap;

/** An extended attribute as the xattr file scopes of policy rules match it: name -> value (UTF-8). */
class XAttrEntry extends AbstractMap.SimpleImmutableEntry<String, String> {

    XAttrEntry(XAttr xattr) {
        // Value bytes that are not valid UTF-8 become replacement characters, so such values match
        // only as decoded.
        super(xattr.getName(), xattr.getValue().toStringUtf8());
    }
}
