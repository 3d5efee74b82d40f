/*
 * Entry point for quota filter queries: tokenize runs the shared Parser, turns each token into a
 * TokenEntity, with condition blocks becoming QuotaCondition instances, and converts parser errors
 * through QuotaParseErrorConverter. parse builds a ParseTree from those tokens and wraps it in a
 * QuotaFilter whose test evaluates one quota against it. validateQueryAction reuses tokenize to
 * check a query and report its error without building a tree.
 */
package com.peldavik.ui.webconsole.client.ui.quotas.filter;

import com.peldavik.ui.webconsole.client.data.QuotaRepository;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.shared.quotas.Quota;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class QuotaFilter {

  /**
   * Set once by the private constructor; instances come only from parse.
   */
  ParseTree<Quota> parseTree;

  private QuotaFilter(ParseTree<Quota> parseTree) {
    this.parseTree = parseTree;
  }

  public boolean test(Quota consumingEntity) {
    return this.parseTree.evaluate(consumingEntity);
  }

  @Nullable
  public static Exception validateQueryAction(FilterAction action,
      QuotaRepository quotaRepository, final VolumeResolver volumeResolver,
      final TenantResolver tenantResolver) {
    String query = action.getValue();
    // FORCE_QUERY returns before any parsing, so even an invalid query reports no error.
    if (action.getAction() == FilterAction.Action.FORCE_QUERY) {
      // forces query execution: skip validation
      return null;
    }

    try {
      if (action.getAction() == FilterAction.Action.PROMPT_QUERY) {
        // The prompt token's description is appended before tokenizing, so the query is checked as
        // if that token followed the typed text.
        query = query.concat(TokenId.PROMPT.getDescription());
      }
      // An empty query counts as valid; with PROMPT_QUERY it is never empty because of the
      // appended token.
      if (!query.isEmpty()) {
        tokenize(query, quotaRepository, volumeResolver, tenantResolver);
      }
    } catch (TokenMgrException | QueryParseException parseException) {
      return parseException;
    }

    return null;
  }

  public static List<TokenEntity<Quota>> tokenize(String filterQuery,
      QuotaRepository quotaRepository, VolumeResolver volumeResolver, TenantResolver tenantResolver)
      throws QueryParseException, TokenMgrException {
    try {
      List<TokenEntity<Quota>> tokens = new ArrayList<>();

      // Tokens are converted in order; a QuotaCondition constructor failure leaves as
      // QueryParseException directly, since the catch below handles only ParseException.
      for (Parser.QueryToken queryToken : Parser.tokenize(filterQuery).getTokens()) {
        tokens.add(convertToEntity(queryToken, quotaRepository, volumeResolver, tenantResolver));
      }
      return tokens;
    } catch (ParseException parseException) {
      // The raw parser exception is converted, together with the full query text, into the
      // exception thrown to callers.
      QuotaParseErrorConverter converter =
          new QuotaParseErrorConverter(quotaRepository, volumeResolver, tenantResolver);
      throw converter.convert(parseException, filterQuery);
    }
  }

  public static QuotaFilter parse(String filterQuery,
      final QuotaRepository quotaRepository, final VolumeResolver volumeResolver,
      final TenantResolver tenantResolver)
      throws QueryParseException, TokenMgrException {
    ParseTree<Quota> parseTree
        = ParseTree.transformToTree(tokenize(filterQuery, quotaRepository, volumeResolver,
        tenantResolver));
    return new QuotaFilter(parseTree);
  }

  /**
   * The first of key, condition block and action that is non-null decides the entity kind; a token
   * with none of them set is IllegalArgumentException.
   */
  private static TokenEntity<Quota> convertToEntity(Parser.QueryToken queryToken,
      final QuotaRepository quotaRepository, final VolumeResolver volumeResolver,
      final TenantResolver tenantResolver) throws QueryParseException {
    if (queryToken.getKey() != null) {
      return new TokenEntity<>(queryToken.getKey());
    } else if (queryToken.getConditionBlock() != null) {
      return new TokenEntity<>(new QuotaCondition(queryToken.getConditionBlock(), quotaRepository,
          volumeResolver, tenantResolver));
    } else if (queryToken.getAction() != null) {
      return new TokenEntity<>(queryToken.getAction());
    } else {
      throw new IllegalArgumentException("Query token must be set");
    }
  }
}
