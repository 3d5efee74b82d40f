/*
 * Describes one master keystore slot by uuid, name, creating user and creation time in
 * milliseconds, as a Serializable value built through the nested Builder. build copies the four
 * builder fields once, and the descriptor offers only getters, so later builder calls do not reach
 * an already built descriptor.
 */
package com.peldavik.ui.webconsole.shared.keystore;

import java.io.Serializable;

public class MasterKeystoreSlotDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static class Builder {
		private String uuid;
		private String name;
		private String createdByUsername;
		/**
		 * Stays 0 unless createdTimestampMs is called, as the default for a long.
		 */
		private long createdTimestampMs;
		
		public Builder() {
			super();
		}
		
		public Builder uuid(String uuid) {
			this.uuid = uuid;
			return this;
		}
		
		public Builder name(String name) {
			this.name = name;
			return this;
		}
		
		public Builder createdByUsername(String createdByUsername) {
			this.createdByUsername = createdByUsername;
			return this;
		}

		public Builder createdTimestampMs(long createdTimestampMs) {
			this.createdTimestampMs = createdTimestampMs;
			return this;
		}
		
		public MasterKeystoreSlotDescriptor build() {
			return new MasterKeystoreSlotDescriptor(this);
		}
	}
	
	private String uuid;
	private String name;
	private String createdByUsername;
	private long createdTimestampMs;
	
	/**
	 * Leaves every field at its default, null strings and a 0 timestamp.
	 */
	@Deprecated
	public MasterKeystoreSlotDescriptor() { super(); }
	
	public MasterKeystoreSlotDescriptor(Builder builder) {
		uuid = builder.uuid;
		name = builder.name;
		createdByUsername = builder.createdByUsername;
		createdTimestampMs = builder.createdTimestampMs;
	}
	
	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public String getCreatedByUsername() {
		return createdByUsername;
	}

	public long getCreatedTimestampMs() {
		return createdTimestampMs;
	}
}
