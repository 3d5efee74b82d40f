package com.peldavik.flease.cell;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue of recorded actions; the oldest actions are dropped when it is full.
 */
public class ActionQueue implements Iterable
{  
  
  /**
   * Capacity bound for the queue; once this many actions are held, each new one evicts the oldest.
   */
  public static final int MAX_QUEUE_SIZE = 50;
    
  private Queue actions;
    
  /** Create an Action queue with a fixed capacity (50 actions). */
  public ActionQueue()
  {
    actions = new LinkedBlockingQueue(MAX_QUEUE_SIZE);
  }
  
  /**
   * Record an action that was taken.
   */
  public void addAction(ProposerEvent action)
  {
    addAction(action, null);
  }
  
  /**
   * Record an action taken along with a detail description.
   */
  public void addAction(ProposerEvent action, String message)
  {
    // The loop below cannot spin forever: remove() frees a slot, so the next offer succeeds unless
    // the queue is refilled concurrently.
    Action entry = new Action(action, message);
    
    // discard old actions, if necessary
    while (!actions.offer(entry))
      actions.remove();
  }
  
  @Override
  public Iterator iterator()
  {
    return actions.iterator();
  }
  
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();

    sb.append("actions:[");
    Iterator iter = iterator();
    while (iter.hasNext())
    {
      sb.append((Action) iter.next());
      if (iter.hasNext())
        sb.append(", ");
    }
    sb.append("]");
    
    return sb.toString();
  }

}
