/*
 * Serializable description of what an action targets: a Type, the subjects' ids and an optional
 * device type. Instances come from the Builder, whose setters return the builder for chaining.
 * build copies the three fields as they stand, and any field left unset stays null. The id list is
 * stored by reference, not copied, so later changes to it show through getSubjectIds.
 */
package com.peldavik.ui.webconsole.shared;

import com.peldavik.ui.webconsole.shared.tasks.MakeDeviceSettings;

import java.io.Serializable;
import java.util.List;

public class SubjectList implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        DEVICE,
        VOLUME,
        TASK,
        UNFORMATTED_DEVICE,
        SNAPSHOT,
        SERVICE,
    }

    private Type type;
    private List<String> subjectIds;
    private MakeDeviceSettings.DeviceType subjectDeviceType;

    public static class Builder {

        private Type type;
        private List<String> subjectIds;
        private MakeDeviceSettings.DeviceType subjectDeviceType;

        public Builder type(Type type) {
            this.type = type;
            return this;
        }

        public Builder subjectIds(List<String> subjectIds) {
            this.subjectIds = subjectIds;
            return this;
        }

        public Builder subjectDeviceType(MakeDeviceSettings.DeviceType deviceType) {
            this.subjectDeviceType = deviceType;
            return this;
        }

        public SubjectList build() {
            return new SubjectList(this);
        }
    }

    /**
     * Leaves all three fields null, and with no setters such an instance stays empty.
     */
    public SubjectList() {

    }

    private SubjectList(Builder builder) {
        this.type = builder.type;
        this.subjectIds = builder.subjectIds;
        this.subjectDeviceType = builder.subjectDeviceType;
    }

    public Type getType() {
        return type;
    }

    public List<String> getSubjectIds() {
        return subjectIds;
    }

    public MakeDeviceSettings.DeviceType getSubjectDeviceType() {
        return subjectDeviceType;
    }
}
