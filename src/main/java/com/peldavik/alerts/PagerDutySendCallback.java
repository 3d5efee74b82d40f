/*
 * Callback that PagerDutyNotifier.sendIncident creates for each send. It keeps a reference to the
 * notifier that created it, ignores successful responses and logs each failure's error message at
 * error level.
 */
package com.peldavik.alerts;

import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.http.BufferedResponse;
import com.peldavik.proto.RPC.RPCHeader;

/** This callback only logs errors **/
class PagerDutySendCallback extends Callback<BufferedResponse, RPCHeader.ErrorResponse> {
	final PagerDutyNotifier owner;

    PagerDutySendCallback(PagerDutyNotifier owner) {
        this.owner = owner;
    }
	
	@Override
	public void handle(BufferedResponse response) {
		// no result to handle.
	}

	@Override
	public void onError(RPCHeader.ErrorResponse failure) {
		Logging.logMessage(Logging.LEVEL_ERROR, PagerDutyNotifier.class, "Could not send alert notification to PagerDuty due to error: %s", failure.getErrorMessage());
	}
}
