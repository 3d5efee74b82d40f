/*
 * Holds an on/off flag and an optional task cap, built through the nested builder. A shared
 * default instance is enabled with a cap of 1, and it also supplies the cap when one is missing.
 */
package com.peldavik.ui.webconsole.shared.healthmanager;

import java.io.Serializable;

public class HandleDefectiveDevicesPolicy implements Serializable {
    private static final long serialVersionUID = 1L;

    public static class Builder {

        private boolean enable;
        private Integer limitMaxTasks;

        public Builder enable(boolean enable) {
            this.enable = enable;
            return this;
        }

        public Builder limitMaxTasks(Integer limitMaxTasks) {
            this.limitMaxTasks = limitMaxTasks;
            return this;
        }

        public HandleDefectiveDevicesPolicy build() {
            return new HandleDefectiveDevicesPolicy(this);
        }
    }

    /**
     * This is the shared default, and limitMaxTasksOrDefault reads its cap of 1, so it must keep a
     * non-null limit.
     */
    private static final HandleDefectiveDevicesPolicy DEFAULT_CONFIG =
            new Builder().enable(true).limitMaxTasks(1).build();

    private boolean enable;
    private Integer limitMaxTasks;

    public HandleDefectiveDevicesPolicy() {
    }

    public HandleDefectiveDevicesPolicy(Builder builder) {
        enable = builder.enable;
        limitMaxTasks = builder.limitMaxTasks;
    }

    public boolean isEnable() {
        return enable;
    }

    public Integer getLimitMaxTasks() {
        return limitMaxTasks;
    }

    public Integer getLimitMaxTasksOrDefault() {
        // Null means unset. A policy built without limitMaxTasks yields 1 from the default, while
        // an explicit 5 yields 5.
        return this.limitMaxTasks == null ? DEFAULT_CONFIG.getLimitMaxTasks() : this.limitMaxTasks;
    }

    public static HandleDefectiveDevicesPolicy getDefault() {
        return DEFAULT_CONFIG;
    }
}
