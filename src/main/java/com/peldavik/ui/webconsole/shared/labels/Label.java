/*
 * Models one label attached to an entity by namespace, entity type, entity id, name and value, as
 * a Serializable value built through the nested Builder. toBuilder copies a label back into a
 * builder so a changed copy can be made, and isDiscCleanLabel recognizes the disks-clean label on
 * a service.
 */
package com.peldavik.ui.webconsole.shared.labels;

import com.google.common.base.Strings;

import java.io.Serializable;

public class Label implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static enum Namespace {
		SYSTEM
	};	
	
	public static enum EntityType {
		VOLUME,
		TENANT,
		SERVICE
	};
	
	/**
	 * Maps each known label to its string form; getValue returns that string, which
	 * isDiscCleanLabel compares against the name field.
	 */
	public static enum LabelName {
		DISKS_CLEAN("disks-clean");

		private String name;
		
		private LabelName(String name) {
			this.name = name;
		}
		
		public String getValue() {
			return name;
		}
	}

	public static class Builder {
		private Namespace namespace;
		private EntityType entityType;
		private String entityId;
		private String name;
		private String value;
		
		public Builder() {
			super();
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
		
		public Builder name(String name) {
			this.name = name;
			return this;
		}
		
		public Builder value(String value) {
			this.value = value;
			return this;
		}
		
		public Label build() {
			return new Label(this);
		}
	}	
	
	private Namespace namespace;
	private EntityType entityType;
	private String entityId;
	private String name;
	private String value;

	public Label() { super(); }
	
	public Label(Builder builder) {
		namespace = builder.namespace;
		entityType = builder.entityType;
		entityId = builder.entityId;
		name = builder.name;
		value = builder.value;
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

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
	/**
	 * True only when every condition holds: name equals "disks-clean", entityType is SERVICE and
	 * entityId is non-empty. For example a label named disks-clean on a VOLUME returns false, and
	 * so does one on a SERVICE with an empty id.
	 */
	public boolean isDiscCleanLabel() {
		return !Strings.isNullOrEmpty(name) && 
				name.equals(LabelName.DISKS_CLEAN.getValue()) &&
				entityType != null && entityType == EntityType.SERVICE &&
				!Strings.isNullOrEmpty(entityId);
	}
	
	public Builder toBuilder() {
		return new Builder()
				.namespace(this.namespace)
				.entityType(this.entityType)
				.entityId(this.entityId)
				.name(this.name)
				.value(this.value);
	}
}
