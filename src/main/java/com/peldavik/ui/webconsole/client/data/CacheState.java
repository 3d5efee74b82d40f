package com.peldavik.ui.webconsole.client.data;

/**
 * Contains a snapshot of the client's state at a certain point in time.
 */
public class CacheState {
  private int previousHash;
  private int currentHash;

  /**
   * Pushes the provided hash to the internal collection of the model state, thereby
   * dropping the previous model state.
   */
  public void push(int newHash) {
    // Keeps only two states; pushing the same hash twice makes hasChanged false. Both start at 0,
    // so a first push of 0 reads as unchanged.
    previousHash = currentHash;
    currentHash = newHash;
  }

  public boolean hasChanged() {
    return previousHash != currentHash;
  }

  /** DO NOT USE here. This is only here in support of CacheStateMap. */
  public int getPreviousHash() {
    return previousHash;
  }

  /** DO NOT USE here. This is only here in support of CacheStateMap. */
  public int getCurrentHash() {
    return currentHash;
  }
}
