package com.peldavik.flease.message;

/**
 * Ballot of a flease proposer: a number (the proposer's clock when the ballot was made) and the
 * proposer's id (the hash of its name), which breaks ties between proposers. Immutable.
 */
public final class Ballot implements Comparable<Ballot>
  {
  private final long number;
  private final int owner;

  public Ballot(long number, int owner) {
    this.number = number;
    this.owner = owner;
    }

  public long getNumber() {
    return number;
    }

  public int getOwner() {
    return owner;
    }

  /** Answers the next ballot of the same proposer, greater than this one. */
  public Ballot renewed() {
    // Same owner, number plus one: the smallest ballot of this owner that compares greater.
    return new Ballot(number + 1, owner);
    }

  @Override
  public int compareTo(Ballot that) {
    int c = Long.compare(number, that.number);
    // Equal numbers are ordered by owner, so ballots of different proposers never tie.
    return c != 0 ? c : Integer.compare(owner, that.owner);
    }

  @Override
  public boolean equals(Object o) {
    return o instanceof Ballot
        && ((Ballot) o).number == number
        && ((Ballot) o).owner == owner;
    }

  @Override
  public int hashCode() {
    return Long.hashCode(number) * 31 + owner;
    }

  @Override
  public String toString() {
    return number + ":" + owner;
    }
  }
