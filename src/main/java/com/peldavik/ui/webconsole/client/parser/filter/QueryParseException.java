/*
 * Checked exception holding what the suggestion logic needs: the offending token's text, the kind
 * encountered, the strings to offer instead and a position in the query.
 */
package com.peldavik.ui.webconsole.client.parser.filter;

import java.io.Serializable;
import java.util.Collection;

@SuppressWarnings("serial")
public class QueryParseException extends Exception implements Serializable {
  private static final long serialVersionUID = 1L;

  private String currentTokenImage;
  private TokenId encounteredTokenId;
  private Collection<String> expectedTokens;
  private int errorPosition;

  /**
   * The message reads like: Encountered "CONDITION_TEXT" at position 5. Expected one of: [IS,
   * HAS]. It uses the enum constant's name and the collection's toString.
   */
  public QueryParseException(String currentTokenImage,
      TokenId encounteredTokenId, Collection<String> expectedTokens,
      int errorPosition) {

    super("Encountered \"" + encounteredTokenId + "\" at position "
        + errorPosition + ". Expected one of: " + expectedTokens);

    this.currentTokenImage = currentTokenImage;
    this.encounteredTokenId = encounteredTokenId;
    this.expectedTokens = expectedTokens;
    this.errorPosition = errorPosition;
  }

  public String getCurrentTokenImage() {
    return currentTokenImage;
  }

  public TokenId getEncounteredTokenId() {
    return encounteredTokenId;
  }

  public Collection<String> getExpectedTokens() {
    return expectedTokens;
  }

  public int getErrorPosition() {
    return errorPosition;
  }

}
