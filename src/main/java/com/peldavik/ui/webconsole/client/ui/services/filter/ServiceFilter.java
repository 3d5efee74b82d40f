/*
 * Parses service filter query text into a parse tree of ServiceCondition tests and checks
 * descriptors against it. tokenize runs the parser's tokenizer and wraps each query token as a
 * TokenEntity holding a key, a condition or an action. It turns a ParseException into a
 * QueryParseException through ServiceParseErrorConverter. parse builds the tree from those
 * entities. validateQueryAction reuses tokenize only to find an error to report.
 */
package com.peldavik.ui.webconsole.client.ui.services.filter;

import com.peldavik.ui.webconsole.client.data.ServiceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for creating filter for services
 */
public class ServiceFilter {
    /**
     * The tree that test evaluates; it has package-private access.
     */
    ParseTree<ServiceDescriptor> parseTree;

    public ServiceFilter(ParseTree<ServiceDescriptor> parseTree) {
        this.parseTree = parseTree;
    }

    public boolean test(ServiceDescriptor s) {
        return parseTree.evaluate(s);
    }

    /**
     * Utility for validating a query action provided by user.
     * @param queryAction query action
     * @param repository service repository to check parameter value
     * @return an exception if action's value in the query is invalid otherwise null
     */
    public static Exception validateQueryAction(FilterAction queryAction, ServiceRepository repository) {
        String tmpQuery = queryAction.getValue();
        // FORCE_QUERY actions are accepted without any parsing.
        if (queryAction.getAction() == FilterAction.Action.FORCE_QUERY) {
            return null;
        }
        try {
            if (queryAction.getAction() == FilterAction.Action.PROMPT_QUERY) {
                // For PROMPT_QUERY, the prompt token's description is appended to the text before
                // it is tokenized.
                tmpQuery = tmpQuery.concat(TokenId.PROMPT.getDescription());
            }
            // An empty query is not tokenized and counts as valid.
            if (!tmpQuery.isEmpty()) {
                tokenize(tmpQuery, repository);
            }
        } catch (TokenMgrException | QueryParseException e) {
            return e;
        }
        return null;
    }

    /**
     * Converts string to filter tokens
     * @throws QueryParseException
     * @throws TokenMgrException
     */
    public static List<TokenEntity<ServiceDescriptor>> tokenize(String query, ServiceRepository repository)
            throws QueryParseException, TokenMgrException {
        try {
            List<TokenEntity<ServiceDescriptor>> tokenEntities = new ArrayList<>();
            // Tokens are converted in order. A ServiceCondition constructor that rejects its block
            // throws from inside this loop.
            for (Parser.QueryToken token : Parser.tokenize(query).getTokens()) {
                tokenEntities.add(convertToEntity(token, repository));
            }
            return tokenEntities;
        } catch (ParseException e) {
            // The converter receives the whole query text to build its error.
            throw new ServiceParseErrorConverter(repository).convert(e, query);
        }
    }

    /**
     * Converts string to service filter
     * @throws QueryParseException
     * @throws TokenMgrException
     */
    public static ServiceFilter parse(String query, ServiceRepository repository) throws QueryParseException, TokenMgrException {
        // Tokenizes first and then builds the tree, so every error that tokenize raises is raised
        // here too.
        return new ServiceFilter(ParseTree.transformToTree(tokenize(query, repository)));
    }

    private static TokenEntity<ServiceDescriptor> convertToEntity(Parser.QueryToken token, ServiceRepository repository)
            throws QueryParseException {
        // The key is checked first, then the condition block, then the action; the first one that
        // is non-null decides the entity type.
        if (token.getKey() != null) {
            return new TokenEntity<>(token.getKey());
        } else if (token.getConditionBlock() != null) {
            return new TokenEntity<>(new ServiceCondition(token.getConditionBlock(), repository));
        } else if (token.getAction() != null) {
            return new TokenEntity<>(token.getAction());
        }
        throw new IllegalArgumentException("Query token must be set");
    }
}
