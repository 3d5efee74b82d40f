/*
 * Turns global-configuration entries into their management-API form and back. Each method hands
 * one message and a fresh builder of the other type to ProtoConverter.copy and builds the result;
 * toApi instead passes the rule to ProtoConverter.convertRule. Nothing is kept between calls, and
 * the private constructor means the class is never instantiated.
 */
package com.peldavik.api;

import com.peldavik.proto.AUTOMATION;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MGMTAPI;

/**
 * Converts the global configuration's entries (rules, external storage locations, exports, virtual
 * IPs) between the management API's messages and the configuration's own, fields matched by name
 * as in {@link ProtoConverter}.
 */
final class ConfigProtoConverter {

    private ConfigProtoConverter() {
    }

    public static MGMTAPI.RuleDescriptor toApi(AUTOMATION.RuleDescriptor from) {
        return ProtoConverter.convertRule(from);
    }

    /**
     * A field that only one side has is dropped here, so a round trip through convertToApi and
     * convertFromApi keeps only the fields both messages share by name and kind.
     */
    public static MGMTAPI.ExternalStorageLocation convertToApi(GLOBALCONFIGURATION.ExternalStorageLocation from) {
        return ProtoConverter.copy(from, MGMTAPI.ExternalStorageLocation.newBuilder()).build();
    }

    public static MGMTAPI.ExportGroup convertToApi(GLOBALCONFIGURATION.ExportGroup from) {
        return ProtoConverter.copy(from, MGMTAPI.ExportGroup.newBuilder()).build();
    }

    public static MGMTAPI.VirtualIpGroup convertToApi(GLOBALCONFIGURATION.VirtualIpGroup from) {
        return ProtoConverter.copy(from, MGMTAPI.VirtualIpGroup.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.ExternalStorageLocation convertFromApi(MGMTAPI.ExternalStorageLocation from) {
        return ProtoConverter.copy(from, GLOBALCONFIGURATION.ExternalStorageLocation.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.ExportGroup convertFromApi(MGMTAPI.ExportGroup from) {
        return ProtoConverter.copy(from, GLOBALCONFIGURATION.ExportGroup.newBuilder()).build();
    }

    public static GLOBALCONFIGURATION.VirtualIpGroup convertFromApi(MGMTAPI.VirtualIpGroup from) {
        return ProtoConverter.copy(from, GLOBALCONFIGURATION.VirtualIpGroup.newBuilder()).build();
    }
}
