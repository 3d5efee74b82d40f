/*
 * Carries a volume UUID and a task id as a serializable request, filled either through the nested
 * Builder or through the no-argument constructor and setters.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class GetAnalyzeVolumesRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private String volumeUuid;
    private String taskId;

    public static class Builder {
        private String volumeUuid;
        private String taskId;

        public Builder taskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public Builder volumeUuid(String volumeUuid) {
            this.volumeUuid = volumeUuid;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values; unset values stay null,
         * and the builder can be reused afterwards.
         */
        public GetAnalyzeVolumesRequest build() {
            return new GetAnalyzeVolumesRequest(this);
        }
    }

    /**
     * Leaves both fields null until the setters run.
     */
    public GetAnalyzeVolumesRequest() {
    }

    private GetAnalyzeVolumesRequest(Builder builder) {
        this.volumeUuid = builder.volumeUuid;
        this.taskId = builder.taskId;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

}
