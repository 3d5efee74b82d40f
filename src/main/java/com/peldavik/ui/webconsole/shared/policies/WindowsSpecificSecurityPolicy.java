/*
 * Carries four optional security settings: two integer modes, a group selection rule and a default
 * group name. The Builder sets each one independently and the constructor copies them, with no
 * check linking defaultGroup to groupSelection, so either may be null after build. The AsPrimitive
 * getters give 0 for an unset mode.
 */
package com.peldavik.ui.webconsole.shared.policies;

import java.io.Serializable;

public class WindowsSpecificSecurityPolicy implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer createMode;

    private Integer directoryMode;

    // The source of the group which is taken as the group of a file.
    private GroupSelectionPolicy groupSelection;

    // Group used when groupSelection is DEFAULT_GROUP.
    private String defaultGroup;

    public static enum GroupSelectionPolicy {
        USERNAME, PARENT_DIRECTORY, DEFAULT_GROUP
    }

    public static class Builder {

        private Integer createMode;
        private Integer directoryMode;
        private GroupSelectionPolicy groupSelection;
        private String defaultGroup;

        public Builder createMode(Integer createMode) {
            this.createMode = createMode;
            return this;
        }

        public Builder directoryMode(Integer directoryMode) {
            this.directoryMode = directoryMode;
            return this;
        }

        public Builder groupSelection(GroupSelectionPolicy groupSelection) {
            this.groupSelection = groupSelection;
            return this;
        }

        /**
         * Setting a name leaves groupSelection as it was, and groupSelection(DEFAULT_GROUP) does
         * not set a name, so the two calls are needed together to give DEFAULT_GROUP a group.
         */
        public Builder defaultGroup(String defaultGroup) {
            this.defaultGroup = defaultGroup;
            return this;
        }

        public WindowsSpecificSecurityPolicy build() {
            return new WindowsSpecificSecurityPolicy(this);
        }

    }

    public WindowsSpecificSecurityPolicy() {
    }

    public WindowsSpecificSecurityPolicy(Builder builder) {
        this.createMode = builder.createMode;
        this.directoryMode = builder.directoryMode;
        this.groupSelection = builder.groupSelection;
        this.defaultGroup = builder.defaultGroup;
    }

    public Integer getCreateMode() {
        return createMode;
    }

    /**
     * Returns 0 when createMode is null, so a builder given only groupSelection yields 0 here and
     * null from getCreateMode.
     */
    public int getCreateModeAsPrimitive() {
        return createMode == null ? 0 : createMode;
    }

    public Integer getDirectoryMode() {
        return directoryMode;
    }

    /**
     * Same null-to-0 mapping as for createMode, applied to directoryMode.
     */
    public int getDirectoryModeAsPrimitive() {
        return directoryMode == null ? 0 : directoryMode;
    }

    public GroupSelectionPolicy getGroupSelection() {
        return groupSelection;
    }

    public String getDefaultGroup() {
        return defaultGroup;
    }
}
