/*
 * Stubs the transport of an AbstractDataModel: sendInternalRequest keeps each callback in send
 * order so the test can complete requests by hand, and requests with equal keys are joined. When
 * two callers share one sent request, success syncs only the caller that joined it, "second". A
 * request with a single caller syncs no one, and a failed request syncs no one either. After the
 * failure, a later request by one caller alone syncs no one.
 */
package com.peldavik.ui.webconsole.client.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AbstractDataModelTest {

  /** Keeps the callback of each request it sends and records the callers it syncs. */
  private static class Model extends AbstractDataModel<String, String> {
    /**
     * One callback per request actually sent; joined sendRequest calls add none.
     */
    final List<AsyncCallback<String>> sent = new ArrayList<>();
    /**
     * Caller ids in the order syncCallerCacheStateIfNeeded was called.
     */
    final List<String> synced = new ArrayList<>();

    @Override
    public void sendInternalRequest(String request, AsyncCallback<String> respCallback) {
      sent.add(respCallback);
    }

    @Override
    public boolean keysAreEqual(String request1, String request2) {
      return request1.equals(request2);
    }

    @Override
    public void syncCallerCacheStateIfNeeded(String callerId) {
      synced.add(callerId);
    }
  }

  /**
   * A no-op callback, because the test looks only at what the model syncs.
   */
  private static final AbstractDataModel.ResponseCallback<String> IGNORED =
      new AbstractDataModel.ResponseCallback<String>() {
        @Override
        public void onSuccess(String retType) {}

        @Override
        public void onFailure(Throwable caught) {}

        @Override
        public void onCancelled() {}
      };

  @Test
  void syncsOnlyTheCallersThatSharedTheResponse() {
    Model model = new Model();
    model.sendRequest("all", "first", IGNORED);
    model.sendRequest("all", "second", IGNORED);
    // The two calls above sent a single request: the next call's request is found at index 1.
    model.sent.get(0).onSuccess("data");
    assertEquals(List.of("second"), model.synced);

    model.sendRequest("all", "first", IGNORED);
    model.sent.get(1).onSuccess("newer data");
    // Only "first" waited on this request, so nothing new is synced.
    assertEquals(List.of("second"), model.synced);

    model.sendRequest("all", "first", IGNORED);
    model.sendRequest("all", "second", IGNORED);
    // The failure ends the shared wait of both callers without a sync.
    model.sent.get(2).onFailure(new RuntimeException("failed"));
    model.sendRequest("all", "first", IGNORED);
    model.sent.get(3).onSuccess("data");
    // The list still holds only the entry from the first exchange.
    assertEquals(List.of("second"), model.synced);
  }
}
