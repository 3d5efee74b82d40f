package com.peldavik.foundation.concurrent;

import com.peldavik.foundation.Clock;

/** Contains execution relevant information that originates from a client request. */
public class ExecutionContext {
  /**
   * Priority given to a context when no parent or explicit priority supplies one; also returned by
   * currentPriority when the thread has no context.
   */
  public static final int DEFAULT_PRIORITY = 0;

  /**
   * Package-private so ContextScope can restore the previous context on close without going
   * through the asserting setters.
   */
  static final ThreadLocal<ExecutionContext> current = new ThreadLocal<>();

  /* Our 'parent' through which we inherit priority and tracing. */
  private final ExecutionContext parent;

  /* Root execution context associated with the request. */
  private final ExecutionContext root;

  /* how many invocations removed we are from the root (0=root) */
  private final int depth;

  private final long creationTimestampMs;
  private final long creationNanos;
  private int priority;

  private long stateStartNanos;
  private ContextState state;

  /* Time spent in the last QUEUEING state of this context. */
  private long queueingNanos;

  /* If deadline is set, it is set and applies to the root. */
  private RequestTrace deadline;

  /* Cancellation scope, defined at the root. */
  private final Abortable scope;

  /* Set the fields common to all execution contexts. */
  protected ExecutionContext() {
    // Inherits from whatever context the constructing thread currently has, so constructing on a
    // different thread yields a different parent or a new root.
    this.parent = current.get();
    if (parent != null) {
      this.priority = parent.getPriority();
      this.root = parent.root;
      this.depth = parent.depth + 1;
      // Children share the root's creation times, so elapsed time measured from any level is
      // measured from the start of the request.
      this.creationTimestampMs = parent.creationTimestampMs;
      this.creationNanos = parent.creationNanos;
    } else {
      this.priority = DEFAULT_PRIORITY;
      this.root = this;
      this.depth = 0;
      this.creationTimestampMs = Clock.currentTimeMillis();
      this.creationNanos = Clock.nanoTime();
    }

    // Only the root constructor taking an Abortable sets a scope; isTraced walks up the parents to
    // reach it.
    this.scope = null;
  }

  /* Mark the context as a root. */
  protected ExecutionContext(Abortable scope) {
    // Asserts only; with assertions disabled an existing thread context is silently ignored and
    // this context still becomes a root.
    assert (current.get() == null); // There should be no hierarchical relation when we create the root context
    this.parent = null;
    this.priority = DEFAULT_PRIORITY;
    this.root = this;
    this.depth = 0;
    this.creationTimestampMs = Clock.currentTimeMillis();
    this.creationNanos = Clock.nanoTime();
    this.scope = scope;
  }

  /* Create a child context with the specified priority. */
  private ExecutionContext(ExecutionContext parent, int priority) {
    assert (parent != null);
    this.parent = parent;
    this.root = parent.root;
    this.depth = parent.depth + 1;
    this.priority = priority;
    this.creationTimestampMs = parent.creationTimestampMs;
    this.creationNanos = parent.creationNanos;
    this.scope = null;
  }

  /* Create a new root context. */
  private ExecutionContext(int priority) {
    this.parent = null;
    this.root = this;
    this.depth = 0;
    this.priority = priority;
    this.creationTimestampMs = Clock.currentTimeMillis();
    this.creationNanos = Clock.nanoTime();
    this.scope = null;
  }

  // Name of the execution context
  protected String getName() {
    return "ExecutionContext";
  }

  // Returns the context of the current thread, or null if there is none.
  public static ExecutionContext current() {
    return current.get();
  }

  /**
   * For a root, root refers to this, so the result is never null for contexts built by the shown
   * constructors.
   */
  public ExecutionContext getRoot() {
    assert (parent == null || root != null) : parent;
    return root;
  }

  /** Enter a priority level for the scope of the returned ContextScope. */
  public static ContextScope enterWithPriority(int priority) {
    // The previous context is remembered so closing the returned scope puts it back, including
    // null when there was none.
    ExecutionContext outer = current.get();
    if (outer != null) {
      current.set(new ExecutionContext(outer, priority));
    } else {
      current.set(new ExecutionContext(priority));
    }
    // Use with try-with-resources; without close the child stays attached to the thread.
    return new ContextScope(outer);
  }

  // Enter a root scope.
  public static ContextScope enterRoot(Abortable scope) {
    // Closing the returned scope sets the thread context back to null, not to any earlier context.
    assert (current.get() == null); // There should be no hierarchical relation when we create the root context
    ExecutionContext root = new ExecutionContext(scope);
    current.set(root);
    return new ContextScope(null);
  }

  /** Attach an ExecutionContext to the current execution thread for the scope of the returned ContextScope. **/
  public static ContextScope attach(ExecutionContext child) {
    // The replaced context is kept so close restores it; the child is not re-parented to it.
    ExecutionContext scope = current.get();
    current.set(child);
    return new ContextScope(scope);
  }

  /**
   * Set the current thread local context.
   **/
  public static void setCurrent(ExecutionContext context) {
    // Unlike attach, nothing is saved for restoring; callers pair this with clear.
    assert (current.get() == null);
    current.set(context);
  }

  // reset the context
  public static void clear() {
    current.remove();
  }

  public static int currentPriority() {
    ExecutionContext context = current();
    return (context != null) ? context.priority : DEFAULT_PRIORITY;
  }

  public boolean isTraced() {
    // True if this or any ancestor holds a scope whose abort was requested; the walk is linear in
    // depth.
    return (scope != null && scope.isAbortRequested()) || (parent != null && (parent.isTraced()));
  }

  public long getCreationTimestampMs() {
    return creationTimestampMs;
  }

  public long getCreationNanos() {
    return creationNanos;
  }

  public int getPriority() {
    return priority;
  }

  /**
   * Changes only this context; children created earlier keep the priority they copied.
   */
  public void setPriority(int priority) {
    this.priority = priority;
  }

  // Explicit transition methods between the QUEUEING and EXECUTION states.

  // Explicit method to mark the state transition to EXECUTION.
  public void startExecution() {
    setState(ContextState.EXECUTION);
  }

  // Mark the end of execution.
  public void finishExecution(String msg) {
    // Only records time if the state is still EXECUTION; the state itself is left unchanged.
    recordStateTime(ContextState.EXECUTION);
    log("ExecutionContext:finish (%s)", msg);
  }

  // Explicit method to mark the state transition from EXECUTION.
  public void endExecution() {
    recordStateTime(ContextState.EXECUTION);
  }

  public long getQueueingNanos() {
    return queueingNanos;
  }

  /**
   * Begin queueing time recording
   *
   * @param message is a description of the purpose of this call.
   */
  public void enqueue(String message) {
    setState(ContextState.QUEUEING);
    log("ExecutionContext:enqueue (%s)", message);
  }

  /**
   * End queueing time recording
   *
   * @param message is a description of the purpose of this call.
   */
  public void dequeue(String message) {
    // Queueing time is recorded only if the state is still QUEUEING, so a dequeue without a prior
    // enqueue leaves queueingNanos unchanged.
    recordStateTime(ContextState.QUEUEING);
    setState(ContextState.EXECUTION);
    log("ExecutionContext:dequeue (%s)", message);
  }

  /**
   * After a reset, recordStateTime records nothing until setState is called again.
   */
  public void resetState() {
    this.state = null;
    this.stateStartNanos = 0;
  }

  private void setState(ContextState newState) {
    state = newState;
    // Uses System.nanoTime, unlike the creation time which uses Clock.
    stateStartNanos = System.nanoTime();
  }

  private void recordStateTime(ContextState curState) {
    // Check that the state has not been modified.
    if (state == curState) {
      long currentTimeNanos = System.nanoTime();
      long elapsedNanos = currentTimeNanos - this.stateStartNanos;

      if (curState == ContextState.QUEUEING) {
        // Overwrites rather than adds, so only the last queueing interval is kept; EXECUTION time
        // is measured but not stored.
        queueingNanos = elapsedNanos;
      }
    }
  }

  /* Returns the deadline trace held by the root. */
  public RequestTrace getDeadline() {
    // Deadline is read from the root, so children see a deadline set on the root after they were
    // created.
    return getRoot().deadline;
  }

  /**
   * Modify the deadline. May only be called on a root context.
   *
   * @param newDeadlineNanos
   *          is the nanos at which the new trace expires.
   */
  public void setDeadline(long newDeadlineNanos) {
    // Asserts only; on a child the deadline is stored on the child but never read, because
    // getDeadline reads the root.
    assert (parent == null);
    this.deadline = new RequestTrace(newDeadlineNanos);
  }

  public void log(String message, Object... args) {
    // Logging is disabled.
  }

  public static void logTraced(String message, Object... args) {
    // isTracing currently always returns false, so this never dereferences the context or its
    // deadline.
    if (isTracing()) {
      ExecutionContext context = current.get();
      context.getDeadline().addEvent(message, args);
    }
  }

  public static boolean isTracing() {
    // Tracing is disabled.
    return false;
  }

  @Override public String toString() {
    String s = getName() + "(priority=" + priority;
    if (isTracing()) {
      s = s + ";traced";
    }
    if (parent != null) {
      s = s + ";parent=" + parent;
    }
    s = s + ")";
    return s;
  }
}
