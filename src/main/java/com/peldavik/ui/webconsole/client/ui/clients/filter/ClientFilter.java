/*
 * Turns a query string into a client predicate. tokenize converts each parser token into a
 * TokenEntity holding a key, an action or a ClientCondition. parse builds a ParseTree from those
 * tokens, and test evaluates that tree for one client. validateQueryAction runs only the
 * tokenizing step, to report query errors without building a filter. A parser ParseException is
 * turned into a QueryParseException by ClientParseErrorConverter.
 */
package com.peldavik.ui.webconsole.client.ui.clients.filter;

import com.peldavik.ui.webconsole.client.data.ClientRepository;
import com.peldavik.ui.webconsole.client.data.VolumeResolver;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.shared.clients.Client;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter for clients
 */
public class ClientFilter {

  ParseTree<Client> parseTree;

  private ClientFilter(ParseTree<Client> clientParseTree) {
    parseTree = clientParseTree;
  }

  public boolean test(Client client) {
    return parseTree.evaluate(client);
  }


  /**
   * Returns the error instead of throwing it, and returns null when the query is valid or forced.
   * FORCE_QUERY skips validation entirely. For PROMPT_QUERY, the prompt token's description is
   * appended before tokenizing, so the text is checked with that prompt token at its end. An empty
   * query is treated as valid.
   */
  public static Exception validateQueryAction(FilterAction action,
      ClientRepository clientRepository, VolumeResolver volumeResolver) {
    String filterQueryAction = action.getValue();
    if (action.getAction() == FilterAction.Action.FORCE_QUERY) {
      return null;
    }
    try {
      if (action.getAction() == FilterAction.Action.PROMPT_QUERY) {
        filterQueryAction = filterQueryAction.concat(TokenId.PROMPT.getDescription());
      }
      if (!filterQueryAction.isEmpty()) {
        tokenize(filterQueryAction, clientRepository, volumeResolver);
      }
    } catch (TokenMgrException | QueryParseException e) {
      return e;
    }
    return null;
  }

  public static List<TokenEntity<Client>> tokenize(String input, ClientRepository clientRepository,
      VolumeResolver volumeResolver) throws QueryParseException, TokenMgrException {
    try {
      List<TokenEntity<Client>> tokens = new ArrayList<>();
      // Tokens are converted in input order. A QueryParseException thrown by the ClientCondition
      // constructor passes through, because only ParseException is caught below.
      for (Parser.QueryToken token : Parser.tokenize(input).getTokens()) {
        tokens.add(convertToEntity(token, clientRepository, volumeResolver));
      }
      return tokens;
    } catch (ParseException e) {
      ClientParseErrorConverter errorConverter = new ClientParseErrorConverter(clientRepository, volumeResolver);
      // The converter receives the whole input so it can place the error within it.
      throw errorConverter.convert(e, input);
    }
  }

  public static ClientFilter parse(String input, ClientRepository clientRepository,
      VolumeResolver volumeResolver) throws QueryParseException,
      TokenMgrException {
    List<TokenEntity<Client>> tokens = tokenize(input, clientRepository, volumeResolver);
    // The tree is built only after every token has converted without error.
    return new ClientFilter(ParseTree.transformToTree(tokens));
  }

  /**
   * A token is checked for a key, then a condition block, then an action, and the first one set
   * wins. A token with none of them raises IllegalArgumentException.
   */
  private static TokenEntity<Client> convertToEntity(Parser.QueryToken token, ClientRepository clientRepository,
      VolumeResolver volumeResolver) throws QueryParseException {
    if (token.getKey() != null) {
      return new TokenEntity<>(token.getKey());
    } else if (token.getConditionBlock() != null) {
      return new TokenEntity<>(new ClientCondition(token.getConditionBlock(), clientRepository, volumeResolver));
    } else if (token.getAction() != null) {
      return new TokenEntity<>(token.getAction());
    }
    throw new IllegalArgumentException("Query token must be set");
  }
}
