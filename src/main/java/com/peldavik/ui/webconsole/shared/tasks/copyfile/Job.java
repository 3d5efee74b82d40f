/*
 * Describes one copy job: a source and destination Location, optional filters, destination file
 * settings, a commit action and a flag about modified files. getJobType validates both locations
 * through determineTypeAndValidate, which classifies each by the first endpoint kind present. It
 * then picks COPY, MOVE, RECODE, PUSH or PULL from the two classes, the volumes and the commit
 * action. In this class, validation happens only when getJobType is called, not when the Builder
 * builds, so an invalid job can exist until then. getSanitizedPeldavikPath is a separate static
 * helper that turns a Peldavik path into an absolute form without a trailing slash.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class Job implements Serializable {
    /**
     * Chosen by getJobType each time it is called; no field stores it.
     */
    public static enum JobType {
        // Plain copy from source to destination
        COPY,
        // Copy and delete the source file in the last step
        MOVE,
        // Rewrite data within the same Peldavik volume
        RECODE,
        // Push data out of Peldavik.
        PUSH,
        // Pull data from an external location into Peldavik
        PULL
    }

    /**
     * Internal classification from determineTypeAndValidate; EXTERNAL_NON_PELDAVIK means only an
     * external storage location uuid was given.
     */
    enum LocationType {
        PELDAVIK,
        S3,
        AZURE,
        EXTERNAL_NON_PELDAVIK,        
    }
    
    private static final long serialVersionUID = 1L;
    private Location source;
    private Location destination;
    private List<Filter> filters;
    private DestinationFileSettings destinationFileSettings;
    /**
     * May be null; getJobType treats null exactly like NONE.
     */
    private CommitAction commitAction;
    /** Do not fail on files which were modified during a copy run. */
    private boolean doNotFailOnModifiedFiles;

    /**
     * Only DELETE_SOURCE_FILE, MOVE_TO_EXTERNAL_LOCATION and MOVE_FROM_EXTERNAL_LOCATION change
     * the result of getJobType; every other value gives the same job type as NONE.
     */
    public static enum CommitAction {
        /** No action will be taken in the commit step. */
        NONE,
        /**
         * Makes getJobType return MOVE, except when source and destination share a Peldavik
         * volume, where it still gives RECODE.
         */
        DELETE_SOURCE_FILE,
        /** Useful for moving data to S3, Azure, or any other external storage location. */
        MOVE_TO_EXTERNAL_LOCATION,
        /** Useful for moving data from S3, Azure, or any other external storage location. */
        MOVE_FROM_EXTERNAL_LOCATION,
        /** Useful for copying data to S3, Azure, or any other external storage location. */
        COPY_TO_EXTERNAL_LOCATION,
        /** Useful for copying data from S3, Azure, or any other external storage location. */
        COPY_FROM_EXTERNAL_LOCATION,
        /** Useful for deleting external storage location. */
        DELETE_EXTERNAL_LOCATION,
    }
    
    /**
     * Fields left unset stay null, or false for the flag, and build() checks nothing.
     */
    public static class Builder {
        private Location source;
        private Location destination;
        private List<Filter> filters;
        private DestinationFileSettings destinationFileSettings;
        private CommitAction commitAction;
        private boolean doNotFailOnModifiedFiles;

        public Builder source(Location source) {
            this.source = source;
            return this;
        }

        public Builder destination(Location destination) {
            this.destination = destination;
            return this;
        }

        public Builder destinationFileSettings(
                DestinationFileSettings destinationFileSettings) {
            this.destinationFileSettings = destinationFileSettings;
            return this;
        }
        
        public Builder commitAction(CommitAction commitAction) {
            this.commitAction = commitAction;
            return this;
        }
        
        public Builder doNotFailOnModifiedFiles(
                boolean doNotFailOnModifiedFiles) {
            this.doNotFailOnModifiedFiles = doNotFailOnModifiedFiles;
            return this;
        }

        /**
         * The filter list is created on the first call, so a job built without filters returns
         * null from getFilters. The built Job holds this same list.
         */
        public Builder addFilter(Filter filter) {
            if (filters == null) {
                filters = Lists.newArrayList();
            }
            this.filters.add(filter);
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }

    @Deprecated
    public Job() {
    }

    /**
     * Copies references only; the filter list and the nested objects are shared with the builder.
     */
    public Job(Builder builder) {
        this.source = builder.source;
        this.destination = builder.destination;
        this.filters = builder.filters;
        this.destinationFileSettings = builder.destinationFileSettings;
        this.commitAction = builder.commitAction;
        this.doNotFailOnModifiedFiles = builder.doNotFailOnModifiedFiles;
    }

    public Location getSource() {
        return source;
    }

    public Location getDestination() {
        return destination;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public DestinationFileSettings getDestinationFileSettings() {
        return destinationFileSettings;
    }

    public CommitAction getCommitAction() {
        return commitAction;
    }

    public boolean isDoNotFailOnModifiedFiles() {
        return doNotFailOnModifiedFiles;
    }
    
    /**
     * Validates both locations, throwing IllegalArgumentException on the first problem. It then
     * applies four rules in order and returns the first that matches; each call repeats all of
     * this work.
     */
    public JobType getJobType() {
        // The source is validated first, so when both sides are invalid, the message names the
        // source problem.
        LocationType sourceType = determineTypeAndValidate(source, true);
        LocationType destinationType = determineTypeAndValidate(destination, false);

        // Both volumes are non-empty after validation, so equals never sees a null source volume;
        // for example, volume "v1" to "v1" lands here, while "v1" to "v2" moves on to the later
        // rules.
        if (sourceType == LocationType.PELDAVIK
                && destinationType == LocationType.PELDAVIK
                && source.getPeldavik().getVolume().equals(destination.getPeldavik().getVolume())) {
            // A destination path of "/out" throws here, while null or "" passes on to the PULL or
            // RECODE choice.
            if (!Strings.isNullOrEmpty(destination.getPeldavik().getPath())) {
                throw new IllegalArgumentException(
                    "Must not define destination path when " +
                            "recoding. Could lead to " +
                            "infinite recursion.");
            }

            // Moving from an external location within the same volume is a
            // PULL job rather than a RECODE.
            if (commitAction != null && commitAction == CommitAction.MOVE_FROM_EXTERNAL_LOCATION) {
                return JobType.PULL;
            }

            return JobType.RECODE;
        }

        // Only a bare external uuid destination counts here. A Peldavik source moving to an S3 or
        // Azure destination with MOVE_TO_EXTERNAL_LOCATION is classified as S3 or AZURE and falls
        // through to COPY.
        if (sourceType == LocationType.PELDAVIK
                && destinationType == LocationType.EXTERNAL_NON_PELDAVIK
                && commitAction != null
                && commitAction == CommitAction.MOVE_TO_EXTERNAL_LOCATION) {
            return JobType.PUSH;
        }

        // Reached for any other pair of locations, such as an S3 source or two different Peldavik
        // volumes, so DELETE_SOURCE_FILE there yields MOVE.
        if (commitAction != null
                && commitAction == CommitAction.DELETE_SOURCE_FILE) {
            return JobType.MOVE;
        }

        // Also covers COPY_TO_EXTERNAL_LOCATION, COPY_FROM_EXTERNAL_LOCATION,
        // DELETE_EXTERNAL_LOCATION, and MOVE_FROM_EXTERNAL_LOCATION outside the same-volume case.
        return JobType.COPY;
    }
    
    /**
     * Returns "" for null, empty or "/". Otherwise it returns a path with a leading slash and one
     * trailing slash fewer: "a/b" and "/a/b/" both give "/a/b", while "/a//" gives "/a/" because
     * only one slash is removed.
     */
    public static String getSanitizedPeldavikPath(
        @Nullable final String path) {
        if (Strings.isNullOrEmpty(path)) {
            return "";
        }
        
        // Already absolute with no trailing slash, so it is returned unchanged.
        if (path.startsWith("/") && !path.endsWith("/")) {
            return path;
        }
        
        String normalized = path.endsWith("/")
            ? path.substring(0, path.length() - 1) : path;
        // if / was the only character
        if (normalized.isEmpty()) {
            return "";
        }
        
        // "a/b/" reaches here as "a/b" and gains the leading slash to become "/a/b".
        return normalized.startsWith("/") ? normalized : "/" + normalized;
    }
    
    /**
     * Checks run in order Peldavik, S3, then Azure or external, and the first present location
     * wins; for example, Peldavik plus S3 is treated as Peldavik. The source side accepts only
     * Peldavik or S3.
     */
    private static LocationType determineTypeAndValidate(
            final Location location, boolean isSource) {
        // A source may only be Peldavik or S3. Azure or an external uuid on the source is never
        // looked at, so a source with only those fails the first check.
        if (isSource) {            
            if (location.getPeldavik() == null &&
                    location.getS3Bucket() == null) {
                throw new IllegalArgumentException("Requires at least one of " +
                        "Peldavik/S3 copy source");
            }
            
            if (location.getPeldavik() != null) {
                if (Strings.isNullOrEmpty(location.getPeldavik().getVolume())) {
                    throw new IllegalArgumentException("Requires Peldavik " +
                            "source volume uuid");
                } else if (location.getPeldavik().getRegistries() != null
                        && !location.getPeldavik().getRegistries().isEmpty()) {
                    throw new IllegalArgumentException("Do not specify source" +
                            " registry endpoints");
                } else if (!Strings.isNullOrEmpty(location.getPeldavik().getPath())
                        && !location.getPeldavik().getPath().startsWith("/")) {
                    // A relative path such as "data/x" fails here, while a null or empty path
                    // passes.
                    throw new IllegalArgumentException("Copy source path " +
                            "must be an absolute path (must start with /)");
                } 
                
                return LocationType.PELDAVIK;
                
            } else if (location.getS3Bucket() != null) {
                // The prefix is not checked; url, key id and secret must each be non-empty, tested
                // in that order.
                if (Strings.isNullOrEmpty(location.getS3Bucket().getUrl())) {
                    throw new IllegalArgumentException("Requires S3 bucket url");
                } else if (Strings.isNullOrEmpty(
                        location.getS3Bucket().getAccessKeyId())) {
                    throw new IllegalArgumentException("Requires S3 access " +
                            "key id");
                } else if (Strings.isNullOrEmpty(
                        location.getS3Bucket().getAccessKeySecret())) {
                    throw new IllegalArgumentException("Requires S3 access " +
                            "key secret");
                }
                
                return LocationType.S3;
            }
        } else {
            // A destination needs at least one kind; an empty uuid string counts as absent, like
            // null.
            if (location.getPeldavik() == null &&
                    location.getS3Bucket() == null &&
                    location.getAzureContainer() == null &&
                    Strings.isNullOrEmpty(
                        location.getExternalStorageLocationUuid())) {
                throw new IllegalArgumentException("Requires at least one of " +
                        "Peldavik/S3/Azure copy destination");
            }
            
            // Unlike the source, a Peldavik destination may list registries; only volume and path
            // are checked.
            if (location.getPeldavik() != null) {
                if (Strings.isNullOrEmpty(location.getPeldavik().getVolume())) {
                    throw new IllegalArgumentException("Requires Peldavik " +
                            "destination volume uuid");
                } else if (!Strings.isNullOrEmpty(location.getPeldavik().getPath())
                        && !location.getPeldavik().getPath().startsWith("/")) {
                    throw new IllegalArgumentException("Copy destination path" +
                            " must be an absolute path (must start with /)");
                }
                
                return LocationType.PELDAVIK;
            } else if (location.getS3Bucket() != null) {
                if (Strings.isNullOrEmpty(location.getS3Bucket().getUrl())) {
                    throw new IllegalArgumentException("Requires S3 bucket url");
                } else if (Strings.isNullOrEmpty(
                        location.getS3Bucket().getAccessKeyId())) {
                    throw new IllegalArgumentException("Requires S3 " + 
                            "access key id");
                } else if (Strings.isNullOrEmpty(
                        location.getS3Bucket().getAccessKeySecret())) {
                    throw new IllegalArgumentException("Requires S3 access" +
                            " key secret");
                }
                
                return LocationType.S3;
            } else if (location.getAzureContainer() != null) {
                // Both the url and the access key must be non-empty, url first.
                if (Strings.isNullOrEmpty(location.getAzureContainer().getUrl())) {
                    throw new IllegalArgumentException("Requires Azure url");
                } else if (Strings.isNullOrEmpty(
                        location.getAzureContainer().getAccessKey())) {
                    throw new IllegalArgumentException("Requires Azure access key");
                }
                return LocationType.AZURE;
            } else if (!Strings.isNullOrEmpty(
                    location.getExternalStorageLocationUuid())) {
                // An external uuid yields this class only when no Peldavik, S3 or Azure endpoint
                // is present, and only getJobType's PUSH rule reacts to it.
                return LocationType.EXTERNAL_NON_PELDAVIK;
            }
        }
        
        // Reached only if the source has S3 set but not Peldavik; every branch there returns or
        // throws, so it is unreachable in practice.
        throw new IllegalArgumentException("Location type could not be determined");
    }
}
