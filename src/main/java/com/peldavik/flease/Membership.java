package com.peldavik.flease;

/**
 * A member of a flease group (a stage, an acceptor, a lease owner). Members are ordered, so
 * stages can be kept in a sorted map, and compared only with members of the same kind.
 */
public interface Membership extends Comparable
  {
  /** Answers the identifier of the member; by default its string form. */
  default String getMemberId() {
    // With this default the id is exactly toString, so changing toString changes the member id.
    return toString();
    }

  /** Answers a readable description of the member, e.g. for status output. */
  default String describe() {
    return getMemberId();
    }
  }
