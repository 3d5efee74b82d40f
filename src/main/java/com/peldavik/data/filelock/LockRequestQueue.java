package com.peldavik.data.filelock;

import com.peldavik.data.replication2.ChecksumProvider;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ExecutionPolicy;
import com.peldavik.metrics.Counter;
import com.peldavik.metrics.Counter3;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC.POSIXErrno;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Queue;

/**
 * The LockRequestQueue is a waiting queue for set lock calls that are waiting
 * for the current locks on the file. It is a synchronized internal class of the
 * {@link FileLockManager}.
 */
public class LockRequestQueue {

	private static final Counter3 queueFullMetric = new Counter3(
			"/data/file_lock_manager/set_lock_queue_full", Unit.NO_UNIT,
			"Number of set lock requests rejected because the queue limit "
					+ "was reached.");
	/** Set locks that are waiting for the lock */
	public final Queue<SetLock> pendingRequests;
	private final LockApplier lockApplier;
	private final int queueLimit;
	private final Counter metrics;

	LockRequestQueue(LockApplier lockApplier, int queueLimit, Counter metrics) {
		this.lockApplier = lockApplier;
		this.queueLimit = queueLimit;
		this.metrics = metrics;

		// The capacity is only an initial size; the limit itself is enforced in enqueue.
		pendingRequests = new ArrayDeque<>(queueLimit);
	}

	boolean isEmpty() {
		return pendingRequests.isEmpty();
	}

	/**
	 * Adds a set lock request to the queue.
	 * 
	 * @param request is the request to queue.
	 * @param nowMs is the current time.
	 * @throws ErrorResponseException if the queue is full or if a the requester does not want to wait
	 */
	synchronized void enqueue(SetLock request, long nowMs)
			throws ErrorResponseException {
		// Requests that may not wait, or that have already expired, fail at once with EAGAIN
		// instead of being queued.
		if (!request.mustWaitForRenewFlag() || request.isExpired(nowMs)) {
			throw new ErrorResponseException(
					POSIXErrno.POSIX_ERROR_EAGAIN, "lock conflict");
		}
		
		if (pendingRequests.size() >= queueLimit) {
			queueFullMetric.increment();
			throw new ErrorResponseException(RPC.ErrorType.QUEUE_FULL,
					"The set lock queue is full. There are currently more than "
							+ queueLimit
							+ " concurrent lock requests waiting for the "
							+ "current lock owner to unlock this file.");
		}
		pendingRequests.add(request);
		// The wait-list metric must be decremented wherever an entry leaves the queue.
		metrics.increment();
	}

	/**
	 * Searches the set lock queue for requests that can be acquired now.
	 * 
	 * @param locks are the expired locks.
	 * @param nowMs is the current time.
	 * @param policy defining execution policy
	 * @return a list of requests that were acquired and can be answered as
	 *         soon as the response is submitted for the unlock callback.
	 */
	synchronized Collection<SetLock> takeSatisfiedRequests(
			Collection<FileLock2> locks, long nowMs,
			ExecutionPolicy policy) {
		Iterator<SetLock> iter = pendingRequests.iterator();
		Collection<SetLock> answer = new ArrayList<>();
		while (iter.hasNext()) {
			SetLock r = iter.next();
			try {
			    if (r.isExpired(nowMs)) {
			        // expired requests are answered with EAGAIN
			        throw new ErrorResponseException(
	                        POSIXErrno.POSIX_ERROR_EAGAIN,
	                        "set lock request expired");
			    }
				// can we acquire the lock?
				if (r.conflictsWith(locks) 
				        && lockApplier.applyRequest(r, nowMs)) {
					iter.remove();
					metrics.decrement();
					answer.add(r);
					continue;
				}
			} catch (ErrorResponseException error) {
				// Expired or failing requests leave the queue and are answered with an error; the
				// other entries are still processed.
				iter.remove();
				metrics.decrement();
				r.submitError(error.getErrorResponse(), policy);
			}
		}
		return answer;
	}

	/**
	 * Searches the set lock queue for all set lock requests that where
	 * conflicting with the given lock.
	 * 
	 * @param lock that excludes the requests.
	 * @param nowMs is the current time.
	 * @param policy defines the execution policy for these operations.
	 * @return a list of requests that were acquired
	 *         and can be answered as soon as the started lock request 
	 *         callbacks have been executed.
	 */
	synchronized Collection<SetLock> takeUnblockedRequests(FileLock2 lock,
			long nowMs, ChecksumProvider versionGenerator,
			ExecutionPolicy policy) {
		Iterator<SetLock> iter = pendingRequests.iterator();
		Collection<SetLock> answer = new ArrayList<>();
		while (iter.hasNext()) {
			SetLock r = iter.next();
			try {
			    if(r.isExpired(nowMs)) {
                    throw new ErrorResponseException(
                            POSIXErrno.POSIX_ERROR_EAGAIN,
                            "set lock request expired");
			    }
			    // A waiting request that holds the lock being released is cancelled instead of
			    // being applied.
			    if (r.holds(lock)) {
			        throw new ErrorResponseException(
			                POSIXErrno.POSIX_ERROR_EAGAIN,
			                "set lock request cancelled");
			    }
                // patch the new requests with the current epoch version
				r.setEpochVersion(versionGenerator.nextVersion());
				// do the locks conflict with the ownerId lock state?
				if (r.conflictsWithEntry(lock)
						// and can their locking calls be satisfied?
						&& lockApplier.applyRequest(r, nowMs)) {
					iter.remove();
					metrics.decrement();
					answer.add(r);
					continue;
				}
			} catch (ErrorResponseException error) {
				iter.remove();
				metrics.decrement();
				r.submitError(error.getErrorResponse(), policy);
			}
		}
		return answer;
	}

	/**
	 * Fetches all requests that have to wait and calls the callbacks
	 * with the given error response under the given execution policy.
	 * 
	 * @param errorResponse is the returned error.
	 * @param policy is the callbacks execution policy.
	 */
	synchronized void failAllRequests(
			RPC.RPCHeader.ErrorResponse errorResponse, ExecutionPolicy policy) {
		for (SetLock r : pendingRequests) {
			r.submitError(errorResponse, policy);
		}

		// The metric is reduced before the queue is cleared, because size() is needed for the
		// amount.
		metrics.subtract(pendingRequests.size());
		pendingRequests.clear();
	}
}
