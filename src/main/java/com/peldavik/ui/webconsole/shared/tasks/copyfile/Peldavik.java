/*
 * Describes a Peldavik endpoint for either side of a copy, built by chaining the Builder's setters
 * and read back through getters. Registries accumulate one addRegistry call at a time into a list
 * created on first use, so a Peldavik built with none returns null from getRegistries. toString
 * prints all four fields.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A Peldavik endpoint: volume uuid, optional absolute path, registries and snapshot. Job requires a
 * non-empty volume, and a path, if given, must start with "/".
 */
public class Peldavik implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Job rejects a non-empty list on a source, while a destination may carry registries.
     */
    private List<String> registries;
    private String volume;
    private String path;
    /**
     * Boxed, so it stays null when the builder never sets it.
     */
    private Long snapshotVersion;

    public static class Builder {
        private String volume;
        private String path;
        private List<String> registries;
        private Long snapshotVersion;

        public Builder volume(String volume) {
            this.volume = volume;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder addRegistry(String registry) {
            if (registries == null) {
                registries = new ArrayList<>();
            }
            this.registries.add(registry);
            return this;
        }
        
        /** Optional snapshot version of the source to read from. */
        public Builder snapshotVersion(Long snapshotVersion) {
            this.snapshotVersion = snapshotVersion;
            return this;
        }

        public Peldavik build() {
            return new Peldavik(this);
        }
    }

    @Deprecated
    public Peldavik() {
    }

    public Peldavik(Builder builder) {
        // The registry list is the builder's own, so further addRegistry calls on the same builder
        // after build() also show up here.
        this.registries = builder.registries;
        this.volume = builder.volume;
        this.path = builder.path;
        this.snapshotVersion = builder.snapshotVersion;
    }

    public List<String> getRegistries() {
        return registries;
    }

    public String getVolume() {
        return volume;
    }

    public String getPath() {
        return path;
    }

    public Long getSnapshotVersion() {
        return snapshotVersion;
    }

    @Override
    public String toString() {
        return "Peldavik [registries=" + registries + ", volume=" + volume
                + ", path=" + path + ", snapshotVersion=" + snapshotVersion
                + "]";
    }
}
