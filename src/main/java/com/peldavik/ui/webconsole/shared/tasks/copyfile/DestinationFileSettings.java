package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

/**
 * Per-destination options for how copied files are created and what redundancy they get.
 */
public class DestinationFileSettings implements Serializable {
    public enum RedundancySetting {
        /** Apply the destination policy rules to the copied file */
        APPLY_DESTINATION_POLICY_RULES,
    }

    /**
     * Decides what happens when the destination file already exists.
     */
    public enum CreateBehavior {
        /** If the file exists, never overwrite it */
        FAIL_IF_FILE_EXISTS,
        /** Always overwrite the file, if it exists */
        OVERWRITE_EXISTING_FILE,
        /** Only overwrite the destination file if it is older than the
         *  source file */
        OVERWRITE_EXISTING_FILE_IF_OLDER,
    }

    private static final long serialVersionUID = 1L;
    /**
     * Both fields stay null unless set on the builder; no default behavior is chosen here.
     */
    private CreateBehavior createBehavior;
    private RedundancySetting redundancySetting;

    public static class Builder {
        private CreateBehavior createBehavior;
        private RedundancySetting redundancySetting;

        public Builder createBehavior(CreateBehavior createBehavior) {
            this.createBehavior = createBehavior;
            return this;
        }
        
        /**
         * Only APPLY_DESTINATION_POLICY_RULES exists, so callers either set it or leave the field
         * null.
         */
        public Builder redundancySetting(RedundancySetting redundancySetting) {
            this.redundancySetting = redundancySetting;
            return this;
        }

        public DestinationFileSettings build() {
            return new DestinationFileSettings(this);
        }
    }

    @Deprecated
    public DestinationFileSettings() {
    }

    public DestinationFileSettings(Builder builder) {
        this.createBehavior = builder.createBehavior;
        this.redundancySetting = builder.redundancySetting;
    }

    public CreateBehavior getCreateBehavior() {
        return createBehavior;
    }

    public RedundancySetting getRedundancySetting() {
        return redundancySetting;
    }
}
