package com.peldavik.metadata.copy;

import com.peldavik.proto.COPYWORKER.CopyworkerSlots;

/**
 * Told of the free copy slots a copy worker reports.
 */
interface CopySlotListener {

    /**
     * Called with the slots a copy worker reports, by its worker id.
     */
    void onSlotsReported(String copyWorkerId, CopyworkerSlots slots);
}
