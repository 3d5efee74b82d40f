package com.peldavik.alerting;

import java.util.TimerTask;

/** The periodic run of the alert manager: brings every alert up to date with its rule's sensor. */
class EvaluationTask extends TimerTask {
    private final AlertManager owner;

    EvaluationTask(AlertManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // An exception thrown from here cancels the Timer and all its later runs.
        owner.updateAlerts();
    }
}
