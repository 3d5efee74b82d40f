package com.peldavik.monitoring;

import com.peldavik.foundation.logging.Logging;

import java.util.TimerTask;

/**
 * Runs one evaluation round of the engine per timer tick.
 */
class EvalTask extends TimerTask {

    private final EvalEngine engine;

    EvalTask(EvalEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // An exception would cancel the java.util.Timer and end all later rounds.
        try {
            engine.evaluateRound();
        } catch (Throwable e) {
            // Throwable also covers Errors. The failure is logged and the timer keeps running
            // later rounds.
            Logging.logError(Logging.LEVEL_ERROR, this, "Evaluation round failed", e);
        }
    }
}
