/*
 * Groups NFS settings as lists of virtual IP groups and export groups, built by appending through
 * the nested Builder. Lists are created on first add, so a config built without adds returns null
 * from both getters. The config keeps the builder's list objects.
 */
package com.peldavik.ui.webconsole.shared.configs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NfsConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<VirtualIpGroup> virtualIpGroups;
    private List<ExportGroup> exportGroups;

    @Deprecated
    public NfsConfig() {
    }

    public NfsConfig(Builder builder) {
        this.virtualIpGroups = builder.virtualIpGroups;
        this.exportGroups = builder.exportGroups;
    }

    public List<VirtualIpGroup> getVirtualIpGroups() {
        return virtualIpGroups;
    }

    public List<ExportGroup> getExportGroups() {
        return exportGroups;
    }

    public static class Builder {
        private List<VirtualIpGroup> virtualIpGroups;
        private List<ExportGroup> exportGroups;

        /**
         * Creates the list on first use, then appends, allowing null elements; there is no method
         * to replace the list.
         */
        public Builder addVirtualGroup(VirtualIpGroup virtualGroup) {
            if (virtualIpGroups == null) {
                virtualIpGroups = new ArrayList<>();
            }
            virtualIpGroups.add(virtualGroup);
            return this;
        }

        public Builder addExportGroup(ExportGroup exportGroup) {
            if (exportGroups == null) {
                exportGroups = new ArrayList<>();
            }
            exportGroups.add(exportGroup);
            return this;
        }

        /**
         * Later add calls on the same builder also change configs already built from it, because
         * the lists are shared.
         */
        public NfsConfig build() {
            return new NfsConfig(this);
        }
    }
}
