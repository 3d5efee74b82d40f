/*
 * Holds a file's sealed and frozen flags with its storage descriptor; package code sets the fields
 * and public getters only read them.
 */
package com.peldavik.metadata;

import com.peldavik.proto.FILEDATAMODEL;

public class FileStorageState {
    boolean sealed;
    boolean frozen;
    FILEDATAMODEL.FileStorageDescriptor descriptor;

    public boolean isSealed() { return sealed; }
    public boolean isFrozen() { return frozen; }
    public FILEDATAMODEL.FileStorageDescriptor getFileStorageDescriptor() { return descriptor; }
}
