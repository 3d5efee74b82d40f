/*
 * Holds two flags, whether keystore encryption is enabled and whether the keystore is unlocked,
 * built through the Builder or parsed from status text by valueOf; hasToBeUnlocked combines them
 * into the enabled-but-locked case.
 */
package com.peldavik.ui.webconsole.shared.keystore;

import com.google.common.base.Strings;

import java.io.Serializable;

import javax.annotation.Nullable;

public class KeyStoreStatus implements Serializable {
	private static final String ENCRYPTION_ENABLED = "Encryption enabled";
	private static final String KEYSTORE_IS_UNLOCKED = "Keystore is unlocked";
	private static final long serialVersionUID = 1L;

	public static class Builder {
		private boolean isEnabled;
		private boolean isUnlocked;
		
		public Builder() {
			super();
		}
		
		public Builder isEnabled(boolean isEnabled) {
			this.isEnabled = isEnabled;
			return this;
		}
		
		public Builder isUnlocked(boolean isUnlocked) {
			this.isUnlocked = isUnlocked;
			return this;
		}
		
		public KeyStoreStatus build() {
			return new KeyStoreStatus(this);
		}
	}
	
	private boolean isEnabled;
	private boolean isUnlocked;
	
	@Deprecated
	public KeyStoreStatus() { super(); }
	
	public KeyStoreStatus(Builder builder) {
		isEnabled = builder.isEnabled;
		isUnlocked = builder.isUnlocked;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public boolean isUnlocked() {
		return isUnlocked;
	}	
	
	public boolean hasToBeUnlocked() {
		return isEnabled && !isUnlocked;
	}
	
	/**
	 * Parses by substring search, not exact match: "Encryption enabled, Keystore is unlocked"
	 * gives enabled and unlocked, "Encryption enabled" alone gives enabled but locked, and text
	 * without the first phrase gives both false even if it mentions unlocking. Null or empty input
	 * returns null.
	 */
	@Nullable
	public static KeyStoreStatus valueOf(String status) {
		if (Strings.isNullOrEmpty(status)) {
			return null;
		}

		final Builder builder = new Builder();
		if (status.contains(ENCRYPTION_ENABLED)) {
			builder.isEnabled(true);
			builder.isUnlocked(status.contains(KEYSTORE_IS_UNLOCKED));
		}
		
		return builder.build();
	}
}
