/*
 * Two lookup tables turn enum ordinals into small case numbers for switch statements. One covers
 * field Java types, mapping MESSAGE through DOUBLE to 1 through 9, and the other covers
 * MessageDifferencer.ReportType, mapping ADDED through MATCHED to 1 through 6. Both are filled
 * once in the static initializer, and the slot for any constant not listed stays 0.
 */
package com.peldavik.proto;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType;

class FieldTypeSwitchMaps {
    static final int[] $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType;
    /**
     * The length is the number of JavaType constants present at run time, so every ordinal that
     * can occur has a slot.
     */
    static final int[] $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType = new int[Descriptors.FieldDescriptor.JavaType.values().length];

    static {
        // Each assignment catches NoSuchFieldError. If a named constant does not exist in the enum
        // loaded at run time, that entry is skipped and its slot keeps 0 instead of failing class
        // initialization. Whatever ordinal MESSAGE has, that slot ends up holding 1.
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.MESSAGE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.INT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.LONG.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.BOOLEAN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.STRING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.BYTE_STRING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.ENUM.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.FLOAT.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$google$protobuf$Descriptors$FieldDescriptor$JavaType[Descriptors.FieldDescriptor.JavaType.DOUBLE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        // The ReportType table is created inside the static block and sized by
        // ReportType.values(), so this final field is assigned exactly once.
        $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType = new int[MessageDifferencer.ReportType.values().length];
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.ADDED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.DELETED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.IGNORED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.MOVED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.MODIFIED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$peldavik$proto$MessageDifferencer$ReportType[MessageDifferencer.ReportType.MATCHED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
