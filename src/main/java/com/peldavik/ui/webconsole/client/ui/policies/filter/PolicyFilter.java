/*
 * Parses a policy filter query into a ParseTree of PolicyRule conditions and tests rules against
 * it. tokenize maps each parser token to a TokenEntity holding a key, a PolicyCondition or an
 * action, and rethrows parser errors as QueryParseException. parse builds the tree from those
 * entities. validateQueryAction runs tokenize only to report an error, and getEffectivePolicyQuery
 * scans the query for an effectivePolicy function condition.
 */
package com.peldavik.ui.webconsole.client.ui.policies.filter;

import com.peldavik.ui.webconsole.client.data.PolicyRepository;
import com.peldavik.ui.webconsole.client.parser.filter.QueryParseException;
import com.peldavik.ui.webconsole.client.parser.filter.TokenId;
import com.peldavik.ui.webconsole.client.parser.filter.tree.ParseTree;
import com.peldavik.ui.webconsole.client.parser.filter.tree.TokenEntity;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.FilterAction;
import com.peldavik.ui.webconsole.shared.policies.PolicyRule;
import com.peldavik.webconsole.parser.filter.ParseException;
import com.peldavik.webconsole.parser.filter.Parser;
import com.peldavik.webconsole.parser.filter.TokenMgrException;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PolicyFilter {
    ParseTree<PolicyRule> parseTree;

    private PolicyFilter(ParseTree<PolicyRule> parseTree) {
        this.parseTree = parseTree;
    }

    public boolean test(PolicyRule policy) {
        return parseTree.evaluate(policy);
    }

    /**
     * Returns the error instead of throwing it, and returns null when the text is valid.
     * FORCE_QUERY skips every check. PROMPT_QUERY appends the prompt token's description to the
     * text before it is tokenized. An empty value is not tokenized and counts as valid.
     */
    public static Exception validateQueryAction(FilterAction action, PolicyRepository policyRepository) {
        String value = action.getValue();
        if (action.getAction() == FilterAction.Action.FORCE_QUERY) {
            return null;
        }

        try {
            if (action.getAction() == FilterAction.Action.PROMPT_QUERY) {
                value = value.concat(TokenId.PROMPT.getDescription());
            }
            if (!value.isEmpty()) {
                tokenize(value, policyRepository);
            }
        } catch (TokenMgrException|QueryParseException e) {
            return e;
        }

        return null;
    }

    @Nullable
    public static EffectivePolicyQuery getEffectivePolicyQuery(String query, PolicyRepository policyRepository) {
        if (query != null && !query.isEmpty()) {
            try {
                for (Parser.QueryToken token : Parser.tokenizePolicyQuery(query).getTokens()) {
                    if (token.getConditionBlock() != null) {
                        PolicyCondition filter = new PolicyCondition(token.getConditionBlock(), policyRepository);
                        EffectivePolicyQuery subjectForFilter = filter.getEffectivePolicyQuery();
                        if (subjectForFilter != null) {
                            return subjectForFilter;
                        }
                    }
                }
            } catch (ParseException|QueryParseException e) {
                // An unparsable query has no effective policy query
            }
        }
        return null;
    }

    public static List<TokenEntity<PolicyRule>> tokenize(String query, PolicyRepository policyRepository)
            throws QueryParseException, TokenMgrException
    {
        try {
            List<Parser.QueryToken> tokens = Parser.tokenizePolicyQuery(query).getTokens();
            List<TokenEntity<PolicyRule>> result = new ArrayList<>();
            for (Parser.QueryToken token : tokens) {
                TokenEntity<PolicyRule> tokenEntity = convertToEntity(token, policyRepository);
                result.add(tokenEntity);
            }
            return result;
        } catch (ParseException e) {
            // The converter receives the full query text along with the exception, so it can build
            // the QueryParseException from the original query.
            throw new PolicyParseErrorConverter(policyRepository).convert(e, query);
        }
    }

    public static PolicyFilter parse(String query, PolicyRepository policyRepository)
            throws QueryParseException, TokenMgrException
    {
        return new PolicyFilter(ParseTree.transformToTree(tokenize(query, policyRepository)));
    }

    /**
     * Checks the token's key first, then its condition block, then its action. A token with none
     * of these set throws IllegalArgumentException.
     */
    private static TokenEntity<PolicyRule> convertToEntity(Parser.QueryToken token, PolicyRepository policyRepository)
            throws QueryParseException{
        if (token.getKey() != null) {
            return new TokenEntity<>(token.getKey());
        } else if (token.getConditionBlock() != null) {
            return new TokenEntity<>(new PolicyCondition(token.getConditionBlock(), policyRepository));
        } else if (token.getAction() != null) {
            return new TokenEntity<>(token.getAction());
        }

        throw new IllegalArgumentException("Query token must be set");
    }
}
