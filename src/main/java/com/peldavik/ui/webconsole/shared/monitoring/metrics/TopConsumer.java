/*
 * Groups a list of Consumer entries under one consumer entity type and one accounting resource
 * type. The Builder starts with an empty mutable list and appends to it, either one consumer or a
 * whole list. build then passes that list itself to the new instance.
 */
package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.collect.Lists;
import com.peldavik.ui.webconsole.shared.accounting.AccountingResource;
import com.peldavik.ui.webconsole.shared.accounting.Consumer;
import com.peldavik.ui.webconsole.shared.accounting.Entity;

import java.io.Serializable;
import java.util.List;

public class TopConsumer implements Serializable {
    private static final long serialVersionUID = 1L;

    @SuppressWarnings("WeakerAccess")
    public static class Builder {
        private Entity.Type consumerType;
        private AccountingResource.Type resourceType;
        private List<Consumer> consumers = Lists.newArrayList();

        public Builder() {
        }

        public Builder consumerType(Entity.Type consumerType) {
            this.consumerType = consumerType;
            return this;
        }

        public Builder resourceType(AccountingResource.Type resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * A null list is ignored, so an absent result can be passed straight in. Null elements
         * inside a list are appended as they are.
         */
        public Builder addAllConsumers(List<Consumer> consumers) {
            if (consumers != null) {
                this.consumers.addAll(consumers);
            }

            return this;
        }

        public Builder addConsumer(Consumer consumer) {
            this.consumers.add(consumer);
            return this;
        }

        /**
         * Instances built from the same builder share one list, so consumers added after build
         * also appear in instances built earlier.
         */
        public TopConsumer build() {
            return new TopConsumer(this);
        }
    }

    private Entity.Type consumerType;
    private AccountingResource.Type resourceType;
    private List<Consumer> consumers;

    /**
     * Leaves consumers null, unlike a built instance, whose list is at least empty.
     */
    private TopConsumer() {
    }

    private TopConsumer(Builder builder) {
        this.consumerType = builder.consumerType;
        this.resourceType = builder.resourceType;
        this.consumers = builder.consumers;
    }

    public Entity.Type getConsumerType() {
        return consumerType;
    }

    public AccountingResource.Type getResourceType() {
        return resourceType;
    }

    public List<Consumer> getConsumers() {
        return consumers;
    }
}
