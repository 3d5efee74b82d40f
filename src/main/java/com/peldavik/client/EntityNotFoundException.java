package com.peldavik.client;

/**
 * Thrown when a volume or bucket named by the caller does not exist.
 */
public class EntityNotFoundException extends RuntimeException {

  public EntityNotFoundException(String entityName) {
    // The name given leads the message: "b1 not found".
    super(entityName + " not found");
  }
}
