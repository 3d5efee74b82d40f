package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Entity;

import java.io.Serializable;
import java.util.List;

/**
 * The request used to add dynamic filters to {@link GetTopConsumerResponse}.
 */
public class GetTopConsumerRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The scope of the request. This defines the identifiers that must be set.
     */
    public enum Scope {
        SYSTEM, //
        TENANT, //
        VOLUME;
    }

    /**
     * A builder is needed here to create values for immutable fields. Instances
     * of the actual class can only be created via the builder.
     */
    public static class Builder {
        private Scope scope;
        private String scopeIdentifier;
        private int topConsumerLimit;
        private List<Entity.Type> onlyConsumerTypes = Lists.newArrayList();
        private List<AccountingResource.Type> onlyResourceTypes = Lists.newArrayList();

        public Builder scope(Scope scope) {
            this.scope = scope;
            return this;
        }

        public Builder scopeIdentifier(String scopeIdentifier) {
            this.scopeIdentifier = scopeIdentifier;
            return this;
        }

        public Builder topConsumerLimit(int topConsumerLimit) {
            this.topConsumerLimit = topConsumerLimit;
            return this;
        }

        /**
         * A null argument is ignored, but null elements inside the list are added as they are.
         */
        public Builder addAllOnlyConsumerTypes(List<Entity.Type> consumerTypes) {
            if (consumerTypes != null) {
                this.onlyConsumerTypes.addAll(consumerTypes);
            }
            return this;
        }

        /**
         * Unlike addAllOnlyConsumerTypes, this adds a null argument to the list as an element.
         */
        public Builder addOnlyConsumerType(Entity.Type consumerType) {
            this.onlyConsumerTypes.add(consumerType);
            return this;
        }

        public Builder addAllOnlyResourceTypes(
                List<AccountingResource.Type> resourceTypes) {
            if (resourceTypes != null) {
                this.onlyResourceTypes.addAll(resourceTypes);
            }
            return this;
        }

        /**
         * A null argument is stored as an element here as well.
         */
        public Builder addOnlyResourceType(AccountingResource.Type resourceType) {
            this.onlyResourceTypes.add(resourceType);
            return this;
        }

        /**
         * The filter lists are handed over by reference, so using this builder after build also
         * changes the request it already built. Scope and scopeIdentifier are not checked against
         * each other.
         */
        public GetTopConsumerRequest build() {
            return new GetTopConsumerRequest(this);
        }
    }

    private Scope scope;
    // The identifier fo the tenant, volume when the scope is set
    private String scopeIdentifier;
    // Defines how many {@link TopConsumer} should we include in response.
    private int topConsumerLimit;
    // all consumer types to include in this response
    private List<Entity.Type> onlyConsumerTypes;
    // all resource types to include in this response
    private List<AccountingResource.Type> onlyResourceTypes;

    /**
     * An instance of {@link GetTopConsumerRequest} should ne be created
     * directly,but constructed via its {@link Builder}.
     */
    private GetTopConsumerRequest() {
        // No public access
    }

    /**
     * topConsumerLimit is 0 when it was never set; this constructor does not validate it.
     */
    private GetTopConsumerRequest(Builder builder) {
        this.scope = builder.scope;
        this.scopeIdentifier = builder.scopeIdentifier;
        this.topConsumerLimit = builder.topConsumerLimit;
        this.onlyConsumerTypes = builder.onlyConsumerTypes;
        this.onlyResourceTypes = builder.onlyResourceTypes;
    }

    /**
     * @return the scope of the request.
     */
    public Scope getScope() {
        return scope;
    }

    /**
     * @return the identifier of the scope {tenantId,volumeId)}, null when the
     *         scope is {@link Scope#SYSTEM}.
     */
    public String getScopeIdentifier() {
        return scopeIdentifier;
    }

    /**
     * @return top consumer limit
     */
    public int getTopConsumerLimit() {
        return topConsumerLimit;
    }

    /**
     * @return only consumerTypes
     */
    public List<Entity.Type> getOnlyConsumerTypes() {
        return onlyConsumerTypes;
    }

    /**
     * @return {@link AccountingResource.Type} that should included in this
     *         response.
     */
    public List<AccountingResource.Type> getOnlyResourceTypes() {
        return onlyResourceTypes;
    }
}
