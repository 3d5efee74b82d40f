/*
 * Classifies a file as absent, a directory, or any other kind.
 */
package com.peldavik.metadata.ops;

enum FileType { DOES_NOT_EXIST, DIRECTORY, FILE_OR_SPECIAL_FILE }
