package com.peldavik.ui.webconsole.client.data;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Abstract class that encompasses the common queuing and completion logic needed among all class(es)
 * that partake in retrieving and caching some data.
 * <p>
 * One {@link AbstractDataModel} can only support retrieving one set of data. Because
 * {@link AbstractDataModel} also implements queuing and callback logic, it is not possible to support
 * multiple data sets at the same time. If two different sets of data are needed, two separate data
 * model objects need to be created.
 * Do not attempt to subclass and retrieve more than one set of data.
 * 
 * @param <RequestType> the request type that this data model sends to the server.
 * @param <ReturnType> the return type that this data model gets from the server.
 */
public abstract class AbstractDataModel<RequestType, ReturnType> {
  private final List<ResponseCallback<ReturnType>> pendingRequests = Lists.newArrayList();
  /**
   * Stores the caller ids of the pending requests. Note that the id of the first caller will not be
   * stored in this list. We will store the rest of the caller ids that share the same response.
   */
  private final Set<String> callerIdsOfPendingRequests = Sets.newHashSet();
  @Nullable
  private RequestType currentRequest = null;

  public abstract void sendInternalRequest(RequestType request,
                                           AsyncCallback<ReturnType> respCallback);

  /**
   * Returns true if some portions of two request objects (either fully or partially, depending on
   * how this method is used by the child) are equal. This method is utilized to determine whether
   * incoming request coincides with the currently pending request.
   */
  public abstract boolean keysAreEqual(RequestType request1, RequestType request2);

  /**
   * Coalesces requests: only the first caller while the pending list is empty triggers a server
   * call; later callers just queue their callback and share that single response.
   */
  public void sendRequest(RequestType request,
                          String callerId,
                          ResponseCallback<ReturnType> respCallback) {
    Preconditions.checkNotNull(request);
    // A request whose key differs from the pending one cancels all queued callbacks first, so the
    // new request starts with an empty list and is sent fresh.
    checkToClearStaleRequest(request);
    currentRequest = request;

    boolean wasPendingListEmpty = pendingRequests.isEmpty();
    pendingRequests.add(respCallback);

    if (!wasPendingListEmpty) {
      // The first caller is left out of this set because its id is passed straight to
      // requestCompleted; only the callers that join later need their cache state synced.
      callerIdsOfPendingRequests.add(callerId);
    }

    if (wasPendingListEmpty) {
      sendInternalRequest(currentRequest, new AsyncCallback<ReturnType>() {
        @Override
        public void onFailure(Throwable caught) {
          requestFailed(caught);
        }

        @Override
        public void onSuccess(ReturnType retType) {
          // callerId here is the first caller's, captured when the request was sent, not the id of
          // any later caller that joined.
          requestCompleted(retType, callerId);
        }
      });
    }
  }

  public void initCallerCacheStateIfNeeded(String callerId) {
    // Default to do nothing. Derived class should override if needed.
  }

  public void syncCallerCacheStateIfNeeded(String callerId) {
    // Default to do nothing. Derived class should override if needed.
  }

  /**
   * Updates the state of the data model, for example, updating its local cache.
   * 
   * This method is called before the cache states of the other pending callers are synced, and
   * before the callbacks' onSuccess() methods are invoked.
   */
  protected void onDataAvailable(ReturnType retType, String callerId) {
    // Default to do nothing. Derived class should override if needed.
  }

  /**
   * Order matters: the model state is updated first, then the other callers' cache states are
   * synced, and only then do the callbacks run, so callbacks see fresh data.
   */
  private void requestCompleted(ReturnType retType, String callerId) {
    onDataAvailable(retType, callerId);

    for (String callerIdOfPendingRequest : callerIdsOfPendingRequests) {
      syncCallerCacheStateIfNeeded(callerIdOfPendingRequest);
    }

    for (ResponseCallback<ReturnType> respCallback : pendingRequests) {
      // Each callback is isolated so one throwing does not stop the others or skip clearing the
      // pending list.
      try {
        respCallback.onSuccess(retType);
      } catch (Throwable e) {
        System.out.println("Exception in callback: " + e);
        e.printStackTrace();
      }
    }

    // callerIdsOfPendingRequests is cleared together with the pending list, so ids are synced
    // only for the response they shared.
    pendingRequests.clear();
    callerIdsOfPendingRequests.clear();
    currentRequest = null;
  }

  private void requestFailed(Throwable caught) {
    for (ResponseCallback<ReturnType> respCallback : pendingRequests) {
      try {
        respCallback.onFailure(caught);
      } catch (Throwable e) {
        System.out.println("Exception in callback: " + e);
        e.printStackTrace();
      }
    }

    pendingRequests.clear();
    callerIdsOfPendingRequests.clear();
    currentRequest = null;
  }

  private void checkToClearStaleRequest(RequestType request) {
    boolean needToClear = false;
    // With no request in flight there is nothing stale, so keysAreEqual is never called with a
    // null current request.
    if (currentRequest != null) {
      needToClear = !keysAreEqual(currentRequest, request);
    }

    if (needToClear) {
      cancelPendingRequests();
    }
  }

  private void cancelPendingRequests() {
    for (ResponseCallback<ReturnType> respCallback : pendingRequests) {
      try {
        respCallback.onCancelled();
      } catch (Throwable e) {
        System.out.println("Exception in callback: " + e);
        e.printStackTrace();
      }
    }

    pendingRequests.clear();
    callerIdsOfPendingRequests.clear();
    currentRequest = null;
  }

  public interface ResponseCallback<ReturnType> {
    void onSuccess(ReturnType retType);

    void onFailure(Throwable caught);

    void onCancelled();
  }
}
