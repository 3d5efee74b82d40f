package com.peldavik.runtime.global;

import com.peldavik.foundation.Clock;
import com.peldavik.systemstate.SystemStateProvider;

/** The process-wide resources a service sets up for its lifetime. */
public final class GlobalResources {

    private GlobalResources() {
    }

    /** Releases them at the end of a service's shutdown: the global clock and the system state. */
    public static void shutdown() {
        // Last step of a service's shutdown; the clock goes before the system state.
        Clock.shutdown();
        SystemStateProvider.shutdown();
    }
}
