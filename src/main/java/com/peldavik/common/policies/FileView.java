package com.peldavik.common.policies;

import com.google.protobuf.ByteString;
import com.peldavik.proto.POLICIESDATAMODEL;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Map;

/**
 * A file (or a part of it) as the file and client scopes of policy rules see it. Attributes and
 * placements are the extended attributes (name -> value) of the file, of its directory, or of its
 * directory and all directories above it.
 */
public interface FileView {

    /**
     * Matched against the tenant and volume scopes of each rule.
     */
    PolicyScope getVolume();

    /** The owner's user name, matched by OWNER_USER_NAME file scopes. */
    ByteString getFileId();

    /** The names of the file, matched by NAME file scopes. */
    Collection<ByteString> getBlockKeys();

    boolean isFullFile();

    /**
     * Serves both EXPECTED_SIZE_OF_NEW_FILE and CURRENT_FILE_SIZE file scopes.
     */
    long getSizeBytes();

    long getLastAccessAgeS();

    long getLastModificationAgeS();

    Collection<? extends Map.Entry<String, String>> getAttributes();

    /**
     * false: the directory's own attributes (DIRECTORY_XATTR); true: also those of every directory
     * above it (RECURSIVE_DIRECTORY_XATTR).
     */
    Collection<? extends Map.Entry<String, String>> getPlacements(boolean recursive);

    /** The address of the client the file is resolved for, if known. */
    default InetAddress getClientAddress() {
        return null;
    }

    /** The type of the client the file is resolved for, if known. */
    default POLICIESDATAMODEL.ClientScope.ClientType getClientType() {
        return null;
    }
}
