package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

/** Query notification for the parent of a query widget. */
public class FilterAction {
  private String value;
  private Action action;
  private Exception exception;

  /**
   * Query actions are built through createQueryAction, SET through createSetFilterAction and
   * VALIDATE_RESPONSE through createValidationResponse.
   */
  public enum Action {
    /** Ignore all other fields and execute the query with the given query string. */
    FORCE_QUERY,
    /**
     * The query operation is valid but the query string needs to be validated. The caller should
     * use the given exception (if any) to generate an error message which tells the user how to fix
     * the filter query input.
     */
    VALIDATE_QUERY,
    /** Check if query field and execute the query if valid. */
    PROMPT_QUERY,

    /**
     * The receiver of the action has to handle an error message (Exception) and show a a hint to
     * users that the query is invalid.
     */
    VALIDATE_RESPONSE,

    /** Sets the given action value as the new current filter string. */
    SET,
  }

  /** Set an validation error message for the current response filter input. */
  private FilterAction(@Nullable Exception e) {
    // A validation response carries no value; only the exception, which may be null.
    this(Action.VALIDATE_RESPONSE, null, e);
  }

  private FilterAction(Action action, String filter, @Nullable Exception exception) {
    this.value = filter;
    this.action = action;
    this.exception = exception;
  }

  /**
   * The set action contains a string value. This value can be a filter query or a filter response,
   * depending on the Action.
   */
  public String getValue() {
    return value;
  }

  /** Enum value of the current action. */
  public Action getAction() {
    return action;
  }

  /**
   * If the current action is VALIDATE_RESPONSE this exception contains an reason for why the
   * filter input is invalid.
   */
  public Exception getException() {
    // Null for query actions, and may also be null for SET and VALIDATE_RESPONSE.
    return exception;
  }

  public static FilterAction createValidationResponse(@Nullable Exception exception) {
    return new FilterAction(exception);
  }

  public static FilterAction createSetFilterAction(String value, @Nullable Exception exception) {
    return new FilterAction(Action.SET, value, exception);
  }

  public static FilterAction createQueryAction(Action action, String filter) {
    // Only the three query kinds are accepted; passing SET or VALIDATE_RESPONSE throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        action == Action.FORCE_QUERY
            || action == Action.PROMPT_QUERY
            || action == Action.VALIDATE_QUERY,
        "Invalid filter action for query: " + action);

    return new FilterAction(action, filter, null);
  }
}
