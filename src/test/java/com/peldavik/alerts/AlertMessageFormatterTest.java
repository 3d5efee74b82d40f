package com.peldavik.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlertMessageFormatterTest {

    @Test
    void eachTenantNoteOfAVolumeMessageIsStrippedAndTheTextBetweenStays() {
        // Each " (tenant …)" note goes with the blank before it, and the text between the two
        // stays as it was.
        assertEquals("The volume v1 is mounted by client c1 on host h1.", AlertMessageFormatter.stripTenantDetails(
                "The volume v1 (tenant t1) is mounted by client c1 (tenant t2) on host h1."));
    }
}
