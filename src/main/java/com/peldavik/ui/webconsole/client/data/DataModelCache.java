/*
 * Wraps a data model with a single-entry cache that holds the last request, its response, and a
 * timer started when that response arrived. Each sendRequest first initializes the caller's cache
 * state, then either answers synchronously from the cache or forwards the request to the model
 * through a callback that stores the new response.
 */
package com.peldavik.ui.webconsole.client.data;

import com.google.gwt.core.client.Duration;

import javax.annotation.Nullable;

public class DataModelCache<RequestType,ReturnType> {
  /**
   * 40000 ms is 40 seconds; it can be replaced through setCacheLifeTimeInMs.
   */
  private static final double ENTRY_TTL_MS = 40000;

  protected final AbstractDataModel<RequestType,ReturnType> dataModel;

  private double cacheLifeTimeInMs;
  @Nullable private RequestType lastRequest;
  @Nullable private ReturnType lastResponse;
  @Nullable private ReturnType result;
  @Nullable private Duration cacheTimeToLive;

  public DataModelCache(AbstractDataModel<RequestType,ReturnType> dataModel) {
    this.dataModel = dataModel;
    setCacheLifeTimeInMs(ENTRY_TTL_MS);
  }

  public void sendRequest(boolean forceCacheRefresh,
      final String callerId, final RequestType request,
      final AbstractDataModel.ResponseCallback<ReturnType> callback) {
    dataModel.initCallerCacheStateIfNeeded(callerId);
    // The timer is set together with lastRequest, so the null check stops cacheTimeToLiveExpired
    // from reading an unset timer. For example, the same request 30 s later is served from the
    // cache, while the same request 41 s later is fetched again.
    if(lastRequest != null && request.equals(lastRequest)
        && !forceCacheRefresh && !cacheTimeToLiveExpired()) {
      dataModel.syncCallerCacheStateIfNeeded(callerId);
      callback.onSuccess(lastResponse);
    } else {
      // Wraps the caller's callback to remember the response before passing it on.
      AbstractDataModel.ResponseCallback delegate = new AbstractDataModel.ResponseCallback<ReturnType>() {
        @Override
        public void onSuccess(ReturnType response) {
          // Only a success updates the cache; a failure or a cancellation keeps the previous
          // entry.
          lastRequest = request;
          lastResponse = response;
          cacheTimeToLive = new Duration();
          callback.onSuccess(lastResponse);
        }
        @Override
        public void onFailure(Throwable throwable) {
          callback.onFailure(throwable);
        }
        @Override
        public void onCancelled() {
          callback.onCancelled();
        }
      };
      dataModel.sendRequest(request, callerId, delegate);
    }
  }

  public void setCacheLifeTimeInMs(double cacheLifeTimeInMs) {
    this.cacheLifeTimeInMs = cacheLifeTimeInMs;
  }

  protected void invalidateCache() {
    // With lastRequest null, the next sendRequest always fetches and skips the timer check.
    lastRequest = null;
    lastResponse = null;
  }

  protected boolean cacheTimeToLiveExpired() {
    return cacheTimeToLive.elapsedMillis() > cacheLifeTimeInMs;
  }
}
