/*
 * Carries the URL and access key of an Azure container endpoint; a Location holds one, and Job
 * accepts it only as a copy destination. Values are set through the Builder and read back through
 * getters, with no setters. Nothing here checks them, but Job requires both to be non-empty.
 */
package com.peldavik.ui.webconsole.shared.tasks.copyfile;

import java.io.Serializable;

public class AzureContainer implements Serializable {
    private static final long serialVersionUID = 1L;
    private String url;
    private String accessKey;

    public static class Builder {
        private String url;
        private String accessKey;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder accessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public AzureContainer build() {
            return new AzureContainer(this);
        }
    }

    @Deprecated
    public AzureContainer() {
    }

    public AzureContainer(Builder builder) {
        this.url = builder.url;
        this.accessKey = builder.accessKey;
    }
    
    public String getUrl() {
        return url;
    }
    
    public String getAccessKey() {
        return accessKey;
    }
}
