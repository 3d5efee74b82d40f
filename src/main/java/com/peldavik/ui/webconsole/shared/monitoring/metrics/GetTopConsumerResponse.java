package com.peldavik.ui.webconsole.shared.monitoring.metrics;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

/**
 * A wrapper response to hold scope specific top consumers
 *
 */
public class GetTopConsumerResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * topConsumers starts out empty, so the response built from it never carries a null list.
     */
    public static class Builder {
        private String scopeIdentifier;
        private List<TopConsumer> topConsumers = Lists.newArrayList();

        public Builder scopeIdentifier(String scopeIdentifier) {
            this.scopeIdentifier = scopeIdentifier;
            return this;
        }

        /**
         * A null list is skipped; a null element inside the list is kept.
         */
        public Builder addAllTopConsumers(List<TopConsumer> topConsumers) {
            if (topConsumers != null) {
                this.topConsumers.addAll(topConsumers);
            }
            return this;
        }

        public Builder addTopConsumer(TopConsumer topConsumer) {
            this.topConsumers.add(topConsumer);
            return this;
        }

        /**
         * The list is shared with the builder by reference.
         */
        public GetTopConsumerResponse buld() {
            return new GetTopConsumerResponse(this);
        }
    }

    private String scopeIdentifier;
    private List<TopConsumer> topConsumers;

    /**
     * Do not use
     */
    public GetTopConsumerResponse() {
    }

    public GetTopConsumerResponse(Builder builder) {
        this.scopeIdentifier = builder.scopeIdentifier;
        this.topConsumers = builder.topConsumers;
    }

    /**
     * The identifier of the scope {tenantId,volumeId)}, null when the scope is
     * {@link GetTopConsumerRequest.Scope#SYSTEM}.
     */
    public String getScopeIdentifier() {
        return scopeIdentifier;
    }

    /**
     * @return top consumers.
     */
    public List<TopConsumer> getTopConsumers() {
        return topConsumers;
    }
}
