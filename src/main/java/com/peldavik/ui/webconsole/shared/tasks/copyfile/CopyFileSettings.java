/*
 * Groups a task's copy jobs with one runAsUser flag, which stays false unless set. The Builder
 * collects jobs in addJob order, and build() passes that same list object to the new settings.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class CopyFileSettings implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Job> jobs;
    private boolean runAsUser;

    public static class Builder {
        private List<Job> jobs;
        private boolean runAsUser;

        /**
         * The list is created on the first call, so settings built without any job return null
         * from getJobs, not an empty list.
         */
        public Builder addJob(Job job) {
            if (jobs == null) {
                jobs = Lists.newArrayList();
            }
            this.jobs.add(job);
            return this;
        }
        
        public Builder runAsUser(boolean runAsUser) {
            this.runAsUser = runAsUser;
            return this;
        }

        public CopyFileSettings build() {
            return new CopyFileSettings(this);
        }
    }

    @Deprecated
    public CopyFileSettings() {
    }

    public CopyFileSettings(Builder builder) {
        this.jobs = builder.jobs;
        this.runAsUser = builder.runAsUser;
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public boolean isRunAsUser() {
        return runAsUser;
    }
}
