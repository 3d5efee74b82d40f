/*
 * Describes a query for labels as a scope plus optional namespace, entity type, entity id and
 * label name filters, built with the nested Builder and sent as a Serializable value. The builder
 * constructor fills in a default scope, so requests made that way never report a null scope.
 */
package com.peldavik.ui.webconsole.shared.labels;

import com.peldavik.ui.webconsole.shared.labels.Label.EntityType;
import com.peldavik.ui.webconsole.shared.labels.Label.Namespace;

import java.io.Serializable;

import javax.annotation.Nonnull;

public class GetLabelsRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum RequestScope {
		TENANT_AND_VOLUME,
		PARAMETER_DEFINED
	}
	
	public static class Builder {
		private RequestScope scope;
		private Namespace namespace;
		private EntityType entityType;
		private String entityId;
		private String labelName;
		
		public Builder() {
			super();
		}
		
		public Builder scope(RequestScope scope) {
			this.scope = scope;
			return this;
		}
		
		public Builder namespace(Namespace namespace) {
			this.namespace = namespace;
			return this;
		}
		
		public Builder entityType(EntityType entityType) {
			this.entityType = entityType;
			return this;
		}
		
		public Builder entityId(String entityId) {
			this.entityId = entityId;
			return this;
		}

		public Builder labelName(String labelName) {
			this.labelName = labelName;
			return this;
		}
		
		public GetLabelsRequest build() {
			return new GetLabelsRequest(this);
		}
	}
	
	private RequestScope scope;
	private Namespace namespace;
	private EntityType entityType;
	private String entityId;
	private String labelName;

	/**
	 * Leaves scope null, unlike the builder constructor, so getScope returns null on an instance
	 * made this way despite its annotation.
	 */
	@Deprecated
	public GetLabelsRequest() { super(); }
	
	public GetLabelsRequest(Builder builder) {
		// A builder with no scope set yields PARAMETER_DEFINED, which keeps the @Nonnull promise
		// of getScope; for example new Builder().labelName("x").build().getScope() returns
		// PARAMETER_DEFINED.
		this.scope = (builder.scope == null) ? RequestScope.PARAMETER_DEFINED : builder.scope;
		namespace = builder.namespace;
		entityType = builder.entityType;
		entityId = builder.entityId;
		labelName = builder.labelName;
	}
	
	@Nonnull
	public RequestScope getScope() {
		return scope;
	}

	public Namespace getNamespace() {
		return namespace;
	}

	public EntityType getEntityType() {
		return entityType;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getLabelName() {
		return labelName;
	}
}
