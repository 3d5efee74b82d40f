/*
 * Turns a ParseException from the filter parser into a QueryParseException whose expected-token
 * list doubles as input suggestions. convert flattens the parser's expected sequences into
 * TokenIds, reads the current token and the one after it, and hands them to
 * createQueryParseException. That method picks a case from the current token's kind: after free
 * text an operator is expected, after NOT or an operator a value is expected, and otherwise the
 * parser's own list is used. Subclasses supply the parameters, operators and value suggestions,
 * and the public throw methods reuse the same checks for later validation.
 */
package com.peldavik.ui.webconsole.client.parser.filter;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.peldavik.ui.webconsole.shared.StringUtil;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public abstract class ParseExceptionConverter {

  /**
   * Both token kinds are mapped through the exception's tokenImage table, so an image not listed
   * in TokenId makes parseValue throw IllegalStateException here; the reported position is the
   * begin column of the following token, or 0 when there is none.
   */
  public QueryParseException convert(ParseException e, final String query) {
    List<TokenId> expectedTokenIds = extractExpectedTokenIds(e);
    Token errorToken = e.currentToken;
    TokenId errorTokenId = TokenId.parseValue(e.tokenImage[errorToken.kind]);
    Token nextToken = e.currentToken.next;
    TokenId nextTokenId = TokenId.parseValue(e.tokenImage[nextToken.kind]);
    int position = 0;
    if (e.currentToken.next != null) {
      position = e.currentToken.next.beginColumn;
    }
    return createQueryParseException(errorToken, errorTokenId, nextToken,
        nextTokenId, expectedTokenIds, position, query);
  }

  /**
   * Throws the exception built by createExceptionIfParameterNotSupported, which lists the
   * supported parameters, when tokenImage is not among them ignoring case; otherwise returns
   * normally.
   */
  public void throwExceptionIfParameterIsNotSupported(String tokenImage,
      int position) throws QueryParseException {
    QueryParseException exception = createExceptionIfParameterNotSupported(
        tokenImage, position);
    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Same pattern for operators: throws when the operator's description is not among the operators
   * supported for conditionImage.
   */
  public void throwExceptionIfOperatorIsNotSupported(String conditionImage,
      String errorTokenImage, TokenId operatorTokenId, int position)
      throws QueryParseException {
    QueryParseException exception = createExceptionIfOperatorIsNotSupported(
        conditionImage, errorTokenImage, operatorTokenId, position);
    if (exception != null) {
      throw exception;
    }
  }

  /**
   * Called with true for the suggestions that may start a condition, in the fallback of
   * createQueryParseException, and with false when checking whether a given name is supported.
   */
  protected abstract Collection<String> getSupportedParameters(
      boolean queryStart);

  protected abstract Collection<String> getSupportedOperators(String parameter);

  /**
   * Supplies the candidate values appended after a parameter and operator; for IN they are offered
   * between the parentheses.
   */
  protected abstract Collection<String> getValueSuggestions(String parameter,
      TokenId currentOperatorTokenId);

  private QueryParseException createQueryParseException(Token errorToken,
      TokenId errorTokenId, Token nextToken, TokenId nextTokenId,
      List<TokenId> expectedTokenIds, int position, final String query) {

    /*
     * Identifier (list of tokens) currently in evaluation. Try to determine
     * what's expected (Condition or Operator or Value)
     */
    if (errorTokenId == TokenId.CONDITION_TEXT) {
      // Operator expected
      for (TokenId expectedTokenId : expectedTokenIds) {
        // Any operator among the expected tokens means the text just read is a parameter name, so
        // the checks move to whether that parameter is supported and which operators it takes;
        // lastIndexOf locates the last occurrence of that text in the query.
        if (expectedTokenId.isOperatorToken()) {
          return createExceptionIfOperatorIsExpected(errorToken.image,
              query.lastIndexOf(errorToken.image), nextTokenId, position,
              expectedTokenIds, /* precededByNot= */false);
        }
      }

      // Either a parameter or a logical operator expected.
      List<String> expectedTokenDescriptions = convertSelectedTokenIdsToDescriptions(
          expectedTokenIds, new Predicate<TokenId>() {
            @Override
            public boolean apply(TokenId tokenId) {
              return !tokenId.isOperatorToken() && !tokenId.isInternalToken();
            }
          });
      return new QueryParseException(errorToken.image, nextTokenId,
          expectedTokenDescriptions, position);
    } else if (errorTokenId == TokenId.NOT) {
      // Walks back over the space-separated words before NOT. For "state IS NOT" the words are
      // [state, IS], and IS is found at index 1, so the operator becomes IS_OPERATOR, the
      // parameter is "state", and a value is expected. For "(state NOT", "state" with its
      // parenthesis stripped is treated as a parameter that needs an operator, with IS and HAS
      // left out.
      final String queryBefore = query.substring(0, errorToken.beginColumn - 1);
      final List<String> queryTokensBefore = Splitter.on(" ").omitEmptyStrings()
          .splitToList(queryBefore.trim());
      for (int i = queryTokensBefore.size() - 1; i >= 0; i--) {
        String queryTokenBefore = queryTokensBefore.get(i);
        // Repeated NOTs are skipped; AND or OR ends the search and, like an empty word list, falls
        // through to the generic handling below.
        if (queryTokenBefore.equalsIgnoreCase("NOT")) {
          continue;
        } else if (queryTokenBefore.equalsIgnoreCase("AND")
            || queryTokenBefore.equalsIgnoreCase("OR")) {
          break;
        } else if (queryTokenBefore.equalsIgnoreCase("IS")
            || queryTokenBefore.equalsIgnoreCase("HAS")) {
          TokenId operatorTokenId = null;
          String parameter = null;

          if (queryTokenBefore.equalsIgnoreCase("IS")) {
            operatorTokenId = TokenId.IS_OPERATOR;
          } else if (queryTokenBefore.equalsIgnoreCase("HAS")) {
            operatorTokenId = TokenId.HAS_OPERATOR;
          }

          // IS or HAS as the first word leaves the parameter null, which
          // createExceptionIfValueIsExpected reports as a lone error at the token.
          if (i > 0) {
            parameter = queryTokensBefore.get(i - 1).replaceAll("\\(", "");
          }

          return createExceptionIfValueIsExpected(parameter,
              parameter == null ? 0 : query.lastIndexOf(parameter),
              errorToken.image, query.lastIndexOf(errorToken.image),
              errorTokenId, operatorTokenId, nextTokenId, nextToken.image,
              position, expectedTokenIds);
        }
        // Any other word returns at once, so only the nearest word that is not NOT is ever
        // examined.
        return createExceptionIfOperatorIsExpected(
            queryTokenBefore.replaceAll("\\(", ""),
            query.lastIndexOf(queryTokenBefore.replaceAll("\\(", "")),
            nextTokenId, position, expectedTokenIds, true);
      }
    } else if (errorTokenId.isOperatorToken()) {
      // The parameter is the nearest word before the operator that is not NOT, with opening
      // parentheses removed, so "(state =" gives "state"; when no such word exists it stays null.
      final String queryBefore = query.substring(0, errorToken.beginColumn - 1);
      final List<String> queryTokensBefore = Splitter.on(" ").omitEmptyStrings()
          .splitToList(queryBefore.trim());
      String parameter = null;
      for (int i = queryTokensBefore.size() - 1; i >= 0; i--) {
        String queryTokenBefore = queryTokensBefore.get(i);
        if (queryTokenBefore.equalsIgnoreCase("NOT")) {
          continue;
        }
        parameter = queryTokenBefore.replaceAll("\\(", "");
        break;
      }

      // The operator is passed both as the error token and as the current operator, so it is also
      // checked against the operators supported for the parameter.
      return createExceptionIfValueIsExpected(parameter,
          parameter == null ? 0 : query.lastIndexOf(parameter), errorToken.image,
          query.lastIndexOf(errorToken.image), errorTokenId, errorTokenId,
          nextTokenId, nextToken.image, position, expectedTokenIds);
    }

    // Reached when the current token is neither text, NOT nor an operator, or when the NOT walk
    // stopped at AND/OR or ran out of words.
    if (expectedTokenIds.contains(TokenId.CONDITION_TEXT)) {
      // A parameter is expected: offer the supported parameters instead of the
      // generic textual entry.
      List<String> expectedTokenDescriptions = convertSelectedTokenIdsToDescriptions(
          expectedTokenIds, new Predicate<TokenId>() {
            @Override
            public boolean apply(TokenId tokenId) {
              return tokenId != TokenId.CONDITION_TEXT && !tokenId.isInternalToken();
            }
          });
      // The generic CONDITION_TEXT description is replaced by the concrete parameter names.
      expectedTokenDescriptions.addAll(getSupportedParameters(true));
      return new QueryParseException(errorToken.image, nextTokenId,
          expectedTokenDescriptions, position);
    }


    // Fallback: the description of every expected token except the internal markers.
    final List<String> expectedTokenDescriptions = convertSelectedTokenIdsToDescriptions(
        expectedTokenIds, new Predicate<TokenId>() {
          @Override
          public boolean apply(TokenId tokenId) {
            return !tokenId.isInternalToken();
          }
        });

    return new QueryParseException(errorToken.image, nextTokenId,
        expectedTokenDescriptions, position);
  }

  /**
   * A null result means the parameter is supported; otherwise all supported parameters become the
   * expected tokens, with CONDITION_TEXT as the encountered kind.
   */
  @Nullable
  private QueryParseException createExceptionIfParameterNotSupported(
      String tokenImage, int position) {
    final Collection<String> supportedParameters = getSupportedParameters(false);
    if (!StringUtil.containsIgnoreCase(supportedParameters, tokenImage)) {
      return new QueryParseException(tokenImage, TokenId.CONDITION_TEXT,
          supportedParameters, position);
    }
    return null;
  }

  /**
   * Compares the operator's description, not its literal image, with the supported operators
   * ignoring case; on a mismatch the supported operators become the suggestions.
   */
  @Nullable
  private QueryParseException createExceptionIfOperatorIsNotSupported(
      String conditionImage, String errorTokenImage,
      TokenId operatorTokenId, int position) {
    final Collection<String> supportedOperators = getSupportedOperators(
        conditionImage);
    if (!StringUtil.containsIgnoreCase(supportedOperators,
        operatorTokenId.getDescription())) {
      return new QueryParseException(errorTokenImage, operatorTokenId,
          supportedOperators, position);
    }
    return null;
  }

  /**
   * The parameter check comes first, so an unknown parameter is reported at its own position
   * before any operator list is built.
   */
  private QueryParseException createExceptionIfOperatorIsExpected(
      String conditionImage, int conditionPosition, TokenId nextTokenId,
      int position, List<TokenId> expectedTokenIds, boolean precededByNot) {

    // The 0-based string index is shifted by one, matching the beginColumn - 1 offset used when
    // slicing the query.
    QueryParseException parameterException = createExceptionIfParameterNotSupported(
        conditionImage, conditionPosition + 1);
    if (parameterException != null) {
      return parameterException;
    }

    List<String> expectedTokenDescriptions = convertSelectedTokenIdsToDescriptions(
        expectedTokenIds, new Predicate<TokenId>() {
          @Override
          public boolean apply(TokenId tokenId) {
            return !tokenId.isOperatorToken()
                && !tokenId.isInternalToken();
          }
        });
    final Collection<String> supportedOperators = getSupportedOperators(
        conditionImage);
    // IS and HAS are skipped after NOT, and nonUnaryOperatorFound records whether anything else is
    // supported; if nothing is, the first "NOT" entry is removed. With supported [IS, HAS] and
    // precededByNot, neither operators nor NOT remain.
    boolean nonUnaryOperatorFound = false;
    for (String operatorDescription : supportedOperators) {
      if (operatorDescription.equalsIgnoreCase("IS") || operatorDescription.equalsIgnoreCase("HAS")) {
        if (precededByNot) {
          continue;
        }
      } else {
        nonUnaryOperatorFound = true;
      }
      expectedTokenDescriptions.add(operatorDescription);
    }
    if (!nonUnaryOperatorFound) {
      expectedTokenDescriptions.remove(TokenId.NOT.getDescription());
    }
    return new QueryParseException(conditionImage, nextTokenId,
        expectedTokenDescriptions, position);
  }

  /**
   * Checks run in order: missing parameter, unsupported parameter, unsupported operator. The first
   * failure is returned, and value suggestions are built only when all of them pass.
   */
  private QueryParseException createExceptionIfValueIsExpected(
      @Nullable String conditionImage,
      int conditionPosition,
      String errorTokenImage,
      int errorTokenPosition,
      TokenId errorTokenId,
      TokenId currentOperatorTokenId,
      TokenId nextTokenId,
      String nextTokenImage,
      int position,
      List<TokenId> expectedTokenIds) {

    // Without a parameter, the only suggestion is the error token's own description, placed at its
    // position in the query.
    if (conditionImage == null) {
      return new QueryParseException(errorTokenImage, errorTokenId,
          Arrays.asList(errorTokenId.getDescription()), errorTokenPosition + 1);
    }

    QueryParseException exception = createExceptionIfParameterNotSupported(
        conditionImage, conditionPosition + 1);
    if (exception != null) {
      return exception;
    }

    if (errorTokenId.isOperatorToken()) {
      exception = createExceptionIfOperatorIsNotSupported(conditionImage,
          errorTokenImage, errorTokenId, errorTokenPosition + 1);
      if (exception != null) {
        return exception;
      }
    }

    // Value kinds are removed from the parser's list because the concrete suggestions from
    // getValueSuggestions take their place.
    List<String> expectedTokenDescriptions = convertSelectedTokenIdsToDescriptions(
        expectedTokenIds, new Predicate<TokenId>() {
          @Override
          public boolean apply(TokenId tokenId) {
            return !tokenId.isValueToken() && !tokenId.isInternalToken();
          }
        });

    // IN needs a parenthesised list. If the next token is not "(", only "(" is added; after "(",
    // the values and the closing ")" are offered.
    if (errorTokenId == TokenId.IN_OPERATOR) {
      if (!nextTokenImage.equals(TokenId.OPEN_PAR.getDescription())) {
        expectedTokenDescriptions.add(TokenId.OPEN_PAR.getDescription());
      } else {
        expectedTokenDescriptions
            .addAll(getValueSuggestions(conditionImage, currentOperatorTokenId));
        expectedTokenDescriptions.add(TokenId.CLOSE_PAR.getDescription());
      }
    } else {
      expectedTokenDescriptions
          .addAll(getValueSuggestions(conditionImage, currentOperatorTokenId));
    }

    return new QueryParseException(errorTokenImage, nextTokenId,
        expectedTokenDescriptions, position);
  }

  /**
   * Returns the descriptions of those token ids that match the given predicate.
   */
  private static List<String> convertSelectedTokenIdsToDescriptions(
      List<TokenId> expectedTokenIds, Predicate<TokenId> predicate) {

    // Keeps the input order and any duplicates; the list is new and mutable, so callers append to
    // it.
    final List<String> tokenDescriptions = new ArrayList<String>();
    for (TokenId tokenId : expectedTokenIds) {
      if (predicate.apply(tokenId)) {
        tokenDescriptions.add(tokenId.getDescription());
      }
    }
    return tokenDescriptions;
  }

  /**
   * Flattens every expected sequence, in order, into one list, so a token expected in several
   * sequences appears more than once; each index is mapped through tokenImage and
   * TokenId.parseValue.
   */
  public static List<TokenId> extractExpectedTokenIds(ParseException e) {
    List<TokenId> expectedTokenIds = new ArrayList<TokenId>();
    for (int i = 0; i < e.expectedTokenSequences.length; i++) {
      for (int j = 0; j < e.expectedTokenSequences[i].length; j++) {
        expectedTokenIds.add(TokenId
            .parseValue(e.tokenImage[e.expectedTokenSequences[i][j]]));
      }
    }
    return expectedTokenIds;
  }
}
