/*
 * Shows an icon for whether a query entry is valid, with a tooltip explaining why a parse failed.
 * setIcon is the only public way in: it records validity and swaps the icon HTML, then sets the
 * title.
 */
package com.peldavik.ui.webconsole.client.ui.widgets.listtab;

import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.HTML;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.ui.shareresources.SharedIcons;

public class QueryCheckIcon extends HTML {

  /**
   * Set only through setValid; true exactly when the last setIcon call received a null exception,
   * even in filter mode.
   */
  private boolean isValid;

  public void setIcon(Exception exception, boolean isFilter) {
    setValid(exception == null, isFilter);
    // In filter mode the tooltip is cleared even when an exception is passed, yet isValid still
    // becomes false.
    if (exception == null || isFilter) {
      setTitle("");
    } else {
      if (exception instanceof QueryParseException) {
        QueryParseException queryParseException = (QueryParseException) exception;
        setTitle("Invalid entry at position " + queryParseException.getErrorPosition() + ". Expected one of: "
            + queryParseException.getExpectedTokens());
      } else {
        setTitle(exception.getMessage());
      }
    }
  }

  public boolean isValid() {
    return isValid;
  }

  private void setValid(boolean valid, boolean isFilter) {
    isValid = valid;
    // Filter mode always shows the filter icon, whatever the validity.
    if (isFilter) {
      setHTML(new SafeHtmlBuilder().append(SharedIcons.FILTER_LIST).toSafeHtml());
    } else {
      setHTML(new SafeHtmlBuilder()
          .append(valid ? SharedIcons.SUCCESS_CIRCLE : SharedIcons.ERROR_CIRCLE).toSafeHtml());
    }
  }
}
