/*
 * Carries one keystore action and the values it may need (master password, key name, key uuid)
 * from the web console as a Serializable value. Callers set fields on the nested Builder with
 * chained calls and call build, which copies them into a new request that only has getters.
 * Nothing checks which fields a given action needs, so any field left unset stays null.
 */
package com.peldavik.ui.webconsole.shared.keystore;

import java.io.Serializable;

public class KeyStoreActionRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	public static enum KeystoreAction {
		CREATE_MASTER_KEY,
		UNLOCK,
		INIT_AND_UNLOCK,
		REMOVE_MASTER_KEY
	};
	
	public static class Builder {
		private KeystoreAction action;
		private String masterPassword;
		private String keyName;
		private String keyUuid;
		
		public Builder() {
			super();
		}
		
		public Builder action(KeystoreAction action) {
			this.action = action;
			return this;
		}
		
		public Builder masterPassword(String masterPassword) {
			this.masterPassword = masterPassword;
			return this;
		}
		
		public Builder keyName(String keyName) {
			this.keyName = keyName;
			return this;
		}
		
		public Builder keyUuid(String keyUuid) {
			this.keyUuid = keyUuid;
			return this;
		}
		
		public KeyStoreActionRequest build() {
			return new KeyStoreActionRequest(this);
		}
	}
	
	private KeystoreAction action;
	private String masterPassword;
	private String keyName;
	private String keyUuid;
	
	public KeyStoreActionRequest() {
		super();
	}
	
	/**
	 * Reads the builder's fields once, so setting them again on the same builder afterwards does
	 * not change this request.
	 */
	public KeyStoreActionRequest(Builder builder) {
		action = builder.action;
		masterPassword = builder.masterPassword;
		keyName = builder.keyName;
		keyUuid = builder.keyUuid;
	}
	
	public KeystoreAction getAction() {
		return action;
	}

	public String getMasterPassword() {
		return masterPassword;
	}

	public String getKeyName() {
		return keyName;
	}
	
	public String getKeyUuid() {
		return keyUuid;
	}
}
