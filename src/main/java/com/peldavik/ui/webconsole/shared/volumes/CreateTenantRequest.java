/*
 * Bundles a tenant configuration with an optional list of labels for a tenant creation request.
 * The Builder creates its label list only on the first addLabel or addAllLabels call. As a result,
 * a request built without labels carries null rather than an empty list. Both add methods append
 * to that one list in call order.
 */
package com.peldavik.ui.webconsole.shared.volumes;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.labels.Label;

import java.io.Serializable;
import java.util.List;

public class CreateTenantRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private TenantConfig tenant;
    private List<Label> labels;

    public static class Builder {
        private TenantConfig tenant;
        private List<Label> labels;

        public Builder tenant(TenantConfig tenant) {
            this.tenant = tenant;
            return this;
        }

        /**
         * A null argument makes addAll throw a NullPointerException, after the empty list has
         * already been created.
         */
        public Builder addAllLabels(List<Label> labels) {
            if (this.labels == null) {
                this.labels = Lists.newArrayList();
            }
            this.labels.addAll(labels);
            return this;
        }

        public Builder addLabel(Label label) {
            if (this.labels == null) {
                this.labels = Lists.newArrayList();
            }
            this.labels.add(label);
            return this;
        }

        public CreateTenantRequest build() {
            return new CreateTenantRequest(this);
        }
    }

    public CreateTenantRequest() {}

    /**
     * Takes the builder's list itself. Further add calls on the same builder after build()
     * therefore also change this request's labels.
     */
    public CreateTenantRequest(Builder builder) {
        this.tenant = builder.tenant;
        this.labels = builder.labels;
    }

    public TenantConfig getTenant() {
        return tenant;
    }

    public List<Label> getLabels() {
        return labels;
    }
}
