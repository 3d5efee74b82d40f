/*
 * One level of a hashed timer wheel: a ring of slot lists, each spanning slotDuration, with a
 * pointer at the slot being processed. insert files a timer relative to the pointer and stores in
 * the timer the delay left within its slot; callers drain the current slot, then call
 * advancePointer. TimerWheel stacks two wheels and refills the near one from the overflow wheel's
 * current slot when the near pointer wraps to zero.
 */
package com.peldavik.foundation.concurrent;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class Wheel {
    final int slotDuration;
    final List[] slots;
    int pointer;

    Wheel(int slotDuration, int slotCount) {
        this.slotDuration = slotDuration;
        this.slots = new List[slotCount];
        for (int i = 0; i < slotCount; ++i) {
            slots[i] = new LinkedList();
        }
        pointer = 0;
    }

    /**
     * Returns <tt>false</tt> if this timer does not fit into this wheel.
     * @throws IllegalArgumentException if delay is negative
     */
    boolean insert(int delay, Timer2 timer) {
        Preconditions.checkArgument(delay >= 0);

        // With duration 10 and 8 slots, delays 0 to 80 fit.
        if (delay > slotDuration * slotCount()) {
            return false;
        }

        int slot = pointer;
        if (delay > 0) {
            // A delay d lands (d-1)/slotDuration slots ahead, wrapped: duration 10, pointer 6 of
            // 8, delay 25 gives slot (6+2)%8 = 0; delays 1 to 10 stay in the current slot.
            slot += (delay - 1) / slotDuration;
            slot = (slot % slots.length);

            int slotOffset = (delay - 1) / slotDuration;
            assert slotOffset <= slotCount();
            assert slotOffset >= 0;
            // rest is the delay within the slot, 1 to slotDuration: 25 - 20 = 5 here.
            int rest = delay - slotOffset * slotDuration;
            timer.setRemaining(rest);
            assert timer.getRemaining() >= 0;
        } else {
            timer.setRemaining(0);
        }
        slots[slot].add(timer);
        return true;
    }

    boolean hasCurrentEntries() {
        return !slots[pointer].isEmpty();
    }

    List currentSlot() {
        return slots[pointer];
    }

    /**
     * Remove up to <code>maxCount</code> elements from the current
     * slot and add it to the list <code>out</code>
     * @return number of elements moved
     */
    int drain(Collection out, int maxCount) {
        Iterator it = slots[pointer].iterator();
        int i = 0;
        // May stop with timers left; callers check hasCurrentEntries.
        while (i < maxCount) {
            if (!it.hasNext()) {
                return i;
            }
            i++;
            Timer2 timer = (Timer2) it.next();
            out.add(timer);
            it.remove();
        }
        return maxCount;
    }

    void advancePointer() {
        assert !hasCurrentEntries();
        pointer = (pointer+1) % slots.length;
    }

    int slotCount() {
        return slots.length;
    }

    boolean isPointerAtZero() {
        return pointer == 0;
    }

    /**
     * O(n) in the number of slots.
     * @return true iff no slot holds a timer.
     */
    boolean isEmpty() {
        for (List slotList : slots) {
            if (!slotList.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Wheel { ptr=" + pointer + " ");
        for (int i = 0; i < slots.length; ++i) {
            sb.append("slot[" + i + "]=" + slots[i] + " ");
        }
        return sb + " }";
    }
}
