/*
 * A value key for an admission target made of its name, priority and FIFO flag. AdmissionControl
 * keys its per-target queues on it, so equals and hashCode must use all three fields.
 */
package com.peldavik.rpc.admission;

public class RpcTarget
{
  final String name;
  final int priority;
  final boolean fifo;

  public RpcTarget(String target, int priority, boolean fifo)
  {
    this.name = target;
    this.priority = priority;
    this.fifo = fifo;
  }

  @Override
  public int hashCode()
  {
    // Doubling frees the low bit for the FIFO flag, so the same name and priority hash differently
    // with and without FIFO.
    return 2 * (this.name.hashCode() + this.priority) + (fifo ? 1 : 0);
  }

  @Override
  public boolean equals(Object other)
  {
    if (other instanceof RpcTarget)
    {
      RpcTarget target = (RpcTarget) other;

      return this.priority == target.priority && this.fifo == target.fifo && this.name.equals(target.name);
    }

    return false;
  }

  @Override
  public String toString()
  {
    return name + "(" + priority + (fifo ? ",FIFO)" : ")");
  }

  public String getRpcTarget()
  {
    return name;
  }

  public int getPriority()
  {
    return priority;
  }

  public boolean getIsFifo()
  {
    return fifo;
  }
}
