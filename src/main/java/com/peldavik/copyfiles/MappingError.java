package com.peldavik.copyfiles;

import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/** A request needed to map a source directory failed. */
public class MappingError extends MappingFailure {
  /** The source directory, or null if only its id is known (then see description). */
  final FileInfo entry;
  final String description;
  final ErrorResponse error;

  public MappingError(FileInfo entry, String description, ErrorResponse error) {
    this.entry = entry;
    this.description = description;
    this.error = error;
  }

  @Override
  public String toString() {
    // Shows the entry when it is known, otherwise the description, e.g. "MappingError(<entry>:
    // <error message>)".
    return "MappingError(" + (entry != null ? entry : description) + ": " + error.getErrorMessage() + ")";
  }
}
