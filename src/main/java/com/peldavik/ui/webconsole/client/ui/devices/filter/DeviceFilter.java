/*
 * Builds a device predicate from query text. tokenize runs the parser and turns each query token
 * into a TokenEntity, wrapping condition blocks in DeviceCondition. parse passes those entities to
 * ParseTree.transformToTree, and test evaluates the tree for one device. validateQueryAction
 * tokenizes the same way without building a tree and returns the failure instead of throwing it.
 */
package com.peldavik.ui.webconsole.client.ui.devices.filter;

import com.peldavik.ui.webconsole.client.data.DeviceRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.shared.devices.DeviceDescriptor;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

public class DeviceFilter {
    /**
     * Expression tree evaluated by test; set only by the private constructor, so instances come
     * from parse.
     */
    ParseTree<DeviceDescriptor> parseTree;

    private DeviceFilter(ParseTree<DeviceDescriptor> parseTree) {
        this.parseTree = parseTree;
    }

    public boolean test(DeviceDescriptor device) {
        return parseTree.evaluate(device);
    }

    /**
     * Returns null when the query is accepted and the tokenizer or condition exception otherwise;
     * FORCE_QUERY skips checking entirely.
     */
    public static Exception validateQueryAction(FilterAction queryAction, DeviceRepository repository) {
        String queryText = queryAction.getValue();
        if (queryAction.getAction() == FilterAction.Action.FORCE_QUERY) {
            return null;
        } else {
            try {
                if (queryAction.getAction() == FilterAction.Action.PROMPT_QUERY) {
                    // For PROMPT_QUERY the PROMPT token's description is appended before
                    // tokenizing.
                    queryText = queryText.concat(TokenId.PROMPT.getDescription());
                }
                // Text that is still empty counts as valid without calling the parser.
                if (!queryText.isEmpty()) {
                    tokenize(queryText, repository);
                }
                return null;
            } catch (TokenMgrException | QueryParseException e) {
                return e;
            }
        }
    }

    /**
     * A ParseException from the parser is converted by DeviceParseErrorConverter, given the query
     * text, and the result is thrown in its place; condition errors from DeviceCondition pass
     * through unchanged.
     */
    public static List<TokenEntity<DeviceDescriptor>> tokenize(String queryText, DeviceRepository repository) throws QueryParseException, TokenMgrException {
        try {
            List<TokenEntity<DeviceDescriptor>> result = new ArrayList<>();
            for (Parser.QueryToken token : Parser.tokenize(queryText).getTokens()) {
                result.add(convertToEntity(token, repository));
            }
            return result;
        } catch (ParseException e) {
            DeviceParseErrorConverter converter = new DeviceParseErrorConverter(repository);
            throw converter.convert(e, queryText);
        }

    }

    public static DeviceFilter parse(String queryText, DeviceRepository repository) throws QueryParseException, TokenMgrException {
        List<TokenEntity<DeviceDescriptor>> tokens = tokenize(queryText, repository);
        return new DeviceFilter(ParseTree.transformToTree(tokens));
    }

    /**
     * Checks key, then condition block, then action, so the first one that is set decides the kind
     * of entity; a token with none set raises IllegalArgumentException.
     */
    private static TokenEntity<DeviceDescriptor> convertToEntity(Parser.QueryToken token, DeviceRepository repository) throws QueryParseException {
        if (token.getKey() != null) {
            return new TokenEntity<>(token.getKey());
        } else if (token.getConditionBlock() != null) {
            return new TokenEntity<>(new DeviceCondition(token.getConditionBlock(), repository));
        } else if (token.getAction() != null) {
            return new TokenEntity<>(token.getAction());
        } else {
            throw new IllegalArgumentException("Query token must be set");
        }
    }
}
