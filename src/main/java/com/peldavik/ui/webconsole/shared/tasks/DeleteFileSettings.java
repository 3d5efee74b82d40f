/*
 * Wraps one directory path, set through the nested Builder and read with getDirectoryPath.
 */
package com.peldavik.ui.webconsole.shared.tasks;

import java.io.Serializable;

public class DeleteFileSettings implements Serializable {
private static final long serialVersionUID = 1L;
private String directoryPath;
/**
 * Leaves directoryPath null.
 */
@Deprecated public DeleteFileSettings() {}
public static class Builder {
private String directoryPath;
public Builder directoryPath(String directoryPath) {
this.directoryPath = directoryPath;
return this;
}
public DeleteFileSettings build() {
return new DeleteFileSettings(this);
}
}
/**
 * Copies the path as set; it is null if the builder never set it.
 */
public DeleteFileSettings(Builder builder) {
this.directoryPath = builder.directoryPath;
}
public String getDirectoryPath() {
return directoryPath;
}
}
