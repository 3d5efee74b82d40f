package com.peldavik.copyfiles;

/** Why the DirectoryMapper could not map a source directory onto the destination. */
public abstract class MappingFailure {
}
