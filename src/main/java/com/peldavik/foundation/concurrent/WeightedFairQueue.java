package com.peldavik.foundation.concurrent;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.Clock;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread-safe Weighted Fair Queue.
 *
 * <p> Each flow has its own queue. The virtual finish time of a newly
 * scheduled item is
 * <pre>max(f, v) + c/w</pre>
 * with <pre>f</pre> the virtual finish time of the last item of the same
 * flow, <pre>v</pre> the virtual time, <pre>c</pre> the cost of the item
 * and <pre>w</pre> the weight of the flow. Items are dequeued by choosing
 * the item with the smallest virtual finish time of all flow queues.<br/>
 * <p> The virtual time advances with the real time divided by the number of
 * non-empty flow queues. Flow queues without items are discarded after
 * <code>fairQueue.gcFlowsAfter</code>.<br/>
 *
 * Limitation of this implementation:
 * <ul>
 *  <li>O(n) scheduling overhead in the number of flows
 * </ul>
 */
public class WeightedFairQueue implements Takeable {
    /**
     * The maximal number of items that may be outstanding per flow.
     */
    private final int perFlowLimit;
    private final QueueMetrics listener;
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition notEmpty = lock.newCondition();
    /**
     * A flow's queue is created on its first offer and kept until pollNext collects it after it
     * stays empty for gcAfter.
     */
    private final Map flowQueues; // Invariant: flow -> SequencedQueue

    private int size;

    private boolean waitingForDrain;

    /**
     * The sum of the costs of all items taken so far.
     */
    private double inFlightTokens;
    /**
     * Advances by elapsed real ms divided by the number of non-empty flows at each update.
     */
    private long virtualTime;

    /**
     * The time at which <pre>virtualTime</pre> has last been updated.
     */
    private long lastVirtualUpdate;

    /**
     * The number of non-empty flow queues.
     */
    private long nonEmptyFlows;

    private static TimeConstant gcAfter = new TimeConstant("fairQueue.gcFlowsAfter", 1, TimeUnit.MINUTES);

    public WeightedFairQueue(int perFlowLimit, QueueMetrics listener) {
        this.perFlowLimit = perFlowLimit;
        this.listener = listener;
        this.flowQueues = Maps.newHashMap();
        this.lastVirtualUpdate = Clock.currentTimeMillis();
    }

    /**
     * Adds the <i>item</i> with the given <i>cost</i> to the queue for the <i>flow</i>.
     *
     * @return false if the elements could not be enqueued because of queue limits.
     */
    public boolean offer(Sequenced flow, Object item, long cost) {
        assert cost >= 0;
        // getSeq is used as the flow's weight w in c/w, so it must be positive.
        assert cost >= flow.getSeq();
        assert flow.getSeq() > 0;

        lock.lock();
        try {
            SequencedQueue queue = (SequencedQueue) flowQueues.get(flow);
            long now = Clock.currentTimeMillis();
            if (queue == null) {
                queue = new SequencedQueue(perFlowLimit, now);
                flowQueues.put(flow, queue);

                // Reports one new queue; pollNext reports each collected queue through
                // adjustQueueCount.
                listener.adjustQueueCount(1);
            } else {
                // queueId is reused as the flow's last offer time, which the idle collection in
                // pollNext checks.
                queue.queueId = now;
            }
            // Returns before any counter or virtual time changes, so a full flow leaves the state
            // unchanged.
            if (queue.size() == perFlowLimit) {
                listener.recordQueueFull();
                return false;
            }

            if (queue.isEmpty()) {
                // Counted before updateVirtualTime, so the elapsed time is divided by the new
                // count of non-empty flows.
                nonEmptyFlows++;
            }

            updateVirtualTime(now);
            long lastSeq = queue.getLastSeq();
            // Integer division; e.g. cost 10, weight 3, last finish 100, virtual time 120 gives
            // 120 + 3 = 123.
            long seq = Math.max(lastSeq, virtualTime) + (cost / flow.getSeq());
            queue.addItem(new SequencedItem(item, cost, seq));
            // Reports the size from before this item is added.
            listener.recordEnqueue(size);

            size++;
            assert size > 0;
            notEmpty.signal();
            return true;
        } finally {
            lock.unlock();
        }
    }

    private void updateVirtualTime(long now) {
        assert lock.isHeldByCurrentThread();
        // With no non-empty flow, neither virtualTime nor lastVirtualUpdate changes, so idle time
        // is added only once a flow is non-empty.
        if (nonEmptyFlows == 0) return;

        // E.g. 30 ms elapsed over 3 non-empty flows advances virtual time by 10.
        virtualTime += (now - lastVirtualUpdate) / nonEmptyFlows;
        lastVirtualUpdate = now;
    }

    /**
     * Blocks while no item is available in any flow queue.
     */
    @Override
    public Object take()
    throws InterruptedException{
        lock.lock();
        try {
            assert size >= 0;
            Object item;

            // Re-polls after each wakeup, since another taker may have got the item first.
            while ((item = pollNext()) == null) {
                notEmpty.await();
            }
            listener.recordDequeue();
            return item;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes and returns the item with the smallest virtual finish time.
     * Flow queues that have been empty for too long are discarded.
     *
     * @return the item, or null if the queue is empty.
     */
    Object pollNext() {
        lock.lock();
        try {
            assert size >= 0;
            // Checked under the lock, so a non-zero size means at least one flow holds an item.
            if (size == 0) return null;

            long now = Clock.currentTimeMillis();
            // O(n) per polled element
            SequencedQueue m = null;
            long min = Long.MAX_VALUE;
            Iterator<SequencedQueue> tmpQIt = flowQueues.values().iterator();

            while (tmpQIt.hasNext()) {
                SequencedQueue sq = tmpQIt.next();

                SequencedItem item = sq.peek();

                if (item == null) {
                    // A flow that has had no offer for gcAfter is dropped while empty; its queue
                    // is recreated on the next offer.
                    if (now - sq.queueId > gcAfter.getInMs()) {
                        listener.adjustQueueCount(-1);
                        // GC flows that currently have no items.
                        tmpQIt.remove();
                    }
                    continue;
                }
                // Scans all flows, O(flows), for the smallest virtual finish time.
                if (sq != null && item.isBefore(min)) {
                    m = sq;
                    min = item.lastSeq;
                }
            }
            assert m != null;

            SequencedItem firstItem = m.poll();
            inFlightTokens += firstItem.firstSeq;
            size--;
            assert size >= 0;

            if (m.isEmpty()) {
                nonEmptyFlows--;
            }
            assert nonEmptyFlows >= 0;
            updateVirtualTime(Clock.currentTimeMillis());

            // awaitDrain waits on this object's monitor, not the lock, so this wakes its waiters.
            if (waitingForDrain && size == 0) {
                synchronized (this) {
                    notifyAll();
                }
            }
            return firstItem.value;
        } finally {
            lock.unlock();
        }
    }

    public boolean isEmpty() {
        lock.lock();
        try {
            return size == 0;
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        lock.lock();
        try {
            return size;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Waits up to <code>timeoutMs</code> for the queue to become empty.
     * Waiters are woken when the last item is taken.
     */
    public synchronized void awaitDrain(int timeoutMs) throws InterruptedException {
        // Any later poll that empties the queue wakes this wait; a timeout returns the same way,
        // so callers must recheck size.
        waitingForDrain = true;
        wait(timeoutMs);
        waitingForDrain = false;
    }

    public Map flowSizes() {
        lock.lock();
        try {
            Map ret = Maps.newHashMap();
            Iterator it = flowQueues.entrySet().iterator();
            int i = 0;
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                // Keys are iteration positions, not flows, so they are not stable between calls.
                ret.put(i, ((SequencedQueue) e.getValue()).size());
                i++;
            }
            return ret;
        } finally {
            lock.unlock();
        }
    }

    public List drainAll() {
        lock.lock();
        try {
            List out = Lists.newArrayList();
            Iterator it = flowQueues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                for (Object item : (SequencedQueue) e.getValue()) {
                    out.add(((SequencedItem)item).value);
                }
                ((SequencedQueue) e.getValue()).clear();
            }
            // Resets counters in step with the cleared queues; virtual time is left unchanged.
            nonEmptyFlows = 0;
            size = 0;
            return out;
        } finally {
            lock.unlock();
        }
    }

    public List dump() {
        lock.lock();
        try {
            List out = Lists.newArrayList();
            out.add("- In-flight tokens: " + inFlightTokens);
            out.add("- Non-empty queues: " + nonEmptyFlows);
            out.add("- Elements count  : " + size);
            out.add("- Time            : " + virtualTime);
            Iterator it = flowQueues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                out.add("Queue for flow " + e.getKey().toString());
                for (Object item : (SequencedQueue) e.getValue()) {
                    out.add(((SequencedItem)item).toString());
                }
            }
            return out;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        lock.lock();
        try {
            StringBuilder s = new StringBuilder("WeightedFairQueue:");
            Iterator it = flowQueues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                s.append(" flow[").append(e.getKey().toString()).append("]=");
                s.append(e.getValue().toString());
            }
            return s.toString();
        } finally {
            lock.unlock();
        }
    }
}
