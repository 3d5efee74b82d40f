/*
 * Turns a volume filter query string into a predicate over UiVolume rows. tokenize runs
 * Parser.tokenize and converts each query token into a TokenEntity, building a VolumeCondition for
 * each condition block. Parser ParseExceptions are turned into QueryParseException by a
 * VolumeParseErrorConverter. parse feeds the entities to ParseTree.transformToTree and wraps the
 * resulting tree, whose evaluate backs test. validateQueryAction runs only the tokenizing step to
 * report an error for a filter action without building a tree.
 */
package com.peldavik.ui.webconsole.client.ui.volumes.filter;

import com.peldavik.ui.webconsole.client.data.LabelResolver;
import com.peldavik.ui.webconsole.client.data.TenantResolver;
import com.peldavik.ui.webconsole.client.data.VolumeRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.volumes.UiVolume;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

/**
 * Steps (in this order):
 *        1. Collect tokens (no grammar is applied)
 *        2. Check preconditions of present tokens
 *        3. Apply grammar to the token sequence
 */
public class VolumeFilter {

    /**
     * Set once by the private constructor, so every instance comes from parse with a built tree.
     */
    ParseTree<UiVolume> parseTree;

    private VolumeFilter(ParseTree<UiVolume> parseTree) {
        this.parseTree = parseTree;
    }

    public boolean test(UiVolume t){
        return parseTree.evaluate(t);
    }

    /**
     * Checks for one or more exceptions in the provided action in order to
     * prevent the execution of invalid queries.
     */
    public static Exception validateQueryAction(FilterAction action, TenantResolver tenantRepository,
            VolumeRepository volumeRepository,
            LabelResolver labelRepository) {
        // Returns the exception instead of throwing it, and null when the query is accepted.
        // FORCE_QUERY skips all checks. PROMPT_QUERY appends the prompt token's description so the
        // text is checked as if the prompt were typed at its end. An empty string is never
        // tokenized and counts as valid. Since no grammar is applied, a query whose tokens are
        // valid but misordered is not reported here.
        String filterString = action.getValue();
        if (action.getAction() == FilterAction.Action.FORCE_QUERY) {
            return null;
        }
        try {
            if (action.getAction() == FilterAction.Action.PROMPT_QUERY) {
                filterString = filterString.concat(TokenId.PROMPT.getDescription());
            }
            if (!filterString.isEmpty()) {
                tokenize(filterString, tenantRepository, volumeRepository, labelRepository);
            }
        } catch (TokenMgrException | QueryParseException e) {
            return e;
        }
        return null;
    }

    public static List<TokenEntity<UiVolume>> tokenize(String input, TenantResolver tenantRepository,
            VolumeRepository volumeRepository,
            LabelResolver labelRepository) throws QueryParseException, TokenMgrException {
        try {
            List<TokenEntity<UiVolume>> tokens = new ArrayList<>();
            // Tokens are converted in order, so the first unsupported condition block stops the
            // loop with its QueryParseException.
            List<Parser.QueryToken> queryTokens = Parser.tokenize(input).getTokens();
            for (Parser.QueryToken token : queryTokens) {
                tokens.add(convertToEntity(token, tenantRepository, volumeRepository, labelRepository));
            }
            return tokens;
        } catch (ParseException e) {
            VolumeParseErrorConverter converter = new VolumeParseErrorConverter(tenantRepository, volumeRepository,
                    labelRepository);
            throw converter.convert(e, input);
        }
    }

    public static VolumeFilter parse(String filterQuery, TenantResolver tenantRepository,
            VolumeRepository volumeRepository,
            LabelResolver labelRepository) throws QueryParseException,
            TokenMgrException {
        return new VolumeFilter(
                ParseTree.transformToTree(tokenize(filterQuery, tenantRepository, volumeRepository, labelRepository)));
    }

    /**
     * The key, condition block and action are checked in that order and the first non-null one
     * becomes the entity; a token with none of them set is rejected.
     */
    private static TokenEntity<UiVolume> convertToEntity(Parser.QueryToken token, TenantResolver tenantRepository,
            VolumeRepository volumeRepository,
            LabelResolver labelRepository) throws QueryParseException {
        if (token.getKey() != null) {
            return new TokenEntity<>(token.getKey());
        }
        if (token.getConditionBlock() != null) {
            return new TokenEntity<>(
                    new VolumeCondition(token.getConditionBlock(), tenantRepository, volumeRepository, labelRepository));
        }
        if (token.getAction() != null) {
            return new TokenEntity<>(token.getAction());
        }
        throw new IllegalArgumentException("Query token must be set");
    }

}
