/*
 * Value key that identifies an entry by file id, encryption method and EC version, with equals and
 * hashCode built on the same three fields so they stay consistent.
 */
package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL;
import com.google.common.base.Objects;
import com.google.protobuf.ByteString;
import com.peldavik.proto.FILEDATAMODEL.FileEncryptionMethod;

/**
 * Key combining a file id, an encryption method and an EC version.
 */
class FileEncryptionKey {
	/**
	 * The owner is left out of equals and hashCode, so keys with different owners but equal fields
	 * are equal.
	 */
	final EncryptionService owner;

	private final ByteString fileId;

	private final FILEDATAMODEL.FileEncryptionMethod encryptionMethod;

	private final int ecVersion;

	public FileEncryptionKey(EncryptionService owner, ByteString fileId,
			FILEDATAMODEL.FileEncryptionMethod encryptionMethod,
							 int ecVersion) {
		super();
		this.owner = owner;
		this.fileId = fileId;
		this.encryptionMethod = encryptionMethod;
		this.ecVersion = ecVersion;
	}

	public int hashCode() {
		return Objects.hashCode(fileId, encryptionMethod, ecVersion);
	}

	public boolean equals(Object other) {
		if (other == null || !(other instanceof FileEncryptionKey)) {
			return false;
		}

		FileEncryptionKey otherObject = (FileEncryptionKey) other;
		// fileId and encryptionMethod are dereferenced without a null check, so a key built with
		// either as null throws NullPointerException here.
		return fileId.equals(otherObject.fileId)
				&& encryptionMethod.equals(otherObject.encryptionMethod) && (ecVersion == otherObject.ecVersion);
	}
}
